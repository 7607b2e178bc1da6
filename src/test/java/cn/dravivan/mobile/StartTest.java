/*
 * Robolectric tests that start the app through its launcher and check that the login form rejects
 * empty fields one at a time. The first test also checks that the Application and its crash
 * handler are installed before any activity runs.
 */
package cn.dravivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The host creates the Application, then the launcher shows the login form. */
	@Test
	public void launcherShowsLoginFormAndAsksForAccount() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Application);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		// The launcher is resolved from the package manager rather than named in code, so this
		// test follows whatever activity the manifest marks as the entry point.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals("登录", ((TextView) login.findViewById(R.id.head_title_text)).getText().toString());
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
	}

	/** Each empty field gets its own toast; the remember-password box saves "checked". */
	@Test
	public void loginFormChecksEachFieldAndSavesRememberBox() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View button = login.findViewById(R.id.login_button);
		((EditText) login.findViewById(R.id.user_name_text)).setText("zhangsan");
		button.performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.user_pass_text)).setText("123456");
		button.performClick();
		assertEquals("请输入服务编号", ShadowToast.getTextOfLatestToast());

		((CheckBox) login.findViewById(R.id.remember_pass)).setChecked(false);
		// Unchecking saves straight away without a login click, and the default of true means only
		// a stored false passes.
		assertFalse(login.getSharedPreferences("userinfo", 0).getBoolean("checked", true));
	}
}
