package com.CalreMex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.CalreMex.R;
import com.CalreMex.ServerTestBase;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The phone (permissions granted, battery state) and accounts made on the stub server, as the tests of
 * the photo tag, the friends map and my position need them.
 */
public abstract class PhoneWithAccountBase extends ServerTestBase {
	@Before
	public void phone() {
		grantPermissions();
		sendBatteryState();
	}

	/** The main screen as a logged-in user opens it, once its first position report is done. */
	protected static MainScreenActivity startMain() {
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(19.4326);
		last.setLongitude(-99.1332);
		last.setTime(System.currentTimeMillis() - 60000);
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		deliverFix(app(), 19.4326, -99.1332);
		View spinner = main.findViewById(R.id.firstLoading);
		waitFor(() -> spinner.getVisibility() == View.GONE);
		return main;
	}
}
