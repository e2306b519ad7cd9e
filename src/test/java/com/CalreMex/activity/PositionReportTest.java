package com.CalreMex.activity;

import static com.CalreMex.activity.HandicappedActivityTest.EMAIL;
import static com.CalreMex.activity.HandicappedActivityTest.lastPosition;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.CalreMex.ServerTestBase;
import com.CalreMex.utils.LocationUpdater;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The position reports LocationUpdater makes at the interval an I record gives. */
@RunWith(RobolectricTestRunner.class)
public class PositionReportTest extends ServerTestBase {
	@Before
	public void setUp() {
		HandicappedActivityTest.device();
	}

	/** Like waitFor, for the report interval's real-time timer (at least 15 s, plus the 6 s fix timeout). */
	private static void waitLong(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void eachRoundSendsAFixAtTheIntervalOfTheIRecordOrTheLastKnownAfterTheTimeout() throws Exception {
		// the server asks for a report every 5 s, in each of the next two replies (it answers I=60 besides)
		queue(EMAIL, "I=5");
		HandicappedActivity screen = HandicappedActivityTest.logIn();
		deliverFix(screen, 19.4330, -99.1335);
		waitFor(() -> lastPosition().startsWith("19.433, -99.1335 "));
		queue(EMAIL, "I=5");
		long first = System.currentTimeMillis();

		// the next round listens for a fix: the device moves
		waitLong(() -> {
			deliverFix(screen, 19.4400, -99.1400);
			return lastPosition().startsWith("19.44, -99.14 ");
		});
		long second = System.currentTimeMillis();
		assertTrue(second - first >= 14000);

		// no fix in the next round: after 6 s it sends the last known one
		deliverFix(screen, 19.4500, -99.1500);
		waitLong(() -> lastPosition().startsWith("19.45, -99.15 "));
		assertTrue(System.currentTimeMillis() - second >= 20000);
	}

	@Test
	public void anIntervalOfZeroStopsTheReports() throws Exception {
		queue(EMAIL, "I=5");
		queue(EMAIL, "I=0");
		HandicappedActivity screen = HandicappedActivityTest.logIn();
		deliverFix(screen, 19.4330, -99.1335);
		waitFor(() -> lastPosition().startsWith("19.433, -99.1335 "));
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			deliverFix(screen, 19.4400, -99.1400);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(lastPosition().startsWith("19.433, -99.1335 "));
	}

	@Test
	public void anIntervalOfZeroDuringARoundStopsTheReportsAfterIt() throws Exception {
		queue(EMAIL, "I=5");
		HandicappedActivity screen = HandicappedActivityTest.logIn();
		deliverFix(screen, 19.4330, -99.1335);
		waitFor(() -> lastPosition().startsWith("19.433, -99.1335 "));
		LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		waitLong(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty()); // the next round listens
		LocationUpdater.getInstance(screen).updateInterval(0);
		deliverFix(screen, 19.4400, -99.1400);
		waitFor(() -> lastPosition().startsWith("19.44, -99.14 "));
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			deliverFix(screen, 19.4500, -99.1500);
			Thread.sleep(100);
		}
		assertTrue(lastPosition().startsWith("19.44, -99.14 "));
	}
}
