/*
 * Installs itself once as the process-wide default uncaught-exception handler. It logs each
 * uncaught throwable with its thread name, then passes it to the handler that was the default
 * before, so the usual crash handling still runs.
 */
package cn.dravivan.mobile;

import android.util.Log;

/**
 * 全局未捕获异常处理: 记录日志后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;
	private final Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static synchronized CrashHandler get() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
