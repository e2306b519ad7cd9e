package com.CalreMex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;

import com.CalreMex.ServerTestBase;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.utils.MyLocation;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Accounts on the stub and the app's state of one phone at a time, for the contacts and chat tests. */
abstract class TwoPhonesTestBase extends ServerTestBase {
	static final String SUPPORT = "soporte@calremex.test";
	static final String ANA = "ana@calremex.test", BEA = "bea@calremex.test", CIRO = "ciro@calremex.test";

	/** A new process of the app on each test (no location singleton left from another), on a phone whose OS keeps the battery state. */
	@Before
	public void freshPhone() throws Exception {
		freshProcess();
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
	}

	static void freshProcess() throws Exception {
		Field f = MyLocation.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Registers an account on the stub and gives its session token. */
	static String register(String email, String name) throws Exception {
		String reply = call("/register?cuenta=" + enc(email) + "&pwd=secret1&usuario=" + name);
		return reply.substring(reply.indexOf("C=") + 2);
	}

	/** A message as another phone's app sends it (text safetyEncoded, then URL-encoded). */
	static String send(String from, String sats, String to, String text) throws Exception {
		return call("/send_message?mensaje=" + enc(enc(text)) + "&destino=" + to + "&cuenta=" + from + "&sats=" + sats
				+ "&lat=19.43&long=-99.13&posicioncorrecta=S");
	}

	static void befriend(String a, String satsA, String b, String satsB) throws Exception {
		send(a, satsA, SUPPORT, "[W]" + b);
		send(b, satsB, SUPPORT, "[W]" + a);
	}

	/** This phone is now the given account's: the app's data is cleared and an earlier login stored. */
	static void phoneOf(String email, String sats) {
		for (Uri uri : new Uri[] { SafetyContract.Contacts.CONTENT_URI, SafetyContract.Tags.CONTENT_URI,
				SafetyContract.Messages.CONTENT_URI, SafetyContract.Alerts.CONTENT_URI })
			app().getContentResolver().delete(uri, null, null);
		app().getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE).edit().clear()
				.putString("cuenta", email).putString("sats", sats).putBoolean("rememberPassword", true).commit();
	}

	static void enableLocation() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	static void deliverFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Waits until the app's AsyncTasks queued so far have run, and their results are handed to the main thread. */
	static void waitForTasks() throws Exception {
		waitFor(() -> true);
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		waitFor(() -> true);
	}

	static int count(Uri uri, String where, String... args) {
		try (Cursor c = app().getContentResolver().query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}
}
