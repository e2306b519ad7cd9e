/*
 * Logs a user in on a background thread and applies the server's reply on the UI thread.
 * onPreExecute shows a wait dialog, doInBackground posts the encoded email and password with
 * device type, device id, language and push registration id, and onPostExecute splits the reply
 * into key/value pairs with CSVParser. Recognised keys update the "connectionPrefs" preferences
 * that RefreshInfoTask later reads. The outcome reaches the caller's Handler as a message code:
 * 100 for success, 110 or 120 for the two rejection replies, 130 for an empty body and 400 for no
 * body.
 */
package com.CalreMex.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.utils.DataBaseUtils;
import com.CalreMex.utils.GeneralUtils;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.CalreMex.utils.ViewUtils;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.google.android.gcm.GCMRegistrar;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.entity.StringEntity;

public class LoginTask extends AsyncTask<Void, Void, String> implements ServerRequestConstant{

	//constants
	private static final String TAG = "LoginTask";
	
	//variables
	private Context context;
	/**
	 * Compared with the stored account in onPostExecute to decide whether local tables are wiped,
	 * then saved as the new account.
	 */
	private String email;
	private String pwd;
	/**
	 * May be null; every send in onPostExecute checks it first, so a null handler just drops the
	 * result codes.
	 */
	private Handler handler;
	private ProgressDialog progressDialog;
	
	//contructors
	
		
	public LoginTask(Context context, Handler handler, String email, String pwd) {
		this.context = context;
		this.email = email;
		this.pwd = pwd;
		this.handler = handler;
	}
	@Override
	protected void onPreExecute() {
		progressDialog = ViewUtils.getProgressDialog(context, context.getResources().getString(R.string.wait_message));
		progressDialog.show();
		super.onPreExecute();
	}
	@Override
	protected String doInBackground(Void... params) {
		IgnitedHttp http;
		String responseBody = null;
		try {
			http = new IgnitedHttp(context);
			
			String url = context.getResources().getString(R.string.login_url);
			
			// No '&' precedes this first parameter, so the login_url string has to end where a
			// query parameter can start.
			url += PARAM_CUENTA + "=" + URLEncoder.encode(email,"UTF-8");
			String body = PARAM_PASSWORD + "=" + URLEncoder.encode(pwd,"UTF-8");
			
			url += "&" + PARAM_TIPO + "=" + context.getResources().getString(R.string.android_phone);
			url += "&" + PARAM_UNIQUE_ID + "=" + GeneralUtils.getDeviceIMEI(context);
			url += "&" + PARAM_LANGUAGE + "=" + context.getResources().getString(R.string.language);
			
			String regId = GCMRegistrar.getRegistrationId(context);
			Log.d(TAG, "### regid: " + regId);
			// An empty registration id is sent as "-1", so the push parameter is never empty.
			if(regId.equals("")){
				url += "&" + PARAM_ID_PUSH + "=" + "-1";
			}else{
				url += "&" + PARAM_ID_PUSH + "=" + regId;
			}
			
			//the password goes in the POST body, out of the URL and the log
			Log.d(TAG,"URL: "+ url);
			StringEntity payload = new StringEntity(body, "UTF-8");
			payload.setContentType("application/x-www-form-urlencoded");
			IgnitedHttpResponse response = http.post(url, payload).expecting(HttpURLConnection.HTTP_OK).send();
			// Stays null if anything above throws; onPostExecute treats null as a connection
			// failure and sends 400.
			responseBody = response.getResponseBodyAsString();
		} 
		catch (Exception e) {
			progressDialog.dismiss();
			
			
			
			
			Log.w(TAG, "Connection with server error",e);
		}
		
		
		
		
		
		
		return responseBody;
	}
	@Override
	protected void onPostExecute(String responseStr) {
		Log.d(TAG, "Response:#" + responseStr +"#");
		progressDialog.dismiss();
		boolean allWentWell = false;
		if(responseStr != null){
			
			if(responseStr.length() > 0){
				CSVParser parser = new CSVParser(responseStr, ";");
				ArrayList<SafetyResponsePair> responseValues = parser.parse();
				
				
				
				// Same preferences file that RefreshInfoTask reads for the PARAM_CUENTA and
				// PARAM_SATS values it sends.
				SharedPreferences connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = connectionPrefs.edit();
				
				ServerResponseConstant enumConversion;
				
				for(SafetyResponsePair currentPair: responseValues){
				
					// Keys that contains rejects become UNKNOWN_KEY, which has no case below, so
					// such pairs are ignored instead of reaching valueOf.
					if(ServerResponseConstant.contains(currentPair.getKey())){
						enumConversion = ServerResponseConstant.valueOf(currentPair.getKey());//Dynamic conversion to handle the constants in a nicer way
					}else{
						enumConversion = ServerResponseConstant.UNKNOWN_KEY;
					}
					
					switch(enumConversion){
					case R:
						// Only the first value of an R pair is read; OK just sets a flag, while
						// NOEMAIL and NOPWD notify the handler at once with 110 or 120.
						if(currentPair.getValues().get(0).equalsIgnoreCase("OK")){
							allWentWell = true;
						}else if(currentPair.getValues().get(0).equalsIgnoreCase("NOEMAIL")){
							if(handler != null){
								Message msg = Message.obtain();
								msg.what = 110;
								handler.sendMessage(msg);
							}
						}else if(currentPair.getValues().get(0).equalsIgnoreCase("NOPWD")){
							if(handler != null){
								Message msg = Message.obtain();
								msg.what = 120;
								handler.sendMessage(msg);
							}
						}
						break;
					case C:
						Log.d(TAG, "el anterior es"+connectionPrefs.getString(PARAM_CUENTA, ""));
						//another account than the last one: delete all stored data
						if(!connectionPrefs.getString(PARAM_CUENTA, "").equalsIgnoreCase(email)){
							DataBaseUtils.removeContentFromAllTables(context);
						}
						editor.putString(PARAM_SATS, currentPair.getValues().get(0));
						editor.putString(PARAM_CUENTA, email);
						editor.commit();
						break;
					case BD:
						// Values 1 to 12 fill four slots of three keys each (disc_image_url_n,
						// disc_tag_n, disc_destino_n); slot n reads indexes 3n-2 to 3n, e.g. slot
						// 2 reads 4, 5 and 6.
						editor.putString("disc_image_url_1", currentPair.getValues().get(1));
						editor.putString("disc_tag_1", currentPair.getValues().get(2));
						editor.putString("disc_destino_1", currentPair.getValues().get(3));
						
						
						editor.putString("disc_image_url_2", currentPair.getValues().get(4));
						editor.putString("disc_tag_2", currentPair.getValues().get(5));
						editor.putString("disc_destino_2", currentPair.getValues().get(6));
						
						editor.putString("disc_image_url_3", currentPair.getValues().get(7));
						editor.putString("disc_tag_3", currentPair.getValues().get(8));
						editor.putString("disc_destino_3", currentPair.getValues().get(9));
						
						editor.putString("disc_image_url_4", currentPair.getValues().get(10));
						editor.putString("disc_tag_4", currentPair.getValues().get(11));
						editor.putString("disc_destino_4", currentPair.getValues().get(12));
						
						editor.commit();
						break;
					case DISC:
						// Only a first value of "1" stores true; anything else stores false under
						// the DISC constant's string.
						if(currentPair.getValues().get(0).equalsIgnoreCase("1")){
							editor.putBoolean(ServerResponseConstant.DISC.toString(), true);
						}else{
							editor.putBoolean(ServerResponseConstant.DISC.toString(), false);
						}
						editor.commit();
						
						break;
					}
				}//end for
				
				// The success code goes out only after the loop, so the C, BD and DISC pairs of
				// the same reply are already committed when the handler sees 100.
				if(allWentWell && (handler != null)){
					Message msg = Message.obtain();
					msg.what = 100;
					handler.sendMessage(msg);
				}
			}else{
				Log.d(TAG, "!!! IMPORTANT - BAD REQUEST !!!!");
				if(handler != null){
					Message msg = Message.obtain();
					msg.what = 130;
					handler.sendMessage(msg);
				}
			}
			
		} 
		else {
			if(handler != null){
				Message msg = Message.obtain();
				msg.what = 400;
				handler.sendMessage(msg);
			}
			
			
			
			
			Log.w(TAG, "Connection with server error");
		}
		super.onPostExecute(responseStr);
	}
}
