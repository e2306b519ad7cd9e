// Stand-in for the push service's client registrar: no real push service is reached. register() makes
// an id locally and hands it to the app's <package>.GCMIntentService as the push service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String KEY_ID = "registration_id";
	private static final String KEY_ON_SERVER = "registered_on_server";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	/** Always passes: the stand-in needs nothing from the device. */
	public static void checkDevice(Context context) {
	}

	/** Always passes. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" if there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_ID, "");
	}

	static void setRegistrationId(Context context, String id) {
		prefs(context).edit().putString(KEY_ID, id).commit();
	}

	/** Makes and stores an id, then starts <package>.GCMIntentService with it as the push service would. */
	public static void register(Context context, String... senderIds) {
		String id = context.getPackageName() + ":" + UUID.randomUUID();
		setRegistrationId(context, id);
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, id);
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}
}
