/*
 * Manages files under the app's storage folder. The constructor picks external storage when it is
 * mounted, otherwise the internal cache, and creates the folder and its config subfolder. Static
 * helpers delete, find, count and size the config and attachment folders under Constants paths,
 * whatever the instance chose.
 */
package cn.dravivan.mobile;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Constants.APP_SDCARD);
		} else {
			cacheDir = context.getCacheDir();
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		File f = new File(cacheDir, Constants.CONFIG_DIR);
		if (!f.exists()) {
			f.mkdirs();
		}

	}

	public File getFile(String url) {
		// The name is the URL's hashCode as text, so it may be negative, such as "-1234", and two
		// URLs with the same hash share one file.
		String filename = String.valueOf(url.hashCode());
		return new File(cacheDir, filename);
	}

	public static void delAllAttaches() {
		File dir = new File(Constants.ATTACHES_SDCARD);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}
			// Deletes direct children only; a subfolder is removed only if it is already empty,
			// since File.delete fails on non-empty folders.
			for (File f : files) {
				f.delete();
			}
		}
	}

	public static void delConfig() {
		File dir = new File(Constants.WEL_SRC);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}
			for (File f : files) {
				f.delete();
			}
		}
	}

	public static File findConfig() {
		File[] files = null;
		File dir = new File(Constants.WEL_SRC);
		if (dir.exists()) {
			files = dir.listFiles();
			if (files == null || files.length == 0) {
				return null;
			} else {
				// Returns whichever entry the listing puts first; File.listFiles gives no
				// ordering.
				return files[0];
			}
		}
		return null;
	}

	public static int configFileSize() {
		File[] files = null;
		File dir = new File(Constants.WEL_SRC);
		if (dir.exists()) {
			files = dir.listFiles();
			if (files == null || files.length == 0) {
				return 0;
			} else {
				return files.length;
			}
		}
		return 0;
	}

	public static String dirSize(String path) {
		String size = null;
		File dir = new File(path);
		if (dir.exists()) {
			long dirSize = getFolderSize(dir);
			if (dirSize < 1024) {
				size = dirSize + "B";
				return size;
			}

			// Picks the power of 1024 to display. For example, 1536 bytes gives log ratio ≈1.06,
			// so unitIndex 1, unit "K", and the result "1.5KB".
			int unitIndex = (int) (Math.log(dirSize) / Math.log(1024));
			String unitStr = "KMGTPE".charAt(unitIndex - 1) + "" ;

			size = String.format("%.1f%sB" , dirSize / Math.pow(1024, unitIndex) ,	unitStr );
		} else {
			size = "0";
		}
		return size;
	}

	public static long getFolderSize(File file) {
		long size = 0;
		if (file.exists()) {
			File[] fileList = file.listFiles();
			// Recurses into subfolders, summing the byte length of every plain file.
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + getFolderSize(fileList[i]);
				} else {
					size = size + fileList[i].length();
				}
			}
		}
		return size;
	}

	public static String dirString() {
		return "(已下载" + dirSize(Constants.ATTACHES_SDCARD) + ")";
	}

	public static String getUpgradePath(String fileName){
		return new File(Constants.APP_SDCARD,fileName).getPath();
	}

}
