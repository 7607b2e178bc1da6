package cn.dravivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the app starts as its host starts it, and the login form checks its fields. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsLoginFormAndAsksForAccount() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof Application);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity login = Robolectric.buildActivity(launcher, launch).setup().get();

		assertEquals("登录", ((TextView) login.findViewById(R.id.head_title_text)).getText().toString());
		login.findViewById(R.id.login_button).performClick();
		assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
	}
}
