/*
 * Polls the server for pending updates and applies each reply entry. The constructor loads the
 * "connectionPrefs" preferences written by LoginTask; doInBackground sends the stored account and
 * PARAM_SATS value plus the given location as a GET. onPostExecute parses the semicolon-separated
 * reply with CSVParser and dispatches each pair by key to DataBaseUtils, a Toast or the
 * LocationUpdater instance. Nothing is returned to a caller; failures and empty replies are only
 * logged.
 */
package com.CalreMex.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.utils.DataBaseUtils;
import com.CalreMex.utils.LocationUpdater;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RefreshInfoTask extends AsyncTask<Void, Void, String> implements ServerRequestConstant {
	// constants
	private static final String TAG = "RefreshInfoTask";

	// variables
	private Context context;
	private Location location;
	private SharedPreferences connectionPrefs;

	// contructor

	public RefreshInfoTask(Context context, Location location) {
		this.context = context;
		this.location = location;
		this.connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
	}
	
	@Override
	protected String doInBackground(Void... params) {
		IgnitedHttp http;
		String responseBody = null;

		try {
			http = new IgnitedHttp(context);

			String url = context.getResources().getString(R.string.refresh_info_url);

			// Unlike the login URL, the first parameter here is prefixed with '&', so
			// refresh_info_url is expected to end inside a query string. The account is
			// URL-encoded but the PARAM_SATS value is appended as stored.
			url += "&" + PARAM_CUENTA + "=" + URLEncoder.encode(connectionPrefs.getString(PARAM_CUENTA, ""), "UTF-8");
			url += "&" + PARAM_SATS + "=" + connectionPrefs.getString(PARAM_SATS, "");
			
			if(location != null){
				url += "&" + PARAM_LATITUDE + "=" + location.getLatitude();
				url += "&" + PARAM_LONGITUDE + "=" + location.getLongitude();
				// Network and passive fixes are sent as type "N", any other provider such as GPS
				// as "S"; a null location sends 0.0, 0.0 and "Z".
				if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)
					|| location.getProvider().equals(LocationManager.PASSIVE_PROVIDER)){
					url += "&" + PARAM_POSITION_TYPE + "=" + "N";
				}else{
					url += "&" + PARAM_POSITION_TYPE + "=" + "S";
				}
				
			}else{
				url += "&" + PARAM_LATITUDE + "=" + "0.0";
				url += "&" + PARAM_LONGITUDE + "=" + "0.0";
				url += "&" + PARAM_POSITION_TYPE + "=" + "Z";
			}
			
			
			
			
			Log.d(TAG, "URL: " + url);
			IgnitedHttpResponse response = http.get(url).expecting(HttpURLConnection.HTTP_OK).send();
			responseBody = response.getResponseBodyAsString();
		} catch (Exception e) {

			// Any failure leaves responseBody null, which onPostExecute only logs.
			Log.w(TAG, "Connection with server error", e);
		}

		return responseBody;
	}

	@Override
	protected void onPostExecute(String responseStr) {
		Log.d(TAG, "Response: " + responseStr);

		if (responseStr != null) {
			if (responseStr.length() > 0) {
				CSVParser parser = new CSVParser(responseStr, ";");
				ArrayList<SafetyResponsePair> responseValues = parser.parse();

				ServerResponseConstant enumConversion;

				for (SafetyResponsePair currentPair : responseValues) {
					if (ServerResponseConstant.contains(currentPair.getKey())) {
						enumConversion = ServerResponseConstant.valueOf(currentPair.getKey());// Dynamic conversion to handle the constants in a nicer way
					} else {
						enumConversion = ServerResponseConstant.UNKNOWN_KEY;
					}

					// UNKNOWN_KEY and enum keys without a case here are skipped.
					switch (enumConversion) {
					case H:
						// Every value of the pair is joined with a trailing '|', e.g. [a, b, c]
						// becomes "a|b|c|"; value 2 then chooses between the friend path and the
						// entity path.
						String values = "";
						for (int j = 0; j < currentPair.getValues().size(); j++) {
							values += currentPair.getValues().get(j) + "|";
						}
						
						if(DataBaseUtils.isMyFriend(context, currentPair.getValues().get(2))){
							DataBaseUtils.gotMessageHFromFriend(context, currentPair.getValues().get(0),
									currentPair.getValues().get(2),
									connectionPrefs.getString(PARAM_CUENTA, ""), values);
						}else{
							DataBaseUtils.gotPositionFromEntity(context, values, currentPair.getValues().get(2));
						}
						
						
						break;
					case V:
						
						// Reuses the values variable declared in case H, since all cases share the
						// switch scope; value 4 identifies the entity here.
						values = "";
						for (int j = 0; j < currentPair.getValues().size(); j++) {
							values += currentPair.getValues().get(j) + "|";
						}
						DataBaseUtils.gotLinkFromEntity(context, values, currentPair.getValues().get(4));
						
						

						break;
					// Value 1 is checked against the friend list first, then against the
					// safety_email resource, whose messages are only shown as a Toast of value 2;
					// anything else is stored as an entity message.
					case M:
						
						//if my friend, send to chat
						if(DataBaseUtils.isMyFriend(context, currentPair.getValues().get(1))){
							
							//add for the chat list of messages
							DataBaseUtils.gotMessageM(context, currentPair.getValues(), 
									connectionPrefs.getString(PARAM_CUENTA, ""));
							
						}else if(currentPair.getValues().get(1).equalsIgnoreCase(
								context.getResources().getString(R.string.safety_email))){
							
							Toast.makeText(context, currentPair.getValues().get(2), Toast.LENGTH_LONG).show();
						}else{
							DataBaseUtils.gotMessageFromEntity(context, currentPair.getValues());
						}
						break;
					// SM pairs are never stored; value 2 is only shown.
					case SM:
						
						Toast.makeText(context, 
								currentPair.getValues().get(2), 
								Toast.LENGTH_LONG).show();
						
						break;
				    case I:
				    	// The first value is parsed as an int and handed to updateInterval on the
				    	// instance from LocationUpdater.getInstance.
				    	int timeMinutes = Integer.valueOf(currentPair.getValues().get(0));				    	
				    	LocationUpdater locationUpdater = LocationUpdater.getInstance(context);
				    	
				    	
				    	locationUpdater.updateInterval(timeMinutes);
						break;	


					}

				}

			} else {
				Log.d(TAG, "!!! IMPORTANT - BAD REQUEST !!!!");
			}

		} else {

			Log.w(TAG, "Connection with server error");
		}
		super.onPostExecute(responseStr);
	}
	
	
}
