/*
 * Downloads the signed-in account's avatar image on a background thread and stores it on external
 * storage. The account name is read once from the "connectionPrefs" preferences in the constructor
 * and sent as both the account and destination parameters. doInBackground returns the raw body, or
 * null on any exception. onPostExecute runs on the UI thread: it saves a non-empty, non-error body
 * to a file, records that file's path in the same preferences and notifies the optional handler.
 */
package com.CalreMex.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.R;
import com.CalreMex.provider.ExternalStorageHelper;
import com.CalreMex.utils.ServerRequestConstant;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class GetMyAvatarTask extends AsyncTask<Void, Void, byte[]> implements ServerRequestConstant{
	
	private final static String TAG = "GetMyAvatarTask";	
	
	private Context context;
	private Handler handler;
	private String destino;
	private SharedPreferences connectionPrefs;
	
	public GetMyAvatarTask(Context context, Handler handler) {
		super();
		this.connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
		this.context = context;
		// Captured at construction, so later preference changes are not seen by this task; an
		// absent account gives the empty string.
		this.destino = connectionPrefs.getString(PARAM_CUENTA, "");		
		this.handler = handler;
	}

	@Override
	protected byte[] doInBackground(Void... params) {		
		
		byte[] responseBodyAsBytes;
		
		try {
			
			IgnitedHttp http = new IgnitedHttp(context);
		
			String url = context.getResources().getString(R.string.avatar_url);						
			url += "&"+PARAM_CUENTA+"="+URLEncoder.encode(destino, "UTF-8");			
			// Only the account values are URL-encoded; the stored SATS value is appended exactly
			// as saved.
			url += "&"+PARAM_SATS+"="+connectionPrefs.getString(PARAM_SATS, "");
			url += "&"+PARAM_DESTINO+"="+URLEncoder.encode(destino, "UTF-8");			
			
			Log.d(TAG, "URL: "+url);
	   		
			IgnitedHttpResponse response = http.get(url).expecting(HttpURLConnection.HTTP_OK).send();
	    
			responseBodyAsBytes = response.getResponseBodyAsBytes();
		}catch(Exception ex){
			Log.w(TAG, "Connection with server error", ex);
			// Every failure, including any raised by send, ends here and yields null, which
			// onPostExecute reports as message 400.
			responseBodyAsBytes = null;
		}		
		return responseBodyAsBytes;
	}
	
	@Override
	protected void onPostExecute(byte[] responseStr) {
		
		if(responseStr!=null){
			// Error replies from the server arrive as text instead of image data
			String responseText = new String(responseStr);
			// A body that reads "R=NOEMAIL" or "R=NOPWD" in any letter case, or an empty body, is
			// dropped, and no handler message is sent at all.
			if (responseStr.length>0 && !responseText.equalsIgnoreCase("R=NOEMAIL") && !responseText.equalsIgnoreCase("R=NOPWD")) {				
											
					// For an account "ana" the file name becomes "ana-my-avatar".
					String fileName = destino.concat("-my-avatar");
					
					ExternalStorageHelper esh = new ExternalStorageHelper(context);
										
					String pathToFile = esh.createPathFromName(fileName);
					esh.saveFile(responseStr, pathToFile);
					
					SharedPreferences.Editor editor = connectionPrefs.edit();
					editor.putString(PARAM_PATH_TO_MY_AVATAR, pathToFile);
					// commit writes synchronously, so the stored path is available as soon as
					// message 300 is handled.
					editor.commit();					
					
					if(handler!=null){
						Message msg = Message.obtain();
						msg.what = 300;				
						handler.sendMessage(msg);
					}
				
			}
			
		}else{			
			if(handler!=null){
				Message msg = Message.obtain();
				msg.what = 400;
				handler.sendMessage(msg);
				// Logged only when a handler is present.
				Log.w(TAG, "Connection with server error");
			}
		}
		super.onPostExecute(responseStr);
	}

}
