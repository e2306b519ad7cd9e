/*
 * Tests the friends map opened from the main screen's map icon, reading the Google Maps fragment's
 * map under Robolectric. friend() registers a second account, makes it a friend of the main one
 * and reports its position at TIME. assertCamera checks the camera target to within 1e-4 and the
 * zoom at exactly 17. The tests cover markers, the bottom bar, info windows, fitting all friends
 * and refresh. They also check that a tapped friend stays centred after a later layout pass and
 * that fitting with no positions leaves the camera alone.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.provider.SafetyContract;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The friends map opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapsActivityTest extends PhoneWithAccountBase {
	/**
	 * Reported time for every friend, and also the source of the expected snippet text.
	 */
	private static final String TIME = "2026/12/16 10:30:00 +0100";

	/** A second phone: registers, becomes ana's friend (both ask) and reports its position. */
	private void friend(String email, String name, String anaSats, double lat, double lng) throws Exception {
		String sats = register(email, name);
		befriend("ana@calremex.test", anaSats, email, sats);
		call("/insert?cuenta=" + email + "&sats=" + sats + "&lat=" + lat + "&long=" + lng + "&posicioncorrecta=S&time="
				+ enc(TIME));
	}

	private static void assertCamera(GoogleMap map, double lat, double lng) {
		CameraPosition c = map.getCameraPosition();
		assertEquals(lat, c.target.latitude, 1e-4);
		assertEquals(lng, c.target.longitude, 1e-4);
		// The zoom must be exactly 17, whether the camera fits all friends or centres on one.
		assertEquals(17f, c.zoom, 0);
	}

	@Test
	public void showsFriendsCentresTheTappedOneOpensItsChatFitsAllAndRefreshes() throws Exception {
		String sats = register("ana@calremex.test", "Ana");
		friend("carla@calremex.test", "Carla", sats, 19.4335, -99.1335);
		friend("bruno@calremex.test", "Bruno", sats, 19.4330, -99.1330);
		// A friend with no reported position: counted among the three stored contacts, but given
		// no marker.
		befriend("ana@calremex.test", sats, "elena@calremex.test", register("elena@calremex.test", "Elena")); // no position yet
		storeSession("ana@calremex.test", sats);
		setLocationProvidersEnabled(true);
		MainScreenActivity main = startMain();
		// Waits for all three friends to be stored before the menu press, so the map reads the
		// full list.
		waitFor(() -> countRows(SafetyContract.Contacts.CONTENT_URI, "contact_type = ?", "3") == 3);
		main.findViewById(R.id.menu_top_icon_map).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GoogleMapsActivity.class.getName(), started.getComponent().getClassName());
		GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class, started).setup().get();
		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		View refresh = maps.findViewById(R.id.refresh_button);
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);

		// a marker per friend with a position, in the bottom bar's order (by name), the last update as snippet
		String update = new SimpleDateFormat("dd/MM HH:mm").format(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).parse(TIME));
		List<Marker> markers = map.getMarkers();
		assertEquals(2, markers.size());
		// The friend added second comes first, because markers follow name order rather than the
		// order friends were added.
		assertEquals("Bruno", markers.get(0).getTitle());
		assertEquals("Carla", markers.get(1).getTitle());
		assertEquals(19.4335, markers.get(1).getPosition().latitude, 1e-4);
		assertEquals(-99.1335, markers.get(1).getPosition().longitude, 1e-4);
		assertEquals(update, markers.get(1).getSnippet());
		HorizontalListView bar = maps.findViewById(R.id.bottomMenuListView);
		assertEquals(2, bar.getAdapter().getCount());
		assertEquals("Carla", ((TextView) bar.getChildAt(1).findViewById(R.id.bottomMenuText)).getText().toString());
		// all friends in view, the zoom held at 17
		assertCamera(map, 19.43325, -99.13325);

		// a bottom item shows its marker's info window and centres it
		bar.getChildAt(1).performClick();
		// Only the tapped item's marker shows its window, and the camera moves onto that marker at
		// zoom 17.
		assertTrue(markers.get(1).isInfoWindowShown());
		assertFalse(markers.get(0).isInfoWindowShown());
		assertCamera(map, markers.get(1).getPosition().latitude, markers.get(1).getPosition().longitude);
		View window = map.getInfoWindowAdapter().getInfoWindow(markers.get(1));
		assertEquals("Carla", ((TextView) window.findViewById(R.id.title)).getText().toString());
		assertEquals(update, ((TextView) window.findViewById(R.id.snippet)).getText().toString());
		// The window's badge holds the very bitmap object the bar item shows.
		ImageView avatar = bar.getChildAt(1).findViewById(R.id.bottomMenuImage);
		assertSame(((BitmapDrawable) avatar.getDrawable()).getBitmap(),
				((BitmapDrawable) ((ImageView) window.findViewById(R.id.badge)).getDrawable()).getBitmap());

		// the info window opens the chat with that friend
		map.getOnInfoWindowClickListener().onInfoWindowClick(markers.get(1));
		// Clicking the info window starts ChatActivity with that friend's address and name.
		Intent chat = shadowOf(maps).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("carla@calremex.test", chat.getStringExtra("friend_email"));
		assertEquals("Carla", chat.getStringExtra("friend_name"));

		maps.findViewById(R.id.all_contacts_button).performClick();
		// 19.43325 and -99.13325 are the midpoints of the two friends' latitudes (19.4335,
		// 19.4330) and longitudes (-99.1335, -99.1330). Pressing all contacts therefore brings the
		// view back to both after the single-friend centring.
		assertCamera(map, 19.43325, -99.13325);

		// refresh: a new friend appears
		friend("diego@calremex.test", "Diego", sats, 19.4400, -99.1400);
		refresh.performClick();
		// While the refresh runs its button is hidden; it reappears once the reload is done.
		assertEquals(View.GONE, refresh.getVisibility());
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals(3, map.getMarkers().size());
		// The new friend sorts last by name, so its marker is at index 2.
		assertEquals("Diego", map.getMarkers().get(2).getTitle());
	}

	/** The map as the menu opens it with the given number of friends stored, once its contact refresh is done. */
	private static GoogleMapsActivity openMap(int friends) {
		MainScreenActivity main = startMain();
		// Waiting before the menu press means the map opens with every stored friend.
		waitFor(() -> countRows(SafetyContract.Contacts.CONTENT_URI, "contact_type = ?", "3") == friends);
		main.findViewById(R.id.menu_top_icon_map).performClick();
		GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The visible refresh button marks the end of the map's own contact refresh.
		waitFor(() -> maps.findViewById(R.id.refresh_button).getVisibility() == View.VISIBLE);
		return maps;
	}

	private static GoogleMap map(GoogleMapsActivity maps) {
		return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void aLaterLayoutPassLeavesTheCameraOnTheTappedFriend() throws Exception {
		String sats = register("ana@calremex.test", "Ana");
		friend("carla@calremex.test", "Carla", sats, 19.4335, -99.1335);
		friend("bruno@calremex.test", "Bruno", sats, 19.4330, -99.1330);
		storeSession("ana@calremex.test", sats);
		setLocationProvidersEnabled(true);
		GoogleMapsActivity maps = openMap(2);
		GoogleMap map = map(maps);
		assertCamera(map, 19.43325, -99.13325);
		// Taps the second marker, the friend at 19.4335, -99.1335, which the camera must still
		// show after the refresh.
		map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(1));
		// the refresh's spinner comes and goes: a layout pass
		View refresh = maps.findViewById(R.id.refresh_button);
		refresh.performClick();
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertCamera(map, 19.4335, -99.1335);
	}

	@Test
	public void allContactsWithNoFriendPositionAndNoOwnLocationKeepsTheCamera() throws Exception {
		String sats = register("ana@calremex.test", "Ana");
		befriend("ana@calremex.test", sats, "elena@calremex.test", register("elena@calremex.test", "Elena")); // no position yet
		storeSession("ana@calremex.test", sats);
		setLocationProvidersEnabled(true);
		GoogleMapsActivity maps = openMap(1);
		// The camera object is kept, and assertSame then shows that all contacts made no camera
		// move when there was nothing to fit.
		CameraPosition before = map(maps).getCameraPosition();
		maps.findViewById(R.id.all_contacts_button).performClick();
		assertSame(before, map(maps).getCameraPosition());
	}
}
