package com.CalreMex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import com.CalreMex.GCMIntentService;
import com.CalreMex.ServerTestBase;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends ServerTestBase {
	/** The launch; its routes past the intro follow a login (IntroActivityTest) and log out (MainScreenSettingsTest). */
	@Test
	public void opensIntroAfterTheSplashWhenNothingIsStoredAndStartsPushRegistration() {
		assertEquals(IntroActivity.class.getName(), screenAfterLaunch());
		Application app = app();
		assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		assertEquals(GCMRegistrar.getRegistrationId(app), registration.getStringExtra("registration_id"));
	}
}
