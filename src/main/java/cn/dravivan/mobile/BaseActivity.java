/*
 * Base for the app's screens. onCreate gives subclasses an editor on the "userinfo" preferences
 * and the notification manager, so subclasses must call super.onCreate before using editor or nm.
 * A static list holds screens that register through saveActivity, and each screen leaves it in
 * onDestroy. upgrade downloads an APK on a background thread, then starts the installer from the
 * main looper.
 */
package cn.dravivan.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {

	/** 打开的界面, 退出程序时全部关闭 */
	static final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Only an editor: changes are stored once a caller commits or applies them.
	 */
	protected SharedPreferences.Editor editor;
	protected NotificationManager nm;
	protected ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editor = getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping destroyed screens keeps the static list from holding them; add and remove both
		// run from lifecycle and UI code on the main thread.
		activities.remove(this);
	}

	/**
	 * onCreate does not call this, so each subclass registers itself, as ItemWebActivity does
	 * after setContentView.
	 */
	public void saveActivity(Activity activity) {
		activities.add(activity);
	}

	/** 退出程序: 关闭所有界面和后台刷新服务 */
	public void doExit() {
		Application.get().exit();
	}

	/** 隐藏软键盘 */
	public void closeInputWin(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** 下载新版本并打开安装界面 */
	public void upgrade(final String url) {
		// The application context does not depend on this screen staying alive during the
		// download. Starting from a non-activity context needs the FLAG_ACTIVITY_NEW_TASK set
		// below.
		final Context context = getApplicationContext();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The file name is everything after the last '/'; for example ".../app-2.apk"
					// gives "app-2.apk". A url without '/' keeps the whole string, because
					// lastIndexOf returns -1.
					File apk = new File(FileCache.getUpgradePath(url.substring(url
							.lastIndexOf('/') + 1)));
					apk.getParentFile().mkdirs();
					Utils.copy(new URL(url).openStream(), new FileOutputStream(apk));
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk),
							"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Posted only after the copy completes and closes the file. A failure at any
					// step only prints a stack trace.
					handler.post(new Runnable() {
						@Override
						public void run() {
							context.startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
