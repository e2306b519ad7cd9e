/*
 * Robolectric tests drive the assisted-mode screen against the stub server that ServerTestBase
 * provides. setUp prepares the device before each test, and logIn fills the intro login form with
 * the assisted account. open then checks that the next intent targets HandicappedActivity and
 * builds that screen from it. The tests tap the colored quadrants and check the colors through
 * assertMarks. They feed position fixes with deliverFix and poll the server or the views with
 * waitFor until background work lands. lastPosition reads the position the server stored from the
 * account's control panel page.
 */
package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.CalreMex.R;
import com.CalreMex.ServerTestBase;
import com.CalreMex.utils.ServerResponseConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HandicappedActivityTest extends ServerTestBase {
	static final String EMAIL = "asistido@calremex.test";
	/**
	 * Kept in the same order as the colors passed to assertMarks: top left, top right, bottom
	 * left, bottom right.
	 */
	private static final int[] QUADRANTS = { R.id.handicapped_top_left, R.id.handicapped_top_right,
			R.id.handicapped_bottom_left, R.id.handicapped_bottom_right };
	/**
	 * The four image views that imagesShown requires to hold a bitmap.
	 */
	private static final int[] IMAGES = { R.id.handicapped_id_1, R.id.handicapped_id_2, R.id.handicapped_id_3,
			R.id.handicapped_id_4 };

	/** The device: permissions granted, GPS on, the battery state broadcast. */
	@Before
	public void setUp() {
		device();
	}

	/**
	 * Static so code without a test instance can prepare the same device; setUp calls it before
	 * every test.
	 */
	static void device() {
		grantPermissions();
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sendBatteryState();
	}

	/** The account's last position as the server stored it ("lat, long at time"), read from its control panel. */
	static String lastPosition() {
		// Falls back to an empty string when no session value is stored; the control panel query
		// needs both the account and this value.
		String sats = connectionPrefs().getString("sats", "");
		try {
			String page = call("/control_panel?cuenta=" + EMAIL + "&sats=" + sats);
			// 15 is the length of "Last position: ", so the result starts right after the marker,
			// for example "19.433, -99.1335 at ...".
			return page.substring(page.indexOf("Last position: ") + 15);
		} catch (Exception e) {
			// Wrapping checked failures in AssertionError lets callers, including waitFor lambdas,
			// use this without a throws clause.
			throw new AssertionError(e);
		}
	}

	/** Logs the assisted account in through the intro form and opens the screen it starts. */
	static HandicappedActivity logIn() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// The enter button must be tapped first so the login form is the one showing when its
		// fields are filled.
		intro.findViewById(R.id.button_entrar).performClick();
		((EditText) intro.findViewById(R.id.page_four_email)).setText(EMAIL);
		((EditText) intro.findViewById(R.id.page_four_password)).setText("asistido1");
		intro.findViewById(R.id.page_four_confirm_login).performClick();
		return open(intro);
	}

	static HandicappedActivity open(android.app.Activity from) {
		Intent next = nextActivity(from);
		// Failing here names the wrong destination instead of failing later on a missing view.
		assertEquals(HandicappedActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(HandicappedActivity.class, next).setup().get();
	}

	private static int color(HandicappedActivity a, int quadrant) {
		// Assumes each quadrant background is a plain color drawable; any other drawable throws
		// ClassCastException.
		return ((ColorDrawable) a.findViewById(quadrant).getBackground()).getColor();
	}

	/**
	 * colors are color resource ids in QUADRANTS order, resolved before comparing; circle is
	 * compared with the drawable resource the background was created from.
	 */
	private void assertMarks(HandicappedActivity a, int circle, int... colors) {
		for (int i = 0; i < 4; i++) {
			assertEquals(app().getResources().getColor(colors[i]), color(a, QUADRANTS[i]));
		}
		assertEquals(circle, shadowOf(a.findViewById(R.id.handicapped_circle).getBackground()).getCreatedFromResId());
	}

	private static boolean imagesShown(HandicappedActivity a) {
		for (int id : IMAGES) {
			Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
			// An empty view, or a bitmap drawable without a bitmap, counts as not yet downloaded.
			if (d == null || ((BitmapDrawable) d).getBitmap() == null) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void downloadsTheButtonsReportsAndSendsTheTagOnTheSecondTap() throws Exception {
		HandicappedActivity screen = logIn();
		deliverFix(screen, 19.4330, -99.1335);
		waitFor(() -> imagesShown(screen));
		// The server prints 19.4330 as "19.433"; the trailing space keeps "-99.1335" from matching
		// a longer longitude.
		waitFor(() -> lastPosition().startsWith("19.433, -99.1335 "));

		View topLeft = screen.findViewById(R.id.handicapped_top_left);
		// A first tap marks the quadrant green; a second tap on the same quadrant turns it red,
		// which is what sends the tag.
		topLeft.performClick();
		assertMarks(screen, R.drawable.circle_green, R.color.green, R.color.white, R.color.white, R.color.white);
		topLeft.performClick();
		assertMarks(screen, R.drawable.circle_red, R.color.red, R.color.white, R.color.white, R.color.white);
		// The tag goes out with this newer fix, so fields 4 and 5 must hold 19.4331 and -99.1336,
		// not the first position.
		deliverFix(screen, 19.4331, -99.1336);
		waitFor(() -> !server.entityMessages("policia@calremex.test").isEmpty());
		// A limit of -1 keeps trailing empty fields, so the field indexes stay fixed.
		String[] message = server.entityMessages("policia@calremex.test").get(0).split("\\|", -1);
		assertEquals(EMAIL, message[1]);
		assertEquals("Panico", message[2]);
		assertEquals("19.4331", message[4]);
		assertEquals("-99.1336", message[5]);

		// launch with DISC stored opens the screen again, its images read from the files without the server
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Stopping the server after the splash is built but before the screen opens proves the
		// images come from stored files.
		server.stop();
		HandicappedActivity again = open(splash);
		assertTrue(imagesShown(again));
	}

	@Test
	public void anotherQuadrantMovesTheMarkAndTheTimeoutClearsIt() {
		HandicappedActivity screen = logIn();
		screen.findViewById(R.id.handicapped_top_left).performClick();
		screen.findViewById(R.id.handicapped_bottom_right).performClick();
		assertMarks(screen, R.drawable.circle_green, R.color.white, R.color.white, R.color.white, R.color.green);
		// Polls until the mark on the bottom right times out back to white.
		waitFor(() -> color(screen, R.id.handicapped_bottom_right) == app().getResources().getColor(R.color.white));
		assertMarks(screen, R.drawable.circle_white, R.color.white, R.color.white, R.color.white, R.color.white);
		// A timed-out mark must send nothing.
		assertTrue(server.entityMessages("cruzroja@calremex.test").isEmpty());
	}

	@Test
	public void aSessionTheServerNoLongerAcceptsGoesToTheIntro() throws Exception {
		HandicappedActivity screen = logIn();
		// A fresh login on the server replaces the session this screen stored, so its next request
		// is refused.
		call("/login?cuenta=" + EMAIL + "&pwd=asistido1");
		deliverFix(screen, 19.4330, -99.1335);
		Intent next = nextActivity(screen);
		assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
		// The refusal reaches the intro as a NOPWD extra, and the assisted screen finishes.
		assertEquals(ServerResponseConstant.NOPWD, next.getSerializableExtra("response"));
		assertTrue(screen.isFinishing());

		Robolectric.buildActivity(IntroActivity.class, next).setup();
		assertEquals(app().getString(R.string.session_error_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The default true makes this pass only when the flag is actually stored as false, not
		// just missing.
		assertFalse(connectionPrefs().getBoolean(ServerResponseConstant.DISC.toString(), true));
	}
}
