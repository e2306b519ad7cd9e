package com.CalreMex;


import android.app.Activity;
import android.content.Intent;

import com.CalreMex.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app in its host: launches SplashActivity in Robolectric with the stub server running and
 * opens each screen the app starts, as the OS would, printing their names. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends ServerTestBase {
	@Test
	public void launch() throws Exception {
		Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("Started " + current.getClass().getSimpleName());
		for (int i = 0; i < 3; i++) {
			Intent next;
			try {
				next = nextActivity(current);
			} catch (AssertionError e) {
				break;
			}
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, next).setup().get();
			System.out.println("Started " + cls.getSimpleName());
		}
	}
}
