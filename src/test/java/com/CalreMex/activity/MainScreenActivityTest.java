/*
 * Robolectric tests cover the main screen against the stub server. device registers the account,
 * stores its session and prepares permissions, battery and storage. Tests queue text records for
 * the account and call launch with location on or off. They then feed fixes with deliverFix and
 * poll with waitFor until lists, stored rows or server messages appear. The records are a type
 * letter and '=' followed by '|'-separated fields. Checks read the adapters, the content provider
 * tables through countRows, the next started intent and the dialogs the screen shows.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.ServerTestBase;
import com.CalreMex.helper.Alert;
import com.CalreMex.helper.Entity;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.utils.ServerResponseConstant;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home, bottom bar, entity view and support link of the main screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest extends ServerTestBase {
	/**
	 * The logged-in account and the entity whose tags and alerts the tests use.
	 */
	private static final String ME = "ana@calremex.test", POLICE = "policia@calremex.test";
	/**
	 * Queued links and images point at this address.
	 */
	private static final String BASE = "http://127.0.0.1:18080";
	/**
	 * Session value that register returns; the tests pass it to direct server calls such as
	 * /contacts and /control_panel.
	 */
	private String sats;

	/** A user registered on the stub and logged in earlier (stored session); a device with storage, battery and permissions. */
	@Before
	public void device() throws Exception {
		sats = register(ME, "Ana");
		// The stored session lets the main screen open without going through the intro.
		storeSession(ME, sats);
		grantPermissions();
		sendBatteryState();
		mountExternalStorage();
	}

	private MainScreenActivity launch(boolean location) {
		// Location providers must be set before the activity is built, because the launch itself
		// checks them and shows the no-GPS dialog.
		setLocationProvidersEnabled(location);
		return Robolectric.buildActivity(MainScreenActivity.class).setup().get();
	}

	/** Taps the positive button; the dialog hands the click on through the main looper. */
	private static void send(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without idling the main looper the posted click, and the send it starts, never runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int width(Entity e) {
		// -1 when no image is loaded; the tests wait for a width of 64 to know an entity image was
		// downloaded.
		return e.getImage() == null ? -1 : e.getImage().getWidth();
	}

	@Test
	public void closeEntitiesBannerAndFollowingOne() throws Exception {
		queue(ME, "B=" + BASE + "/img/banner.png|Campana de invierno|" + BASE + "/info");
		MainScreenActivity main = launch(true);
		deliverFix(main, 19.4330, -99.1335);
		ListView home = main.findViewById(R.id.entitiesListView);
		ListView contacts = main.findViewById(R.id.closeEntitiesListView);
		TextView bannerTitle = main.findViewById(R.id.close_entities_text);
		// Waits until both the banner title and the first two home entity images are loaded, so
		// the asserts below read finished data.
		waitFor(() -> "Campana de invierno".equals(bannerTitle.getText().toString())
				&& width((Entity) home.getAdapter().getItem(0)) == 64 && width((Entity) home.getAdapter().getItem(1)) == 64);
		assertEquals("Policia Centro", ((Entity) home.getAdapter().getItem(0)).getText());
		assertEquals("Cruz Roja Centro", ((Entity) contacts.getAdapter().getItem(1)).getText());
		assertEquals(5, contacts.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.firstLoading).getVisibility());
		ImageView banner = main.findViewById(R.id.close_entities_image);
		// The banner bitmap is 320 wide, telling it apart from the 64-wide entity images.
		assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		banner.performClick();
		Intent web = nextActivity(main);
		assertEquals(OpenUrlActivity.class.getName(), web.getComponent().getClassName());
		// The banner click opens the record's third field as the page.
		assertEquals(BASE + "/info", web.getStringExtra("url"));

		// Tapping a home entity follows it: it joins the bottom bar, its four tags are stored, and
		// the server lists it as a contact.
		shadowOf(home).performItemClick(0);
		HorizontalListView bottom = main.findViewById(R.id.bottomMenuListView);
		waitFor(() -> bottom.getAdapter().getCount() == 1 && width((Entity) bottom.getAdapter().getItem(0)) == 64
				&& countRows(SafetyContract.Tags.CONTENT_URI, "tag_contact_email = ?", POLICE) == 4);
		assertEquals("Policia Centro", ((Entity) bottom.getAdapter().getItem(0)).getText());
		assertTrue(call("/contacts?cuenta=" + ME + "&sats=" + sats).contains(POLICE + "=Policia Centro"));
	}

	@Test
	public void withoutLocationTheInsertGoesWithoutPosition() throws Exception {
		queue(ME, "SM=||Bienvenida");
		MainScreenActivity main = launch(false);
		// Without location the no-GPS dialog shows at launch, yet loading still finishes.
		assertEquals(main.getString(R.string.no_gps), shadowOf(shownDialog()).getMessage().toString());
		assertEquals(View.GONE, main.findViewById(R.id.firstLoading).getVisibility());
		waitFor(() -> "Bienvenida".equals(ShadowToast.getTextOfLatestToast()));
		// The insert still reaches the server, so it records no position.
		assertTrue(call("/control_panel?cuenta=" + ME + "&sats=" + sats).contains("Last position: none"));
	}

	@Test
	public void tagsOfAFollowedEntitySendWithPosition() throws Exception {
		// Sending this to support adds the entity to the account's bottom bar before launch.
		sendMessage(ME, sats, SUPPORT, "[W]" + POLICE);
		MainScreenActivity main = launch(true);
		deliverFix(main, 19.4330, -99.1335);
		HorizontalListView bottom = main.findViewById(R.id.bottomMenuListView);
		waitFor(() -> bottom.getChildCount() == 1 && width((Entity) bottom.getAdapter().getItem(0)) == 64
				&& countRows(SafetyContract.Tags.CONTENT_URI, "tag_contact_email = ?", POLICE) == 4);
		bottom.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.entities_tags).getVisibility());
		assertEquals("Policia Centro", ((TextView) main.findViewById(R.id.entitites_tags_name)).getText().toString());
		GridView tags = main.findViewById(R.id.entities_tags_buttons);
		assertEquals(4, tags.getAdapter().getCount());

		// The first tag asks a yes/no question ending with the tag name.
		shadowOf(tags).performItemClick(0); // Robo: yes/no
		AlertDialog yesNo = shownDialog();
		assertTrue(shadowOf(yesNo).getMessage().toString().endsWith("Robo?"));
		send(yesNo);
		// The message waits for a fix, and carries this fix's coordinates.
		deliverFix(main, 19.4331, -99.1336);
		waitFor(() -> server.entityMessages(POLICE).size() == 1);
		ListView alerts = main.findViewById(R.id.entities_messages);
		// Once sent, the entity's alert list gets an M row showing the confirmation text.
		waitFor(() -> "M".equals(((Alert) alerts.getAdapter().getItem(0)).getType()));
		View row = alerts.getAdapter().getView(0, null, alerts);
		assertEquals(main.getString(R.string.message_confirmation), ((TextView) row.findViewById(R.id.alert_text)).getText().toString());

		shadowOf(tags).performItemClick(1); // Denuncia: text
		AlertDialog withText = shownDialog();
		// The text tag builds its own dialog, with an EditText as its view.
		assertTrue(withText != yesNo);
		((EditText) shadowOf(withText).getView()).setText("Robo de auto");
		send(withText);
		deliverFix(main, 19.4332, -99.1337);
		waitFor(() -> server.entityMessages(POLICE).size() == 2);
		List<String> kept = server.entityMessages(POLICE);
		// A yes/no tag sends an empty text field; the text tag sends the typed text in the same
		// slot.
		assertTrue(kept.get(0), kept.get(0).contains("|" + ME + "|Robo||19.4331|-99.1336|S|"));
		assertTrue(kept.get(1), kept.get(1).contains("|" + ME + "|Denuncia|Robo de auto|19.4332|-99.1337|S|"));
	}

	@Test
	public void alertsOfAnEntityOpenLinksAndMaps() throws Exception {
		sendMessage(ME, sats, SUPPORT, "[W]" + POLICE);
		queue(ME, "M=90|" + POLICE + "|Patrulla en camino|2026/01/05 10:00:00 +0100");
		queue(ME, "V=" + BASE + "/info|Guia de seguridad|Guia||" + POLICE);
		// '~' separates the two places of one P record; each place carries its own link and
		// coordinates.
		queue(ME, "P=Refugio Norte||" + POLICE + "|Albergue|" + BASE + "/info||19.44|-99.14~Refugio Sur|||Escuela|" + BASE
				+ "/img/banner.png||19.42|-99.12");
		queue(ME, "H=Hospital|Urgencias|" + POLICE + "||" + BASE + "/info||19.43|-99.13");
		MainScreenActivity main = launch(true);
		deliverFix(main, 19.4330, -99.1335);
		HorizontalListView bottom = main.findViewById(R.id.bottomMenuListView);
		// Waits for the four queued alerts of the entity to be stored.
		waitFor(() -> bottom.getChildCount() == 1 && countRows(SafetyContract.Alerts.CONTENT_URI, "alert_email = ?", POLICE) == 4);
		bottom.getChildAt(0).performClick();
		ListView alerts = main.findViewById(R.id.entities_messages);
		// Rows 0 to 2 hold the V, P and H alerts, row 3 the M message, and later rows have no
		// type.
		assertEquals(15, alerts.getAdapter().getCount());
		assertEquals("M", ((Alert) alerts.getAdapter().getItem(3)).getType());
		assertNull(((Alert) alerts.getAdapter().getItem(4)).getType());

		// The loop finds where V, P and H landed instead of relying on their order among the first
		// three rows.
		int v = -1, p = -1, h = -1;
		for (int i = 0; i < 3; i++) {
			String type = ((Alert) alerts.getAdapter().getItem(i)).getType();
			if (type.equals("V")) v = i;
			if (type.equals("P")) p = i;
			if (type.equals("H")) h = i;
		}
		alerts.getAdapter().getView(v, null, alerts).performClick();
		Intent web = nextActivity(main);
		assertEquals(OpenUrlActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(BASE + "/info", web.getStringExtra("url"));
		// The title comes from the V record's third field.
		assertEquals("Guia", web.getStringExtra("title"));
		View mRow = alerts.getAdapter().getView(3, null, alerts);
		assertEquals("Patrulla en camino", ((TextView) mRow.findViewById(R.id.alert_text)).getText().toString());

		alerts.getAdapter().getView(h, null, alerts).performClick();
		Intent one = nextActivity(main);
		ShowPlacesOnMapsActivity hMap = Robolectric.buildActivity(ShowPlacesOnMapsActivity.class, one).setup().get();
		// An H record opens the map with its single place.
		assertEquals(1, map(hMap).getMarkers().size());
		Marker hospital = map(hMap).getMarkers().get(0);
		assertEquals("Urgencias", hospital.getSnippet());
		map(hMap).getOnInfoWindowClickListener().onInfoWindowClick(hospital);
		// Clicking the info window opens the place's page titled with its name.
		assertEquals("Hospital", nextActivity(hMap).getStringExtra("title"));

		View pRow = alerts.getAdapter().getView(p, null, alerts);
		// A P row shows the name of its first place.
		assertEquals("Refugio Norte", ((TextView) pRow.findViewById(R.id.alert_text)).getText().toString());
		pRow.performClick();
		Intent places = nextActivity(main);
		assertEquals("P", places.getStringExtra("type-of-place"));
		ShowPlacesOnMapsActivity pMap = Robolectric.buildActivity(ShowPlacesOnMapsActivity.class, places).setup().get();
		GoogleMap gm = map(pMap);
		// The camera moves after setup, so the test waits until it has left the default position.
		waitFor(() -> gm.getCameraPosition().target.latitude > 19.4);
		assertEquals(2, gm.getMarkers().size());
		// The camera centers between both places: (19.44 + 19.42) / 2 = 19.43.
		assertEquals(19.43, gm.getCameraPosition().target.latitude, 0.001);
		Marker south = gm.getMarkers().get(1);
		assertEquals("Escuela", south.getSnippet());
		gm.getOnInfoWindowClickListener().onInfoWindowClick(south);
		Intent place = nextActivity(pMap);
		// The second place's link is the banner image, opened with the place name as title.
		assertEquals(BASE + "/img/banner.png", place.getStringExtra("url"));
		assertEquals("Refugio Sur", place.getStringExtra("title"));
	}

	private static GoogleMap map(ShowPlacesOnMapsActivity a) {
		// Reads the map straight from the fragment the activity placed in its layout.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.show_map)).getMap();
	}

	@Test
	public void supportLinkShowsOnceAsADialog() throws Exception {
		queue(ME, "V=" + BASE + "/control_panel|Actualiza tus datos|Perfil||soporte@calremex.test");
		MainScreenActivity main = launch(true);
		deliverFix(main, 19.4330, -99.1335);
		// Waits until the support link is stored as a V alert.
		waitFor(() -> countRows(SafetyContract.Alerts.CONTENT_URI, "alert_type = 'V'") == 1);
		// Tapping the contacts icon shows the stored support link as a dialog.
		main.findViewById(R.id.menu_top_icon_contacts).performClick();
		AlertDialog link = shownDialog();
		assertEquals("Actualiza tus datos", shadowOf(link).getMessage().toString());
		link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent web = nextActivity(main);
		assertEquals(OpenUrlActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(BASE + "/control_panel", web.getStringExtra("url"));
		assertEquals("Perfil", web.getStringExtra("title"));
		// Opening the link dismisses the dialog.
		waitFor(() -> !link.isShowing());
		main.findViewById(R.id.menu_top_icon_home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Going home afterwards shows no new dialog, so the link shows only once.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == link);
	}

	@Test
	public void aSessionTheServerNoLongerAcceptsGoesToTheIntro() throws Exception {
		call("/login?cuenta=" + ME + "&pwd=" + PASSWORD); // a login elsewhere replaced the stored session
		MainScreenActivity main = launch(true);
		deliverFix(main, 19.4330, -99.1335);
		// one answer from the contact list, the second from the insert
		for (int i = 0; i < 2; i++) {
			Intent intro = nextActivity(main);
			assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
			// Both refused requests send their own intent to the intro with NOPWD.
			assertEquals(ServerResponseConstant.NOPWD, intro.getSerializableExtra("response"));
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void aRecordWithTooFewValuesIsSkippedAndTheOthersHandled() throws Exception {
		// This V record has only the URL, fewer values than a V needs.
		queue(ME, "V=" + BASE + "/info");
		queue(ME, "H=Hospital|Urgencias|" + POLICE + "||" + BASE + "/info||19.43|-99.13");
		MainScreenActivity main = launch(true);
		deliverFix(main, 19.4330, -99.1335);
		ListView home = main.findViewById(R.id.entitiesListView);
		waitFor(() -> "Policia Centro".equals(((Entity) home.getAdapter().getItem(0)).getText()));
		// The short record is dropped while the H record is stored, and the screen stays open.
		assertEquals(1, countRows(SafetyContract.Alerts.CONTENT_URI, null));
		assertEquals(1, countRows(SafetyContract.Alerts.CONTENT_URI, "alert_type = 'H'"));
		assertFalse(main.isFinishing());
	}

	/** The main screen's own observers of the table (an open cursor has one too). */
	private static long watchers(Uri table) {
		// Filtering by enclosing class leaves out the observers that open cursors register on the
		// same URI.
		return shadowOf(app().getContentResolver()).getContentObservers(table).stream()
				.filter(o -> o.getClass().getEnclosingClass() == MainScreenActivity.class).count();
	}

	@Test
	public void theScreenWatchesMessagesAndAlertsOnceWhileStarted() throws Exception {
		ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
		assertEquals(1, watchers(SafetyContract.Messages.CONTENT_URI));
		assertEquals(1, watchers(SafetyContract.Alerts.CONTENT_URI));
		// Stopping removes both observers, so a stopped screen watches nothing.
		main.pause().stop();
		assertEquals(0, watchers(SafetyContract.Messages.CONTENT_URI) + watchers(SafetyContract.Alerts.CONTENT_URI));
	}

	@Test
	public void theSupportLinkDialogStaysWhenTheScreenIsRecreated() throws Exception {
		queue(ME, "V=" + BASE + "/control_panel|Actualiza tus datos|Perfil||soporte@calremex.test");
		setLocationProvidersEnabled(true);
		ActivityController<MainScreenActivity> screen = Robolectric.buildActivity(MainScreenActivity.class).setup();
		deliverFix(screen.get(), 19.4330, -99.1335);
		waitFor(() -> countRows(SafetyContract.Alerts.CONTENT_URI, "alert_type = 'V'") == 1);
		screen.get().findViewById(R.id.menu_top_icon_contacts).performClick();
		AlertDialog before = shownDialog();
		// recreate destroys and rebuilds the activity through the same controller, so get returns
		// the new instance.
		screen.recreate(); // the phone rotates
		MainScreenActivity main = screen.get();
		// Polls until the rebuilt screen shows its own dialog instance in place of the old one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog link = shownDialog();
		assertEquals("Actualiza tus datos", shadowOf(link).getMessage().toString());
		link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button acts on the new activity, which opens the link.
		assertEquals(BASE + "/control_panel", nextActivity(main).getStringExtra("url"));
	}
}
