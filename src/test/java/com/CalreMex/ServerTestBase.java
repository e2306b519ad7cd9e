package com.CalreMex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import com.CalreMex.activity.IntroActivity;
import com.CalreMex.activity.SplashActivity;
import com.CalreMex.utils.LocationUpdater;
import com.CalreMex.utils.MyLocation;

import stubserver.StubServer;

/**
 * Starts the stub server for each test, and waits for the app's AsyncTasks as the main looper runs.
 */
public abstract class ServerTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(StubServer.PORT);
	}

	/**
	 * Each test is a new run of the app, whose singletons a new process would start empty; the
	 * sandbox keeps static fields from test to test, with the context of an earlier test in them.
	 */
	@Before
	public void startAppProcess() throws Exception {
		for (Class<?> singleton : new Class<?>[] { MyLocation.class, LocationUpdater.class }) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity that the given one starts, once it has started it. */
	protected static Intent nextActivity(Activity from) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Launches the app as the launcher does and gives the class name of the screen the splash opens. */
	protected static String screenAfterLaunch() {
		return nextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName();
	}

	/** Logs in through the intro's form with "remember" ticked, as a user does; gives the screen it opens. */
	protected static Intent logIn(String email, String password) {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		((EditText) intro.findViewById(R.id.page_four_email)).setText(email);
		((EditText) intro.findViewById(R.id.page_four_password)).setText(password);
		intro.findViewById(R.id.page_four_checkBox).performClick();
		intro.findViewById(R.id.page_four_confirm_login).performClick();
		return nextActivity(intro);
	}

	/** A request to the stub server as another party (a second phone or a console) makes it. */
	protected static String call(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
