package com.CalreMex;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.CalreMex.activity.MainScreenActivity;
import com.CalreMex.task.RefreshInfoTask;
import com.CalreMex.task.SendGCMRegistrationIdTask;
import com.CalreMex.utils.MyLocation;
import com.CalreMex.utils.ServerRequestConstant;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

public class GCMIntentService extends GCMBaseIntentService implements ServerRequestConstant {

	private static final String TAG = "GCMIntentService";

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	enum AppStatus {
		FOREGROUND, MINIMIZED, OFF
	};

	public GCMIntentService() {
		super(SENDER_ID);
	}

	public GCMIntentService(String... senderId) {
		super(senderId);
	}

	/**
	 * Method called on device registered (and also when it is already
	 * registered)
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "### GCMIntentService : onRegistered (Device registered regId = "
				+ registrationId + ")");

		// Send registration id to the server
		new SendGCMRegistrationIdTask(context, registrationId).execute();
	}

	/**
	 * Method called on device unregistered
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// Only a device known to the server reports unregistration, and it does so by sending "-1"
		// in place of an id.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			Log.i(TAG, "### GCMIntentService : onUnregistered (Device unregistered)");

			// Send registration id to the server
			new SendGCMRegistrationIdTask(context, "-1").execute();

		} else {
			Log.i(TAG, "### GCMIntentServer : onUnregistered (ignoring)");
		}
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		Log.d(TAG, "onMessage(Context arg0, Intent arg1)");

		String title = message.getStringExtra("title");
		String body = message.getStringExtra("message");

		AppStatus appStatus = getAppStatus(context);
		Log.d(TAG, "the status is : " + appStatus.toString());

		// Foreground with the screen on only plays a sound, since the user is already looking at
		// the app. Otherwise a status bar notification is posted.
		switch (appStatus) {
		case FOREGROUND:
			Log.d(TAG, "" + screenIsOn(context));
			if (!screenIsOn(context)) {
				sendNotification(context, appStatus, title, body);
			} else {
				playDefaultNotificationSound(context);
			}

			// Refreshes the places and alerts in the database
			new RefreshInfoTask(context, MyLocation.getInstance(context)
					.getLastLocationCalculated()).execute();

			break;
		case MINIMIZED:

			// Send notification to the user
			sendNotification(context, appStatus, title, body);

			// When the user opens the app, request the data sync with server
			SharedPreferences settings = context.getSharedPreferences(
					"connectionPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The app is not refreshed now; this flag asks for a server sync when the user next
			// opens it.
			editor.putBoolean(PARAM_NEEDS_SYNCHRONIZATION, true);
			editor.commit();

			break;
		case OFF:

			// Send notification to the user
			sendNotification(context, appStatus, title, body);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onError(Context arg0, String errorId) {
		Log.i(TAG, "### GCMIntentService: onError (errorId = " + errorId + ")");
	}

	/**
	 * This method tries to get information about the application status and
	 * that way send or not a Notification.
	 * 
	 * @param context
	 *            is the applicationContext
	 * @return the AppStatus with information of what is happening with this
	 *         application
	 * */
	private AppStatus getAppStatus(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);
		String myPackage = context.getApplicationContext().getPackageName();

		// getRunningTasks lists the most recently active task first, so a match at index 0 means
		// the app is on screen. A match further down means it is in the background, and no match
		// means it is not running.
		if (tasks.get(0).topActivity.getPackageName()
				.equalsIgnoreCase(myPackage))
			return AppStatus.FOREGROUND;

		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).topActivity.getPackageName()
					.equalsIgnoreCase(myPackage))
				return AppStatus.MINIMIZED;
		}

		return AppStatus.OFF;
	}

	/**
	 * Verifies if the screen is on
	 * 
	 * @param context
	 * @return true if the SCREEN is ON and false otherwise
	 */
	private boolean screenIsOn(Context context) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	/**
	 * Reveives a context and builds a notification on the Status Bar
	 * 
	 * @param context
	 */
	private void sendNotification(Context context, AppStatus appStatus,
			String title, String message) {

		// NotificationManager
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Configures the Notification
		int icon = R.drawable.icon_notification;
		CharSequence tickerText = context.getResources().getString(
				R.string.app_name);
		long when = System.currentTimeMillis();
		Intent notificationIntent = new Intent(context, MainScreenActivity.class);
		// Request code 0 with no flags means every notification reuses the same PendingIntent to
		// open the main screen.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(icon);
		builder.setTicker(tickerText);
		builder.setWhen(when);
		builder.setAutoCancel(true);

		// A null title or text falls back to string resources, so a push without extras still
		// shows readable content.
		if (title != null) {
			builder.setContentTitle(title);
		} else {
			builder.setContentTitle(context.getResources().getString(
					R.string.app_name));
		}

		if (message != null) {
			builder.setContentText(message);
		} else {
			builder.setContentText(context.getResources().getString(
					R.string.notification_text));
		}

		// Creates the notification
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

		// Sets the Notification on NotificationBar
		mNotificationManager.notify(1, notification);
	}

	/**
	 * Plays the default notification sound
	 * 
	 * @param context
	 */
	private void playDefaultNotificationSound(Context context) {
		final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The user's volume is saved before it is raised to the maximum, so it can be put back
		// afterwards.
		final int originalVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		MediaPlayer mp = MediaPlayer.create(context,
				Settings.System.DEFAULT_NOTIFICATION_URI);
		// create gives null when the default sound is none or cannot be loaded: the volume is put back.
		if (mp == null) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			return;
		}
		// The sound plays on the music stream, which is the stream whose volume was just raised.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.start();
		// The listener restores the saved music volume once playback completes, and releases the player.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						originalVolume, 0);
				mp.release();
			}
		});
	}

}
