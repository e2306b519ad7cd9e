package com.CalreMex.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.CalreMex.R;
import com.CalreMex.ServerTestBase;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map of an alert's places. */
@RunWith(RobolectricTestRunner.class)
public class ShowPlacesOnMapsActivityTest extends ServerTestBase {
	@Test
	public void anAlertRowThatIsGoneShowsAnEmptyMap() {
		Intent intent = new Intent(app(), ShowPlacesOnMapsActivity.class).putExtra("row-in-table", 7).putExtra("type-of-place", "H");
		ShowPlacesOnMapsActivity shown = Robolectric.buildActivity(ShowPlacesOnMapsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); // the layout pass that fits the camera
		assertTrue(((SupportMapFragment) shown.getSupportFragmentManager().findFragmentById(R.id.show_map)).getMap().getMarkers().isEmpty());
	}
}
