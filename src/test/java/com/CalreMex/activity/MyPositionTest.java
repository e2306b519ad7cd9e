package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.CalreMex.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Save, retrieve and delete my position from the main screen's position panel. */
@RunWith(RobolectricTestRunner.class)
public class MyPositionTest extends PhoneWithAccountBase {
	private MainScreenActivity main;

	private MainScreenActivity start(boolean locationOn) throws Exception {
		storeSession("ana@calremex.test", register("ana@calremex.test", "Ana"));
		setLocationProvidersEnabled(locationOn);
		return main = startMain();
	}

	private void panel(int button) {
		main.findViewById(R.id.menu_top_icon_position).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.position).getVisibility());
		main.findViewById(button).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.position).getVisibility());
	}

	private void assertToast(int text) {
		assertEquals(main.getString(text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savesTheNextFixRetrievesItOnTheMapAndDeletesIt() throws Exception {
		start(true);
		panel(R.id.position_button_save);
		deliverFix(app(), 19.4400, -99.1500);
		assertToast(R.string.saved_position);
		SharedPreferences prefs = connectionPrefs();
		assertEquals(19.44f, prefs.getFloat("lat", -1), 1e-4);
		assertEquals(-99.15f, prefs.getFloat("long", -1), 1e-4);
		String time = prefs.getString("time", "");
		assertEquals(11, time.length()); // dd/MM HH:mm

		panel(R.id.position_button_retrieve);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GoogleMapsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(19.44f, started.getFloatExtra("my-lat", 0), 1e-4);
		assertEquals(-99.15f, started.getFloatExtra("my-lng", 0), 1e-4);
		assertEquals(time, started.getStringExtra("my-time"));
		GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class, started).setup().get();
		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> !map.getMarkers().isEmpty());
		List<Marker> markers = map.getMarkers();
		Marker mine = markers.get(markers.size() - 1);
		assertEquals(maps.getString(R.string.my_last_position), mine.getTitle());
		assertEquals(time, mine.getSnippet());
		assertEquals(BitmapDescriptorFactory.HUE_RED, mine.getIcon().getHue(), 0);
		assertEquals(19.44, mine.getPosition().latitude, 1e-4);
		assertEquals(-99.15, mine.getPosition().longitude, 1e-4);
		assertEquals(19.44, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(17f, map.getCameraPosition().zoom, 0);

		panel(R.id.position_button_delete);
		assertToast(R.string.deleted_position);
		assertEquals(-1f, prefs.getFloat("lat", 0), 0);
		assertEquals("", prefs.getString("time", null));
	}

	@Test
	public void withNothingSavedRetrieveAndDeleteSayNoPositionSaved() throws Exception {
		start(true);
		panel(R.id.position_button_retrieve);
		assertToast(R.string.no_position_saved);
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowToast.reset();
		panel(R.id.position_button_delete);
		assertToast(R.string.no_position_saved);
	}

	@Test
	public void withLocationOffSaveAndRetrieveSayNoGps() throws Exception {
		start(false);
		AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.menu_top_icon_position).performClick();
		main.findViewById(R.id.position_button_save).performClick();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(atStart, save);
		assertEquals(main.getString(R.string.no_gps), shadowOf(save).getMessage().toString());
		main.findViewById(R.id.position_button_retrieve).performClick();
		AlertDialog retrieve = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(save, retrieve);
		assertEquals(main.getString(R.string.no_gps), shadowOf(retrieve).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void savingWithNoFixInTimeSavesTheLastKnownOneOrSaysNoPositionSaved() throws Exception {
		storeSession("ana@calremex.test", register("ana@calremex.test", "Ana"));
		setLocationProvidersEnabled(true);
		main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		panel(R.id.position_button_save);
		waitFor(() -> main.getString(R.string.no_position_saved).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1f, connectionPrefs().getFloat("lat", -1), 0);

		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(19.4326);
		last.setLongitude(-99.1332);
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		panel(R.id.position_button_save);
		waitFor(() -> main.getString(R.string.saved_position).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(19.4326f, connectionPrefs().getFloat("lat", -1), 1e-4);
	}
}
