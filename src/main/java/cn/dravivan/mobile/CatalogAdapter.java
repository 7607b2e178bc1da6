/*
 * Binds a list of Catalog beans to list rows: each row shows the title, last item time and last
 * item title, plus an image fetched through AsyncImageLoader. The image view is tagged with its
 * URL, so a late async result is applied only if the view still carries that URL. A cached
 * drawable is shown at once; otherwise a placeholder stays until the callback fires.
 */
package cn.dravivan.mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 类目Adapter
 * 
 */
public class CatalogAdapter extends BaseAdapter {

	private static final String TAG = "CatalogAdapter";

	private List<Catalog> catalogs;
	private AsyncImageLoader asyncImageLoader;
	private LayoutInflater inflater;

	public CatalogAdapter(List<Catalog> catalogs, Context context) {
		this.catalogs = catalogs;
		asyncImageLoader = new AsyncImageLoader(context);
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return catalogs.size();
	}

	public Object getItem(int position) {
		return catalogs.get(position);
	}

	public long getItemId(int position) {
		// Returns 0 for every position; rows are told apart by position only.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.act_desktop_list_item, null, false);
			// A new row is tagged with itself, so the else branch gets back the same view it was
			// given.
			vi.setTag(vi);
		} else {
			vi = (View) vi.getTag();
		}
		Catalog catalog = catalogs.get(position);

		TextView txtTitle = (TextView) vi.findViewById(R.id.catalog_title);
		// Concatenating with "" turns a null field into the literal text "null" instead of
		// throwing.
		txtTitle.setText(catalog.getCatalogtitle() + "");
		TextView txtTime = (TextView) vi.findViewById(R.id.catalog_time);
		txtTime.setText(catalog.getLastitemtime() + "");
		TextView txtItemTitle = (TextView) vi.findViewById(R.id.catalog_item_title);
		txtItemTitle.setText(catalog.getLastitemtitle() + "");
		final ImageView imgCatalog = (ImageView) vi.findViewById(R.id.catalog_img);
		// The tag is set before loading, so a recycled row already carries the new URL when an
		// older callback arrives.
		imgCatalog.setTag(catalog.getImgurl());

		Drawable drawable = asyncImageLoader.loadDrawable(
				catalog.getImgurl(), new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// On an ImageView, findViewWithTag checks only the view itself, so it
						// returns null when the row has since been rebound to another URL, and the
						// stale image is dropped.
						ImageView imageViewByTag = (ImageView) imgCatalog
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							if (imageDrawable == null) {
								imageViewByTag
										.setImageResource(R.drawable.avatar_loading);
							} else {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}

					}
				});
		// A non-null return means the drawable was ready now; null means the callback will supply
		// it later.
		if (drawable != null) {
			imgCatalog.setImageDrawable(drawable);
		} else {
			imgCatalog.setImageResource(R.drawable.avatar_loading);
		}

		return vi;
	}

}
