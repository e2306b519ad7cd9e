/*
 * Wraps the system LocationManager as a shared instance and hands a single fix to a
 * LocationResult. startUpdates registers listeners for whichever of GPS and network is enabled
 * and, for a positive timeOut, schedules GetLastLocation. A listener fix cancels that timer, is
 * stored per provider, is passed to gotLocation, and is saved as "my-lat"/"my-lng" in the
 * "connectionPrefs" preferences. The LocationResult subclasses shown call stopUpdates, which
 * removes both listeners and returns getLastLocationCalculated. If the timeout fires first,
 * GetLastLocation reports the newest last-known fix instead, then falls back to stored fixes, and
 * finally to null.
 */
package com.CalreMex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public final class MyLocation {

	/**
	 * gotLocation may run on a listener's thread or on the Timer thread, and it can receive null
	 * from the timeout.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private static final String TAG = "MyLocation";
	private static MyLocation instance = null;
	private Timer timer;
	private LocationManager lm;
	private LocationResult locationResult;
	/**
	 * Set by startUpdates and read by GetLastLocation to pick which providers to query. If
	 * isProviderEnabled throws, the flag keeps its previous value, which starts as false.
	 */
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	private Context context;
	/**
	 * Newest fix per provider. They persist across startUpdates calls and feed
	 * getLastLocationCalculated.
	 */
	private Location lastUpdatedGpsLocation;
	private Location lastUpdatedNetworkLocation;

	private MyLocation() {}

	private MyLocation(Context context) {
		this.context = context;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Created lazily and not synchronized; the first context is kept, and its LocationManager is
	 * fetched once.
	 */
	public static MyLocation getInstance(Context context) {
		if(MyLocation.instance == null) {
			MyLocation.instance = new MyLocation(context);
		}
		return MyLocation.instance;
	}

	private LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d(TAG, "locationListenerGps : onLocationChanged");
			// Cancelling the timeout here stops GetLastLocation from reporting a second result for
			// the same request.
			resetTimer();
			lastUpdatedGpsLocation = location;
			// The field is set before gotLocation runs, so a stopUpdates call inside gotLocation
			// already sees this fix. Preferences are written only when a result is registered.
			if (locationResult != null) {
				locationResult.gotLocation(location);
				SharedPreferences connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = connectionPrefs.edit();
				editor.putFloat("my-lat", (float)lastUpdatedGpsLocation.getLatitude());
				editor.putFloat("my-lng", (float)lastUpdatedGpsLocation.getLongitude());                    
				editor.commit();
			}
		}
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "locationListenerGps : onProviderDisabled");
		}
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "locationListenerGps : onProviderEnabled");
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "locationListenerGps : onStatusChanged");
		}
	};
	private LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d(TAG, "locationListenerNetwork : onLocationChanged");
            resetTimer();
			lastUpdatedNetworkLocation = location;
			if (locationResult != null) {
				locationResult.gotLocation(location); 
				SharedPreferences connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = connectionPrefs.edit();
				editor.putFloat("my-lat", (float) lastUpdatedNetworkLocation.getLatitude());
				editor.putFloat("my-lng", (float) lastUpdatedNetworkLocation.getLongitude());                    
				editor.commit();

			}
		}
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "locationListenerNetwork : onProviderDisabled");
		}
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "locationListenerNetwork : onProviderEnabled");
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "locationListenerNetwork : onStatusChanged");
		}
	};


	/**
	 * Search for the best location based on the last update(s) from the providers if available, 
	 * if not it looks for it in the shared preferences
	 */
	public Location getLastLocationCalculated(){
		//does not update the shared preferences !

		Location loc;
		//if at least one location was received
		if (lastUpdatedGpsLocation != null) {
			//if network location was received
			if (lastUpdatedNetworkLocation != null) {
				//select the newest one
				if (lastUpdatedNetworkLocation.getTime() > lastUpdatedGpsLocation.getTime()){
					// Ties go to GPS: with both times at 1000, the GPS fix is returned.
					loc = lastUpdatedNetworkLocation;
				}
				else {
					loc = lastUpdatedGpsLocation;
				}
			}
			else {
				loc = lastUpdatedGpsLocation;
			}
		}
		else {
			if (lastUpdatedNetworkLocation != null) {
				loc = lastUpdatedNetworkLocation;
			}
			else { 
				// No fix has been received in this process, so a passive-provider location is
				// built from the saved coordinates; with nothing saved, both default to 0.
				loc = new Location(LocationManager.PASSIVE_PROVIDER);

				SharedPreferences connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
				float lat = connectionPrefs.getFloat("my-lat", 0);
				float lng = connectionPrefs.getFloat("my-lng", 0);
				loc.setLatitude(lat);
				loc.setLongitude(lng);
			}
		}
		return loc;
	}


	public boolean startUpdates(LocationResult result, long timeOut) {
		
		
		// The result replaces any earlier one and stays set after stopUpdates.
		locationResult = result;
		// The timeout of an earlier call is cancelled; a new one starts below only for a positive timeOut.
		resetTimer();

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {
			Log.w(TAG, "GPS is not enabled");
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {
			Log.w(TAG, "Network location is not enabled");
		}

		if (!gps_enabled && !network_enabled) {
			Log.w(TAG, "No providers enabled, returning...");
			return false;
		}
		if (gps_enabled) {
			if (SafetyLOG.LOG) Log.d(TAG, "GPS is enabled");
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		}
		else if (SafetyLOG.LOG) Log.d(TAG, "GPS is NOT enabled");
		if (network_enabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		}
		else if (SafetyLOG.LOG) Log.d(TAG, "Network position is NOT enabled");
		// timeOut is in milliseconds. At 0 or below no timer is set, and a result can come only
		// from a listener. Both paths return true once a provider is enabled.
		if(timeOut>0) {
			if (timer==null){
				timer = new Timer();
			}
			timer.schedule(new GetLastLocation(), timeOut);
			return true;
		}
		return true;
	}
	
	/**
	 * Cancels the timeout before unregistering, so GetLastLocation cannot report after this call
	 * returns.
	 */
	public Location stopUpdates() {
        this.resetTimer();
		lm.removeUpdates(locationListenerGps);	
		lm.removeUpdates(locationListenerNetwork);
		return getLastLocationCalculated();
	}
	
	private void resetTimer() {
		//reset timer
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Runs on the Timer thread. It does not write preferences, unlike the listeners.
	 */
	private class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			if (SafetyLOG.LOG) Log.d(TAG,"GetLastLocation");
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc=null;
			Location gps_loc=null;
			if(gps_enabled){
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// A stored fix is replaced only if one already exists and the last-known one is
				// newer; a null stored fix stays null here. Example: stored time 100, last-known
				// 200, so the stored fix becomes the 200 one.
				if ((gps_loc != null) && (lastUpdatedGpsLocation != null) && (lastUpdatedGpsLocation.getTime() < gps_loc.getTime())) {
					lastUpdatedGpsLocation = gps_loc;
				}
			}
			if(network_enabled) {
				net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if ((net_loc != null) && (lastUpdatedNetworkLocation != null) && (lastUpdatedNetworkLocation.getTime() < net_loc.getTime())){
					lastUpdatedNetworkLocation = net_loc;
				}
			}
			// The newer last-known fix wins; on a tie the network fix is sent, the opposite of
			// getLastLocationCalculated.
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime() > net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
			}
			else if (gps_loc != null) {
				if (locationResult != null) locationResult.gotLocation(gps_loc);
			}
			else if (net_loc != null) {
				if (locationResult != null) locationResult.gotLocation(net_loc);
			}
			else if (locationResult != null) {
				// No provider had a last-known fix, so the stored fixes are compared the same way
				// as in getLastLocationCalculated.
				if (lastUpdatedGpsLocation != null) {
					if (lastUpdatedNetworkLocation != null){
						if (lastUpdatedNetworkLocation.getTime() > lastUpdatedGpsLocation.getTime()){
							locationResult.gotLocation(lastUpdatedNetworkLocation);
						}
						else {
							locationResult.gotLocation(lastUpdatedGpsLocation);
						}
					}
					else {
						locationResult.gotLocation(lastUpdatedGpsLocation);
					}
				}
				else {
					if (lastUpdatedNetworkLocation != null){
						locationResult.gotLocation(lastUpdatedNetworkLocation);
					}
					else {
						Log.d(TAG, "the last case");
						// Callers get null here; SaveLocationResult checks for it.
						locationResult.gotLocation(null);
					}
				}
			}
		}
	}
}
