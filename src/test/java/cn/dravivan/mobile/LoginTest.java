/*
 * Drives LoginActivity against the stub servers. autoLogin starts it with username, password and
 * service-number extras, which fill the form and set off the licence check. run() then performs
 * the login directly. The tests cover a successful login opening MainActivity and saving the user,
 * a wrong password, an unreachable server, a declined upgrade offer, and change-account mode.
 */
package cn.dravivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login behind the licence step, auto-login, change account. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void startServers() throws Exception {
		Servers.start();
	}

	/**
	 * Builds the screen through create, start and resume with the extras that auto-login reads.
	 */
	private static LoginActivity autoLogin(String password) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("username", Servers.USER).putExtra("userpass", password)
				.putExtra("userCode", "A001");
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}


	@Test
	public void autoLoginFillsFormAndLoginOpensMain() throws Exception {
		LoginActivity login = autoLogin(Servers.PASSWORD);
		assertEquals(Servers.USER, Servers.text(login, R.id.user_name_text));
		assertEquals(Servers.PASSWORD, Servers.text(login, R.id.user_pass_text));
		assertEquals("A001", Servers.text(login, R.id.et_auth_code));
		// The stub refuses "A001" here too, yet the run() below still reaches MainActivity.
		Servers.await(() -> "服务编号不存在,请重新输入!".equals(ShadowToast.getTextOfLatestToast()));

		login.run();
		Servers.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The user is saved only on success; the wrong-password test finds no username afterwards.
		assertEquals(Servers.USER, Servers.prefs("userinfo").getString("username", null));
		assertEquals("A001", Servers.prefs("userinfo").getString("userCode", null));
		// The login screen closes itself after starting main.
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		LoginActivity login = autoLogin("wrong");
		login.run();
		Servers.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, Servers.prefs("userinfo").getString("username", null));
	}

	@Test
	public void unreachableServerFailsLogin() throws Exception {
		// Nothing listens on loopback port 1, so the connection is refused. serverIp also clears
		// Config's cached instance, so the new address is read.
		Servers.serverIp("127.0.0.1:1");
		LoginActivity login = autoLogin(Servers.PASSWORD);
		login.run();
		Servers.await(() -> "登陆失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void newerServerVersionIsOfferedBeforeMain() throws Exception {
		// The saved server version "9.0" must compare higher than the installed version name for
		// the offer to appear.
		Servers.prefs("config").edit().putString("cfg_verName", "9.0").commit();
		LoginActivity login = autoLogin(Servers.PASSWORD);
		login.run();
		Servers.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.find_new_ver),
				shadowOf(dialog).getMessage().toString());
		// Declining the upgrade lets the login carry on to MainActivity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Servers.await(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeAccountShowsSavedServiceNumberAndGoesBack() {
		// Change mode has no auto-login extras. The title changes, the saved service number is
		// filled in, and the back link shows and finishes the screen.
		Servers.prefs("userinfo").edit().putString("userCode", "A001").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("change", true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertEquals("切换帐号", Servers.text(login, R.id.head_title_text));
		assertEquals("A001", Servers.text(login, R.id.et_auth_code));
		View back = login.findViewById(R.id.head_left_text);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(login.isFinishing());
	}
}
