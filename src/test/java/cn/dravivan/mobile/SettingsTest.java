/*
 * Robolectric tests that drive the settings screen by clicking its rows and then checking shared
 * preferences, started intents, toasts, dialogs and files on disk. Every test builds the activity
 * through open(), after the @Before hook has run Servers.start(). Work that finishes off the main
 * thread is waited for with Servers.await on a condition. The exception is the same-version test,
 * which has nothing to wait for, so it sleeps and then drains the main looper.
 */
package cn.dravivan.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void startServers() throws Exception {
		Servers.start();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views are laid out and
	 * filled before the test clicks them. The tests expect "1" to show the new-feature marker and
	 * "0" to hide it.
	 */
	private static SettingActivity open(String newFun) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
				.putExtra("newFun", newFun);
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}


	@Test
	public void attachmentSizeShowsAndClearingEmptiesFolder() throws Exception {
		File attaches = new File(Constants.ATTACHES_SDCARD);
		attaches.mkdirs();
		// 1536 bytes is 1.5 × 1024, so the capacity label is expected to read 1.5KB.
		Files.write(new File(attaches, "report.doc").toPath(), new byte[1536]);
		SettingActivity settings = open("0");
		assertEquals("(已下载1.5KB)", Servers.text(settings, R.id.tv_attaches_capacity));

		// The clear row only opens a confirmation dialog, and the folder is emptied after its
		// positive button is clicked.
		settings.findViewById(R.id.clear_attaches).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing finishes asynchronously, so the test waits for the success toast before it
		// counts the files left.
		Servers.await(() -> "清空附件成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, attaches.listFiles().length);
	}

	@Test
	public void newFeatureRowShowsMarkerAndOpensServersList() throws Exception {
		SettingActivity settings = open("1");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_new).getVisibility());
		settings.findViewById(R.id.new_feature).performClick();
		Intent web = shadowOf(settings).getNextStartedActivity();
		assertEquals(ItemWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Config.get().SERVER_IP + "/newFunList.aspx", web.getStringExtra("url"));
		// Opening the URL throws an IOException if nothing serves that path, so this checks that
		// the page is really reachable.
		new URL(web.getStringExtra("url")).openStream().close();
		// A fresh activity opened with "0" must hide the marker.
		assertEquals(View.GONE, open("0").findViewById(R.id.tv_new).getVisibility());
	}

	@Test
	public void rowsAndBoxesSaveNotificationSwitches() {
		SettingActivity settings = open("0");
		// Two rows and one checkbox are clicked, and each click flips its switch from off to on.
		settings.findViewById(R.id.rl_receive_msg_notification).performClick();
		settings.findViewById(R.id.rl_receive_msg_sound).performClick();
		settings.findViewById(R.id.receive_msg_vibrate).performClick();
		// Each default passed to getBoolean is the opposite of the expected value, so a key that
		// was never saved fails the check.
		assertTrue(Servers.prefs("userinfo").getBoolean("msg_notification", false));
		assertTrue(Servers.prefs("userinfo").getBoolean("msg_sound", false));
		assertTrue(Servers.prefs("userinfo").getBoolean("msg_vibrate", false));
		// A second click on the sound row turns it back off.
		settings.findViewById(R.id.rl_receive_msg_sound).performClick();
		assertFalse(Servers.prefs("userinfo").getBoolean("msg_sound", true));
	}

	@Test
	public void rowsOpenRemindPeriodChangeAccountAndBackToMain() {
		SettingActivity settings = open("0");
		settings.findViewById(R.id.service_time_remind).performClick();
		assertEquals(MessageRemindActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.rl_change_account).performClick();
		Intent change = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), change.getComponent().getClassName());
		assertTrue(change.getBooleanExtra("change", false));
		// The header's left text leads back to MainActivity and also finishes this screen.
		settings.findViewById(R.id.head_left_text).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void newerVersionIsOfferedAndUpgradeOpensInstaller() throws Exception {
		// commit() writes before the activity is built, so the activity reads these values when it
		// is created.
		Servers.prefs("config").edit().putString("cfg_verName", "1.2")
				.putString("cfg_upgradeUrl", Servers.url("mobile.apk")).commit();
		SettingActivity settings = open("0");
		assertEquals("下载最新版本", Servers.text(settings, R.id.tv_ver));
		assertEquals("1.2", Servers.text(settings, R.id.tv_verName));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_ver).getVisibility());

		settings.findViewById(R.id.layout_upgrade).performClick();
		// The download runs in the background and the installer is started on the application, not
		// the activity. peek is used so the intent is not consumed before the next line reads it.
		Servers.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		File apk = new File(FileCache.getUpgradePath("mobile.apk"));
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved APK must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/mobile.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void sameVersionOffersNothing() throws Exception {
		Servers.prefs("config").edit().putString("cfg_verName", "1.0")
				.putString("cfg_upgradeUrl", Servers.url("mobile.apk")).commit();
		SettingActivity settings = open("0");
		assertEquals("1.0", Servers.text(settings, R.id.tv_verName));
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.iv_ver).getVisibility());
		settings.findViewById(R.id.layout_upgrade).performClick();
		// There is no event to wait for here, so the sleep gives any background check time to run,
		// and idle() then runs whatever it posted to the main thread.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
