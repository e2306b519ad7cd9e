package com.CalreMex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.CalreMex.R;
import com.CalreMex.provider.SafetyContract;

import java.util.ArrayList;

/**
 * Static helpers that read and write the Contacts, Tags, Messages and Alerts tables through the
 * content resolver.
 */
public final class DataBaseUtils {

	public final static String TAG = "DataBaseUtils";
	
	/** 
	 * Prints all the contacts in our data base.
	 * @param myContext context.
	 */
	public static void printContactsTable(Context myContext){
		// Get the database
		Cursor returnCursor = myContext.getContentResolver().query(SafetyContract.Contacts.CONTENT_URI, null, null, null,null);
		returnCursor.moveToFirst();
		 // Columns are read by position from the full projection, so the log labels depend on the
		 // provider's column order; with zero rows the loop body never runs.
		 for (int i = 0; i < returnCursor.getCount(); i++) {
			 if(!returnCursor.isNull(0)) Log.d(TAG,"_id " + returnCursor.getInt(0));
			 if(!returnCursor.isNull(1)) Log.d(TAG,"email " + returnCursor.getString(1));
			 if(!returnCursor.isNull(2)) Log.d(TAG,"name " + returnCursor.getString(2));
			 if(!returnCursor.isNull(3)) Log.d(TAG,"type " + returnCursor.getInt(3));
			 if(!returnCursor.isNull(4)) Log.d(TAG,"lat " + returnCursor.getFloat(4));
			 if(!returnCursor.isNull(5)) Log.d(TAG,"long " + returnCursor.getFloat(5));
			 if(!returnCursor.isNull(6)) Log.d(TAG,"last update " + returnCursor.getString(6));
			 if(!returnCursor.isNull(7)) Log.d(TAG,"avatar_uri " + returnCursor.getString(7));
			 if(!returnCursor.isNull(8)) Log.d(TAG,"details text " + returnCursor.getString(8));
			 if(!returnCursor.isNull(9)) Log.d(TAG,"details image " + returnCursor.getString(9));
			 returnCursor.moveToNext();
		 }
		 returnCursor.close();
	}
	
	/** 
	 * Prints all the tags in our data base.
	 * @param myContext context.
	 */
	public static void printTagsTable(Context myContext){
		// Get the database
		Cursor returnCursor = myContext.getContentResolver().query(SafetyContract.Tags.CONTENT_URI, null, null, null,null);
		returnCursor.moveToFirst();

		// Unlike the contacts dump, the tag and message dumps log a line when the table is empty.
		if(returnCursor.getCount() > 0){
			for (int i = 0; i < returnCursor.getCount(); i++) {
				 if(!returnCursor.isNull(0)) Log.d(TAG,"tag _id " + returnCursor.getInt(0));
				 if(!returnCursor.isNull(1)) Log.d(TAG,"tag contact_id  " + returnCursor.getInt(1));
				 if(!returnCursor.isNull(2)) Log.d(TAG,"tag name "	+ returnCursor.getString(2));
				 if(!returnCursor.isNull(3)) Log.d(TAG,"description "	+ returnCursor.getString(3));
				 if(!returnCursor.isNull(4)) Log.d(TAG,"needs text "	+ returnCursor.getInt(4));
				 if(!returnCursor.isNull(5)) Log.d(TAG,"needs camara "	+ returnCursor.getInt(5));
				 returnCursor.moveToNext();
			}
		}
		else
			Log.d(TAG, "Tags Table is empty");
		returnCursor.close();
	}
	
	/** 
	 * Prints all the messages saved in our data base.
	 * @param myContext context.
	 */
	public static void printMessagesTable(Context myContext){
		// Get the database
		Cursor returnCursor = myContext.getContentResolver().query(SafetyContract.Messages.CONTENT_URI, null, null, null,null);
		returnCursor.moveToFirst();

		if(returnCursor.getCount() > 0){
			for (int i = 0; i < returnCursor.getCount(); i++) {
				 if(!returnCursor.isNull(0)) Log.d(TAG,"message _id " + returnCursor.getInt(0));
				 if(!returnCursor.isNull(1)) Log.d(TAG,"message sender " + returnCursor.getString(1));
				 if(!returnCursor.isNull(2)) Log.d(TAG,"message receiver " +  returnCursor.getString(2));
				 if(!returnCursor.isNull(3)) Log.d(TAG,"content " + returnCursor.getString(3));
				 if(!returnCursor.isNull(4)) Log.d(TAG,"date " + returnCursor.getDouble(4));
				 if(!returnCursor.isNull(5)) Log.d(TAG,"notification " + returnCursor.getInt(5));
				 returnCursor.moveToNext();
			}
		}
		else
			Log.d(TAG, "Message Table is empty");
		returnCursor.close();
	}
	
	/** 
	 * Removes all the data from contacts, tags, messages and alerts tables.
	 * @param myContext context.
	 */
	public static void removeContentFromAllTables(Context myContext) {
		Log.d(TAG, "Remove all content from tables");
		// A null selection removes every row of each table; the four deletes are separate calls,
		// each on its own table.
		myContext.getContentResolver().delete(SafetyContract.Contacts.CONTENT_URI, null,null);
		myContext.getContentResolver().delete(SafetyContract.Tags.CONTENT_URI, null,null);
		myContext.getContentResolver().delete(SafetyContract.Messages.CONTENT_URI, null,null);
		myContext.getContentResolver().delete(SafetyContract.Alerts.CONTENT_URI, null,null);
	}
	
	/** 
	 * Gets the H message and saves it into the DB.
	 * @param myContext context.
	 */
	public static void gotMessageHFromFriend(Context myContext,String whole_message, String senderEmail, String receiverEmail, String uri) {

		// The H message is stamped with the local current time, not a time sent by the friend; the
		// uri goes into message_h.
		ContentValues contentValues = new ContentValues();
		contentValues.put(SafetyContract.Messages.MESSAGE_SENDER_EMAIL, senderEmail);
		contentValues.put(SafetyContract.Messages.MESSAGE_RECEIVER_EMAIL, receiverEmail); // We assume he is sending it to us
		contentValues.put(SafetyContract.Messages.MESSAGE_CONTENT, whole_message);
		contentValues.put(SafetyContract.Messages.MESSAGE_DATE, TimeUtils.getCurrentTimestampInMiliseconds());
		contentValues.put(SafetyContract.Messages.MESSAGE_READ, 1);
		contentValues.put(SafetyContract.Messages.MESSAGE_H, uri);
		myContext.getContentResolver().insert(SafetyContract.Messages.CONTENT_URI, contentValues);
	}
	
	/** 
	 * Gets the M message and saves it into the DB.
	 * @param myContext context.
	 * @param allValues all the values: sender email at 1, encoded content at 2, timestamp at 3.
	 * @return true if everything went ok. False otherwise.
	 */
	public static boolean gotMessageM(Context myContext, ArrayList<String> allValues, String recipient) {
		ContentValues contentValues = new ContentValues();
		Log.d(TAG,"The size is " + allValues.size());
		// Index 3 is read, so at least four entries are needed; index 0 is not stored. A list of
		// size 3 inserts nothing and returns false.
		if(allValues.size() > 3){
			contentValues.put(SafetyContract.Messages.MESSAGE_SENDER_EMAIL, allValues.get(1));
			contentValues.put(SafetyContract.Messages.MESSAGE_RECEIVER_EMAIL, recipient); // We assume he is sending it to us
			// The content is decoded before storing, and the timestamp string is converted to
			// milliseconds.
			contentValues.put(SafetyContract.Messages.MESSAGE_CONTENT,StringUtils.safetyDecode(allValues.get(2)));
			contentValues.put(SafetyContract.Messages.MESSAGE_DATE,TimeUtils.getMilisecondsFromTimestamp(allValues.get(3)));
			contentValues.put(SafetyContract.Messages.MESSAGE_READ, 1);
			myContext.getContentResolver().insert(SafetyContract.Messages.CONTENT_URI, contentValues);
			return true;
		}else
			return false;
	}

	/** 
	 * Gets the places from Safety and saves them into the DB.
	 * @param myContext context.
	 * @param all_values all the values.
	 */
	public static void gotPlacesFromEntity(Context myContext,String all_values, String myEmail) {
		ContentValues contentValues = new ContentValues();
		// For the P, V and H alerts alert_email is the caller's own email; only the M alert takes
		// it from the list.
		contentValues.put(SafetyContract.Alerts.ALERT_EMAIL,myEmail);
		contentValues.put(SafetyContract.Alerts.ALERT_DATE, TimeUtils.getCurrentTimestampInMiliseconds());
		contentValues.put(SafetyContract.Alerts.ALERT_TYPE,"P");
		contentValues.put(SafetyContract.Alerts.ALERT_VALUE, all_values);
		// alert_read 1 marks the alert as not yet shown; showVFromSoporte selects on 1 and writes
		// 0 after showing.
		contentValues.put(SafetyContract.Alerts.ALERT_READ, 1);
		myContext.getContentResolver().insert(SafetyContract.Alerts.CONTENT_URI, contentValues);
	}
	
	/** 
	 * Gets the M message from Safety and saves it into the DB.
	 * @param myContext context.
	 * @param allValues all the values.
	 * @return true if everything worked as espected, false otherwise.
	 */
	public static boolean gotMessageFromEntity(Context myContext, ArrayList<String> allValues) {
		ContentValues contentValues = new ContentValues();
		Log.d(TAG,"The size is " + allValues.size());
		// Same size rule as gotMessageM; here the value at 2 is stored as received, without
		// decoding.
		if(allValues.size() > 3){
			contentValues.put(SafetyContract.Alerts.ALERT_EMAIL, allValues.get(1));
			contentValues.put(SafetyContract.Alerts.ALERT_DATE, TimeUtils.getMilisecondsFromTimestamp(allValues.get(3)));
			contentValues.put(SafetyContract.Alerts.ALERT_TYPE,"M");
			contentValues.put(SafetyContract.Alerts.ALERT_VALUE,allValues.get(2));
			contentValues.put(SafetyContract.Alerts.ALERT_READ, 1);
			myContext.getContentResolver().insert(SafetyContract.Alerts.CONTENT_URI, contentValues);
			return true;
		}
		return false;
	}

	/** 
	 * Gets the link (V alert) from Safety and saves it into the DB.
	 * @param myContext context.
	 * @param linkValues all the values.
	 * @param myEmail my email.
	 */
	public static void gotLinkFromEntity(Context myContext, String linkValues, String myEmail) {
		Log.d(TAG,"save in the DB : " + myEmail);
		ContentValues contentValues = new ContentValues();
		contentValues.put(SafetyContract.Alerts.ALERT_EMAIL, myEmail);
		contentValues.put(SafetyContract.Alerts.ALERT_DATE,TimeUtils.getCurrentTimestampInMiliseconds());
		contentValues.put(SafetyContract.Alerts.ALERT_TYPE,"V");
		contentValues.put(SafetyContract.Alerts.ALERT_VALUE, linkValues);
		contentValues.put(SafetyContract.Alerts.ALERT_READ, 1);
		myContext.getContentResolver().insert(SafetyContract.Alerts.CONTENT_URI, contentValues);
	}
	
	/** 
	 * Gets the location from Safety and saves it into the DB.
	 * @param myContext context.
	 * @param all_values all the values.
	 */
	public static void gotPositionFromEntity(Context myContext, String all_values, String myEmail) {
		Log.d(TAG, "gotPositionFromEntity");
		ContentValues contentValues = new ContentValues();
		contentValues.put(SafetyContract.Alerts.ALERT_EMAIL, myEmail);
		contentValues.put(SafetyContract.Alerts.ALERT_DATE, TimeUtils.getCurrentTimestampInMiliseconds());
		contentValues.put(SafetyContract.Alerts.ALERT_TYPE,"H");
		contentValues.put(SafetyContract.Alerts.ALERT_VALUE, all_values);
		contentValues.put(SafetyContract.Alerts.ALERT_READ, 1);
		myContext.getContentResolver().insert(SafetyContract.Alerts.CONTENT_URI, contentValues);
	}

	/** 
	 * Checks whether the contact with the given email is a friend (contact type 3).
	 * @param myContext context.
	 * @param emailTo the email of the contact
	 * @return true is friend is a friend.
	 */
	public static boolean isMyFriend(Context myContext, String emailTo) {
		String selection =  "(contact_email = ? )";
		String[] args = new String[] {emailTo};
		// The projection asks only for contact_type, so column 0 below is that column; the email
		// is bound as an argument, not concatenated.
		Cursor returnCursor = myContext.getContentResolver().query(SafetyContract.Contacts.CONTENT_URI, new String[]{SafetyContract.Contacts.CONTACT_TYPE}, selection, args,  null);
		returnCursor.moveToFirst();
		// Only the first matching row is checked; no match returns false through the count test
		// before getInt is reached.
		boolean isFriend = returnCursor.getCount() > 0 && returnCursor.getInt(0) == 3;
		returnCursor.close();
		return isFriend;
	}

	/**
	 * Shows to the user the V alert coming from Safety.
	 * @param activity activity.
	 */
	public static void showVFromSoporte(FragmentActivity activity) {
		// The order must match the three ? in the selection: email, read flag, type.
		String[] args = new String[] {activity.getResources().getString(R.string.safety_email), "1", "V"};
		// we ask for the latest value from safety alerts
		String selection =  "alert_email = ? and  alert_read= ? and alert_type=? ";
		// Sorted newest first, so the dialog shows the most recent unread V alert.
		Cursor cursorAlerts = activity.getContentResolver().query(SafetyContract.Alerts.CONTENT_URI, null, selection
					, args, "alert_date DESC");
		
		cursorAlerts.moveToFirst();
		if(cursorAlerts.getCount() > 0){
			// Column 4 is taken by position and must hold the link|message|title string that the
			// dialog splits.
			DialogFragmentOpenLinkYesNo  newFragment= new DialogFragmentOpenLinkYesNo(activity,cursorAlerts.getString(4));
			newFragment.show(activity.getSupportFragmentManager(), "MyDialog");
			ContentValues contentValues = new ContentValues();
			contentValues.put(SafetyContract.Alerts.ALERT_READ, 0);
			// The same selection and args mark every unread V alert from that email as read, not
			// only the one shown, so the next call finds none until a new one arrives.
			activity.getContentResolver().update(SafetyContract.Alerts.CONTENT_URI, contentValues, selection, args);
		}
		cursorAlerts.close();
	}
}
