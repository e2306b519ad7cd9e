package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.CalreMex.R;
import com.CalreMex.ServerTestBase;
import com.CalreMex.utils.LocationUpdater;
import com.CalreMex.utils.MyLocation;
import com.CalreMex.utils.ServerResponseConstant;

import java.lang.reflect.Field;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HandicappedActivityTest extends ServerTestBase {
	static final String EMAIL = "asistido@calremex.test";
	private static final int[] QUADRANTS = { R.id.handicapped_top_left, R.id.handicapped_top_right,
			R.id.handicapped_bottom_left, R.id.handicapped_bottom_right };
	private static final int[] IMAGES = { R.id.handicapped_id_1, R.id.handicapped_id_2, R.id.handicapped_id_3,
			R.id.handicapped_id_4 };
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		newProcess();
		device();
	}

	@After
	public void tearDown() throws Exception {
		newProcess();
	}

	/**
	 * Each test stands for a new process of the app, as on a device: the app's singletons of an earlier
	 * test are gone and their timers stopped.
	 */
	public static void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { LocationUpdater.class, MyLocation.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			for (Field f : c.getDeclaredFields()) {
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

	/** The device: location and phone state granted, GPS on, the battery state broadcast. */
	static void device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
	}

	static void fix(Context context, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** The account's last position as the server stored it ("lat, long at time"), read from its control panel. */
	static String lastPosition() {
		String sats = RuntimeEnvironment.getApplication().getSharedPreferences("connectionPrefs", 0).getString("sats", "");
		try {
			String page = call("/control_panel?cuenta=" + EMAIL + "&sats=" + sats);
			return page.substring(page.indexOf("Last position: ") + 15);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Logs the assisted account in through the intro form and opens the screen it starts. */
	static HandicappedActivity logIn() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.button_entrar).performClick();
		((EditText) intro.findViewById(R.id.page_four_email)).setText(EMAIL);
		((EditText) intro.findViewById(R.id.page_four_password)).setText("asistido1");
		intro.findViewById(R.id.page_four_confirm_login).performClick();
		return open(intro);
	}

	static HandicappedActivity open(android.app.Activity from) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(HandicappedActivity.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(HandicappedActivity.class, next[0]).setup().get();
	}

	private static int color(HandicappedActivity a, int quadrant) {
		return ((ColorDrawable) a.findViewById(quadrant).getBackground()).getColor();
	}

	private void assertMarks(HandicappedActivity a, int circle, int... colors) {
		for (int i = 0; i < 4; i++) {
			assertEquals(app.getResources().getColor(colors[i]), color(a, QUADRANTS[i]));
		}
		assertEquals(circle, shadowOf(a.findViewById(R.id.handicapped_circle).getBackground()).getCreatedFromResId());
	}

	private static boolean imagesShown(HandicappedActivity a) {
		for (int id : IMAGES) {
			Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
			if (d == null || ((BitmapDrawable) d).getBitmap() == null) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void downloadsTheButtonsReportsAndSendsTheTagOnTheSecondTap() throws Exception {
		HandicappedActivity screen = logIn();
		fix(screen, 19.4330, -99.1335);
		waitFor(() -> imagesShown(screen));
		waitFor(() -> lastPosition().startsWith("19.433, -99.1335 "));

		View topLeft = screen.findViewById(R.id.handicapped_top_left);
		topLeft.performClick();
		assertMarks(screen, R.drawable.circle_green, R.color.green, R.color.white, R.color.white, R.color.white);
		topLeft.performClick();
		assertMarks(screen, R.drawable.circle_red, R.color.red, R.color.white, R.color.white, R.color.white);
		fix(screen, 19.4331, -99.1336);
		waitFor(() -> !server.entityMessages("policia@calremex.test").isEmpty());
		String[] message = server.entityMessages("policia@calremex.test").get(0).split("\\|", -1);
		assertEquals(EMAIL, message[1]);
		assertEquals("Panico", message[2]);
		assertEquals("19.4331", message[4]);
		assertEquals("-99.1336", message[5]);

		// launch with DISC stored opens the screen again, its images read from the files without the server
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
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
		waitFor(() -> color(screen, R.id.handicapped_bottom_right) == app.getResources().getColor(R.color.white));
		assertMarks(screen, R.drawable.circle_white, R.color.white, R.color.white, R.color.white, R.color.white);
		assertTrue(server.entityMessages("cruzroja@calremex.test").isEmpty());
	}

	@Test
	public void aSessionTheServerNoLongerAcceptsGoesToTheIntro() throws Exception {
		HandicappedActivity screen = logIn();
		call("/login?cuenta=" + EMAIL + "&pwd=asistido1");
		fix(screen, 19.4330, -99.1335);
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(IntroActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(ServerResponseConstant.NOPWD, next[0].getSerializableExtra("response"));
		assertTrue(screen.isFinishing());

		Robolectric.buildActivity(IntroActivity.class, next[0]).setup();
		assertEquals(app.getString(R.string.session_error_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(app.getSharedPreferences("connectionPrefs", 0).getBoolean(ServerResponseConstant.DISC.toString(), true));
	}
}
