package cn.dravivan.mobile;

/**
 * Holds the single app instance in a static field so non-Context code can reach it through get().
 */
public class Application extends android.app.Application {

	protected static Application instance;

	public static Application get() {
		return instance;
	}

	public Application() {
		// Set in the constructor, so get() works even before onCreate runs.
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
		
	}
}
