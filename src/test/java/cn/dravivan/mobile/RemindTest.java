/*
 * Tests MessageRemindActivity. The all-day switch toggles "day_notification" and disables the
 * start-time row while it is on. Each time row opens a picker dialog, whose choice is saved as
 * hour and minute preferences and labelled with a prefix for the part of the day.
 */
package cn.dravivan.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The remind period. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

	/**
	 * Clicks the row, sets the picker in the newest dialog and confirms. It then idles the main
	 * looper so that work posted by the click runs before the checks.
	 */
	private static void pick(MessageRemindActivity remind, int row, int hour, int minute) {
		remind.findViewById(row).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker1);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void allDaySwitchAndPickersAreSavedAndLabelled() {
		MessageRemindActivity remind = Robolectric.buildActivity(MessageRemindActivity.class).setup().get();
		remind.findViewById(R.id.rl_day_notification).performClick();
		assertTrue(Servers.prefs("userinfo").getBoolean("day_notification", false));
		assertFalse(remind.findViewById(R.id.rl_remind_start_time).isEnabled());
		remind.findViewById(R.id.rl_day_notification).performClick();
		assertFalse(Servers.prefs("userinfo").getBoolean("day_notification", true));

		// 14:00 is labelled 下午, 08:30 早上 and 18:05 晚上, all zero-padded to two digits. The second
		// start pick overwrites the first, so 8:30 is what gets saved.
		pick(remind, R.id.rl_remind_start_time, 14, 0);
		assertEquals("下午14:00", Servers.text(remind, R.id.remind_start_time));
		pick(remind, R.id.rl_remind_start_time, 8, 30);
		assertEquals("早上08:30", Servers.text(remind, R.id.remind_start_time));
		pick(remind, R.id.rl_remind_end_time, 18, 5);
		assertEquals("晚上18:05", Servers.text(remind, R.id.remind_end_time));
		assertEquals(8, Servers.prefs("userinfo").getInt("start_hour", 0));
		assertEquals(30, Servers.prefs("userinfo").getInt("start_minute", 0));
		assertEquals(18, Servers.prefs("userinfo").getInt("end_hour", 0));
		assertEquals(5, Servers.prefs("userinfo").getInt("end_minute", 0));
	}
}
