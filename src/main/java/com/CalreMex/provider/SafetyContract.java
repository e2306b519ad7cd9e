package com.CalreMex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the provider's URIs, MIME types and columns. The column strings must match the table
 * definitions in CalreMexDatabase.
 */
public class SafetyContract {
	public interface ContactsColumns{
		/** The email from the contact */
		String CONTACT_EMAIL="contact_email";
		
		/** The name from the contact */
		String CONTACT_NAME="contact_name";
		
		/** The type of the contact */
		String CONTACT_TYPE="contact_type";
		
		/** The last map latitude for the contact */
		String CONTACT_LATITUDE="contact_latitude";
		
		/** The last map longitude for the contact */
		String CONTACT_LONGITUDE="contact_longitude";
		
		/** The date of the last map update for the contact */
		String CONTACT_LAST_UPDATE="contact_last_update";
		
		
		/** The URI of the local avatar picture for the contact */
		String CONTACT_AVATAR_URI="contact_avatar_uri";
		
		/** The publish text content for the contact */
		String CONTACT_DETAILS_TEXT="contact_details_text";
		
		/** The URI of the local details picture for the contact */
		String CONTACT_DETAILS_IMAGE_URI="contact_details_image_uri";
		
		/** The date of the last avatar update for the contact */
		String CONTACT_AVATAR_DATE="contact_avatar_date";
		
		/** The date of the last tags update for the contact */
		String CONTACT_TAGS_DATE="contact_tags_date";
		
	}
		
	/**
	 * TAG_NEEDS_TEXT and TAG_NEEDS_CAMARA are created as INTEGER NOT NULL, so every inserted tag
	 * must supply both.
	 */
	public interface TagsColumns{
		/** The id from the contact */
		String TAG_CONTACT_ID="tag_contact_id";
		
		/** The email from the contact */
		String TAG_CONTACT_EMAIL="tag_contact_email";
		
		/** The string representing the tag (key) */
		String TAG_NAME="tag_name";
		
		/** The string representing a comment (or value) of the tag */
		String TAG_DESCRIPTION="tag_description";
		
		/** True if the tags needs to send the text description*/
		String TAG_NEEDS_TEXT="tag_needs_text";
		
		/** True if the tags needs to send a camera image*/
		String TAG_NEEDS_CAMARA="tag_needs_camara";
		
	}
		
	public interface MessagesColumns{	
		/** The email of the sender */
		String MESSAGE_SENDER_EMAIL="message_sender_email";
		
		/** The email of the receiver */
		String MESSAGE_RECEIVER_EMAIL="message_receiver_email";
		
		/** The text content of the message */
		String MESSAGE_CONTENT	= "message_content";
		
		/** The date the message was created */
		String MESSAGE_DATE	= "message_date";
		
		/** The Hmac generated for the message */
		String MESSAGE_H = "message_h";
		
		/** Is the message read*/
		String MESSAGE_READ	= "message_read";
	}
	
	public interface AlertsColumns{	
		/** The email for the alert */
		String ALERT_EMAIL="alert_email";

		/** The date the alert was created */
		String ALERT_DATE	= "alert_date";
		
		/** The type of the alert */
		String ALERT_TYPE = "alert_type";
		
		/** The text content of the alert */
		String ALERT_VALUE = "alert_value";
		
		/** Is the alert read*/
		String ALERT_READ	= "alert_read";
		
	}
	
	/**
	 * The authority of this ContentProvider.
	 */
	public static final String CONTENT_AUTHORITY = "com.CalreMex.provider.SafetyProvider";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	
	public static class Contacts implements BaseColumns, ContactsColumns{
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CONTACTS).build();
		/** MIME type for a single contact. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.calremex.contact";

        /** MIME type for a directory of contacts. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.calremex.contact";
	}
	
	public static class Tags implements BaseColumns, TagsColumns{
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TAGS).build();
		/** MIME type for a single tag. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.calremex.tag";

        /** MIME type for a directory of tags. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.calremex.tag";
	}
	
	public static class Messages implements BaseColumns, MessagesColumns{
		/**
		 * Ends in messages. Single-message URIs are matched by the provider under the messages_id
		 * path and under this one.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES).build();
		/** MIME type for a single message. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.calremex.messages";

        /** MIME type for a directory of messages. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.calremex.messages";
	}
	
	public static class Alerts implements BaseColumns, AlertsColumns{
		/**
		 * As with messages, single alerts are matched under alerts_id and under this path.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ALERTS).build();
		/** MIME type for a single alert. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.calremex.alerts";

        /** MIME type for a directory of alerts. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.calremex.alerts";
	}
		
	/**
	 * Private constructor: the class only holds constants and nested types.
	 */
	private SafetyContract(){		
	}
	
	/**
	 * These are compile-time constants, so the nested classes above can use them even though they
	 * are declared here.
	 */
	private static final String PATH_CONTACTS = "contacts";
	private static final String PATH_TAGS = "tags";
	private static final String PATH_MESSAGES = "messages";
	private static final String PATH_ALERTS = "alerts";
	
}
