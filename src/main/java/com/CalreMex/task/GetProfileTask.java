/*
 * Fetches the account's profile as ";"-separated text and forwards its fields to a handler.
 * doInBackground builds the request from the account and SATS values in "connectionPrefs". On
 * failure it posts message 400 from the worker thread and returns null. onPostExecute parses the
 * body with CSVParser and, when the first record's key is PE, sends its first value as message 100
 * and its second as message 200. When the third value is non-empty it also starts GetMyAvatarTask
 * with the same handler, so that handler may later receive 300 or 400 from that task as well.
 */
package com.CalreMex.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GetProfileTask extends AsyncTask<Void, Void, String> implements ServerRequestConstant {
	
	private static final String TAG = "GetProfileTask";	
	
	private Context context;
	private Handler handler;
	private SharedPreferences connectionPrefs;	
	
	public GetProfileTask(Context context, Handler handler) {
		super();		
		this.context = context;				
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Void... params) {			
		// The preferences are loaded here, on the worker thread; onPostExecute does not use this
		// field.
		connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
		String responseBodyAsString;					
		try {
		
			IgnitedHttp http = new IgnitedHttp(context);
		
			String url = context.getResources().getString(R.string.perfil_url);
			
			// Unlike the avatar request, the first parameter has no leading "&", so it is appended
			// directly after the resource string.
			url += PARAM_CUENTA+"="+URLEncoder.encode(connectionPrefs.getString(PARAM_CUENTA, ""), "UTF-8");
			url += "&"+PARAM_SATS+"="+connectionPrefs.getString(PARAM_SATS, "");
					
			Log.d(TAG, "URL: "+url);
	   		
			IgnitedHttpResponse response = http.get(url).expecting(HttpURLConnection.HTTP_OK).send();
	    
			
			
			responseBodyAsString = response.getResponseBodyAsString();
		}catch(Exception ex){
			// The failure message is sent from the background thread; onPostExecute then receives
			// null and sends nothing more.
			if(handler!=null){				
				Message msg = Message.obtain();									
				msg.what = 400;
				handler.sendMessage(msg);
			}
			Log.w(TAG, "Connection with server error", ex);
			responseBodyAsString = null;
		}		
		return responseBodyAsString;
	}
	
	@Override
	protected void onPostExecute(String responseStr) {


		if(responseStr != null && responseStr.length()>0){
			Log.d(TAG, responseStr);			
			
			CSVParser csvParser = new CSVParser(responseStr, ";");
			ArrayList<SafetyResponsePair> responseValues = csvParser.parse();
			// Only the first record is read; an empty parse result goes to the default branch.
			SafetyResponsePair pair = responseValues.isEmpty() ? null : responseValues.get(0);
			
			// contains is checked before valueOf because valueOf throws for names that are not
			// constants; unknown or missing keys fall to the default branch and are ignored.
			ServerResponseConstant stringEnumConversion = ServerResponseConstant.UNKNOWN_KEY;
			if (pair != null && ServerResponseConstant.contains(pair.getKey())) {
				stringEnumConversion = ServerResponseConstant.valueOf(pair.getKey());
			}

			switch (stringEnumConversion) {

			case PE:
							
				// A PE record must carry at least three values: name-like value 0, value 1 and an
				// avatar marker at index 2.
				Log.d(TAG, "0 " + pair.getValues().get(0));
				Log.d(TAG, "1 " + pair.getValues().get(1));
				Log.d(TAG, "2 " + pair.getValues().get(2));
				
				if(!pair.getValues().get(2).isEmpty()){
					// Runs as a separate task; this handler receives its result independently of
					// messages 100 and 200.
					new GetMyAvatarTask(context, handler).execute();
				}
				else{
					Log.d(TAG, "the avatar is empty");
				}
				
				if(handler!=null){
					Message message = Message.obtain();
					message.what = 100;
					// The message carries the raw string, so the receiver must cast obj to String.
					message.obj = pair.getValues().get(0);
					handler.sendMessage(message);
				}
				
				
				if(handler!=null){
					Message message = Message.obtain();
					message.what = 200;
					message.obj = pair.getValues().get(1);
					handler.sendMessage(message);
				}
		
				break;

			default:
				break;
			}			
		}		
		super.onPostExecute(responseStr);
	}
}
