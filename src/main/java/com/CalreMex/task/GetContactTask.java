/*
 * Synchronises the local contact table with the list the server returns. doInBackground sends one
 * GET with the account and PARAM_SATS values from "connectionPrefs", the
 * GeneralUtils.getDeviceIMEI value and the language resource, and returns the body or null.
 * onPostExecute splits the body with CSVParser on ";" into key/value pairs. Keys known to
 * ServerResponseConstant become handler messages, and every other pair is treated as a contact.
 * Contacts are upserted through the content resolver, avatar and tag tasks are started as needed,
 * rows missing from the reply are deleted, and then 500 is sent.
 */
package com.CalreMex.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalreMex.CSVParser;
import com.CalreMex.R;
import com.CalreMex.helper.Entity;
import com.CalreMex.helper.SafetyResponsePair;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.utils.GeneralUtils;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.CalreMex.utils.TimeUtils;
import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpResponse;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class GetContactTask extends AsyncTask<Void, Void, String> implements
		ServerRequestConstant {

	private static final String TAG = "GetContactTask";
	private Handler handler = null;
	private Context context;

	public GetContactTask(Context context,  Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected String doInBackground(Void... params) {
		String lang = context.getResources().getString(R.string.language);
		SharedPreferences connectionPrefs = context.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
		
		String responseStr = null;
		try {
			IgnitedHttp http = new IgnitedHttp(context);

			String baseUrl = context.getResources().getString(R.string.contact_url);

			// The base URL is followed directly by the first parameter, with no separator. The
			// device ID and language are appended unencoded.
			String url = baseUrl + PARAM_CUENTA + "="
					 + URLEncoder.encode(connectionPrefs.getString(PARAM_CUENTA, ""), "UTF-8");
			url = url + "&" + PARAM_SATS 
					+ "=" + connectionPrefs.getString(PARAM_SATS, "");
			url = url + "&" + PARAM_UNIQUE_ID
			        + "=" + GeneralUtils.getDeviceIMEI(context);    
			url = url  + "&" + PARAM_LANGUAGE
			        +	"="   + lang;

			Log.d(TAG, "URL: " + url);
			IgnitedHttpResponse response = http.get(url)
					.expecting(HttpURLConnection.HTTP_OK).send();
			responseStr = response.getResponseBodyAsString();
		} catch (Exception e) {
			// responseStr stays null here, so onPostExecute sends 400 for the failure.
			Log.w(TAG, "Connection with server error", e);
		}

		return responseStr;
	}

	@Override
	protected void onPostExecute(String responseStr) {
		Log.d(TAG, "Response:#" + responseStr + "#");
		ArrayList<SafetyResponsePair> listOfPairs;
		// A null body, meaning the request failed, sends 400. An empty body sends nothing and
		// changes no rows.
		if (responseStr != null) {
			if (responseStr.length() > 0) {
				
				CSVParser parser = new CSVParser(responseStr,";");
				ArrayList<SafetyResponsePair> responseValues = parser.parse();
				Iterator<SafetyResponsePair> iterator = responseValues.iterator();
				listOfPairs = new ArrayList<SafetyResponsePair>();
				
				while (iterator.hasNext()) {
					SafetyResponsePair pair = iterator.next();
					
					// A recognised key other than R or IP matches no case below, so it sends no
					// message and is not kept as a contact.
					if(ServerResponseConstant.contains(pair.getKey())){
						ServerResponseConstant enumConversion = ServerResponseConstant.valueOf(pair.getKey());
						
						switch (enumConversion) {
				        case R:
				        	// For R only the first value is read, and a value other than NOEMAIL
				        	// or NOPWD is ignored.
				        	if (pair.getValues().get(0).equalsIgnoreCase("NOEMAIL")) {
								if (handler != null) {
									Message msg = Message.obtain();
									msg.what = 110; // creationEmail
									handler.sendMessage(msg);
								}
							} 
				        	else 
				        	{
					        	if (pair.getValues().get(0) .equalsIgnoreCase("NOPWD")) {
						        	if (handler != null) {
										Message msg = Message.obtain();
										msg.what = 120; // creationPassword
										handler.sendMessage(msg);
									}
					        	}
				        	}
				            break;
				        case IP:
				        	// send the requesting contact to the handler
							Entity contact = new Entity();
							// An IP pair's first value is the email and its second is the text
							// shown for the contact.
							contact.setText(pair.getValues().get(1));
							contact.setEmail(pair.getValues().get(0));
	
							if (handler != null) {
								Message msg = Message.obtain();
								msg.what = 200; // IP
								msg.obj = contact;
								handler.sendMessage(msg);
							}
				            break;
					  }
						
					}
					else 
					{
						listOfPairs.add(pair);
						
					}
					
				}
				
				// Syncing runs only when at least one contact pair arrived. A reply made only of R
				// or IP pairs therefore never reaches the delete step in
				// parseContactListFromServer.
				if(listOfPairs.size() > 0)
	            {
					parseContactListFromServer(listOfPairs);
					
					if (handler != null) {
						Message msg = Message.obtain();
						msg.what = 500; // contactListReceived
						handler.sendMessage(msg);
					}
	            }
				
	
			}
		} else {

			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = 400; // connectionFailure
				handler.sendMessage(msg);
			}

			Log.w(TAG, "Connection with server error");

		}
		super.onPostExecute(responseStr);
	}

	
	/**
	 * Each pair's key is the contact email. Its values are, by index: 0 name, 1 latitude, 2
	 * longitude, 3 last-update timestamp, 4 type, 5 avatar timestamp, 6 tags timestamp, 7 details
	 * text. Coordinates may use a decimal comma, so "19,43" is read as 19.43. Each contact is
	 * first updated by email and inserted only when no row matched. Afterwards, every stored
	 * contact whose email is absent from the list, compared ignoring case, is deleted.
	 */
	private void parseContactListFromServer(ArrayList<SafetyResponsePair> listOfPairs){
		Iterator<SafetyResponsePair> iterator = listOfPairs.iterator();
		while (iterator.hasNext()) {
			
			SafetyResponsePair pair = iterator.next();
			
			// update the contact list
			ContentValues values = new ContentValues();
			
			String mSelectionClause;
			String[] mSelectionArgs;
			
			// contact_email 
			values.put(SafetyContract.Contacts.CONTACT_EMAIL, pair.getKey());
			
			// contact_name 
			values.put(SafetyContract.Contacts.CONTACT_NAME, pair.getValues().get(0));
			
			// contact_latitude 
			values.put(SafetyContract.Contacts.CONTACT_LATITUDE,
					
					 Float.valueOf( pair.getValues().get(1).replace(',', '.')) );
			
			// contact_longitude 
			values.put(SafetyContract.Contacts.CONTACT_LONGITUDE,
					
					 Float.valueOf( pair.getValues().get(2).replace(',', '.')) );
			
			// contact_last_update 
			values.put(SafetyContract.Contacts.CONTACT_LAST_UPDATE,
					TimeUtils.getMilisecondsFromTimestamp(pair.getValues().get(3)));
			
			//  contact_type 
			values.put(SafetyContract.Contacts.CONTACT_TYPE,
					 pair.getValues().get(4));
			
			//  contact_details_text 
			values.put(SafetyContract.Contacts.CONTACT_DETAILS_TEXT, 
					pair.getValues().get(7));
			
			// The same email selection serves the update and the _id queries that follow.
			mSelectionClause = "(contact_email = ?) ";
			mSelectionArgs = new String[] { pair.getKey() };
			int rows = context.getContentResolver().update(
					SafetyContract.Contacts.CONTENT_URI, values,
					mSelectionClause, mSelectionArgs);
			
			Cursor c;
			// No row matched, so this is a new contact. Only on this path are the avatar and tag
			// timestamps written, and the avatar is always fetched.
			if (rows == 0) {
				
				// contact_avatar_date 
				values.put(SafetyContract.Contacts.CONTACT_AVATAR_DATE,
						TimeUtils.getMilisecondsFromTimestamp(pair.getValues().get(5)));
				
				//  contact_tags_date 
				values.put(SafetyContract.Contacts.CONTACT_TAGS_DATE, 
						TimeUtils.getMilisecondsFromTimestamp(pair.getValues().get(6)));

				context.getContentResolver().insert(
						SafetyContract.Contacts.CONTENT_URI, values);

				// Get Avatar and Save, get avatar data
				new GetAvatarTask(context, pair.getKey(),handler).execute();
				
				c = context.getContentResolver().query(
						SafetyContract.Contacts.CONTENT_URI, 
						new String[] {"_id"}, 
						mSelectionClause, 
						mSelectionArgs, 
						null);
				// The inserted row is queried again by email to get its _id for the tags task.
				c.moveToFirst();
				
				// Tags are fetched only for contact types "1" and "2".
				if(pair.getValues().get(4).equals("1") ||
						pair.getValues().get(4).equals("2") )
				{
				// Get the list of tags from the server
				new GetTagsTask(context, pair.getKey(), c.getInt(0),handler).execute();
				}
				c.close();
					
			}
			else
			{
				// UPDATE AVATAR if it is necessary
				
				c = context.getContentResolver().query(
						SafetyContract.Contacts.CONTENT_URI, 
						new String[] {"_id",
						SafetyContract.Contacts.CONTACT_AVATAR_DATE,
						SafetyContract.Contacts.CONTACT_TAGS_DATE,
						SafetyContract.Contacts.CONTACT_AVATAR_URI}, 
						mSelectionClause, 
						mSelectionArgs, 
						null);
				c.moveToFirst();
				
				// The avatar is fetched again when the server's avatar timestamp is newer than the
				// stored one, or when no avatar path is stored. For example, server 2000 ms
				// against stored 1000 ms starts a download.
				if(TimeUtils.getMilisecondsFromTimestamp(pair.getValues().get(5)) > c.getDouble(1)
						|| c.isNull(3))
				{
					new GetAvatarTask(context, pair.getKey(),handler).execute();
				}
				else
				{
					Log.d(TAG, "avatar uri "+ c.getString(3));
				}
				
				//  tag 
                if(pair.getValues().get(4).equals("1") ||
						pair.getValues().get(4).equals("2") )
				{
					Cursor c2 = context.getContentResolver().query(
							SafetyContract.Tags.CONTENT_URI, 
							new String[] {"_id"}, 
							"(tag_contact_id = ?) ", 
							new String[] { String.valueOf(c.getInt(0)) },
							null);
					
					// Tags are fetched again when the server's tags timestamp is newer than the
					// stored one, or when the contact has no tag rows yet.
					if(TimeUtils.getMilisecondsFromTimestamp(pair.getValues().get(6)) > c.getDouble(2)
							|| c2.getCount() <= 0 )
					{
						new GetTagsTask(context, pair.getKey(), c.getInt(0),handler).execute();
					}
					c2.close();
					
				}
				c.close();
					
			}
			
		}
		
		// Delete contacts not in the list of pairs
		
		Cursor c = context.getContentResolver().query(
				SafetyContract.Contacts.CONTENT_URI, 
				new String[] {SafetyContract.Contacts.CONTACT_EMAIL}, 
				null, 
				null, 
				null);
		c.moveToFirst();
		// The cursor is walked by count with moveToNext, so each stored email is checked once.
		// Rows inserted above are in listOfPairs and are kept.
		for(int i=0; i< c.getCount(); i++){
			
			if(!contactExistsInList(c.getString(0),listOfPairs))
			{
				context.getContentResolver().delete(
						SafetyContract.Contacts.CONTENT_URI,
						"(contact_email = ?) ",
						new String[] { c.getString(0) }
						);
			}
			
			
			c.moveToNext();
			
		}
		c.close();
		
	}
	
	
	/**
	 * Linear search of the pair keys, ignoring case: a stored "ABC" matches the key "abc".
	 */
	private boolean contactExistsInList(String emailToDelete, ArrayList<SafetyResponsePair> listOfPairs){
		
		Iterator<SafetyResponsePair> iterator = listOfPairs.iterator();
		while (iterator.hasNext()) {
		SafetyResponsePair pair = iterator.next();
		if(pair.getKey().equalsIgnoreCase(emailToDelete))
		{
			return true;
		}
		}
		
		return false;
		
	}
	
}
