/*
 * Polls a server in the background for new items and raises user alerts. onCreate starts a worker
 * thread that wakes about once a second and rereads the "userinfo" preferences. It counts a pass
 * only when alerts are on and, unless all-day alerts are set, the clock lies inside the saved
 * window. After refreshInterval counted passes it sends a SOAP check. The answer "1" fetches and
 * parses the catalog and broadcasts it; when the catalog's alert is 1 it also plays a tone,
 * vibrates and posts a notification, each gated by its own preference. Clearing flag in onDestroy
 * ends the loop after the current pass.
 */
package cn.dravivan.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RefreshIntervalService extends Service implements Runnable {

	/**
	 * The catalog broadcast's action and extra key, shared by sendBroadcast(Catalog) and
	 * MainActivity's receiver.
	 */
	public static final String INTENT_ACTION_CATALOG = "cn.dravivan.mobile.INTENT_ACTION_CATALOG";

	public static final String INTENT_KEY_CATALOG = "catalog";

	/** The signature permission that both sender and receiver of the catalog broadcast hold. */
	public static final String PERMISSION_CATALOG = "cn.dravivan.mobile.permission.CATALOG";

	private SharedPreferences spf;

	private Notification notification;

	/**
	 * Every alert reuses this id, so a new notification replaces the previous one instead of
	 * adding another.
	 */
	public static int notification_id = 19172439;

	/**
	 * Written on the main thread in onDestroy and read by the worker thread; volatile makes the
	 * cleared value visible to the loop.
	 */
	private volatile boolean flag;

	/**
	 * Allowed passes since the last poll; only the worker thread reads or writes it.
	 */
	private int count;

	private boolean run;// 接收提醒
	private Calendar c;
	/**
	 * Reloaded on every pass, so a window changed in settings takes effect within about a second.
	 */
	private int start_hour, start_min, end_hour, end_min;
	private int hour, min;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		flag = true;
		// onCreate runs once per service instance, so each instance has one worker thread.
		new Thread(this).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		flag = false;
	}

	public void run() {
		// This thread has no Looper: the toast is shown on the main thread, and MediaPlayer
		// delivers its completion there.
		while (flag) {
			try {
				// Sleeping before the checks spaces passes about one second apart, plus the time a
				// poll takes; an interrupt is logged and the loop goes on.
				Thread.sleep(1000L);
				Log.i("record", "alert...............refresh...............");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			run = spf.getBoolean("msg_notification", false);
			if (run) {
				// The all-day setting skips the window check entirely.
				if (spf.getBoolean("day_notification", false)) {
					refresh();
				} else {
					start_hour = spf.getInt("start_hour", 0);
					start_min = spf.getInt("start_minute", 0);
					end_hour = spf.getInt("end_hour", 0);
					end_min = spf.getInt("end_minute", 0);
					c = Calendar.getInstance();
					hour = c.get(Calendar.HOUR_OF_DAY);
					min = c.get(Calendar.MINUTE);
					// 按一天中的分钟数比较当前时间是否在提醒时段内
					int now = hour * 60 + min;
					// Both bounds are inclusive. With 08:30 to 18:00 the range is 510..1080, so
					// 18:00 (1080) passes and 18:01 (1081) does not. A window that ends before it
					// starts, such as 22:00 to 06:00, matches no minute, and the all-zero defaults
					// match only 00:00.
					if (now >= start_hour * 60 + start_min
							&& now <= end_hour * 60 + end_min) {
						refresh();
					}
				}
			}
		}
	}

	private void refresh() {
		// count only advances on passes where alerts are allowed. With refreshInterval 30, a poll
		// fires after about 30 s of allowed time. A value of 0 or less means no poll; an interval
		// lowered below count polls on the next pass.
		count++;
		int refreshInterval = spf.getInt("refreshInterval", 0);
		if (refreshInterval > 0 && count >= refreshInterval) {
			try {
				getAlert();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reset after the attempt whether or not it threw, so a failed poll also waits a full
			// interval.
			count = 0;
		}
	}

	/**
	 * 定时刷新
	 * 
	 * @throws Exception
	 */
	private void getAlert() throws Exception {
		// A result of -1 from getNetworkType shows the no-connection toast and sends no request.
		if (NetworkUtil.getNetworkType(this) == -1) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(RefreshIntervalService.this,
							getText(R.string.no_net_connect), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			Log.i("record", "alert........main......ok................");
			// The request template is read from the classpath; SoapService fills it with params
			// and posts it.
			InputStream inStream = getClass().getClassLoader()
					.getResourceAsStream("get_alert_soap.xml");
			Map<String, String> params = new HashMap<String, String>();// 请求参数
			params.put("userName", spf.getString("username", ""));
			params.put("loginPass", spf.getString("userpass", ""));
			String startTag = "GetAlertResult";
			try {
				String result = new SoapService().getToLoginCheck(
						Config.get().SERVER_URL, inStream, params, startTag);
				Log.i("record", "main alert:" + result);
				// 0:无新消息 1：有新消息
				if (result != null && !"".equals(result) && !"0".equals(result)) {
					if ("1".equals(result)) {
						// 刷新目录数据
						refreshIntervalData();
					} else if ("2".equals(result)) {
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 刷新目录数据
	 */
	private void refreshIntervalData() {
		InputStream inStream = getClass().getClassLoader()
				.getResourceAsStream("desktop_List_soap.xml");
		Map<String, String> params = new HashMap<String, String>();// 请求参数
		params.put("userName", spf.getString("username", ""));
		params.put("loginPass", spf.getString("userpass", ""));
		String startTag = "GetDesktopListResult";
		try {
			inStream = new SoapService().getDesktopListInStream(
					Config.get().SERVER_URL, inStream, params, startTag);
			if (inStream != null) {
				Catalog catalog = new SoapService().parseDesktopList(inStream);
				// The broadcast goes out before the alert is parsed. A non-numeric alert still
				// reaches receivers, then parseInt throws and the catch below skips sound,
				// vibration and notification.
				if (!TextUtils.isEmpty(catalog.getAlert())) {
					sendBroadcast(catalog);
					if (Integer.parseInt(catalog.getAlert()) == 1) {
						playSound();
						vibrator();
						statusBar(catalog);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendBroadcast(Catalog catalog) {
		Intent intent = new Intent(INTENT_ACTION_CATALOG);
		intent.putExtra(INTENT_KEY_CATALOG, catalog);
		// Only receivers that hold the permission, this app's own, get the user's catalog.
		sendBroadcast(intent, PERMISSION_CATALOG);
	}

	/**
	 * 状态栏提示
	 */
	private void statusBar(Catalog catalog) {
		String msg="你有新消息！";
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.notification_icon, msg,
				System.currentTimeMillis());
		// 定义拉开状态栏后显示的内容
		notification.contentView = new RemoteViews(this.getPackageName(),
				R.layout.notification_msg);
		// The default text is replaced only by a non-empty alert message.
		if(catalog.getAlertMsg()!=null&&!"".equals(catalog.getAlertMsg())){
			msg=catalog.getAlertMsg();
		}
		notification.contentView.setTextViewText(R.id.new_msg, msg);
		// 点击状态栏出现的内容跳转的界面
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// With SINGLE_TOP, a MainActivity already at the top of its task receives the intent
		// instead of a new instance being created.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;
		nm.notify(notification_id, notification);
	}

	/**
	 * 播放默认铃声
	 */
	private void playSound() {
		final MediaPlayer mMediaMusic = MediaPlayer.create(this, R.raw.prompt);
		// Each alert creates its own player, released here once playback ends.
		mMediaMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					mMediaMusic.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if (spf.getBoolean("msg_sound", false)) {
			try {
				if (!mMediaMusic.isPlaying()) {
					mMediaMusic.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A tone that is not played is released at once.
			mMediaMusic.release();
		}
	}

	private Vibrator vib;

	/**
	 * 震动
	 */
	private void vibrator() {
		if (spf.getBoolean("msg_vibrate", false)) {
			vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			// One 1000 ms vibration per alert.
			vib.vibrate(1000);
		}
	}

}
