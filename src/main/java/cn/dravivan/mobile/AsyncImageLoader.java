/*
 * Loads images by URL off the main thread and delivers them to a callback on the main looper.
 * Repeat requests are answered at once from a memory map of soft references. Otherwise a new
 * thread reads the image from a file kept by FileCache, downloading it into that file first when
 * the file is absent. The garbage collector may clear soft references under memory pressure, so a
 * cached entry can vanish and the next call loads it again.
 */
package cn.dravivan.mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 后台加载图片, 经 FileCache 缓存到文件, 在主线程回调
 */
public class AsyncImageLoader {

	/**
	 * The caller's thread reads this map and loader threads write it, so every access synchronizes
	 * on the map itself.
	 */
	private final Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/** 已缓存的图片, 否则为 null, 加载后回调 (失败时回调 null) */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		// Each miss starts its own thread, so two calls for the same URL made before the first
		// finishes both load it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null when loading throws, which is how the callback learns of a failure.
				Drawable drawable = null;
				try {
					drawable = loadFromFile(imageUrl);
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Drawable loaded = drawable;
				// Posting to the main looper lets the callback touch views; it runs after this
				// method has already returned null.
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageCallback.imageLoaded(loaded, imageUrl);
					}
				});
			}
		}).start();
		return null;
	}

	private Drawable loadFromFile(String imageUrl) throws Exception {
		File file = fileCache.getFile(imageUrl);
		if (!file.exists()) {
			try {
				Utils.copy(new URL(imageUrl).openStream(), new FileOutputStream(file));
			} catch (Exception e) {
				file.delete(); // no half image stays in the cache
				throw e;
			}
		}
		// Decoded from the file path, so the memory cache and the file cache hold the same bytes.
		return Drawable.createFromPath(file.getPath());
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
