/*
 * A LocationResult that, on delivery, stops MyLocation updates and starts a SendMessageTask with
 * the stored message, email, handler and heading, the location returned by stopUpdates rather than
 * the one delivered, and the fixed string "1".
 */
package com.CalreMex.utils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.CalreMex.task.SendMessageTask;

public class SendMessageLocationResult extends MyLocation.LocationResult {

	private Context context;
	private String message;
	private String email;
	private Handler handler;
	private float heading;
	
	public SendMessageLocationResult(Context context, String message, String email, Handler handler, float heading) {
		
		this.context = context;
		this.message = message;
		this.email = email;
		this.handler = handler;
		this.heading = heading;
	}
	
	@Override
	public void gotLocation(Location location) {
		
		new SendMessageTask(message, context, handler,	MyLocation.getInstance(context).stopUpdates(), email, heading, "1" ).execute();
				
	}
	
}
