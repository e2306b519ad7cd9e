/*
 * Lists contacts of type 3 as chat partners, most recent contact_last_update first, and opens
 * ChatActivity for the tapped row. The adapter is filled only by getListFromDB, which runs at
 * creation, when MainHandler gets code 500, and when the messages provider changes while an unread
 * message exists. The refresh button and the title progress bar swap visibility around a
 * GetContactTask run.
 */
package com.CalreMex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CalreMex.R;
import com.CalreMex.adapter.ChatListAdapter;
import com.CalreMex.helper.Entity;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.task.GetContactTask;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.TimeUtils;

import java.lang.ref.WeakReference;

public class ChatListActivity extends Activity {
	private ProgressBar progress;
	private ImageView refreshButton;
	private Context context;
	private ChatListAdapter chatAdapter;
	private static final String TAG = "ChatListActivity";
	private MainHandler mHandler = new MainHandler(this);
	MyContentObserver contentObserver = new MyContentObserver(new Handler(), this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_chat_list);
		
		context = this;
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.chat_title_bar);
		TextView title = (TextView) this.findViewById(R.id.chatTitleBarText);
		title.setText(this.getResources().getString(R.string.chat_title));
		progress = (ProgressBar) findViewById(R.id.titleProgressBar);
		progress.setVisibility(View.GONE);
		refreshButton = (ImageView) findViewById(R.id.refreshTitleBar);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the refresh button and shows the spinner until MainHandler's code 500
				// swaps them back; with no connection it only shows a toast.
				if (ConnectionUtil.isConnected(context)) {
					refreshButton.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					GetContactTask updateContacts = new GetContactTask(
							context, mHandler);
					updateContacts.execute();

				} else {
					
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.nointernet_send_error),
									Toast.LENGTH_SHORT).show();
					
				}

			}
		});
		ListView chatListView = (ListView) findViewById(R.id.chatListView);
		chatAdapter = new ChatListAdapter(this, R.layout.chat_list_row);
		chatListView.setAdapter(chatAdapter);
		chatListView.setOnItemClickListener(chatListListener);
		getListFromDB();
		super.onCreate(savedInstanceState);

	}

	// ListView item click listener
	private AdapterView.OnItemClickListener chatListListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Go to ChatActivity with the friend's email and name
			Intent goToChat = new Intent(ChatListActivity.this,
					ChatActivity.class);
			// These extra keys must match the ones ChatActivity.onCreate reads; the row's text is
			// passed as the friend's name.
			goToChat.putExtra("friend_email", chatAdapter.getItem(position).getEmail());
			goToChat.putExtra("friend_name", chatAdapter.getItem(position).getText());
			startActivity(goToChat);
			overridePendingTransition(R.anim.push_left_in, R.anim.hold);
		}
	};

	// Get contacts from TABLE_CONTACTS in DB
	private void getListFromDB() {
		chatAdapter.clear();
		String[] stringFilter = new String[] { "3" };
		String filter = "(contact_type = ?) ";
		Cursor c = getContentResolver().query(
				SafetyContract.Contacts.CONTENT_URI, null, filter,
				stringFilter, "contact_last_update DESC");
		// Column indexes below: 0 id, 1 email, 2 name, 6 last-update timestamp, 7 optional image
		// path.
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			// get the image from the stored path, default avatar otherwise
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_avatar);
			// Without a stored path, the default avatar decoded above for this row is kept.
			if (!(c.isNull(7))) {
				String path = c.getString(7);
				// decodeFile returns null when the path cannot be decoded, and then the default
				// avatar stays.
				Bitmap stored = BitmapFactory.decodeFile(path);
				if (stored != null) {
					bitmap = stored;
				}
			}
			int _id = c.getInt(0);
			String name = c.getString(2);
			String email = c.getString(1);
			Log.d(TAG, "calling getDateFromTimestamp");
			// The column 6 timestamp is read as a double, cut to a long and shown as a date.
			chatAdapter.add(new Entity(_id, bitmap, name, email, null, null,
					TimeUtils.getDateFromTimestamp((long) c.getDouble(6)),-1f,-1f));
			c.moveToNext();
		}
		c.close();
		chatAdapter.notifyDataSetChanged();

	}


	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		// Redraws rows from the current adapter contents without a new query, then starts server
		// synchronization.
		chatAdapter.notifyDataSetChanged();
		ConnectionUtil.synchronizeDataWithServer(this);

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Watches messages rather than contacts, so message changes refresh the contact list while
		// the activity is started; onStop removes the same observer.
		this.getApplicationContext().getContentResolver()
		.registerContentObserver(SafetyContract.Messages.CONTENT_URI, true,
				contentObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.getApplicationContext().getContentResolver()
		.unregisterContentObserver(contentObserver);
	}


	/**
	 * Holds the activity weakly like ChatActivity's handler: code 500 reloads the list and
	 * restores the refresh button, code 400 only shows the no-connection toast, and other codes
	 * are ignored.
	 */
	static class MainHandler extends Handler {
		private final WeakReference<ChatListActivity> mActivity;

		public MainHandler(ChatListActivity activity) {
			mActivity = new WeakReference<ChatListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChatListActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 400:
					Toast.makeText(activity, activity.getResources().
							getString(R.string.nointernet_send_error), 
							Toast.LENGTH_SHORT).show();
					break;
				case 500:
					activity.getListFromDB();
					activity.refreshButton.setVisibility(View.VISIBLE);
					activity.progress.setVisibility(View.GONE);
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
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(TAG, "onChange(boolean selfChange): " + selfChange);
			// Reloads only when some message anywhere has message_read 1, so changes that leave
			// nothing unread do not refresh the list.
			Cursor messageCursor = context.getContentResolver().query(
					SafetyContract.Messages.CONTENT_URI, null, 
					"(message_read = ?) ", new String[] { "1"},	null);
			
			Log.d(TAG, "On Resume notif:  " + messageCursor.getCount());
			if (messageCursor.getCount() > 0) {
				getListFromDB();
			} 
			messageCursor.close();
		}
	}


}
