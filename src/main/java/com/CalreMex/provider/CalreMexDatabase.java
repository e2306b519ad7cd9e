/*
 * Defines and creates the SQLite schema behind SafetyProvider: four tables (contacts, tags,
 * messages and alerts), each keyed by an AUTOINCREMENT _id, with column names taken from
 * SafetyContract so the provider and its callers agree on them. SQLiteOpenHelper calls onCreate
 * the first time calremex.db is opened. It calls onUpgrade when an installed file has a lower
 * version than DATABASE_VERSION, and onUpgrade discards every table and rebuilds them through
 * onCreate.
 */
package com.CalreMex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class CalreMexDatabase extends SQLiteOpenHelper{
	private static final String TAG = "CalreMexDatabase";
	/**
	 * Raising this value makes the next open of an existing file run onUpgrade, which deletes all
	 * stored rows; going from 1 to 2 leaves four empty tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "calremex.db";
	/**
	 * Package-visible so SafetyProvider addresses the same table names that are created here.
	 */
	interface Tables{
		String CONTACTS = "contacts";
		String TAGS = "tags";
		String MESSAGES="messages";
		String ALERTS="alerts";
	}
	private interface References{
		/**
		 * Expands to REFERENCES contacts(_id); SQLite checks such a clause only on a connection
		 * where foreign-key enforcement is switched on.
		 */
		String CONTACT_ID = "REFERENCES " + Tables.CONTACTS + "(" + SafetyContract.Contacts._ID + ")";
	}
	
	
	public CalreMexDatabase(Context ctx){
		// A null factory gives the default cursor type; the file is not opened here, only on the
		// first getReadableDatabase or getWritableDatabase call.
		super(ctx,DATABASE_NAME,null,DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate(SQLiteDatabase db)");
		// Runs only when calremex.db does not exist yet. Installed databases only see schema
		// changes through onUpgrade. Dates use DOUBLE columns, which SQLite stores with REAL
		// affinity.
		db.execSQL("CREATE TABLE " +Tables.CONTACTS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"		
				+ SafetyContract.ContactsColumns.CONTACT_EMAIL + " TEXT NOT NULL,"
				+ SafetyContract.ContactsColumns.CONTACT_NAME + " TEXT NOT NULL,"
				+ SafetyContract.ContactsColumns.CONTACT_TYPE + " TEXT NOT NULL,"
				+ SafetyContract.ContactsColumns.CONTACT_LATITUDE + " REAL,"
				+ SafetyContract.ContactsColumns.CONTACT_LONGITUDE + " REAL,"
				+ SafetyContract.ContactsColumns.CONTACT_LAST_UPDATE + " DOUBLE,"
				+ SafetyContract.ContactsColumns.CONTACT_AVATAR_URI + " TEXT,"
				+ SafetyContract.ContactsColumns.CONTACT_DETAILS_TEXT + " TEXT,"
				+ SafetyContract.ContactsColumns.CONTACT_DETAILS_IMAGE_URI + " TEXT,"
				+ SafetyContract.ContactsColumns.CONTACT_AVATAR_DATE + " DOUBLE,"
				+ SafetyContract.ContactsColumns.CONTACT_TAGS_DATE + " DOUBLE" + ")");
		
		// tag_contact_id has no NOT NULL, so a tag row may be linked to its contact only by email;
		// the two needs columns are required integers used as true or false flags.
		db.execSQL("CREATE TABLE " +Tables.TAGS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"		
				+ SafetyContract.TagsColumns.TAG_CONTACT_ID + " INTEGER " + References.CONTACT_ID + ","
				+ SafetyContract.TagsColumns.TAG_CONTACT_EMAIL + " TEXT NOT NULL,"
				+ SafetyContract.TagsColumns.TAG_NAME + " TEXT NOT NULL,"
				+ SafetyContract.TagsColumns.TAG_DESCRIPTION + " TEXT,"
				+ SafetyContract.TagsColumns.TAG_NEEDS_TEXT + " INTEGER NOT NULL,"
				+ SafetyContract.TagsColumns.TAG_NEEDS_CAMARA + " INTEGER NOT NULL" + ")");
		
		// message_read here, and alert_read in alerts, become 0 when an insert leaves them out.
		db.execSQL("CREATE TABLE " +Tables.MESSAGES + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"		
				+ SafetyContract.MessagesColumns.MESSAGE_SENDER_EMAIL + " TEXT NOT NULL,"
				+ SafetyContract.MessagesColumns.MESSAGE_RECEIVER_EMAIL + " TEXT NOT NULL,"
				+ SafetyContract.MessagesColumns.MESSAGE_CONTENT + " TEXT NOT NULL,"
				+ SafetyContract.MessagesColumns.MESSAGE_DATE + " DOUBLE NOT NULL,"
				+ SafetyContract.MessagesColumns.MESSAGE_H + " TEXT,"
				+ SafetyContract.MessagesColumns.MESSAGE_READ + " INTEGER DEFAULT 0 )");
		
		db.execSQL("CREATE TABLE " +Tables.ALERTS + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"		
				+ SafetyContract.AlertsColumns.ALERT_EMAIL + " TEXT NOT NULL,"
				+ SafetyContract.AlertsColumns.ALERT_DATE + " DOUBLE NOT NULL,"
				+ SafetyContract.AlertsColumns.ALERT_TYPE + " TEXT NOT NULL,"
				+ SafetyContract.AlertsColumns.ALERT_VALUE + " TEXT NOT NULL,"
				+ SafetyContract.AlertsColumns.ALERT_READ + " INTEGER DEFAULT 0 )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpdate from version: " + oldVersion + " to version: " + newVersion);
		// Dropping instead of migrating loses all data; IF EXISTS lets this run even if a table is
		// absent.
		db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTACTS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.TAGS);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + Tables.ALERTS);
        // Rebuilds the current schema inside the same transaction SQLiteOpenHelper opened for the
        // upgrade.
        onCreate(db);
	}
}
