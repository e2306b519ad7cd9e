package com.CalreMex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Toast;

import com.CalreMex.R;

/**
 * Saves the reported fix under the keys "lat", "long" and "time", separate from the "my-lat" and
 * "my-lng" keys that MyLocation writes, and then shows a toast.
 */
public class SaveLocationResult extends MyLocation.LocationResult implements ServerRequestConstant {
	
	private Context context;
	private SharedPreferences connectionPrefs;
	
	public SaveLocationResult(Context context) {
		this.context = context;		
		connectionPrefs = context.getSharedPreferences("connectionPrefs",Context.MODE_PRIVATE);
	}
	@Override
	public void gotLocation(Location location) {
		// Stops further fixes. The value stored below is the argument, not the fix this call
		// returns.
		MyLocation.getInstance(context).stopUpdates();
		
		SharedPreferences.Editor editor = connectionPrefs.edit();
		editor.putFloat("lat", (float)location.getLatitude());
		editor.putFloat("long", (float)location.getLongitude());
		// Current CET timestamp reformatted as "dd/MM HH:mm".
		editor.putString("time", TimeUtils.getDataFromTimestamp(TimeUtils.getCurrentTimestamp()));
		editor.commit();
		
		Toast.makeText(context, context.getResources().getString(R.string.saved_position), Toast.LENGTH_SHORT).show();
	}

}
