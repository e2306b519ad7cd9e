/*
 * Checks GCMIntentService against the stub server by handing intents to it directly. Registration
 * and unregistration change the push id that the stub keeps for the account. A push is handled
 * according to where the app stands in the running-task list that each test sets. With the app in
 * front and the screen on, a sound plays at full volume and the queued record is fetched and
 * toasted. In the background, a notification is posted and a sync flag is saved for the next
 * resume. When the app is not running, a notification with the default texts is all that happens.
 */
package com.CalreMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.CalreMex.activity.AboutActivity;
import com.CalreMex.activity.MainScreenActivity;
import com.CalreMex.activity.SplashActivity;
import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest extends ServerTestBase {
	private static final String EMAIL = "push@calremex.test";
	private Application app;
	private SharedPreferences prefs;

	/** A stored session of the account ("remember" not ticked). */
	@Before
	public void loggedIn() throws Exception {
		app = app();
		prefs = connectionPrefs();
		// commit writes synchronously, so the service finds the session as soon as a test delivers
		// its first intent.
		prefs.edit().putString("cuenta", EMAIL).putString("sats", register(EMAIL, "Push")).commit();
	}

	/** Hands an intent to the app's GCMIntentService as the push service does. */
	private void deliver(Intent intent) {
		// Calls onHandleIntent on the test thread after create(), so effects that happen
		// synchronously, such as a posted notification, can be asserted as soon as deliver
		// returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	private static Intent push(String title, String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A null title leaves out both extras, because message is only added together with title;
		// the not-running test relies on this to get the default texts.
		if (title != null) {
			intent.putExtra("title", title).putExtra("message", message);
		}
		return intent;
	}

	/** The running tasks as the OS lists them, most recent first. */
	private void runningTasks(String... packages) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		for (String p : packages) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(p, p + ".Top");
			tasks.add(task);
		}
		// The shadow ActivityManager reports this list as the running tasks, and the order of
		// packages sets which app is on top.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void splashRegistersSendsTheIdAndUnregisteringSendsMinusOne() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent[] registration = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, since a lambda can only
		// capture effectively final locals.
		waitFor(() -> (registration[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals(GCMIntentService.class.getName(), registration[0].getComponent().getClassName());
		deliver(registration[0]);
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		String id = GCMRegistrar.getRegistrationId(app);
		assertEquals(id, server.pushId(EMAIL));

		// An unregistered extra on a REGISTRATION intent is the unregistration case; the test then
		// waits for the registrar's server flag to clear and for the stub's push id to be gone.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", id));
		waitFor(() -> !GCMRegistrar.isRegisteredOnServer(app));
		assertNull(server.pushId(EMAIL));
	}

	@Test
	public void onScreenPlaysTheSoundAndRefreshes() throws Exception {
		runningTasks(app.getPackageName(), "com.android.launcher");
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
		// Gives the default notification sound a length of 1000 ms with no preparation delay; the
		// next test leaves this out.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// Keeps the player the service creates so that its state can be checked afterwards.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 3 is the user's level that the service must restore once the sound ends.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// The record is what the refresh fetches; the toast expected below is its last field.
		queue(EMAIL, "SM=1|soporte|Aviso de prueba");

		deliver(push("Alerta", "Nueva alerta"));
		assertTrue(player[0].isPlaying());
		// While the sound plays, the music stream is raised to its maximum.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		waitFor(() -> "Aviso de prueba".equals(ShadowToast.getTextOfLatestToast()));
		// No notification is posted while the app is in front.
		assertEquals(0, shadowOf(notifications()).size());
		// Two seconds of looper time pass the 1000 ms sound, after which the volume is back at 3
		// and the player has reached END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
	}

	@Test
	public void onScreenWithNoDefaultSoundKeepsTheVolumeAndRefreshes() throws Exception {
		runningTasks(app.getPackageName(), "com.android.launcher");
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		queue(EMAIL, "SM=1|soporte|Aviso sin sonido");

		deliver(push("Alerta", "Nueva alerta"));
		// With no default sound, the volume stays at 3, yet the refresh still happens.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		waitFor(() -> "Aviso sin sonido".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void inTheBackgroundNotifiesAndTheNextResumeSyncs() throws Exception {
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
		// Pausing and stopping the only activity puts the running app in the background, and the
		// task list below puts the launcher above it.
		about.pause().stop();
		runningTasks("com.android.launcher", app.getPackageName());
		queue(EMAIL, "SM=1|soporte|Aviso pendiente");

		deliver(push("Alerta", "Nueva alerta"));
		// The notification is posted under id 1.
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("Alerta", shadowOf(n).getContentTitle());
		assertEquals("Nueva alerta", shadowOf(n).getContentText());
		assertEquals(MainScreenActivity.class.getName(),
				shadowOf(shadowOf(n.contentIntent).getSavedIntent()).getIntentClass().getName());
		assertTrue(prefs.getBoolean("needs_synchronization", false));

		// Resuming the activity runs the pending sync, which shows the queued record, clears the
		// flag and removes the notification.
		about.restart().start().resume();
		waitFor(() -> "Aviso pendiente".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs.getBoolean("needs_synchronization", false));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void notRunningOnlyNotifiesWithTheDefaultTexts() {
		// Only the launcher is listed, so the app counts as not running.
		runningTasks("com.android.launcher");
		deliver(push(null, null));
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
		assertEquals(app.getString(R.string.notification_text), shadowOf(n).getContentText());
		// No sync flag is saved when the app is not running.
		assertFalse(prefs.getBoolean("needs_synchronization", false));
	}
}
