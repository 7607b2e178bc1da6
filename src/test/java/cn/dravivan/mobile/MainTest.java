/*
 * Tests MainActivity for a logged-in user against the stub mobile service. They cover the desktop
 * list rows, row images kept as files by FileCache, and the load-failure toast. They also cover
 * the screens opened by a row and by the tabs, and shutdown through the exit tab and through
 * application termination. openMain is shared with AlertTest.
 */
package cn.dravivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The desktop list, its rows and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void startServers() throws Exception {
		Servers.start();
		Servers.loggedIn();
	}

	/**
	 * Runs create, start and resume, then waits until the list has an adapter, which is set only
	 * once the data has loaded.
	 */
	static MainActivity openMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.desktop_list);
		Servers.await(() -> list.getAdapter() != null);
		return main;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void desktopListShowsTitleRowsAndImages() throws Exception {
		MainActivity main = openMain();
		ListView list = (ListView) main.findViewById(R.id.desktop_list);
		assertEquals("协同办公平台", text(main.getWindow().getDecorView(), R.id.head_title_text));
		// One row per catalog in the stub data, each showing the catalog title and its latest
		// item.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("通知公告", text(row, R.id.catalog_title));
		assertEquals("2026-12-14 16:00:00", text(row, R.id.catalog_time));
		assertEquals("元旦放假安排", text(row, R.id.catalog_item_title));
		// Opening main leaves a refresh interval of 30 in "userinfo".
		assertEquals(30, Servers.prefs("userinfo").getInt("refreshInterval", 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_set_icon).getVisibility());

		ImageView image = (ImageView) row.findViewById(R.id.catalog_img);
		// the 64-pixel catalog image of stubs/files takes the place of the 32-pixel avatar_loading
		Servers.await(() -> image.getDrawable().getIntrinsicWidth() == 64);
		// The image is also kept as a file named after its URL.
		assertTrue(new FileCache(main).getFile(Servers.url("notice.png")).exists());
	}

	@Test
	public void unreachableServerFailsToLoad() throws Exception {
		Servers.serverIp("127.0.0.1:1");
		Robolectric.buildActivity(MainActivity.class).setup();
		Servers.await(() -> "加载数据失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rowAndTabsOpenTheirScreens() throws Exception {
		MainActivity main = openMain();
		ListView list = (ListView) main.findViewById(R.id.desktop_list);
		// Clicks row 0, which opens ItemWebActivity with the row's page as an absolute server URL.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Servers.url("notice.aspx"), web.getStringExtra("url"));

		main.findViewById(R.id.main_query).performClick();
		assertEquals(Servers.url("query.aspx"), shadowOf(main).getNextStartedActivity().getStringExtra("url"));

		main.findViewById(R.id.main_set).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// The settings tab passes "1" in the newFun extra.
		assertEquals("1", settings.getStringExtra("newFun"));
	}

	@Test
	public void exitTabEndsEveryScreen() throws Exception {
		// Opened before main and never clicked, so its finishing shows that exit reaches every
		// open screen.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		MainActivity main = openMain();
		main.findViewById(R.id.main_exit).performClick();
		assertTrue(settings.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void terminatingTheAppEndsScreensAndService() throws Exception {
		MainActivity main = openMain();
		// Called by hand; termination must finish the screens and stop the refresh service.
		main.getApplication().onTerminate();
		assertTrue(main.isFinishing());
		assertEquals(RefreshIntervalService.class.getName(),
				shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
