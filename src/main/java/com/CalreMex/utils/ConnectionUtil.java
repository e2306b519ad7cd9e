package com.CalreMex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.CalreMex.task.RefreshInfoTask;

/**
 * Connection and location provider helpers.
 * 
 */
public final class ConnectionUtil implements ServerRequestConstant{
	static final String TAG 	= "ConnectionUtil";
	
	/**
	 * Check if the device is connected to Internet.
	 * @param myContext context.
	 * @return true if there is an active connected network.
	 */
	public static boolean isConnected(Context myContext){
		ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null.
		// otherwise check if we are connected.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * Send our data to server if needs to, then clears the synchronization flag.
	 * @param myContext context.
	 */
	public static void synchronizeDataWithServer(Context myContext){
		SharedPreferences myConnectionPrefs = myContext.getSharedPreferences("connectionPrefs",Context.MODE_PRIVATE);
		// The status bar notification is cleared on every call, whether or not a sync is pending.
		GeneralUtils.removeNotificationsFromStatusBar(myContext);
		Log.d(TAG,"PARAM_NEEDS_SYNCHRONIZATION" + myConnectionPrefs.getBoolean(PARAM_NEEDS_SYNCHRONIZATION,false));
		// The flag is cleared as soon as the task is started, without waiting for its result; a
		// later call sends again only after the flag has been set anew.
		if(myConnectionPrefs.getBoolean(PARAM_NEEDS_SYNCHRONIZATION,false)){
			// Get current location
			MyLocation locationClass =  MyLocation.getInstance(myContext);
			RefreshInfoTask task  = new RefreshInfoTask(myContext,locationClass.getLastLocationCalculated());
			task.execute();
			myConnectionPrefs.edit().putBoolean(PARAM_NEEDS_SYNCHRONIZATION, false).commit();
		}
	}
	
	/**
	 * Check if GPS and WiFi/3G data is enabled.
	 * @param myContext context.
	 * @return true is both are enabled.
	 */
	public static boolean gpsProvidersAvailable(Context myContext){
		// Get Location Manager and check for GPS & Network location services
		LocationManager lm = (LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
		// Both start as false, so a provider whose check throws counts as disabled.
		boolean gps_enabled = false, network_enabled = false;

		// Check GPS provider
		try{
	      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch(Exception ex){
	    	Log.w(TAG,"GPS is not enabled");
	    }

		// Check Network Location provider
	    try{
	      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } catch(Exception ex){
	    	Log.w(TAG,"Network location is not enabled");
	    }

	    // Both providers must be available
	    if (!gps_enabled || !network_enabled){
	    	// Reached when either provider is off, not only when both are; GPS alone, or network
	    	// location alone, returns false.
	    	Log.w(TAG,"No providers enabled, returning...");
	    	return false;
	    }
	    else{
	    	return true;
	    }
	}
}
