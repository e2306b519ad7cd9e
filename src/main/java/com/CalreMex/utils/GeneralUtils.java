package com.CalreMex.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

/**
 * General device helpers: notifications, IMEI and battery level.
 * 
 */
public final class GeneralUtils implements ServerRequestConstant{

	/**
	 * Removes notification from the status bar.
	 * @param myContext the context.
	 */
	public static void removeNotificationsFromStatusBar(Context myContext) {
		NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification with id 1 is cancelled; others stay.
		mNotificationManager.cancel(1);
	}
	
	/**
	 * Gets the IMEI this mobile device.
	 * @param myContext context.
	 * @return the IMEI of the mobile.
	 */
	public static String getDeviceIMEI(Context myContext){
		TelephonyManager telephonyManager = (TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null, for example on devices without telephony.
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Gets the battery level.
	 * @return the battery level in int.
	 */
	public static int getBatteryLevel(Context context){
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver just returns the current sticky battery intent and leaves
		// nothing registered.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		// EXTRA_LEVEL is measured against EXTRA_SCALE, so it is not necessarily a percentage; -1
		// if it is absent.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}
}
