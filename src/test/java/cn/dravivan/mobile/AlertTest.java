/*
 * Robolectric tests of RefreshIntervalService against the stub servers. Each test sets "userinfo"
 * preferences, starts the service, and uses Servers.await to wait for a notification, list change
 * or toast produced by the service's worker thread. They cover a new item reaching MainActivity
 * with a notification, vibration and sound, and a lowered refresh interval taking effect. They
 * also cover the remind period blocking polls, and the no-network toast with the worker ending on
 * destroy. Every media source lasts 100 ms, so the tests can see playback finish.
 */
package cn.dravivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** RefreshIntervalService polls GetAlert and hands a new list to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	/**
	 * Context through which the tests reach the notification, vibrator and connectivity services.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startServers() throws Exception {
		Servers.start();
		Servers.loggedIn();
		// the host has no sound: any data source plays for 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Turns on every alert channel so the first test can check notification, vibration and
		// sound together; later tests switch single channels off.
		Servers.prefs("userinfo").edit().putBoolean("msg_notification", true)
				.putBoolean("day_notification", true).putBoolean("msg_sound", true)
				.putBoolean("msg_vibrate", true).commit();
	}

	@Test
	public void newItemIsBroadcastToMainAndNotified() throws Exception {
		MainActivity main = MainTest.openMain();
		ListView list = (ListView) main.findViewById(R.id.desktop_list);
		// Written into the data file after MainActivity has loaded its list, so only a poll by the
		// service can bring it in.
		Servers.addItem("新的会议通知", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// An interval of 1 makes the service poll almost at once, instead of at the 30 that
		// MainTest finds saved after opening main.
		Servers.prefs("userinfo").edit().putInt("refreshInterval", 1).commit();

		MediaPlayer[] sound = new MediaPlayer[1];
		// The player is created inside the service; this listener is the only way to reach it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
		ServiceController<RefreshIntervalService> service = Robolectric
				.buildService(RefreshIntervalService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Servers.await(() -> shadowOf(nm).getNotification(RefreshIntervalService.notification_id) != null);
		// Destroyed once it has notified, so its thread stops polling before the checks.
		service.destroy();

		// The list can change after the notification appears, so it is waited for separately.
		Servers.await(() -> "新的会议通知".equals(((Catalog) list.getAdapter().getItem(0)).getLastitemtitle()));
		Notification notification = shadowOf(nm).getNotification(RefreshIntervalService.notification_id);
		// Inflates the notification's RemoteViews into a throwaway parent to read the text it
		// shows.
		TextView msg = (TextView) notification.contentView.apply(app, new FrameLayout(app))
				.findViewById(R.id.new_msg);
		assertEquals("你有新的待办公文", msg.getText().toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound[0]).getState());
		// Moves the main looper clock one second, past the 100 ms media length, so the player
		// completes and reaches END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound[0]).getState());
	}

	@Test
	public void loweredIntervalPollsAtOnceAndSilentToneIsReleased() throws Exception {
		// With msg_sound off, a player is still created; sound[0] would be null otherwise, and it
		// must end up released.
		MainTest.openMain();
		Servers.addItem("新的会议通知", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		Servers.prefs("userinfo").edit().putBoolean("msg_sound", false).putInt("refreshInterval", 100).commit();
		MediaPlayer[] sound = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
		ServiceController<RefreshIntervalService> service = Robolectric
				.buildService(RefreshIntervalService.class).create();
		Thread.sleep(2500); // two or so passes counted, then the interval is lowered below the count
		// The service must poll soon after this drop rather than wait out the old interval of 100.
		Servers.prefs("userinfo").edit().putInt("refreshInterval", 1).commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Servers.await(() -> shadowOf(nm).getNotification(RefreshIntervalService.notification_id) != null);
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound[0]).getState());
	}

	@Test
	public void outsideRemindPeriodNothingIsPolled() throws Exception {
		MainTest.openMain();
		Servers.addItem("新的会议通知", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// An hour twelve away from now, with the start and end both set to it: at 15 o'clock both
		// become 3, and the current time falls outside the period.
		int away = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
		Servers.prefs("userinfo").edit().putBoolean("day_notification", false).putInt("refreshInterval", 1)
				.putInt("start_hour", away).putInt("end_hour", away).commit();
		ServiceController<RefreshIntervalService> service = Robolectric
				.buildService(RefreshIntervalService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Thread.sleep(2500);
		// In 2.5 seconds with an interval of 1, several passes would have notified had polling
		// been allowed.
		assertNull(shadowOf(nm).getNotification(RefreshIntervalService.notification_id));

		// Widening the period to 0:00-23:59 must let the same running service notify without a
		// restart.
		Servers.prefs("userinfo").edit().putInt("start_hour", 0).putInt("end_hour", 23)
				.putInt("end_minute", 59).commit();
		Servers.await(() -> shadowOf(nm).getNotification(RefreshIntervalService.notification_id) != null);
		service.destroy();
	}

	@Test
	public void noNetworkIsToasted() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes getActiveNetworkInfo return null, the no-connection case.
		shadowOf(cm).setActiveNetworkInfo(null);
		Servers.prefs("userinfo").edit().putInt("refreshInterval", 1).commit();
		ServiceController<RefreshIntervalService> service = Robolectric
				.buildService(RefreshIntervalService.class).create();
		Servers.await(() -> app.getString(R.string.no_net_connect).equals(ShadowToast.getTextOfLatestToast()));
		service.destroy();
		// the worker thread ends with the service
		Servers.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(RefreshIntervalService.class.getName())));
	}
}
