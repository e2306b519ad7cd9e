/*
 * Shows and sends a one-to-one chat between the device's account (my_email from preferences) and
 * the friend named in the launching intent. Each local change goes into the messages provider
 * first, and the list is then rebuilt from it by readMessagesFromDB, the one method that fills the
 * adapter; typed messages, position shares, handler codes and provider notifications all end
 * there. MainHandler receives codes from the send task and the position dialog, which both get
 * mHandler. MyContentObserver reloads the list on provider changes, but only between onStart and
 * onStop.
 */
package com.CalreMex.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.CalreMex.R;
import com.CalreMex.adapter.ChatArrayAdapter;
import com.CalreMex.helper.ChatMessage;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.task.SendMessageTask;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.DialogFragmentSendMyPosition;
import com.CalreMex.utils.MyLocation;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.TimeUtils;
import com.CalreMex.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class ChatActivity extends FragmentActivity implements 
ServerRequestConstant {

	private static final String TAG = "ChatActivity";
	private ListView conversation;
	private FragmentActivity activity;
	private EditText inputText;
	private String friend_email;
	private String friend_name;
	private ChatArrayAdapter conversationAdapter;
	//The email of the phone using the app, used to find the messages we need
	private String my_email;
	/**
	 * Built in the field initializer, so it is bound to the looper of the thread that constructs
	 * the activity; the codes it acts on are listed in MainHandler.
	 */
	private MainHandler mHandler = new MainHandler(this);
	MyContentObserver contentObserver = new MyContentObserver(new Handler(), this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_chat);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.chat_title_bar);
		friend_email = getIntent().getExtras().getString("friend_email");
		friend_name = getIntent().getExtras().getString("friend_name");
		TextView title = (TextView) this.findViewById(R.id.chatTitleBarText);
		title.setText(friend_name);
		SharedPreferences chatPrefs = activity.getSharedPreferences(
				"connectionPrefs", MODE_PRIVATE);
		// Falls back to an empty string when no account is stored, and the conversation filters
		// then match only rows whose sender or receiver is empty.
		my_email = chatPrefs.getString(PARAM_CUENTA, "");
		conversation = (ListView) findViewById(R.id.chat_conversation);
		conversation.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		conversationAdapter = new ChatArrayAdapter(activity,
				R.layout.activity_chat);
		conversation.setAdapter(conversationAdapter);
		inputText = (EditText) findViewById(R.id.activity_chat_editor);
		Button sendButton = (Button)findViewById(R.id.activity_chat_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text field is read twice, by the local save and by the task, so it must be
				// cleared only after both; no connection shows a toast, and an empty field does
				// nothing.
				if (ConnectionUtil.isConnected(activity)) {
					if ((inputText.length()) > 0) {
						saveMessageToDB(inputText.getText().toString(), null);
						// The last computed location may be null here; it is passed as is, along
						// with the friend's email, 0f and "1".
						new SendMessageTask(inputText.getText().toString(), activity, 
								mHandler, MyLocation.getInstance(activity).getLastLocationCalculated(), 
								friend_email, 0f, "1").execute();
						inputText.setText("");
					}
				} else {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.nointernet_send_error),
									Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		readMessagesFromDB();
		ViewUtils.hideKeyboard(activity, inputText);
		super.onCreate(savedInstanceState);
	}
	
	private void removeNotifications() {
		// Matches every message from the friend whatever its receiver, and sets message_read to 0,
		// the value readMessagesFromDB treats as read, while 1 means unread.
		String whereMessage = "(message_sender_email = ? ) ";
		String[] selectionMessage = new String[] {friend_email};
		
		ContentValues message_args = new ContentValues();
		message_args.put(SafetyContract.Messages.MESSAGE_READ, 0);
		
		int removed = getContentResolver().update(
				SafetyContract.Messages.CONTENT_URI, message_args,
				whereMessage, selectionMessage);
		
		Log.d(TAG, "removed : " + removed);
		
	}
	
	/**
	 * Rebuilds the whole list from the provider. It takes both directions of the conversation in
	 * ascending message_date order. The numeric column indexes depend on the provider's column
	 * order, because the projection is null. The friend's messages are marked read only while one
	 * of them is unread, so the update does not notify the observer again.
	 */
	private void readMessagesFromDB() {
		conversationAdapter.clear();
		//Read messages from TABLE_MESSAGES in DB
		String[] stringFilter = new String[] {my_email, 
				friend_email, friend_email, my_email};
		String filter = "(message_sender_email = ? and message_receiver_email= ?) or (message_sender_email = ? and message_receiver_email = ? )";
		Cursor c = activity.getContentResolver()
				.query(SafetyContract.Messages.CONTENT_URI,
						null, filter, stringFilter,
						"message_date");
		// Column indexes below: 0 id, 1 to 3 strings for ChatMessage, 4 timestamp read as a double
		// and cut to a long, 5 optional message_h, 6 read flag.
		c.moveToFirst();
		String messageH = null;
		boolean unread = false;
		for (int i = 0; i < c.getCount(); i++) {
			//get message_h if it is not null
			messageH = null;
			if (!(c.isNull(5))) {
				messageH = c.getString(5);
			}
			// Any row in either direction with flag 1 sets this, and the update then runs once
			// after the loop, not once per row.
			unread |= c.getInt(6) == 1;
			conversationAdapter.add(new ChatMessage(c.getInt(0), c
					.getString(1), c.getString(2), c.getString(3),
					TimeUtils.getTimeFromTimestamp((long) c.getDouble(4)), messageH));
			c.moveToNext();
		}
		c.close();
		conversationAdapter.notifyDataSetChanged();
		if (unread) {
			removeNotifications();
		}

	}
	/**
	 * Returns null without a location fix. Otherwise, for a name "Home", a friend email F,
	 * latitude 1.5 and longitude -2.25, the result is "Home||F||||1.5|-2.25", with an empty field
	 * between the second and third separators.
	 */
	private String buildH(String positionName) {
		Log.d(TAG, "build H");
		String positionSent = null;
		Location loc = MyLocation.getInstance(activity).getLastLocationCalculated();
		if (loc != null) {
		//Build the values for add the message_h value in local DB
		 positionSent = positionName
					.concat("||")
					.concat(friend_email)
					.concat("||")
					.concat("||")
					.concat(String.valueOf(loc.getLatitude()))
					.concat("|")
					.concat(String.valueOf(loc.getLongitude()));
		
		}
		return positionSent;
	}
	/**
	 * Stores a message sent by this device, stamped with the current time in milliseconds.
	 * allValues goes to message_h only when it is not null, and the list is then reloaded directly
	 * rather than waiting for the observer.
	 */
	private void saveMessageToDB(String message, String allValues) {
		Log.d(TAG, "saveMessageToDB");
		long date = TimeUtils.getCurrentTimestampInMiliseconds();
		ContentValues values = new ContentValues ();
		values.put(SafetyContract.Messages.MESSAGE_SENDER_EMAIL, my_email);
		values.put(SafetyContract.Messages.MESSAGE_RECEIVER_EMAIL, friend_email);
		values.put(SafetyContract.Messages.MESSAGE_CONTENT, message);
		values.put(SafetyContract.Messages.MESSAGE_DATE, date);
		if (allValues != null) {
			Log.d(TAG, "allValues not null");
			values.put(SafetyContract.Messages.MESSAGE_H, allValues);
		}
		activity.getContentResolver().insert(SafetyContract.Messages.CONTENT_URI, values);
		readMessagesFromDB();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean action_processed;
		switch (item.getItemId()) {
		case R.id.menu_send_position:
			// Position sharing needs both a connection and an available GPS provider; the
			// handler's case 800 expects the chosen name in msg.obj.
			if (ConnectionUtil.isConnected(activity)) {
				if (!(ConnectionUtil.gpsProvidersAvailable(activity))) {
					ViewUtils.errorDialog(activity, this.getResources().getString(R.string.no_gps));
				} else {
					DialogFragmentSendMyPosition dialogWithText = new DialogFragmentSendMyPosition(activity, 
							friend_email, mHandler);
					dialogWithText.show(activity.getSupportFragmentManager(), "MyDialog");
				}
			} else {
				Toast.makeText(
						activity,
						activity.getResources().getString(
								R.string.nointernet_send_error),
								Toast.LENGTH_SHORT).show();
				
			}
			action_processed = true;
			break;
		case R.id.menu_remove_chat:
			// Deletes both directions of the conversation, using the same filter as
			// readMessagesFromDB. The adapter is emptied here because the observer reloads only
			// while some message is unread.
			conversationAdapter.clear();
			String[] stringFilter = new String[] {my_email, 
					friend_email, friend_email, my_email};
			String filter = "(message_sender_email = ? and message_receiver_email= ?) or (message_sender_email = ? and message_receiver_email = ? )";
			int numberOfRows = activity.getContentResolver().
					delete(SafetyContract.Messages.CONTENT_URI, filter, stringFilter);
			Log.d(TAG, "It has been removed " + numberOfRows + " messages");
			action_processed = true;
			break;
		default:
			action_processed = super.onOptionsItemSelected(item);
		}
		return action_processed;
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Registered with descendant URIs included, and removed in onStop with the same object, so
		// reloads from provider changes happen only while the activity is started.
		this.getApplicationContext().getContentResolver()
		.registerContentObserver(SafetyContract.Messages.CONTENT_URI, true,
				contentObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.getApplicationContext().getContentResolver().
		unregisterContentObserver(contentObserver);
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
	 * that arrive after it is collected are dropped.
	 */
	static class MainHandler extends Handler {
		private final WeakReference<ChatActivity> mActivity;

		public MainHandler(ChatActivity activity) {
			mActivity = new WeakReference<ChatActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChatActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 300:
					activity.readMessagesFromDB();
					break;
				case 400:
					Toast.makeText(activity, activity.getResources().
							getString(R.string.nointernet_send_error), 
							Toast.LENGTH_SHORT).show();
					break;
				case 800:
					// msg.obj carries the name of the position to send
					if (msg.obj != null) {
						// When buildH returns null, the name is saved as a plain message without
						// message_h.
						String allValues = activity.buildH((String)msg.obj);
						activity.saveMessageToDB((String)msg.obj, allValues);
					}
					break;
				default:
	
				}
			}
		}		
	}
	
	
	private class MyContentObserver extends ContentObserver {
		private Context context;

		public MyContentObserver(Handler handler, Context context) {
			super(handler);
			this.context = context;
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning true lets this activity's own inserts and updates reach onChange as well.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(TAG, "onChange(boolean selfChange): " + selfChange);
			// Counts unread messages across all conversations, not only this one. When another
			// chat has unread rows, every change reloads this list. readMessagesFromDB updates
			// only when this conversation had unread rows, so its own update does not start a
			// loop.
			Cursor messageCursor = context.getContentResolver().query(
					SafetyContract.Messages.CONTENT_URI, null, 
					"(message_read = ?) ", new String[] { "1"},	null);
			
			Log.d(TAG, "On Resume notif:  " + messageCursor.getCount());
			if (messageCursor.getCount() > 0) {
				readMessagesFromDB();
			} 
			messageCursor.close();
		}
	}

}
