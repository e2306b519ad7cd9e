/*
 * A LocationResult that ignores the delivered location: it stops MyLocation updates and passes the
 * best stored fix that stopUpdates returns, with the caller's handler and adapter, to a new
 * InsertTask.
 */
package com.CalreMex.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.CalreMex.adapter.EntitiesArrayAdapter;
import com.CalreMex.task.InsertTask;

public class SendInsertLocationResult extends MyLocation.LocationResult {

	private Context context;
	private Handler mHandler;
	private EntitiesArrayAdapter closeEntitiesArrayAdapter;
	
	public SendInsertLocationResult(Context context, Handler mHandler, EntitiesArrayAdapter closeEntitiesArrayAdapter) {
		this.context = context;
		this.mHandler = mHandler;
		this.closeEntitiesArrayAdapter = closeEntitiesArrayAdapter;
	}
	
	@Override
	public void gotLocation(Location location) {
		Location locationToSend = MyLocation.getInstance(context).stopUpdates();
		new InsertTask(context, mHandler, locationToSend, closeEntitiesArrayAdapter).execute();
	}
	
}
