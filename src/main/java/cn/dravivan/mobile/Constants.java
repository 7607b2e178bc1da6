/*
 * Shared limits and storage paths; every path is built at class load from the external storage
 * root plus fixed folder names.
 */
package cn.dravivan.mobile;

import android.os.Environment;

import java.io.File;

public class Constants {

	// 最大线程数
	public final static int THREAD_COUNT = 3;
	public final static String CONFIG_DIR = "config";
	public final static String ATTACHES_DIR = "attaches";

	public final static String SDCARD = Environment
			.getExternalStorageDirectory().getPath();
	public final static String SDCARD_DIR = "mobileOA";

	/**
	 * For example, a root of /sdcard gives /sdcard/mobileOA; WEL_SRC then adds /config and
	 * ATTACHES_SDCARD adds /attaches.
	 */
	public final static String APP_SDCARD = SDCARD + File.separator
			+ SDCARD_DIR;

	public final static String VERSION_UPGRADE_PATH = SDCARD + File.separator
			+ "zycmmt.apk";

	public final static String WEL_SRC = APP_SDCARD + File.separator
			+ CONFIG_DIR;

	public final static String ATTACHES_SDCARD = APP_SDCARD + File.separator
			+ ATTACHES_DIR;

}
