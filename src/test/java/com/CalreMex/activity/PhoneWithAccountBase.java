package com.CalreMex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;

import com.CalreMex.R;
import com.CalreMex.ServerTestBase;
import com.CalreMex.utils.MyLocation;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone (permissions granted, location providers) and accounts made on the stub server, as the
 * tests of jobs 9, 14 and 15 need them.
 */
public abstract class PhoneWithAccountBase extends ServerTestBase {
	protected Application app;
	protected LocationManager lm;

	@Before
	public void phone() throws Exception {
		// a fresh process: no location singleton left over from an earlier test
		Field f = MyLocation.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		lm = app.getSystemService(LocationManager.class);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** The main screen as a logged-in user opens it, once its first position report is done. */
	protected MainScreenActivity startMain() {
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(19.4326);
		last.setLongitude(-99.1332);
		last.setTime(System.currentTimeMillis() - 60000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		fix(19.4326, -99.1332);
		View spinner = main.findViewById(R.id.firstLoading);
		waitFor(() -> spinner.getVisibility() == View.GONE);
		return main;
	}

	protected void location(boolean on) {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** A GPS fix delivered by the device. */
	protected void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers an account on the server; gives its session token. */
	protected static String register(String email, String name) throws Exception {
		return call("/register?cuenta=" + email + "&pwd=secreta1&usuario=" + name).split("C=")[1].trim();
	}

	/** A message to the support desk as the account's own phone sends it (text encoded twice). */
	protected static String toSupport(String email, String sats, String text) throws Exception {
		return call("/send_message?cuenta=" + email + "&sats=" + sats + "&destino=soporte@calremex.test&mensaje="
				+ URLEncoder.encode(URLEncoder.encode(text, "UTF-8"), "UTF-8"));
	}

	/** The stored session of an earlier login of the account. */
	protected void loggedIn(String email, String sats) {
		app.getSharedPreferences("connectionPrefs", 0).edit().putString("cuenta", email).putString("sats", sats)
				.putBoolean("rememberPassword", true).commit();
	}

	protected int rows(Uri uri, String where, String... args) {
		try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}
}
