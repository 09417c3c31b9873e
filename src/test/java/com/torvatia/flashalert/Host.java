package com.torvatia.flashalert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torvatia.flashalert.torch.GalaxyTorchService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The host's part in the tests: what Android itself would do, and a local update server. */
class Host {

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the service that the code started last of the given type; null when it started none. */
	static <T extends Service> T runService(Class<T> type) {
		Intent intent, found = null;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(type.getName()))
				found = intent;
		return found == null ? null : Robolectric.buildService(type, found).create().startCommand(0, 1).get();
	}

	/** Opens the screen that the activity started last. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static boolean lit(GalaxyTorchService torch) {
		Camera camera = ReflectionHelpers.getField(torch, "camera");
		return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	/** Counts the blinks over the given time, moving the clock on 10 ms at a time. */
	static int blinks(GalaxyTorchService torch, long millis) {
		int blinks = 0;
		boolean was = false;
		for (long t = 0; t < millis; t += 10) {
			if (lit(torch) && !was)
				blinks++;
			was = lit(torch);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		return blinks;
	}

	/** Serves the update answer at /update and the package at /flashalert.apk; points the app at it. */
	static HttpServer updateServer(String answer) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		byte[] update = answer.replace("$BASE", base).getBytes("UTF-8");
		server.createContext("/update", ex -> send(ex, update));
		server.createContext("/flashalert.apk", ex -> send(ex, "APK".getBytes()));
		server.start();
		System.setProperty("vavo.update.url", base + "/update");
		return server;
	}

	private static void send(com.sun.net.httpserver.HttpExchange ex, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
