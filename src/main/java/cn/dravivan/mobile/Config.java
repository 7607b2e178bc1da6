/*
 * Process-wide server settings, built lazily on first use. get() loads six stored fields from the
 * "config" preferences and derives the service URLs from serverIp. update() replaces all six at
 * once, recomputes the URLs and persists them, so later launches start from the new values.
 */
package cn.dravivan.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.Serializable;

/**
 * 服务器
 */

public class Config implements Serializable {

	public String cusName;
	public String deadLine;
	public String serverIp;
	public String verName;
	public String welSrc;
	public String upgradeUrl;

	private static final byte[] mLock = new byte[0];
	private static Config mInstance = null;

	public static final Config get() {
		// The lock makes only one thread create and initialise the instance; after that get()
		// returns the same object.
		synchronized (mLock) {
			if (mInstance == null) {
				mInstance = new Config();
				mInstance.init();
			}
		}
		return mInstance;
	}

	
	private void init() {
		// Fields fall back to an empty string on first run, before any update() has saved values.
		loadConfig(Application.get());
		initServer();
	}

	public void update(String[] str) {
		// Any array whose length is not exactly 6 is silently ignored; the positions map to
		// cusName, deadLine, serverIp, verName, welSrc and upgradeUrl in that order.
		if (str != null && str.length == 6) {
			cusName = str[0];
			deadLine = str[1];
			serverIp = str[2];
			verName = str[3];
			welSrc = str[4];
			upgradeUrl = str[5];

			// URLs are recomputed before saving, so the in-memory URLs match the new serverIp even
			// if saving fails.
			initServer();
			saveConfig(Application.get());
		}
	}

	public String SERVER_IP;
	public static String NEW_FUN_LIST = File.separator + "newFunList.aspx";
	public static String AUTH_SERVER_IP ="http://auth.example/service/mobile.asmx";
	
	public String SERVER_URL;
	public String SERVER_QUERY;
	

	private void initServer() {
		// Both service URLs are built by appending a file name directly to SERVER_IP, with no
		// separator added here.
		SERVER_IP = Utils.getUrl(serverIp);
		SERVER_URL = SERVER_IP + "mobileservice.asmx";
		SERVER_QUERY = SERVER_IP + "query.aspx";
	}

	private void saveConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		try {
			editor.putString("cfg_cusName", cusName);
			editor.putString("cfg_deadLine", deadLine);
			editor.putString("cfg_serverIp", serverIp);
			editor.putString("cfg_verName", verName);
			editor.putString("cfg_welSrc", welSrc);
			editor.putString("cfg_upgradeUrl", upgradeUrl);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadConfig(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		try {
			cusName = sp.getString("cfg_cusName", "");
			deadLine = sp.getString("cfg_deadLine", "");
			serverIp = sp.getString("cfg_serverIp", "");
			verName = sp.getString("cfg_verName", "");
			welSrc = sp.getString("cfg_welSrc", "");
			upgradeUrl = sp.getString("cfg_upgradeUrl", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
