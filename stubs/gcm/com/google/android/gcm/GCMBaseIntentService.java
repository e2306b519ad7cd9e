// Stand-in for the push service's base IntentService: dispatches the registration and message intents
// that GCMRegistrar (or a test) starts it with to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMBaseIntentService");
	}

	/**
	 * REGISTRATION intents carry "error", "unregistered" (the old id) or "registration_id";
	 * RECEIVE intents are messages whose extras are the payload. Public so that tests in any package
	 * can deliver an intent synchronously.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String id = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR)) {
				onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			} else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
			} else if (id != null) {
				GCMRegistrar.setRegistrationId(this, id);
				onRegistered(this, id);
			}
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
