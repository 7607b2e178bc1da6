/*
 * Home screen that fetches the user's desktop catalog over SOAP and lists its entries. run() sends
 * a desktop list request with the name and password saved by the login screen and parses the reply
 * into a Catalog. handlerCatalog stores that Catalog and posts message 1, so mHandler rebuilds the
 * list on the UI thread. The same path is fed by onNewIntent and by RefreshIntervalService
 * broadcasts, which either carry a ready Catalog or ask for a new fetch. The bottom tabs open the
 * query page, open settings or exit.
 */
package cn.dravivan.mobile;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @class MainActivity
 * @description 主界面
 */
public class MainActivity extends BaseActivity implements Runnable,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private TextView head_title_text;
	private ListView desktop_list;
	private CatalogAdapter adapter;
	private LinearLayout main_home, main_query, main_exit;
	private RelativeLayout main_set;
	private ImageView main_home_img, main_query_img, main_set_img, main_exit_img;
	private ImageView main_set_icon;
	/**
	 * Child entries of the latest catalog. They are written on the worker or broadcast path and
	 * read in loadAdapter after message 1.
	 */
	private List<Catalog> catalogs;
	private Catalog catalog;
	/**
	 * Flag taken from the catalog: "1" shows the settings badge, and the value is passed on to
	 * SettingActivity.
	 */
	private String newFun;
	private Context context;
	private MediaPlayer mMediaMusic = null;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main_activity);
		context = this;
		saveActivity(this);
		updateUI();
		editor.putBoolean("start", true);
		// 启动自动刷新服务
		Intent intent = new Intent(this, RefreshIntervalService.class);
		this.startService(intent);
		// Clears any notification posted under the service's notification id, now that the catalog
		// screen is open.
		if (nm != null) {
			nm.cancel(RefreshIntervalService.notification_id);
		}
		// 注册广播接收, 只收持有 PERMISSION_CATALOG 的发送者 (本应用) 的广播
		this.registerReceiver(this.receiver, new IntentFilter(
				RefreshIntervalService.INTENT_ACTION_CATALOG),
				RefreshIntervalService.PERMISSION_CATALOG, null);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refreshCatalog(); // 刷新数据
	}

	protected void onDestroy() {
		super.onDestroy();
		// Balances the receiver registration made in onCreate.
		this.unregisterReceiver(receiver);
	}

	private void updateUI() {
		findById();
		// mHandler dismisses this dialog after handling any message it receives.
		dialog = ProgressDialog.show(context, "", "正在获取数据,请稍候...");
		dialog.setCancelable(true);
		refreshCatalog();
	}

	private void findById() {
		desktop_list = (ListView) findViewById(R.id.desktop_list);
		desktop_list.setOnItemClickListener(this);
		head_title_text = (TextView) findViewById(R.id.head_title_text);
		main_home = (LinearLayout) findViewById(R.id.main_home);
		main_query = (LinearLayout) findViewById(R.id.main_query);
		main_set = (RelativeLayout) findViewById(R.id.main_set);
		main_exit = (LinearLayout) findViewById(R.id.main_exit);
		main_home.setOnClickListener(this);
		main_query.setOnClickListener(this);
		main_set.setOnClickListener(this);
		main_exit.setOnClickListener(this);
		main_home_img = (ImageView) findViewById(R.id.main_home_img);
		main_query_img = (ImageView) findViewById(R.id.main_query_img);
		main_set_img = (ImageView) findViewById(R.id.main_set_img);
		main_set_icon = (ImageView) findViewById(R.id.main_set_icon);
		main_exit_img = (ImageView) findViewById(R.id.main_exit_img);
	}

	private void refreshCatalog() {
		// Each call starts a separate worker thread that runs run().
		new Thread(this).start();
	}

	public void run() {
		SharedPreferences spf = this.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		InputStream inStream = this.getClass().getClassLoader()
				.getResourceAsStream("desktop_List_soap.xml");
		Map<String, String> params = new HashMap<String, String>();
		params.put("userName", spf.getString("username", ""));
		params.put("loginPass", spf.getString("userpass", ""));
		String startTag = "GetDesktopListResult";
		try {
			// The request stream is replaced by the response stream. When that is null nothing is
			// posted; only an exception reports -1.
			inStream = new SoapService().getDesktopListInStream(
					Config.get().SERVER_URL, inStream, params, startTag);
			if (inStream != null) {
				Catalog c = new SoapService().parseDesktopList(inStream);
				handlerCatalog(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(-1);
		}
	}

	private void handlerCatalog(Catalog c) {
		this.catalog = c;
		// Called from the worker thread and from the broadcast receiver. The data reaches the
		// views only once mHandler handles message 1.
		this.catalogs = catalog.getCatalogs();
		this.newFun = catalog.getNewFun();
		Message msg = new Message();
		msg.obj = newFun;
		msg.what = 1;
		mHandler.sendMessage(msg);
	}

	private void loadAdapter() {
		if (catalogs != null && context != null) {
			// A non-empty refresh interval from the server is parsed and committed under
			// refreshInterval; for example "30" is stored as 30.
			if (catalog.getRefreshInterval() != null
					&& !"".equals(catalog.getRefreshInterval())) {
				// 设置自动刷新时间
				editor.putInt("refreshInterval",
						Integer.parseInt(catalog.getRefreshInterval()));
				editor.commit();
			}
			if (catalog != null && catalog.getMainTitle() != null
					&& !"".equals(catalog.getMainTitle())) {
				// 设置标题
				head_title_text.setText(catalog.getMainTitle());
			}
			// A new adapter is built on each refresh instead of updating the old one.
			adapter = new CatalogAdapter(catalogs, context);
			desktop_list.setAdapter(adapter);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Catalog catalog = (Catalog) parent.getItemAtPosition(position);
		// Only entries with a non-blank link open ItemWebActivity. For example a link of "  " is
		// ignored because its trimmed length is 0.
		if (catalog.getCataloglink() != null
				&& !"".equals(catalog.getCataloglink())
				&& catalog.getCataloglink().trim().length() > 0) {
			Intent intent = new Intent(context, ItemWebActivity.class);
			intent.putExtra("url", catalog.getCataloglink());
			startActivity(intent);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab sets its own icon to pressed and the other three to normal.
		case R.id.main_home:
			main_home_img.setBackgroundResource(R.drawable.tab_weixin_pressed);
			main_query_img.setBackgroundResource(R.drawable.tab_address_normal);
			main_set_img.setBackgroundResource(R.drawable.tab_settings_normal);
			main_exit_img.setBackgroundResource(R.drawable.tab_find_frd_normal);
			break;
		case R.id.main_query:
			Intent intent = new Intent(context, ItemWebActivity.class);
			intent.putExtra("url", Config.get().SERVER_QUERY);
			startActivity(intent);
			main_home_img.setBackgroundResource(R.drawable.tab_weixin_normal);
			main_query_img
					.setBackgroundResource(R.drawable.tab_address_pressed);
			main_set_img.setBackgroundResource(R.drawable.tab_settings_normal);
			main_exit_img.setBackgroundResource(R.drawable.tab_find_frd_normal);
			break;
		case R.id.main_set:
			Intent data = new Intent(context, SettingActivity.class);
			data.putExtra("newFun", this.newFun);
			startActivity(data);
			// Settings replaces this screen: SettingActivity is started with newFun, and this
			// activity is then finished.
			this.finish();
			main_home_img.setBackgroundResource(R.drawable.tab_weixin_normal);
			main_query_img.setBackgroundResource(R.drawable.tab_address_normal);
			main_set_img.setBackgroundResource(R.drawable.tab_settings_pressed);
			main_exit_img.setBackgroundResource(R.drawable.tab_find_frd_normal);
			break;
		case R.id.main_exit:
			main_home_img.setBackgroundResource(R.drawable.tab_weixin_normal);
			main_query_img.setBackgroundResource(R.drawable.tab_address_normal);
			main_set_img.setBackgroundResource(R.drawable.tab_settings_normal);
			main_exit_img
					.setBackgroundResource(R.drawable.tab_find_frd_pressed);
			doExit();
			break;
		}

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadAdapter();
				// Message 1 carries newFun. "1" shows the settings badge, any other non-empty
				// value hides it, and null or empty leaves it unchanged.
				if (msg.obj != null && !"".equals(msg.obj)) {
					if ("1".equals(msg.obj.toString())) {
						main_set_icon.setVisibility(View.VISIBLE);
					} else {
						main_set_icon.setVisibility(View.INVISIBLE);
					}
				}
				break;
			case -1:
				Toast.makeText(context, "加载数据失败", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(context, "帐号密码验证没有通过", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// Dismissal runs after every message, so success and error codes both close the
			// loading dialog.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	// 广播接收
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast carrying a serialized Catalog is applied directly; one without it
			// triggers a new fetch from the server.
			if (intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals(
					RefreshIntervalService.INTENT_ACTION_CATALOG)) {
				Serializable object = intent
						.getSerializableExtra(RefreshIntervalService.INTENT_KEY_CATALOG);
				if (object != null) {
					Catalog c = (Catalog) object;
					if (c != null) {
						handlerCatalog(c);
					}
				} else {
					refreshCatalog();
				}
			}

		}
	};
}
