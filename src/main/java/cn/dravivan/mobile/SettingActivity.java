/*
 * Shows the settings screen and writes the alert switches to the "userinfo" preferences that the
 * polling service rereads each second. onCreate inflates the layout. updateUI then opens the
 * preferences and a shared editor, binds views and listeners, and fills in the version and
 * new-feature labels. Each switch can change from its row click or from the checkbox itself, and
 * both routes store the new value under msg_notification, msg_sound or msg_vibrate. Other rows
 * clear cached attachments after a confirm dialog or open the alert-window, feature, upgrade and
 * login screens. Back goes to a fresh MainActivity.
 */
package cn.dravivan.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SettingActivity";

	private ImageView iv_ver;// 新版本提醒图标
	private TextView tv_attaches_capacity, tv_new_feature, tv_ver, tv_verName,
			tv_new, tv_attaches,head_title_text;
	private RelativeLayout clear_attaches, new_feature, layout_upgrade,service_time_remind,rl_receive_msg_notification,rl_receive_msg_sound,rl_receive_msg_vibrate,rl_change_account;
	private CheckBox receive_msg_notification,receive_msg_sound,receive_msg_vibrate;
	private SharedPreferences spf;
	/**
	 * One editor from spf serves every listener; each change is committed at once.
	 */
	private SharedPreferences.Editor editor;
	private Button head_left_text;

	/**
	 * Message 0 reports that attachments were cleared and resets the labels. Message 1 reports
	 * failure. This class only ever sends 0.
	 */
	public Handler handler = new Handler() {
		// Created with the no-argument constructor, the handler runs on the thread that built the
		// activity, the main thread, so it can change the labels directly.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(SettingActivity.this, "清空附件成功!", Toast.LENGTH_SHORT)
						.show();
				tv_attaches.setText(getString(R.string.clear_attaches));
				tv_attaches_capacity.setText(FileCache.dirString());
				break;
			case 1:
				Toast.makeText(SettingActivity.this, "清空附件失败!", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting); 
		// Must follow setContentView, since findById looks views up in the inflated layout.
		updateUI();
	}

	private void updateUI() {
		spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		editor=spf.edit();
		// findById comes before init because init writes to tv_new, iv_ver, tv_ver and tv_verName.
		findById();
		init();
	}

	private void init() {
		// Only the extra value "1" shows the new-feature marker; an absent or any other value
		// leaves its layout visibility.
		if (getIntent() != null && getIntent().getStringExtra("newFun") != null
				&& !"".equals(getIntent().getStringExtra("newFun"))
				&& "1".equals(getIntent().getStringExtra("newFun"))) {
			tv_new.setVisibility(View.VISIBLE);
		}
		saveActivity(this);
		if (!TextUtils.isEmpty(Config.get().verName)) {
			try {
				// A true result shows the update icon, the download label and the server's version
				// name; false shows the installed version. If the check throws, the labels keep
				// their layout text, and nothing runs when verName is empty.
				boolean isNew = Utils.getVersionName(this, Config.get().verName);
				/* 是否有新版本 */
				if (isNew) {
					iv_ver.setVisibility(View.VISIBLE);
					tv_ver.setText("下载最新版本");
					tv_verName.setText(Config.get().verName + "");
				} else {
					tv_verName.setText(Utils.getSystemVersionName(this));// 当前版本
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void findById() {
		
		
		
		//返回
		head_left_text = (Button) findViewById(R.id.head_left_text);
		head_left_text.setVisibility(View.VISIBLE);
		head_left_text.setOnClickListener(this);
		// 清空缓存
		tv_attaches = (TextView) findViewById(R.id.tv_attaches);
		tv_attaches_capacity = (TextView) findViewById(R.id.tv_attaches_capacity);
		// The size label is filled only when the attachment folder holds data; otherwise it keeps
		// its layout text.
		long size = FileCache.getFolderSize(new File(Constants.ATTACHES_SDCARD));
		if(size>0){
			tv_attaches_capacity.setText(FileCache.dirString());
		}
		
		// 新功能介绍
		new_feature = (RelativeLayout) findViewById(R.id.new_feature);
		new_feature.setOnClickListener(this);
		tv_new_feature = (TextView) findViewById(R.id.tv_new_feature);
		// 升级
		tv_ver = (TextView) findViewById(R.id.tv_ver);
		tv_verName = (TextView) findViewById(R.id.tv_verName);
		iv_ver = (ImageView) findViewById(R.id.iv_ver);
		tv_new = (TextView) findViewById(R.id.tv_new);
		//标题
		head_title_text = (TextView) findViewById(R.id.head_title_text);
		head_title_text.setText("设置");
		//接收消息提醒
		rl_receive_msg_notification=(RelativeLayout)findViewById(R.id.rl_receive_msg_notification);
		rl_receive_msg_notification.setOnClickListener(this);
		//接受消息铃声提醒
		rl_receive_msg_sound=(RelativeLayout)findViewById(R.id.rl_receive_msg_sound);
		rl_receive_msg_sound.setOnClickListener(this);
		//接收消息震动提醒
		rl_receive_msg_vibrate=(RelativeLayout)findViewById(R.id.rl_receive_msg_vibrate);
		rl_receive_msg_vibrate.setOnClickListener(this);
		//更换账户
		rl_change_account=(RelativeLayout)findViewById(R.id.rl_change_account);
		rl_change_account.setOnClickListener(this);
		
		clear_attaches = (RelativeLayout) findViewById(R.id.clear_attaches);
		clear_attaches.setOnClickListener(this);
		
		// 消息推送时间提醒
		service_time_remind = (RelativeLayout) findViewById(R.id.service_time_remind);
		service_time_remind.setOnClickListener(this);
		
		// 升级
		layout_upgrade = (RelativeLayout) findViewById(R.id.layout_upgrade);
		layout_upgrade.setOnClickListener(this);
		
		receive_msg_notification=(CheckBox)findViewById(R.id.receive_msg_notification);
		// The listener is attached before setChecked. Restoring the saved state therefore calls it
		// whenever the box's state changes, and it commits the same value back.
		receive_msg_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				editor.putBoolean("msg_notification", isChecked);
				editor.commit();
			}
		});
		receive_msg_notification.setChecked(spf.getBoolean("msg_notification", false));
		
		receive_msg_sound=(CheckBox)findViewById(R.id.receive_msg_sound);
		receive_msg_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				editor.putBoolean("msg_sound", isChecked);
				editor.commit();
			}
		});
		receive_msg_sound.setChecked(spf.getBoolean("msg_sound", false));
		
		
		receive_msg_vibrate=(CheckBox)findViewById(R.id.receive_msg_vibrate);
		receive_msg_vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				editor.putBoolean("msg_vibrate", isChecked);
				editor.commit();
			}
		});	
		receive_msg_vibrate.setChecked(spf.getBoolean("msg_vibrate", false));
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_text:
			// Back returns by starting MainActivity and finishing this screen.
			startActivity(new Intent(SettingActivity.this, MainActivity.class));
			finish();
			break;
		case R.id.rl_receive_msg_notification:
			checkMsgNotification();
			break;
		case R.id.rl_receive_msg_sound:
			checkReceiveMsgSound();
			break;
		case R.id.rl_receive_msg_vibrate:
			checkReceiveMsgVibrate();
			break;
		case R.id.service_time_remind:
			startActivity(new Intent(SettingActivity.this,
					MessageRemindActivity.class));
			break;
		case R.id.clear_attaches:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingActivity.this);
			builder.setTitle(getText(R.string.warnning));
			builder.setMessage("是否清空附件,清空将不能恢复!");
			builder.setCancelable(true);
			builder.setPositiveButton(getText(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion runs on the main thread inside the click, and message 0
							// then updates the labels.
							FileCache.delAllAttaches();
							handler.sendEmptyMessage(0);
						}
					});
			builder.setNegativeButton(getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
			break;
		case R.id.new_feature:// 新功能介绍
			// The page URL is SERVER_IP followed by NEW_FUN_LIST; with no SERVER_IP the click does
			// nothing.
			if (!TextUtils.isEmpty(Config.get().SERVER_IP)) {
				Intent data = new Intent(SettingActivity.this,
						ItemWebActivity.class);
				data.putExtra("url", new StringBuilder(Config.get().SERVER_IP)
						.append(Config.NEW_FUN_LIST).toString());
				startActivity(data);
			}
			break;
		case R.id.layout_upgrade:// 升级
			if (!TextUtils.isEmpty(Config.get().upgradeUrl)) {
				try {
					// Upgrade starts only when an upgrade URL is set and the version check returns
					// true; a thrown check is logged and ignored.
					if (Utils.getVersionName(this, Config.get().verName)) {
						upgrade(Config.get().upgradeUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.rl_change_account: //更改账户
			Intent intent=new Intent(SettingActivity.this,LoginActivity.class);
			// The login screen opens with "change" set to true, and this screen stays in the stack
			// beneath it.
			intent.putExtra("change", true);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 接收消息震动
	 */
	private void checkReceiveMsgVibrate() {
		// setChecked fires the listener, which already puts and commits the new value; the put and
		// commit here write the same value again. A checked box becomes unchecked with msg_vibrate
		// false, and the reverse.
		if(receive_msg_vibrate.isChecked()){
			receive_msg_vibrate.setChecked(false);
			editor.putBoolean("msg_vibrate",false);
		}else{
			receive_msg_vibrate.setChecked(true);
			editor.putBoolean("msg_vibrate",true);
		}
		editor.commit();
	}

	/**
	 * 接收消息铃声
	 */
	private void checkReceiveMsgSound() {
		// Same toggle as checkReceiveMsgVibrate, for msg_sound.
		if(receive_msg_sound.isChecked()){
			receive_msg_sound.setChecked(false);
			editor.putBoolean("msg_sound", false);
		}else{
			receive_msg_sound.setChecked(true);
			editor.putBoolean("msg_sound", true);
		}
		editor.commit();
	}

	/**
	 * 接收消息提醒
	 */
	private void checkMsgNotification() {
		// Same toggle for msg_notification, which the polling service rereads on its next pass, so
		// alerts start or stop within about a second.
		if(receive_msg_notification.isChecked()){
			receive_msg_notification.setChecked(false);
			editor.putBoolean("msg_notification", false);
		}else{
			receive_msg_notification.setChecked(true);
			editor.putBoolean("msg_notification", true);
		}
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event is handled here: it opens MainActivity, finishes this
		// screen and returns false. Repeat events from a held key go to the superclass.
		if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(SettingActivity.this,
					MainActivity.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
