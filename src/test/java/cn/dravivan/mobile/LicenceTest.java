/*
 * Checks three things. The stub licence service refuses service number "A001" with a toast.
 * MulThreadDownload fetches welcome.png in three ranges, byte-identical to the source, and leaves
 * its counter at zero, while a missing file leaves no file behind. Utils applies its deadline
 * rule.
 */
package cn.dravivan.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The licence step refuses the service number; behind it, the welcome picture and the expiry rule. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Before
	public void startServers() throws Exception {
		Servers.start();
	}

	@Test
	public void licenceServiceRefusesServiceNumber() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name_text)).setText(Servers.USER);
		((EditText) login.findViewById(R.id.user_pass_text)).setText(Servers.PASSWORD);
		((EditText) login.findViewById(R.id.et_auth_code)).setText("A001");
		login.findViewById(R.id.login_button).performClick();
		Servers.await(() -> "服务编号不存在,请重新输入!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void welcomePictureIsDownloadedInRanges() throws Exception {
		// Removes any saved welcome picture, so the comparison reads the fresh download that
		// findConfig locates.
		FileCache.delConfig();
		new MulThreadDownload().download(Servers.url("welcome.png"), 3);
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/welcome.png").toPath()),
				Files.readAllBytes(FileCache.findConfig().toPath()));
		// The counter is static, so a new instance reads zero only if download's finally ran.
		assertEquals(0, new MulThreadDownload().getDownCount());
		try {
			// Whichever step fails, no file named after the URL may remain in Constants.WEL_SRC
			// afterwards.
			new MulThreadDownload().download(Servers.url("missing.png"), 3);
			fail("a missing picture downloads nothing");
		} catch (Exception expected) {
			assertFalse(new File(Constants.WEL_SRC, "missing.png").exists());
		}
	}

	@Test
	public void expiryRuleRefusesPastDeadline() {
		assertFalse(Utils.currentThanSaveDate("2000-01-01"));
		// Today passes because the deadline day is inclusive; the empty string fails to parse and
		// counts as expired.
		assertTrue(Utils.currentThanSaveDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertFalse(Utils.currentThanSaveDate(""));
	}
}
