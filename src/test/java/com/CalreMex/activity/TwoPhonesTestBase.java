package com.CalreMex.activity;

import android.net.Uri;
import android.os.AsyncTask;

import com.CalreMex.ServerTestBase;
import com.CalreMex.provider.SafetyContract;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;

/** Accounts on the stub and the app's state of one phone at a time, for the contacts and chat tests. */
abstract class TwoPhonesTestBase extends ServerTestBase {
	static final String ANA = "ana@calremex.test", BEA = "bea@calremex.test", CIRO = "ciro@calremex.test";

	/** A phone whose OS keeps the battery state. */
	@Before
	public void freshPhone() {
		sendBatteryState();
	}

	/** This phone is now the given account's: the app's data is cleared and an earlier login stored. */
	static void phoneOf(String email, String sats) {
		for (Uri uri : new Uri[] { SafetyContract.Contacts.CONTENT_URI, SafetyContract.Tags.CONTENT_URI,
				SafetyContract.Messages.CONTENT_URI, SafetyContract.Alerts.CONTENT_URI })
			app().getContentResolver().delete(uri, null, null);
		connectionPrefs().edit().clear().commit();
		storeSession(email, sats);
	}

	/** Waits until the app's AsyncTasks queued so far have run, and their results are handed to the main thread. */
	static void waitForTasks() throws Exception {
		waitFor(() -> true);
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		waitFor(() -> true);
	}
}
