/*
 * Downloads one contact's avatar and records it locally. doInBackground builds a GET request from
 * the avatar URL resource, the account and PARAM_SATS values kept in the "connectionPrefs"
 * preferences, and the contact's email. It returns the body bytes, or null on any exception.
 * onPostExecute runs on the main thread and turns text replies into handler codes. Any other body
 * is saved as a file, its path is written into the contact row with that email, and the path is
 * reported to the handler.
 */
package com.CalreMex.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.R;
import com.CalreMex.provider.ExternalStorageHelper;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.utils.ServerRequestConstant;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class GetAvatarTask extends AsyncTask<Void, Void, byte[]> implements ServerRequestConstant {
	
	private static final String TAG = "GetAvatarTask";
	/**
	 * Email of the contact whose avatar is fetched: it is the request parameter, the file-name
	 * prefix and the row selector.
	 */
	private String destino = null;
	private Handler handler = null;
	private Context context;
	private SharedPreferences connectionPrefs;
	
	public GetAvatarTask(Context context, String destino,Handler handler){
		this.context = context;
		this.destino = destino;
		this.handler = handler;
		connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		byte[] responseStr = null;
		try {
			IgnitedHttp http = new IgnitedHttp(context);
			String baseUrl = context.getResources().getString(R.string.avatar_url);
			// The base URL is joined with "&" rather than "?". The account and destination are
			// URL-encoded, while the PARAM_SATS value is appended as stored.
			String url = baseUrl + "&"+PARAM_CUENTA
	                 + "="
	                 + URLEncoder.encode(connectionPrefs.getString(PARAM_CUENTA, ""), "UTF-8");
			url = url + "&"+PARAM_SATS
	            	 + "="
	            	 + connectionPrefs.getString(PARAM_SATS, "");
			url = url + "&"+PARAM_DESTINO
				+ "="
				+ URLEncoder.encode(destino, "UTF-8");
		
			Log.d(TAG, "URL: "+url);
			IgnitedHttpResponse response = http.get(url).expecting(HttpURLConnection.HTTP_OK).send();
			responseStr = response.getResponseBodyAsBytes();
		} 
		catch (Exception e) {
			// responseStr stays null here, so onPostExecute sends 400 for the failure.
			Log.w(TAG,"Connection with server error", e);
		}		
		
		return responseStr;
	}
	
	@Override
	protected void onPostExecute(byte[] responseStr) {
		if (responseStr != null) {
			// An empty body sends no message at all. A non-empty body is first checked, ignoring
			// case, against the two server error replies, and anything else is treated as image
			// data.
			if (responseStr.length > 0) {
				if (new String(responseStr).equalsIgnoreCase("R=NOEMAIL")) {
					if (handler != null){
						Message msg = Message.obtain();
						msg.what = 110; // creationEmail
						handler.sendMessage(msg);		
					   }
					} 
				else {
					if (new String(responseStr).equalsIgnoreCase("R=NOPWD")) {
						if (handler != null){
							Message msg = Message.obtain();
							msg.what = 120; // creationPassword
							handler.sendMessage(msg);		
						   }
					} 
					else {
						// For example, destino "abc" gives the file name "abc-avatar".
						String fileName =  destino.concat(
										"-avatar");
						
						ExternalStorageHelper esh = new ExternalStorageHelper(context);
						String pathToFile =esh.createPathFromName(fileName);
						esh.saveFile(responseStr, pathToFile);
						
						// store the avatar path in the contact row
						ContentValues values = new ContentValues();

						values.put(SafetyContract.Contacts.CONTACT_AVATAR_URI, pathToFile);
						String selection = "(contact_email = ?) ";
						String[] selectionArgs = {destino};
						// If no contact row has this email, rows is 0 and the 505 message is still
						// sent with the path.
						int rows = context.getContentResolver().update(SafetyContract.Contacts.CONTENT_URI, values, selection, selectionArgs);
						Log.d(TAG, "updated db with contact avatar uri " + rows);
						
						if (handler != null){
							Message msg = Message.obtain();
							msg.what = 505; // SUCCESS with AVATAR
							msg.obj = pathToFile;
							handler.sendMessage(msg);		
						   }
					}
				}
				
			}
		} else {
			if (handler != null){
				Message msg = Message.obtain();
				msg.what = 400; // connectionFailureAvatar
				handler.sendMessage(msg);		
			   }
			
			Log.w(TAG,"Connection with server error");

		}
		super.onPostExecute(responseStr);
	}

}
