package cn.dravivan.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

import org.robolectric.RuntimeEnvironment;

/** Starts the servers of stubs/ on loopback and points the app at them, as a run does. */
final class Servers {

	static final String USER = "zhangsan";
	static final String PASSWORD = "123456";
	private static StubServers.MobileService service;
	private static File data;

	/** A fresh copy of stubs/data.xml; the saved config and Config.AUTH_SERVER_IP point here. */
	static void start() throws Exception {
		if (service == null) {
			data = File.createTempFile("data", ".xml");
			service = new StubServers.MobileService(0, data, new File("stubs/files"));
			service.start(60000, true);
			StubServers.LicenceService licence = new StubServers.LicenceService(0);
			licence.start(60000, true);
			Config.AUTH_SERVER_IP = "http://127.0.0.1:" + licence.getListeningPort()
					+ "/service/mobile.asmx";
		}
		Files.copy(new File("stubs/data.xml").toPath(), data.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		serverIp("127.0.0.1:" + service.getListeningPort());
	}

	/** Saves cfg_serverIp as a past licence step would have, and has Config read it again. */
	static void serverIp(String serverIp) throws Exception {
		prefs("config").edit().putString("cfg_serverIp", serverIp).commit();
		Field instance = Config.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The user as a login leaves him in the "userinfo" preferences. */
	static void loggedIn() {
		prefs("userinfo").edit().putString("username", USER).putString("userpass", PASSWORD).commit();
	}

	static android.content.SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String url(String path) {
		return "http://127.0.0.1:" + service.getListeningPort() + "/" + path;
	}

	/** Adds an item to the first catalog of the data file. */
	static void addItem(String title, String time) throws Exception {
		String xml = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		xml = xml.replaceFirst("</catalog>", "<item title=\"" + title + "\" time=\"" + time
				+ "\" /></catalog>");
		Files.write(data.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
