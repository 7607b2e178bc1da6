/*
 * Holds the running app instance in a static field so other classes can reach it without a
 * Context. Startup calls CrashHandler.get(), and exit() closes every tracked activity and stops
 * RefreshIntervalService.
 */
package cn.dravivan.mobile;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class Application extends android.app.Application {

	protected static Application instance;

	public static Application get() {
		return instance;
	}

	public Application() {
		// Set in the constructor rather than in onCreate, so Application.get() already works while
		// onCreate runs, including in Config.get(), which reads preferences through it.
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initException();
	}

	private void initException() {
		CrashHandler.get();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		exit();
	}

	public void exit() {
		// Iterates over a copy, so the loop is not disturbed if finishing an activity changes the
		// shared list.
		for (Activity activity : new ArrayList<Activity>(BaseActivity.activities)) {
			activity.finish();
		}
		BaseActivity.activities.clear();
		stopService(new Intent(this, RefreshIntervalService.class));
	}
}
