/*
 * Serves the four CalreMexDatabase tables through content URIs under
 * SafetyContract.CONTENT_AUTHORITY. The static UriMatcher routes each request to a code: 100, 200,
 * 300 and 400 name a whole table, and the code one higher names a single row whose _id is the last
 * path segment. query and delete accept both kinds, insert and update only the table kind, and
 * every unmatched URI ends in UnsupportedOperationException. All methods share the helper made in
 * onCreate, and writes that change rows send notifyChange on the request URI so cursors returned
 * by query can refresh.
 */
package com.CalreMex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * ContentProvider over CalreMexDatabase, with a directory URI and an item URI for each table.
 */
public class SafetyProvider extends ContentProvider {
	private static final String TAG = "SafetyProvider";
	
	/**
	 * Static so the patterns are built once, when the class loads, before any request arrives.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();
	/**
	 * Set in onCreate; every request method below relies on the platform calling onCreate first.
	 */
	private CalreMexDatabase mOpenHelper;
	
	
	private static final int CONTACTS = 100;
	private static final int CONTACTS_ID = 101;
	private static final int TAGS = 200;
	private static final int TAGS_ID = 201;
	private static final int MESSAGES = 300;
	private static final int MESSAGES_ID = 301;
	private static final int ALERTS = 400;
	private static final int ALERTS_ID = 401;
	
	/**
	 * A * segment matches any single segment, digits or not, so contacts/abc is a CONTACTS_ID
	 * match; the segment is only ever used as a quoted _id value.
	 */
	private static UriMatcher buildUriMatcher(){
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = SafetyContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "contacts", CONTACTS);
        matcher.addURI(authority, "contacts/*", CONTACTS_ID);
        matcher.addURI(authority, "tags", TAGS);
        matcher.addURI(authority, "tags/*",  TAGS_ID);
        matcher.addURI(authority, "messages", MESSAGES);
        // Item URIs for messages and alerts are matched under the messages_id and alerts_id paths,
        // and under messages/5 or alerts/5 as insert returns them.
        matcher.addURI(authority, "messages_id/*",  MESSAGES_ID);
        matcher.addURI(authority, "messages/*",  MESSAGES_ID);
        matcher.addURI(authority, "alerts", ALERTS);
        matcher.addURI(authority, "alerts_id/*",  ALERTS_ID);
        matcher.addURI(authority, "alerts/*",  ALERTS_ID);

        return matcher;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "delete: " + uri);
		final int match = sUriMatcher.match(uri);
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch(match){
        case CONTACTS:
        	count = db.delete(CalreMexDatabase.Tables.CONTACTS,selection,selectionArgs);
        	break;
        case CONTACTS_ID:
        	// Wraps the caller's selection in parentheses so an OR inside it cannot escape the id
        	// filter. For example, contact_name = ? on .../contacts/7 becomes (contact_name = ?)
        	// AND _id = '7', and with no selection it is just _id = '7'. The quoted '7' still
        	// matches row 7 because SQLite applies the column's integer affinity to the text.
        	selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
        	count = db.delete(CalreMexDatabase.Tables.CONTACTS,selection,selectionArgs);
        	break;
        case TAGS:
        	count = db.delete(CalreMexDatabase.Tables.TAGS,selection,selectionArgs);
        	break;
        case TAGS_ID:
        	selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
        	count = db.delete(CalreMexDatabase.Tables.TAGS,selection,selectionArgs);
        	break;
        case MESSAGES:
        	count = db.delete(CalreMexDatabase.Tables.MESSAGES,selection,selectionArgs);
        	break;
        case MESSAGES_ID:
        	selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
        	count = db.delete(CalreMexDatabase.Tables.MESSAGES,selection,selectionArgs);
        	break;
        case ALERTS:
        	count = db.delete(CalreMexDatabase.Tables.ALERTS,selection,selectionArgs);
        	break;
        case ALERTS_ID:
        	selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
        	count = db.delete(CalreMexDatabase.Tables.ALERTS,selection,selectionArgs);
        	break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are told only when at least one row was removed, using the request URI in its
        // item or table form.
        if(count > 0) {
        	getContext().getContentResolver().notifyChange(uri, null);
        }
		return count;
	}

	@Override
	public String getType(Uri uri) {
		Log.d(TAG, "getType(Uri uri): " + uri);
		String type = null;
		final int match = sUriMatcher.match(uri);
        switch (match) {
            case CONTACTS:
                type = SafetyContract.Contacts.CONTENT_TYPE;
                break;
            case CONTACTS_ID:
                type = SafetyContract.Contacts.CONTENT_ITEM_TYPE;
                break;
            case TAGS:
                type = SafetyContract.Tags.CONTENT_TYPE;
                break;
            case TAGS_ID:
                type = SafetyContract.Tags.CONTENT_ITEM_TYPE;
                break;
            case MESSAGES:
                type = SafetyContract.Messages.CONTENT_TYPE;
                break;
            case MESSAGES_ID:
                type = SafetyContract.Messages.CONTENT_ITEM_TYPE;
                break;
            case ALERTS:
                type = SafetyContract.Alerts.CONTENT_TYPE;
                break;
            case ALERTS_ID:
                type = SafetyContract.Alerts.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
 
        return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, "insert: " + uri);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long id;
		Uri itemUri;
        // Only table URIs are accepted; an item URI such as messages/5 falls to default.
        switch (sUriMatcher.match(uri)){
        case CONTACTS:
            id = db.insert(CalreMexDatabase.Tables.CONTACTS, null, values);
            // SQLiteDatabase.insert reports a failed insert, such as a row missing the NOT NULL
            // contact_email, as -1 rather than throwing, so it is turned into an exception here.
            if (id == -1){
                throw new UnsupportedOperationException("Could not insert row in: " + uri);
            }
            // Appends the new id: .../messages with id 12 gives .../messages/12, which
            // buildUriMatcher maps back to MESSAGES_ID for query, delete and getType.
            itemUri = ContentUris.withAppendedId(uri, id);
            break;
        case TAGS:
            id = db.insert(CalreMexDatabase.Tables.TAGS, null, values);
            if (id == -1){
                throw new UnsupportedOperationException("Could not insert row in: " + uri);
            }
            itemUri = ContentUris.withAppendedId(uri, id);
            break;
        case MESSAGES:
            id = db.insert(CalreMexDatabase.Tables.MESSAGES, null, values);
            if (id == -1){
                throw new UnsupportedOperationException("Could not insert row in: " + uri);
            }
            itemUri = ContentUris.withAppendedId(uri, id);
            break;
        case ALERTS:
            id = db.insert(CalreMexDatabase.Tables.ALERTS, null, values);
            if (id == -1){
                throw new UnsupportedOperationException("Could not insert row in: " + uri);
            }
            itemUri = ContentUris.withAppendedId(uri, id);
            break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }		
        // Reached only after a row was added, so the table URI is notified without a count check.
        getContext().getContentResolver().notifyChange(uri, null);
		return itemUri;
	}
	
	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate()");
		// Only builds the helper; the database file is opened, and created or upgraded, on the
		// first getReadableDatabase or getWritableDatabase call from query, insert, update or
		// delete.
		mOpenHelper = new CalreMexDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "query: " + uri);
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		final int match = sUriMatcher.match(uri);
		switch(match){
		case CONTACTS:
			qBuilder.setTables(CalreMexDatabase.Tables.CONTACTS);		
			break;
       case CONTACTS_ID:
    	   qBuilder.setTables(CalreMexDatabase.Tables.CONTACTS);
    	   // Same parenthesized id filter as in delete.
    	   selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
		   break;
		case TAGS:
			qBuilder.setTables(CalreMexDatabase.Tables.TAGS);		
			break;
		case TAGS_ID:
			qBuilder.setTables(CalreMexDatabase.Tables.TAGS);
			selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
		    break;
		case MESSAGES:
			qBuilder.setTables(CalreMexDatabase.Tables.MESSAGES);		
			break;
		case MESSAGES_ID:
			qBuilder.setTables(CalreMexDatabase.Tables.MESSAGES);
			selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
		    break;
		case ALERTS:
			qBuilder.setTables(CalreMexDatabase.Tables.ALERTS);		
			break;
		case ALERTS_ID:
			qBuilder.setTables(CalreMexDatabase.Tables.ALERTS);
			selection = (selection == null ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
		    break;
		default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // groupBy and having are null; selectionArgs bind only to ? placeholders in the caller's
        // part, since the id is inlined as a quoted literal.
        final Cursor cursor = qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI, so a notifyChange from insert, update or delete
        // on that URI reaches the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.d(TAG, "update: " + uri);
		int count;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Only table URIs are handled; an item URI throws, so a single row is updated by passing
        // an _id selection with the table URI.
        switch (match){
        case CONTACTS:
            // A null selection updates every row in the table.
            count = db.update(CalreMexDatabase.Tables.CONTACTS, values, selection, selectionArgs);
            break;
        case TAGS:
            count = db.update(CalreMexDatabase.Tables.TAGS, values, selection, selectionArgs);
            break;
        case MESSAGES:
            count = db.update(CalreMexDatabase.Tables.MESSAGES, values, selection, selectionArgs);
            break;
        case ALERTS:
            count = db.update(CalreMexDatabase.Tables.ALERTS, values, selection, selectionArgs);
            break;
        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // As in delete, nothing is notified when no row matched.
        if(count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
	}

}
