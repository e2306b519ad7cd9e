package com.CalreMex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.CalreMex.activity.IntroActivity;
import com.CalreMex.activity.SplashActivity;
import com.CalreMex.utils.LocationUpdater;
import com.CalreMex.utils.MyLocation;

import stubserver.StubServer;

/**
 * Starts the stub server for each test, and waits for the app's AsyncTasks as the main looper runs;
 * the helpers stand for the device, the OS and other parties (a second phone, a console) on the stub.
 */
public abstract class ServerTestBase {
	protected static final String SUPPORT = "soporte@calremex.test";
	/** The password of the accounts that register() makes. */
	protected static final String PASSWORD = "secret1";
	protected StubServer server;

	@Before
	public void startAppProcessAndServer() throws Exception {
		newAppProcess();
		server = StubServer.start(StubServer.PORT);
	}

	@After
	public void endAppProcessAndStopServer() throws Exception {
		newAppProcess();
		server.stop();
	}

	/**
	 * A new process of the app, as on a device: the location singletons of an earlier run are gone and
	 * their timers stopped. The sandbox keeps static fields from test to test, with the context of an
	 * earlier test in them.
	 */
	protected static void newAppProcess() throws Exception {
		for (Class<?> singleton : new Class<?>[] { LocationUpdater.class, MyLocation.class }) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			for (Field f : singleton.getDeclaredFields()) {
				if (f.getType() == Timer.class && instance.get(null) != null) {
					f.setAccessible(true);
					Timer timer = (Timer) f.get(instance.get(null));
					if (timer != null) {
						timer.cancel();
					}
				}
			}
			instance.set(null, null);
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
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

	/** The latest alert dialog, once it shows. */
	protected static AlertDialog shownDialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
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

	/** Registers an account (with PASSWORD) on the stub and gives its session token. */
	protected static String register(String email, String name) throws Exception {
		String reply = call("/register?cuenta=" + enc(email) + "&pwd=" + PASSWORD + "&usuario=" + name);
		return reply.substring(reply.indexOf("C=") + 2);
	}

	/** Puts a record in the queue the stub hands to the account's next call. */
	protected static String queue(String account, String record) throws Exception {
		return call("/queue?cuenta=" + account + "&record=" + enc(record));
	}

	/** A message as another phone's app sends it (text safetyEncoded, then URL-encoded). */
	protected static String sendMessage(String from, String sats, String to, String text) throws Exception {
		return call("/send_message?mensaje=" + enc(enc(text)) + "&destino=" + to + "&cuenta=" + from + "&sats=" + sats
				+ "&lat=19.43&long=-99.13&posicioncorrecta=S");
	}

	/** Both accounts ask the support desk for the other: they are friends. */
	protected static void befriend(String a, String satsA, String b, String satsB) throws Exception {
		sendMessage(a, satsA, SUPPORT, "[W]" + b);
		sendMessage(b, satsB, SUPPORT, "[W]" + a);
	}

	protected static SharedPreferences connectionPrefs() {
		return app().getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
	}

	/** The stored session of an earlier login of the account, with "remember" ticked. */
	protected static void storeSession(String email, String sats) {
		connectionPrefs().edit().putString("cuenta", email).putString("sats", sats).putBoolean("rememberPassword", true).commit();
	}

	/** The permissions the user granted: location, phone state and camera. */
	protected static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
	}

	/** The battery state the OS keeps as a sticky broadcast. */
	protected static void sendBatteryState() {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
	}

	protected static void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** GPS and network location on or off, in the application's LocationManager. */
	protected static void setLocationProvidersEnabled(boolean enabled) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	/**
	 * A GPS fix the device delivers to the LocationManager of the given context (Robolectric keeps one
	 * per context: pass the one whose manager the app listens on), handed on through the main looper.
	 */
	protected static void deliverFix(Context context, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of the app's provider at the URI that match. */
	protected static int countRows(Uri uri, String where, String... args) {
		try (Cursor c = app().getContentResolver().query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}
}
