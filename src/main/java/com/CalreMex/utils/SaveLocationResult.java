package com.CalreMex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.CalreMex.R;

/**
 * Saves the reported fix under the keys "lat", "long" and "time", separate from the "my-lat" and
 * "my-lng" keys that MyLocation writes, and then shows a toast (no_position_saved when no fix was found).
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
		
		// The timeout gives null when no provider has any fix: nothing is saved.
		if (location != null) {
			SharedPreferences.Editor editor = connectionPrefs.edit();
			editor.putFloat(PARAM_LATITUDE, (float)location.getLatitude());
			editor.putFloat(PARAM_LONGITUDE, (float)location.getLongitude());
			// Current CET timestamp reformatted as "dd/MM HH:mm".
			editor.putString(PARAM_TIME, TimeUtils.getDataFromTimestamp(TimeUtils.getCurrentTimestamp()));
			editor.commit();
		}
		
		// The timeout calls this on its timer thread, so the toast is shown on the main thread.
		final int text = (location != null) ? R.string.saved_position : R.string.no_position_saved;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, context.getResources().getString(text), Toast.LENGTH_SHORT).show();
			}
		});
	}

}
