/*
 * Drives a two-step sign-in: a license lookup against the auth server using the service code, then
 * a SOAP login check against the server URL that lookup configures. Both calls run on background
 * threads and report back to mHandler through message codes: 3 for the license reply, 0 for
 * success, 2 for server error text and -1 for no answer or an exception. The handler then decides
 * what the UI does next. A license string of six semicolon-separated fields is applied to Config
 * before login goes on; any other shape skips configuration and logs in directly.
 */
package cn.dravivan.mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		Runnable, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "LoginActivity";
	private EditText user_name_text;
	private EditText et_auth_code;
	private EditText user_pass_text;
	private CheckBox remember_pass;
	private TextView head_title_text;
	private Button login_button;
	private Button head_left_text;
	private String username;
	private String userpass;
	private String userCode;
	/**
	 * Mirrors the remember checkbox and starts true, so credentials are saved on a successful
	 * login unless the user unticks it.
	 */
	private boolean ischecked = true;
	private ProgressDialog dialog;
	/**
	 * Set when the screen opens with the change extra; the back key and the left header button
	 * then just finish this screen.
	 */
	private boolean change = false;
	/**
	 * Each flag is cleared in its worker's finally block, so a failed call still allows a retry.
	 */
	private boolean runningAuth = false;
	private boolean runningLogin = false;

	/*
	 * 设置Handler接收信息,判断从服务器返回后是否完成或出错。
	 */
	private Handler mHandler = new Handler() {
		@Override
		// 当有消息发送出来的时候就执行Handler的这个方法
		public void handleMessage(Message msg) {
			// Every reply closes the progress dialog first, whichever of the two steps produced
			// it.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
			// License reply: "-1" means the service code is unknown. A null or empty reply means
			// the auth server gave no answer, and login is still tried with the Config already
			// held.
			case 3:
				if (msg.obj != null && !"".equals(msg.obj)
						&& msg.obj.toString() != null
						&& !"".equals(msg.obj.toString())) {
					String result = msg.obj.toString();
					if (result.equals("-1")) {
						Toast.makeText(LoginActivity.this, "服务编号不存在,请重新输入!",
								Toast.LENGTH_SHORT).show();
					} else {
						setConfig(result);
					}
				} else {
					Log.d(TAG, "认证服务器失败...");
					login();
				}
				break;
			// Login succeeded. When Utils.getVersionName reports that the configured verName calls
			// for it, an upgrade prompt is shown; otherwise, or when there is no Config, the user
			// goes straight to MainActivity.
			case 0:
				if (Config.get() != null) {
					try {
						if (Utils.getVersionName(LoginActivity.this,
								Config.get().verName)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									LoginActivity.this);
							builder.setTitle(getText(R.string.popmt));
							builder.setMessage(LoginActivity.this
									.getString(R.string.find_new_ver));
							builder.setCancelable(true);
							builder.setPositiveButton(
									getText(R.string.download_ver),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Starts the upgrade from Config's upgradeUrl and
											// closes login, so the user does not reach
											// MainActivity on this path.
											upgrade(Config.get().upgradeUrl);
											LoginActivity.this.finish();
										}
									});
							builder.setNegativeButton(
									getText(R.string.ignore_ver),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											startActivity(new Intent(
													LoginActivity.this,
													MainActivity.class));
											LoginActivity.this.finish();
										}
									}); 
							builder.show();
						} else {
							startActivity(new Intent(LoginActivity.this,
									MainActivity.class));
							LoginActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					startActivity(new Intent(LoginActivity.this,
							MainActivity.class));
					LoginActivity.this.finish();
				}
				break;
			case 2:
				// Shows the server's own error text, as returned by the login check.
				Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			case -1:
				Toast.makeText(LoginActivity.this, "登陆失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login_activity);
		saveActivity(this);
		updateUI();
	}

	private void updateUI() {
		findById();
		initData();
	}

	private void initData() {
		if (getIntent() != null) {
			this.username = getIntent().getStringExtra("username");
			this.userpass = getIntent().getStringExtra("userpass");
			this.userCode = getIntent().getStringExtra("userCode");
			// Only when both name and password arrive as extras are the fields filled and
			// authentication started at once. This lets a caller trigger sign-in without a tap.
			if (this.username != null && !"".equals(this.username)
					&& this.userpass != null && !"".equals(userpass)) {
				user_name_text.setText(this.username);
				user_pass_text.setText(this.userpass);
				et_auth_code.setText(userCode);
				authCode();
			}
		}
	}

	/**
	 * 验证授权码
	 */
	private void authCode() {
		// The progress dialog is shown on every call, but the thread starts only when no lookup is
		// already running.
		showDialog("认证服务器中,请稍候...");
		if (!runningAuth) {
			runningAuth = true;
			Log.d("magic", "认证服务器中,请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The SOAP request template is read from the classpath and filled with
					// userCode. GetLicenseResult names the element whose text becomes the reply.
					InputStream inStream = this.getClass().getClassLoader().getResourceAsStream("auth_mobile_soap.xml");
					Map<String, String> params = new HashMap<String, String>();
					params.put("userCode", userCode);
					String startTag = "GetLicenseResult";
					String result = null;
					try {
						result = new SoapService().getToLoginCheck(Config.AUTH_SERVER_IP, inStream,
								params, startTag);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The finally block clears the guard and always posts what 3. After an
						// exception result is still null, so the handler falls back to login.
						runningAuth = false;
						Message msg = mHandler.obtainMessage();
						msg.what = 3;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
			}).start();
		}
	}

	private void findById() {
		head_title_text = (TextView) findViewById(R.id.head_title_text);
		user_name_text = (EditText) findViewById(R.id.user_name_text);
		user_pass_text = (EditText) findViewById(R.id.user_pass_text);
		et_auth_code = (EditText) findViewById(R.id.et_auth_code);
		remember_pass = (CheckBox) findViewById(R.id.remember_pass);
		remember_pass.setOnCheckedChangeListener(this);
		login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(this);

		// In account-switch mode the back button appears, and the last saved service code is
		// prefilled from the userinfo preferences.
		if (getIntent().getBooleanExtra("change", false)) { // 是否是切换帐号
			head_left_text = (Button) findViewById(R.id.head_left_text);
			head_left_text.setVisibility(View.VISIBLE);
			head_left_text.setOnClickListener(this);
			change = true;
			head_title_text.setText("切换帐号");
			SharedPreferences spf = this.getSharedPreferences("userinfo",
					Context.MODE_PRIVATE);
			et_auth_code.setText(spf.getString("userCode", ""));
		} else {
			head_title_text.setText("登录");
		}
	}

	/**
	 * Runs on the thread started by login() and reads the username and userpass fields set earlier
	 * on the UI thread.
	 */
	public void run() {
		// 读取登陆验证表单
		InputStream inStream = this.getClass().getClassLoader().getResourceAsStream("login_mobile_soap.xml");
		// 为SOAP添加参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("userName", username); // 登录用户名
		params.put("loginPass", userpass); // 登陆密码
		String startTag = "LoginCheckResult"; // 登陆返回结果标签
		try {
			String result = new SoapService().getToLoginCheck(Config.get()
					.SERVER_URL, inStream, params, startTag);
			if (result != null) {
				// An empty reply means success. If remember is on, name, password, service code
				// and the flag are committed to userinfo before 0 is posted; MainActivity later
				// reads the name and password from there.
				if ("".equals(result) && result.trim().length() == 0) {
					// 返回的结果为空字符串时,登陆成功
					if (ischecked) {
						// 记住密码
						SharedPreferences spf = getSharedPreferences(
								"userinfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = spf.edit();
						editor.putString("username", username);
						editor.putString("userpass", userpass);
						editor.putString("userCode", userCode);
						editor.putBoolean("checked", ischecked);
						editor.commit();
					}
					mHandler.sendEmptyMessage(0);
				} else { // 返回错误信息,只要不为空字符，登陆失败
					// Any non-empty reply is treated as an error message and passed on unchanged
					// through what 2.
					Message msg = new Message();
					msg.obj = result;
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			} else { // 没有应答, 登陆失败
				mHandler.sendEmptyMessage(-1);
			}
		} catch (Exception e) {
			// An exception ends the same way as a null reply, as what -1.
			e.printStackTrace();
			mHandler.sendEmptyMessage(-1);
		} finally {
			// Cleared in finally so a later tap can start a new login thread.
			runningLogin = false;
		}
	}

	private void login() {
		Log.d("magic", "登录中,请稍候...");
		showDialog("登录中,请稍候...");
		if (!runningLogin) {
			runningLogin = true;
			new Thread(this).start();
		}

	}

	/** 配置授权数据 */
	private void setConfig(String result) {
		// The license string must split into exactly six fields for Config.update. For example
		// "a;b;c;d;e;f" gives six and is applied, while a five-field reply skips configuration and
		// logs in directly.
		String[] split = result.split(";");
		if (split != null && split.length == 6) {
			try {
				// The previous welcome image source is kept before the update, so a change can be
				// detected afterwards.
				String oldpic = Config.get().welSrc;
				Config.get().update(split);
				// Login goes on only when Utils.currentThanSaveDate accepts the new deadLine.
				// Otherwise an expiry toast is shown and the user stays on this screen.
				if (!Utils.currentThanSaveDate(Config.get().deadLine)) {
					Toast.makeText(LoginActivity.this,
							getString(R.string.outmoded_no_login),
							Toast.LENGTH_SHORT).show();
				} else {
					login();
				}
				/** 下载图片 */
				boolean needDownload = true;
				String newpic = Config.get().welSrc;
				// The download is skipped when the image source is unchanged and the cached config
				// file already has content. The same welSrc with a file size of 0 still downloads.
				if (newpic != null && newpic.equals(oldpic)
						&& FileCache.configFileSize() > 0) {
					Log.d("magic", "相同，不下载啦。。。");
					needDownload = false;
				}
				// A new, non-empty image source clears the old cache. It then starts a background
				// download with Constants.THREAD_COUNT, but only if the downloader reports no
				// downloads in progress.
				if (!TextUtils.isEmpty(newpic) && needDownload) {
					Log.d("magic", "发现新图片，下载啦。。。");
					FileCache.delConfig();
					//启动下载程序 
					final MulThreadDownload down = new MulThreadDownload();
					if(down.getDownCount()==0){
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									down.download(newpic, Constants.THREAD_COUNT);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			login();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_text: // 取消返回
			this.finish();
			break;
		// Fields are checked in the order name, password, service code. The first empty one gets a
		// toast and stops the sequence.
		case R.id.login_button:
			// 验证
			username = user_name_text.getText().toString();
			if (username == null || "".equals(username)) {
				Toast.makeText(LoginActivity.this, "请输入帐号", Toast.LENGTH_SHORT)
						.show();
			} else {
				userpass = user_pass_text.getText().toString();
				if (userpass == null || "".equals(userpass)) {
					Toast.makeText(LoginActivity.this, "请输入密码",
							Toast.LENGTH_SHORT).show();
				} else {
					userCode = et_auth_code.getText().toString();
					if (userCode == null || "".equals(userCode)) {
						Toast.makeText(LoginActivity.this, "请输入服务编号",
								Toast.LENGTH_SHORT).show();
					} else {
						closeInputWin(v);
						/** 不在调用登录操作，在认证成功后再登录 */
						authCode();
					}
				}
			}
			break;
		}
	}

	/**
	 * Replaces the dialog field on each call; the handler dismisses whichever dialog the field
	 * holds at that moment.
	 */
	private void showDialog(String msg) {
		dialog = ProgressDialog.show(this, "", msg);
		dialog.setCancelable(true);
	}

	/**
	 * Besides setting ischecked for the next successful login, the checked state is committed at
	 * once through the shared editor.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ischecked = isChecked;
		editor.putBoolean("checked", ischecked);
		editor.commit();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In switch mode the first back press just closes this screen; otherwise the default back
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (change) {
				this.finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
