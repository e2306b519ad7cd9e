/*
 * Downloads the tag list for one contact and mirrors it into the Tags content provider. The
 * request combines the account and SATS values from preferences with the contact's address, the
 * device identifier and the language resource. onPostExecute walks the parsed records in order. A
 * record keyed "R" ends the walk, sending 110 for NOEMAIL or 120 for NOPWD, and any other record
 * is written by parseTagListFromServer. A null body sends 400, and an empty body sends nothing.
 */
package com.CalreMex.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.utils.GeneralUtils;
import com.CalreMex.utils.ServerRequestConstant;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class GetTagsTask extends AsyncTask<Void, Void, String> implements ServerRequestConstant{
	private static final String TAG = "GetTagsTask";	
	
	private Context context;
	private Handler handler;
	private String destino;
	private int contact_id;	

	public GetTagsTask(Context context, String destino, int contact_id, Handler handler) {
		super();
		this.context = context;
		this.destino = destino;
		this.contact_id = contact_id;
		this.handler = handler;		
	}
	@Override
	protected String doInBackground(Void... params) {			
		String responseBodyAsString;
		Log.d(TAG,"******** Entidad publica******** destino"+this.destino);
		
		// The language code is sent as read from resources, without URL encoding.
		String lang = context.getResources().getString(R.string.language);
		
		
		final SharedPreferences connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);		
		try {

			IgnitedHttp http = new IgnitedHttp(context);
		
			String url = context.getResources().getString(R.string.tags_url);
			
			url += PARAM_CUENTA+"="+URLEncoder.encode(connectionPrefs.getString(PARAM_CUENTA, ""), "UTF-8");
			url += "&"+PARAM_SATS+"="+connectionPrefs.getString(PARAM_SATS, "");		
			url += "&"+PARAM_DESTINO+"="+URLEncoder.encode(destino, "UTF-8");
			// The device identifier is appended without URL encoding.
			url += "&"+PARAM_UNIQUE_ID+"="+GeneralUtils.getDeviceIMEI(context);
			url += "&"+PARAM_LANGUAGE+"="+lang;
					
			Log.d(TAG, "URL: "+url);
	   		
			IgnitedHttpResponse response = http.get(url).expecting(HttpURLConnection.HTTP_OK).send();
	    
			responseBodyAsString = response.getResponseBodyAsString();
		}catch(Exception ex){
			
			Log.w(TAG, "Connection with server error", ex);
			responseBodyAsString = null;
		}		
		return responseBodyAsString;
	}
	
	@Override
	protected void onPostExecute(String responseStr) {
		
		Log.d(TAG, "Response:#"+responseStr+"#");
		if(responseStr != null){
			// An empty body stores nothing and sends no handler message.
			if(responseStr.length()>0){						

				CSVParser csvParser = new CSVParser(responseStr, ";");
				ArrayList<SafetyResponsePair> responseValues = csvParser.parse();
				
				Iterator<SafetyResponsePair> itr = responseValues.iterator();
				SafetyResponsePair pair;
				
				while(itr.hasNext()){
					pair = itr.next();
					
					// Key comparison ignores case; tag records that came before an "R" record have
					// already been stored when the walk stops.
					if(pair.getKey().equalsIgnoreCase("R")){						
						if(pair.getValues().get(0).equalsIgnoreCase("NOEMAIL")){
							if(handler!=null){
								Message message = Message.obtain();
								message.what = 110;															
								handler.sendMessage(message);		
							}
			
							
							break;
						}						
						if(pair.getValues().get(0).equalsIgnoreCase("NOPWD")){
							if(handler!=null){
								Message message = Message.obtain();
								message.what = 120;																						
								handler.sendMessage(message);		
							}
							
							break;
						}							
						// An "R" record with any other value also stops the walk, with no message.
						break;
					}else{
						parseTagListFromServer(pair);	
					}
				}
			}
		}else{						
			if(handler!=null){
				Message msg = Message.obtain();															
				msg.what = 400;
				handler.sendMessage(msg);				
			}			
			// Unlike the avatar task, this warning is logged even when no handler was given.
			Log.w(TAG, "Connection with server error");
		}		
		super.onPostExecute(responseStr);
	}	
	
	
	/**
	 * Stores one tag as an update-or-insert on the UI thread. Each record must have at least three
	 * values. For a record keyed K with values [d, "s", c], the row gets name K, description d,
	 * needs_text "1" because "s" equals "S" ignoring case, and needs_camera c as received. Any
	 * other second value gives "0".
	 */
	private void parseTagListFromServer(SafetyResponsePair pair) {
		
		ContentValues addValues = new ContentValues();	
		
		addValues.put(SafetyContract.Tags.TAG_CONTACT_ID, contact_id);
		addValues.put(SafetyContract.Tags.TAG_CONTACT_EMAIL, destino);
		addValues.put(SafetyContract.Tags.TAG_NAME, pair.getKey());
		addValues.put(SafetyContract.Tags.TAG_DESCRIPTION, pair.getValues().get(0));
		String needsText = "S".equalsIgnoreCase(pair.getValues().get(1))?"1":"0";
		addValues.put(SafetyContract.Tags.TAG_NEEDS_TEXT, needsText);
		addValues.put(SafetyContract.Tags.TAG_NEEDS_CAMARA, pair.getValues().get(2));		
		
		// Rows are matched on contact id and tag name, so a tag already stored for this contact is
		// overwritten rather than duplicated.
		String selection = "(tag_contact_id = ? AND tag_name= ? ) " ;	           	
	    
		String[] selectionArgs = { String.valueOf(contact_id),
				pair.getKey()};
		
		int numRows = context.getContentResolver().update(SafetyContract.Tags.CONTENT_URI, addValues, selection, selectionArgs);

		Log.d(TAG, "number of rows updated: "+numRows);
		if(numRows==0){
			// The insert happens only when no row matched; the returned Uri is just logged.
			Uri myUri = context.getContentResolver().insert(SafetyContract.Tags.CONTENT_URI, addValues);
			Log.d(TAG, "the uri after insert is: "+myUri );
		}
		
		
    }
}
