/*
 * Static helpers that normalize a server address, compare version names numerically, copy streams
 * and check a licence deadline.
 */
package cn.dravivan.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/** 服务器地址, 以 "/" 结尾; 空地址为 "" */
	public static String getUrl(String serverIp) {
		if (serverIp == null || serverIp.trim().length() == 0) {
			return "";
		}
		String url = serverIp.trim();
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		return url.endsWith("/") ? url : url + "/";
	}

	/** 服务器版本 name 比已安装的版本新时为 true */
	public static boolean getVersionName(Context context, String name)
			throws PackageManager.NameNotFoundException {
		if (TextUtils.isEmpty(name)) {
			return false;
		}
		// Parts compare as integers, with the shorter list padded with zeros. "1.10" beats "1.9"
		// because 10 > 9, while "2.0" against "2" is equal and gives false. A non-numeric part
		// throws NumberFormatException.
		String[] server = name.trim().split("\\.");
		String[] local = getSystemVersionName(context).split("\\.");
		for (int i = 0; i < Math.max(server.length, local.length); i++) {
			int s = i < server.length ? Integer.parseInt(server[i]) : 0;
			int l = i < local.length ? Integer.parseInt(local[i]) : 0;
			if (s != l) {
				return s > l;
			}
		}
		return false;
	}

	/** 已安装的版本 */
	public static String getSystemVersionName(Context context)
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;
	}

	/** 把 in 全部写入 out, 然后关闭两者 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closed before in; each close runs even when reading or writing fails.
			out.close();
			in.close();
		}
	}

	/** 授权截止日期 (yyyy-MM-dd, 含当天) 未过时为 true */
	public static boolean currentThanSaveDate(String deadLine) {
		try {
			// Parses to the start of that day in the default time zone, and adding one day keeps
			// the whole deadline day valid. 24L keeps the product long. Any parse failure gives
			// false.
			Date end = new SimpleDateFormat("yyyy-MM-dd").parse(deadLine);
			return System.currentTimeMillis() < end.getTime() + 24L * 60 * 60 * 1000;
		} catch (Exception e) {
			return false;
		}
	}
}
