/*
 * Registers the device for Google Cloud Messaging off the main thread. After the device and
 * manifest checks it takes one of two paths. When no registration ID is stored, it starts
 * registration with the app's sender ID. When an ID is stored but not marked as registered on the
 * server, it starts a task that sends that ID.
 */
package com.CalreMex.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.CalreMex.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMInitTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private static final String TAG="GCMInitTask";
	
	public GCMInitTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        Log.d(TAG, "### regid: "+regId);
        if (regId.equals("")) {
            GCMRegistrar.register(context, GCMIntentService.SENDER_ID);
        } else {
            // When an ID is stored and the server flag is already set, nothing is done.
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
            	Log.d(TAG, "!GCMRegistrar.isRegisteredOnServer(context)");
                new SendGCMRegistrationIdTask(context,regId).execute();
            } 
        }
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void data) {
		
		super.onPostExecute(data);
		
	}


}
