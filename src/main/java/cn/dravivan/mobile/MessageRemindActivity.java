/*
 * Lets the user pick a daily start and end time and an all-day checkbox, all kept in the
 * "userinfo" preferences. onCreate loads the saved hours and minutes into fields, then findById
 * wires the views and draws both labels from those fields. Each time row opens a dialog whose
 * TimePicker updates the matching fields live through onTimeChanged. The confirm button redraws
 * the label and commits the fields; cancel puts back the time the dialog opened with. Checking the
 * checkbox disables both time rows and saves its state.
 */
package cn.dravivan.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class MessageRemindActivity extends BaseActivity implements
		View.OnClickListener, TimePicker.OnTimeChangedListener {
	private static final String TAG = "MessageRemindActivity";
	private CheckBox day_notification;
	private int refreshInterval;
	private RelativeLayout rl_day_notification;
	/** 管理自定义变量 **/
	private SharedPreferences spf;
	private Context context;
	/** 返回键 **/
	private Button head_left_text;
	/** 标题文本 **/
	private TextView head_title_text;
	private RelativeLayout rl_remind_start_time;
	private int start_hour;
	private int start_min;
	private String start_msg;
	private TextView remind_start_time;
	private TextView remind_end_time;
	private String end_msg;
	private int end_hour;
	private int end_min;
	private RelativeLayout rl_remind_end_time;
	/**
	 * Shared by the checkbox listener and the dialog confirm button; each batch of writes ends
	 * with commit.
	 */
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msg_remind);
		context = MessageRemindActivity.this;
		saveActivity(this);
		spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		// Missing keys read as 0, so a first launch shows 凌晨00:00 for both times.
		start_hour = spf.getInt("start_hour", 0);
		start_min = spf.getInt("start_minute", 0);
		end_hour = spf.getInt("end_hour", 0);
		end_min = spf.getInt("end_minute", 0);
		// Must exist before updateUI, because setChecked in findById can fire the listener, which
		// writes through editor.
		editor = spf.edit();
		updateUI();
	}

	private void updateUI() {
		findById();
	}

	private void findById() {
		remind_start_time = (TextView) findViewById(R.id.remind_start_time);
		remind_end_time = (TextView) findViewById(R.id.remind_end_time);
		head_left_text = (Button) findViewById(R.id.head_left_text);
		head_left_text.setVisibility(View.VISIBLE);
		head_left_text.setOnClickListener(this);
		head_title_text = (TextView) findViewById(R.id.head_title_text);
		head_title_text.setText("后台消息提醒时段");

		rl_day_notification = (RelativeLayout) findViewById(R.id.rl_day_notification);

		rl_remind_start_time = (RelativeLayout) findViewById(R.id.rl_remind_start_time);

		rl_remind_end_time = (RelativeLayout) findViewById(R.id.rl_remind_end_time);
		rl_day_notification.setOnClickListener(this);
		rl_remind_start_time.setOnClickListener(this);
		rl_remind_end_time.setOnClickListener(this);

		day_notification = (CheckBox) findViewById(R.id.day_notification);
		day_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					rl_remind_start_time.setEnabled(false);
					rl_remind_end_time.setEnabled(false);
				} else {
					rl_remind_start_time.setEnabled(true);
					rl_remind_end_time.setEnabled(true);
				}
				// This runs for every toggle, including clicks on the row, so both paths persist
				// the state.
				editor.putBoolean("day_notification", isChecked);
				editor.commit();
			}
		});
		// The listener is attached first, so if the saved value differs from the current state,
		// the row enablement follows it.
		day_notification.setChecked(spf.getBoolean("day_notification", false));
		initStartTime();
		initEndTime();
	}

	private void initStartTime() {
		// Hours 6 to 11 get the 早上 prefix, 0 to 5 or 12 get 凌晨, 13 to 17 下午 and 18 to 23 晚上.
		if (start_hour >= 6 && start_hour <= 11) {
			remind_start_time.setText("早上" + getStartMess());
		} else if (start_hour == 12 || start_hour <= 5) {
			remind_start_time.setText("凌晨" + getStartMess());
		} else if (start_hour >= 18) {
			remind_start_time.setText("晚上" + getStartMess());
		} else {
			remind_start_time.setText("下午" + getStartMess());
		}
	}

	/**
	 * Hour 12 gives 中午, 18 to 23 晚上, 13 to 17 下午, 6 to 11 早上 and 0 to 5 凌晨; for example, 19:05
	 * shows as 晚上19:05.
	 */
	private void initEndTime() {
		if (end_hour == 12) {
			remind_end_time.setText("中午" + getEndMess());
		} else if (end_hour >= 18 && end_hour <= 23) {
			remind_end_time.setText("晚上" + getEndMess());
		} else if (end_hour >= 13 && end_hour <= 17) {
			remind_end_time.setText("下午" + getEndMess());
		} else if (end_hour >= 6) {
			remind_end_time.setText("早上" + getEndMess());
		} else {
			remind_end_time.setText("凌晨" + getEndMess());
		}
	}

	/**
	 * Zero-pads the hour and minute to two digits each, so hour 7 and minute 5 give "07:05"; the
	 * result is also kept in start_msg.
	 */
	private String getStartMess() {
		start_msg = "";
		if (start_hour <= 9) {
			start_msg = "0" + start_hour + ":";
		} else {
			start_msg = start_hour + ":";
		}
		if (start_min <= 9) {
			start_msg = start_msg + "0" + start_min;
		} else {
			start_msg = start_msg + start_min;
		}
		return start_msg;
	}

	private String getEndMess() {
		end_msg = "";
		if (end_hour <= 9) {
			end_msg = "0" + end_hour + ":";
		} else {
			end_msg = end_hour + ":";
		}
		if (end_min <= 9) {
			end_msg = end_msg + "0" + end_min;
		} else {
			end_msg = end_msg + end_min;
		}
		return end_msg;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_text:
			this.finish();
			break;
		case R.id.rl_day_notification: {
			// Toggling the checkbox fires its listener, which already sets the enablement and
			// commits, so the setEnabled calls here repeat it.
			if (day_notification.isChecked()) {
				day_notification.setChecked(false);
				rl_remind_start_time.setEnabled(true);
				rl_remind_end_time.setEnabled(true);
			} else {
				day_notification.setChecked(true);
				rl_remind_start_time.setEnabled(false);
				rl_remind_end_time.setEnabled(false);
			}
		}
			break;
		case R.id.rl_remind_start_time:
			// The current field values are passed so the picker opens at the last chosen time.
			setTime(R.id.rl_remind_start_time, start_hour, start_min);
			break;
		case R.id.rl_remind_end_time:
			setTime(R.id.rl_remind_end_time, end_hour, end_min);
			break;
		default:
			break;
		}
	}

	/**
	 * The id picks the dialog title and tells onTimeChanged which pair of fields to update; hour
	 * and minute are captured so cancel can restore them.
	 */
	private void setTime(final int id, final int hour, final int minute) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == R.id.rl_remind_start_time) {
			builder.setTitle("开始时间");
		} else if (id == R.id.rl_remind_end_time) {
			builder.setTitle("结束时间");
		}
		builder.setCancelable(true);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.act_time_picker, null, false);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePicker1);
		// The tag holds the row id, which onTimeChanged reads back by parsing its string form.
		timePicker.setTag(id);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// The listener is attached after the initial hour and minute are set, so those setters do
		// not overwrite the fields.
		timePicker.setOnTimeChangedListener(this);
		builder.setView(view);
		builder.setPositiveButton(getText(R.string.set),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// By now onTimeChanged has already moved the picked time into the fields,
						// so this only redraws and saves them.
						if (id == R.id.rl_remind_start_time) {
							initStartTime();
							editor.putInt("start_hour", start_hour);
							editor.putInt("start_minute", start_min);
							editor.commit();
						} else if (id == R.id.rl_remind_end_time) {
							initEndTime();
							editor.putInt("end_hour", end_hour);
							editor.putInt("end_minute", end_min);
							editor.commit();
						}
					}
				});
		builder.setNegativeButton(getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 取消时恢复打开选择器前的时间
						onTimeChanged(timePicker, hour, minute);
					}
				});
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press with no repeat closes the screen; all other keys go to the
		// default handling.
		if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// A null or empty tag is ignored, and a tag matching neither row id changes nothing.
		if (view.getTag() != null && !"".equals(view.getTag().toString())) {
			switch (Integer.parseInt(view.getTag().toString())) {
			case R.id.rl_remind_start_time:
				start_hour = hourOfDay;
				start_min = minute;
				break;
			case R.id.rl_remind_end_time:
				end_hour = hourOfDay;
				end_min = minute;
				break;
			default:
				break;
			}
		}
	}
}
