package com.CalreMex.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's item URIs, as insert gives them, with a selection of the caller. */
@RunWith(RobolectricTestRunner.class)
public class SafetyProviderTest {
	@Test
	public void anInsertedAlertIsReadAndDeletedThroughItsUriWithASelection() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(SafetyContract.Alerts.ALERT_EMAIL, "cruzroja@calremex.test");
		values.put(SafetyContract.Alerts.ALERT_DATE, 1);
		values.put(SafetyContract.Alerts.ALERT_TYPE, "M");
		values.put(SafetyContract.Alerts.ALERT_VALUE, "Aviso");
		Uri alert = resolver.insert(SafetyContract.Alerts.CONTENT_URI, values);
		String where = SafetyContract.Alerts.ALERT_TYPE + " = ?";
		try (Cursor c = resolver.query(alert, null, where, new String[] { "M" }, null)) {
			assertEquals(1, c.getCount());
		}
		assertEquals(0, resolver.delete(alert, where, new String[] { "V" }));
		assertEquals(1, resolver.delete(alert, where, new String[] { "M" }));
	}
}
