/*
 * Runs the app's main screen as one activity that switches between home, tag, contacts and
 * settings views, plus a position overlay, by toggling layout visibility. A top menu of six
 * buttons drives these switches, and a horizontal bottom bar shows contacts loaded from the
 * content provider. Background tasks for location sending, contact fetching and message sending
 * report back through the static MainHandler. MainHandler updates adapters, hides the first-load
 * spinner or leaves for the intro screen. Two content observers, registered between onStart and
 * onStop, keep the chat icon and the selected contact's alert list in step with the provider.
 * onCreate must fill buttonsList, contactLayouts, contactButtons and the adapters before any
 * view-switching method runs, because those methods index into them by fixed position.
 */
package com.CalreMex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CalreMex.R;
import com.CalreMex.adapter.AddRejectFriendAdapter;
import com.CalreMex.adapter.BottomMenuArrayAdapter;
import com.CalreMex.adapter.EntitiesArrayAdapter;
import com.CalreMex.adapter.EntitiesMessagesAdapter;
import com.CalreMex.adapter.TagButtonsAdapter;
import com.CalreMex.helper.Alert;
import com.CalreMex.helper.Entity;
import com.CalreMex.helper.Tag;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.task.GetContactTask;
import com.CalreMex.task.InsertTask;
import com.CalreMex.task.SendMessageTask;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.DataBaseUtils;
import com.CalreMex.utils.DialogFragmentLogoutYesNo;
import com.CalreMex.utils.DialogFragmentWithText;
import com.CalreMex.utils.DialogFragmentYesNo;
import com.CalreMex.utils.GeneralConstant;
import com.CalreMex.utils.GeneralUtils;
import com.CalreMex.utils.MyLocation;
import com.CalreMex.utils.SaveLocationResult;
import com.CalreMex.utils.SendInsertLocationResult;
import com.CalreMex.utils.ServerRequestConstant;
import com.CalreMex.utils.ServerResponseConstant;
import com.CalreMex.utils.StringUtils;
import com.CalreMex.utils.TimeUtils;
import com.CalreMex.utils.ViewUtils;
import com.devsmart.android.ui.HorizontalListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
* The main screen of the application, this is the screen that will be the most relevant for the app operation
*/
public class MainScreenActivity extends FragmentActivity implements GeneralConstant, ServerRequestConstant{
	//--------------------------------------------------------------------------------------------------------
	// attributes to identify activity state and activity 
	//--------------------------------------------------------------------------------------------------------
	private final static String TAG = "MainScreenActivity";
	/**
	 * Holds the same object as this, so anonymous listeners and handlers can pass the activity to
	 * intents, dialogs and tasks.
	 */
	private FragmentActivity activity;
	
	//--------------------------------------------------------------------------------------------------------
	// attributes for layout
	//--------------------------------------------------------------------------------------------------------
	private RelativeLayout mainLayout;					/** Layout that contains the entities to display */
	/**
	 * Made visible by activateTags after a bottom-bar contact is chosen; it holds the contact's
	 * name, its alert list and the grid of tag buttons.
	 */
	private LinearLayout entitiesTagsLayout;			/** Layout that contains the buttons for tags */
	private LinearLayout contactsLayout;				/** Layout that contains the contacts of the user */
	private LinearLayout settingsLayout;				/** Layout that contains the settings of the application */
	/**
	 * Overlay shown by activatePosition and hidden by activateLastView; while it shows, the other
	 * layouts keep whatever visibility they had.
	 */
	private RelativeLayout positionLayout;				/** Layout that contains the positions saved*/
	
	/** The body of the contacts, includes inviting friends, pending request and lsit of contacts */
	private ArrayList<RelativeLayout> contactLayouts = new ArrayList<RelativeLayout>();
	/**
	 * Index-aligned with contactLayouts: 0 invite friends, 1 pending requests, 2 close entities;
	 * activateContactLayout depends on this order.
	 */
	private ArrayList<Button> contactButtons = new ArrayList<Button>();
	
	/**
	 * Shown in onCreate, then hidden there when GPS is off, or later when MainHandler receives
	 * 110, 120, 400 or 201.
	 */
	private ProgressBar spinnerFirstLoad;				/**  progress bar that is shown the first time goes through the main screen */
	
	//--------------------------------------------------------------------------------------------------------
	// menu items
	//--------------------------------------------------------------------------------------------------------
	/** The top menu buttons */
	private ArrayList<Button> buttonsList;
	/**
	 * Its selected position (-1 for none) is set by goToTagView and resetBottomMenu and read by
	 * the tag observer to decide whose alerts to refresh.
	 */
	private BottomMenuArrayAdapter bottomMenuArrayAdapter;		/** Adapter of the entities that are shown in the bottom bar */
	private HorizontalListView listViewMenuBottom;				/** List that displays the horizontal list of the entities in the bottom bar */
	/**
	 * The private "connectionPrefs" file; it stores the saved position, with -1 coordinates
	 * meaning none, the banner path, link and title, and the account values put into the control
	 * panel URL.
	 */
	private SharedPreferences connectionPrefs;
	
	/**
	 * Index in buttonsList of the current view: 0 home, 3 contacts, 4 settings, or -1 while the
	 * tag view shows. onResume and activateLastView redraw the top menu from it, and
	 * activatePosition leaves it unchanged.
	 */
	private int activeMenuButton = 0;
	
	//--------------------------------------------------------------------------------------------------------
	// Handling interaction of threads with the UI
	//--------------------------------------------------------------------------------------------------------
	private AddRejectFriendAdapter pendingRequestAdapter;
		
	/** Handler to receive notifications from threads */
	private MainHandler mHandler = new MainHandler(this);

	
	//--------------------------------------------------------------------------------------------------------
	// Buttons
	//--------------------------------------------------------------------------------------------------------
	private GridView gridView;	
	
	//--------------------------------------------------------------------------------------------------------
	// Close entities 
	//--------------------------------------------------------------------------------------------------------
	private EntitiesArrayAdapter closeEntitiesArrayAdapter;
	//--------------------------------------------------------------------------------------------------------
	// Lifecycle methods live here
	//--------------------------------------------------------------------------------------------------------
	

	
	MyContentObserver contentObserver = new MyContentObserver(new Handler(),this);
	/**
	 * Each observer gets a Handler created during field initialisation, so onChange is posted to
	 * the thread that built the activity and may touch views.
	 */
	MyTagContentObserver tagContentObserver = new MyTagContentObserver(new Handler(),this);
	
	/**
	 * Keeps the chat button icon in line with the messages table by re-counting rows whose
	 * message_read equals "1" on every change under the messages URI.
	 */
	private class MyContentObserver extends ContentObserver {
		 private Context context;
		 
		  public MyContentObserver(Handler handler, Context context) {
		    super(handler);
		    this.context=context;
		  }
		 
		 @Override
		  public boolean deliverSelfNotifications() {
		    // Returning true makes the observer also react to changes made through this process's
		    // own notifications.
		    return true;
		  }
		 
		 @Override
		  public void onChange(boolean selfChange) {
		    super.onChange(selfChange);
		    Log.d(TAG, "onChange(boolean selfChange): "+selfChange);
		    
		    // checking if there are messages in the database that have not been read
		    Cursor messageCursor = context.getContentResolver().query(SafetyContract.Messages.CONTENT_URI, null, "(message_read = ?) ", new String [] {"1"}, null);
		    Log.d(TAG, "On Resume notif: " + " " + messageCursor.getCount());
		    // A single matching row is enough to show the notification icon; a count of zero
		    // restores the grey icon.
		    if (messageCursor.getCount()>0) {
		    	activateChatNotifications();
		    } else {				    	
		    	deactivateChatNotifications();
		    }
		    // The cursor is closed on every call, so repeated notifications do not leak cursors.
		    messageCursor.close();
			
		 }
	}
	
	/**
	 * Redraws the alert list of the contact selected in the bottom bar whenever the alerts table
	 * changes; it does nothing when no contact is selected.
	 */
	private class MyTagContentObserver extends ContentObserver {
		 private Context context;
		 
		  public MyTagContentObserver(Handler handler, Context context) {
		    super(handler);
		    this.context=context;
		  }
		 
		 @Override
		  public boolean deliverSelfNotifications() {
		    return true;
		  }
		 
		 @Override
		  public void onChange(boolean selfChange) {
		    super.onChange(selfChange);
		    // refreshing the alerts shown for the selected entity
		    System.out.println("refresh list of messages for the entity");
		    // -1 is the no-selection value that resetBottomMenu(true) writes when home, contacts
		    // or settings is opened.
		    int pos = bottomMenuArrayAdapter.getSelectedPosition();
		    if (pos>-1) {
		    	String email = bottomMenuArrayAdapter.getItem(pos).getEmail();
		    	// An empty email skips the query altogether.
		    	if ( email.length()>0) {
				    Cursor alertsCursor = context.getContentResolver().query(SafetyContract.Alerts.CONTENT_URI, null, "(alert_email = ?) ", new String [] {email}, null);
				    // The list is redrawn only when this contact has at least one alert; with
				    // none, the list stays as it was.
				    if (alertsCursor.getCount()>0) {
				    	refreshListOfMessageEntities(email);
				    }
				    alertsCursor.close();
		    	}
		    }
			
		 }
	}	
		
	/**
	 * Registers the content observers for messages and alerts
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//Register our content observer
	    getApplicationContext().getContentResolver().registerContentObserver(SafetyContract.Messages.CONTENT_URI, true, contentObserver);
	    // Both observers use notifyForDescendants true, so changes to any URI below the tables
	    // also fire; because registration is in onStart, updates reach the screen only while it is
	    // visible.
	    getApplicationContext().getContentResolver().registerContentObserver(SafetyContract.Alerts.CONTENT_URI, true, tagContentObserver);
        
	}
	@Override
	protected void onStop() {	
		super.onStop();
		//Unregister content observer
		getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
		// Removal must use the same observer instances that onStart registered.
		getApplicationContext().getContentResolver().unregisterContentObserver(tagContentObserver);
		
	}
	
	/**
	 * Sets and initializes all the elements of the main screen:
	 * i) Displaying all the contact buttons, and tags for each contact in the DB
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_screen);
		

		
		activity = this;
		connectionPrefs = activity.getSharedPreferences("connectionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = connectionPrefs.edit();
        // Clears the synchronisation flag each time the screen is created; commit writes it
        // synchronously before the rest of setup.
        editor.putBoolean(PARAM_NEEDS_SYNCHRONIZATION, false);
        editor.commit();
		
		//--------------------------------------------------------------------------------------------------------
		// Beginning of the view elements's values 
		//--------------------------------------------------------------------------------------------------------
		// Initializing all the layouts
		mainLayout = (RelativeLayout)findViewById(R.id.main_screen);
		entitiesTagsLayout = (LinearLayout)findViewById(R.id.entities_tags);
		contactsLayout = (LinearLayout)findViewById(R.id.contacts);
		settingsLayout = (LinearLayout)findViewById(R.id.ajustes);
		positionLayout = (RelativeLayout)findViewById(R.id.position);
		
		spinnerFirstLoad = (ProgressBar)findViewById(R.id.firstLoading);
		// Stays visible until the first load is finished through one of the hide paths listed at
		// the field.
		spinnerFirstLoad.setVisibility(View.VISIBLE);
		
		// Initializing elements for Close Entities
		ListView closeEntitiesFromMainScreenListView = (ListView)findViewById(R.id.entitiesListView);
		closeEntitiesArrayAdapter = new EntitiesArrayAdapter(this,R.layout.entity_list_row);
		closeEntitiesFromMainScreenListView.setAdapter(closeEntitiesArrayAdapter);
    	closeEntitiesFromMainScreenListView.setClickable(true);
    	closeEntitiesFromMainScreenListView.setFocusable(true);
    	// The same adapter and listener are attached again to the close-entities list in the
    	// contacts view, so both lists always show the same rows.
    	closeEntitiesFromMainScreenListView.setOnItemClickListener(closeEntitiesListener);
    	// fill with empty data until you get real data from threads
    	for(int i=0; i<10; i++){
			// Ten placeholder entities fill the list until a task replaces the data.
			closeEntitiesArrayAdapter.add(new Entity(0, null, "", "", null, null, null, -1.0F, -1.0F));
    	}
    	
    	/* Checking if the GPS is on before 
    	 * */
    	if (!ConnectionUtil.gpsProvidersAvailable(activity)) {
    		// Without GPS, InsertTask loads entities with a null location and the spinner is
    		// hidden at once, because no location result will arrive to hide it.
    		ViewUtils.errorDialog(activity, getResources().getString(R.string.no_gps));
    		/* Add the list of elements from the DB */
    		new InsertTask(activity, mHandler,null,closeEntitiesArrayAdapter).execute();
    		spinnerFirstLoad.setVisibility(View.GONE);
    	} else {
    		// With GPS, location updates start with a 6000 ms argument. SendInsertLocationResult
    		// receives the handler and the shared adapter, so the spinner is hidden later through
    		// MainHandler.
    		MyLocation.getInstance(activity).startUpdates(new SendInsertLocationResult(activity, mHandler, closeEntitiesArrayAdapter), 6000L);
	    	/* Getting location of the user and asking for the close entities it Load the entities view 
	    	 * it now happens after successfully sending the geo location to the server
	    	 * */
    	}
    	
    	//----------------------------------------------------------------------------------------------------
		// Setting up bottom menu
    	//----------------------------------------------------------------------------------------------------
    	// Initializing the list with the image of all the entities in the bottom bar
		listViewMenuBottom = (HorizontalListView)findViewById(R.id.bottomMenuListView);
		bottomMenuArrayAdapter = new BottomMenuArrayAdapter(this,R.layout.bottom_menu_list_row);
		listViewMenuBottom.setAdapter(bottomMenuArrayAdapter);
		listViewMenuBottom.setClickable(true);
		listViewMenuBottom.setFocusable(true);
		listViewMenuBottom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clears the previous row's highlight before goToTagView marks the new selection.
				resetBottomMenu(false);
				goToTagView(position);
			}
		});
		
		// Adding initial info from the bottom bar
		addEntityToBottomMenu();

		
		// Getting possible contacts that we don't have yet
		if(ConnectionUtil.isConnected(this)){
			// Runs only while connected; its results come back through mHandler.
			new GetContactTask(this,mHandler).execute();
		}
    	
		// Insertion order fixes the indices used everywhere: 0 home, 1 chat, 2 map, 3 contacts, 4
		// settings, 5 position.
		buttonsList = new ArrayList<Button>();
		Button home = (Button) findViewById(R.id.menu_top_icon_home);
		Button chat = (Button) findViewById(R.id.menu_top_icon_chat);
		Button map = (Button) findViewById(R.id.menu_top_icon_map);
		Button contacts = (Button) findViewById(R.id.menu_top_icon_contacts);
		Button settings = (Button) findViewById(R.id.menu_top_icon_settings);
		Button position = (Button) findViewById(R.id.menu_top_icon_position);
		
		buttonsList.add(home);
		buttonsList.add(chat);
		buttonsList.add(map);
		buttonsList.add(contacts);
		buttonsList.add(settings);
		buttonsList.add(position);


		// checking if there are messages in the database that have not been read
	    Cursor messageCursor = getContentResolver().query(SafetyContract.Messages.CONTENT_URI, null, "(message_read = ?) ", new String [] {"1"}, null);
	    
	    // This check must come after buttonsList is filled, because activateChatNotifications
	    // reads index 1.
	    if (messageCursor.getCount()>0) {
	    	activateChatNotifications();
	    } else {
	    	deactivateChatNotifications();
	    }
	    messageCursor.close();
	    
	    
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activateHome();
			}
		});
		
		chat.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Chat and map open separate activities instead of switching layouts, so
				// activeMenuButton keeps the previous view.
				Intent chatList = new Intent( activity , ChatListActivity.class);
				activity.startActivity(chatList);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
			}
		});
		
		map.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent map= new Intent( activity , GoogleMapsActivity.class);
				activity.startActivity(map);
				activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
			}
		});
		
		contacts.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				activateContacts();
			}
		});
		
		settings.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				activateSettings();			
			}
		});
		
		position.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// This is only activated when the users want to save a position
				activatePosition();
			}
		});
	
		// Setting up the Contact Layout
		
		RelativeLayout contactInviteFriendsLayout = (RelativeLayout)findViewById(R.id.invite_friend);
		RelativeLayout contactPendingRequestsLayout = (RelativeLayout)findViewById(R.id.pending_requests);
		RelativeLayout contactCloseEntitiesLayout = (RelativeLayout)findViewById(R.id.close_entities);
		
		// Insertion order gives the indices 0, 1 and 2 used by the three buttons below and by
		// activateContactLayout.
		contactLayouts.add(contactInviteFriendsLayout);
		contactLayouts.add(contactPendingRequestsLayout);
		contactLayouts.add(contactCloseEntitiesLayout);
		
		Button inviteFriendsButton = (Button)findViewById(R.id.contact_invite_friend);
		Button pendingRequestsButton = (Button)findViewById(R.id.contact_pending_requests);
		Button closeEntities = (Button)findViewById(R.id.contact_close_entities);

		contactButtons.add(inviteFriendsButton);
		contactButtons.add(pendingRequestsButton);
		contactButtons.add(closeEntities);
		
		inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				activateContactLayout(0);
			}
		});
		pendingRequestsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				activateContactLayout(1);
			}
		});
		closeEntities.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				activateContactLayout(2);
			}
		});
		
		// Invite friends Layout
		EditText inviteFriendInput = (EditText)findViewById(R.id.invite_friend_input_email);
		Button inviteFriendSendRequest = (Button)findViewById(R.id.contact_send_button);
		TextView errorMessage = (TextView)findViewById(R.id.invite_friend_error_message);
		// The input and error views are captured by the send button's listener.
		sendInvitationToFriend(inviteFriendSendRequest, inviteFriendInput, errorMessage);
		
		
		// Pending Requests
		ListView pendingRequest = (ListView)findViewById(R.id.pendingRequestListView);
		// The adapter gets mHandler; MainHandler case 200 appends incoming Entity objects to it.
		pendingRequestAdapter = new AddRejectFriendAdapter(this, R.layout.pending_request_row,mHandler);
		pendingRequest.setAdapter(pendingRequestAdapter);
		
		// Close entities
		ListView contactsListViewEntities = (ListView)findViewById(R.id.closeEntitiesListView);
		// The same close-entities adapter as the home list, so updates from tasks appear in both
		// lists.
		contactsListViewEntities.setAdapter(closeEntitiesArrayAdapter);
		contactsListViewEntities.setClickable(true);
		contactsListViewEntities.setFocusable(true);
		contactsListViewEntities.setOnItemClickListener(closeEntitiesListener);
		
		//----------------------------------------------------------------------------------------------------------------------------------------
		// Handling settings here
		//----------------------------------------------------------------------------------------------------------------------------------------

    
		ArrayList<String> settingContent = new ArrayList<String>();
		// The order of these five entries must match the switch in settingsClickListener: 0 help,
		// 1 about, 2 profile, 3 control panel, 4 log out.
		settingContent.add(getResources().getString(R.string.help));
		settingContent.add(getResources().getString(R.string.about));
		settingContent.add(getResources().getString(R.string.profile));
		settingContent.add(getResources().getString(R.string.control_panel));
		settingContent.add(getResources().getString(R.string.log_out));
		
		ArrayAdapter<String> settingsAdapter = new ArrayAdapter<String>(this, R.layout.ajustes_row, R.id.ajustesText, settingContent);
		ListView settingsListView = (ListView)findViewById(R.id.ajustesListView);
		settingsListView.setAdapter(settingsAdapter);
		settingsListView.setOnItemClickListener(settingsClickListener);
		
		
	
		//----------------------------------------------------------------------------------------------------------------------------------------
		// Handling Position here
		//----------------------------------------------------------------------------------------------------------------------------------------
	
		Button positionSave = (Button)findViewById(R.id.position_button_save);
		positionSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!ConnectionUtil.gpsProvidersAvailable(activity)) {
		    		ViewUtils.errorDialog(activity, getResources().getString(R.string.no_gps));
		    	} else {
		    		// The position is saved when SaveLocationResult receives a location update;
		    		// the overlay closes at once without waiting for a fix.
		    		MyLocation.getInstance(activity).startUpdates(new SaveLocationResult(activity), 6000L);
	    			activateLastView();
		    	}	
			}
		});
		
		Button positionRetrieve = (Button)findViewById(R.id.position_button_retrieve);
		positionRetrieve.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!ConnectionUtil.gpsProvidersAvailable(activity)) {
		    		ViewUtils.errorDialog(activity, getResources().getString(R.string.no_gps));
		    	} else {
					// -1 is the "no position" marker written by the delete button; either
					// coordinate equal to -1 counts as nothing saved.
					float lat = connectionPrefs.getFloat(PARAM_LATITUDE, -1);
					float lng = connectionPrefs.getFloat(PARAM_LONGITUDE, -1);
					String time = connectionPrefs.getString(PARAM_TIME, "");

					if (lat==-1||lng==-1) {
						Toast.makeText(activity, activity.getResources().getString(R.string.no_position_saved), Toast.LENGTH_SHORT).show();
					}else {
						Intent map= new Intent( activity , GoogleMapsActivity.class);
						map.putExtra("my-lat", lat);
					    map.putExtra("my-lng", lng);
					    map.putExtra("my-time", time);					    
						activity.startActivity(map);
						activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
					}
					// The overlay closes whether or not a position was found.
					activateLastView();
		    	}			
			}
		});
		
		Button positionDelete = (Button)findViewById(R.id.position_button_delete);
		positionDelete.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Unlike save and retrieve, delete does not check GPS first.
				float lat = connectionPrefs.getFloat(PARAM_LATITUDE, -1);
				float lng = connectionPrefs.getFloat(PARAM_LONGITUDE, -1);		
				if (lat==-1||lng==-1) {
					Toast.makeText(activity, activity.getResources().getString(R.string.no_position_saved), Toast.LENGTH_SHORT).show();
				}else {
				    SharedPreferences.Editor editor = connectionPrefs.edit();
				    // Writes the same -1 and empty values that the retrieve button tests for.
				    editor.putFloat(PARAM_LATITUDE, -1);
				    editor.putFloat(PARAM_LONGITUDE, -1);
				    editor.putString(PARAM_TIME, "");
				    editor.commit();
				    Toast.makeText(activity, activity.getResources().getString(R.string.deleted_position), Toast.LENGTH_SHORT).show();
				}
				activateLastView();
			}
		});
	   
	    //----------------------------------------------------------------------------------------------------------------------------------------
		// Staring up the last view, most of the times will be the home (0 position of buttons)
	    //----------------------------------------------------------------------------------------------------------------------------------------
	    
	    activateHome();
	    //----------------------------------------------------------------------------------------------------------------------------------------
		// Adding main banner
	    //----------------------------------------------------------------------------------------------------------------------------------------
	    addBanner();
	    
	    // Runs last in creation, after home, the menus and the banner are set up.
	    GeneralUtils.removeNotificationsFromStatusBar(this.activity);
	    
	}

	
	/**
	 * Sets a listener that validates the typed address; a valid address is sent as an invitation
	 * and the form is cleared, while an invalid one only shows the error text.
	 */
	private void sendInvitationToFriend(Button btn,final EditText inviteFriendInput, final TextView errorMessage) {
		btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String email = inviteFriendInput.getText().toString();
				if (!StringUtils.isEmailValid(email)) {
	    			errorMessage.setText(getResources().getString(R.string.error_email));
	    		} else {
	    			// The message body is the literal "[W]" followed by the lower-cased address,
	    			// sent to the safety_email string resource with the last computed location.
	    			new SendMessageTask("[W]"+email.toLowerCase(), MainScreenActivity.this, mHandler, MyLocation.getInstance(activity).getLastLocationCalculated() ,getResources().getString(R.string.safety_email),0, "1").execute();
	    			// Both fields are cleared only on success, so a bad address stays in place to
	    			// be corrected.
	    			errorMessage.setText("");
	    			inviteFriendInput.setText("");
	    		}
			}
		});
	}

	/**
	 * Index 1 is the chat button and only its top drawable changes; resetTopMenu never touches
	 * index 1, so the icon survives menu resets.
	 */
	private void activateChatNotifications() {		
		buttonsList.get(1).setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.icon_menu_chat_not), null, null);
	}
	private void deactivateChatNotifications() {
		buttonsList.get(1).setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.icon_menu_chat_grey), null, null);
	}
	
	/**
	 * This is the elements that should be included in the list of entities in the bottom bar, this
	 * elements has a TAG (Entity) and the email of the user. in case we have a background we'll add 
	 * this image too
	 */
	private void addEntityToBottomMenu(){
		// Only contacts whose contact_type is 1 or 2 appear in the bar.
		String [] selectionArgs = { "1",   
									"2"};
		String where = "(contact_type = ? or contact_type = ? ) ";
		Cursor c = getContentResolver().query(SafetyContract.Contacts.CONTENT_URI, null, where, selectionArgs, null);

		// Clearing first makes repeated calls, such as MainHandler case 500, rebuild the bar
		// instead of appending duplicates.
		bottomMenuArrayAdapter.clear();
		c.moveToFirst();
		for (int i=0; i<c.getCount();i++) {
			// The default avatar is used when column 7 is null or its file cannot be decoded,
			// because decodeFile then returns null.
			Bitmap contactImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar);
			String details_text = null;
			if (!c.isNull(7)) {
				Bitmap stored = BitmapFactory.decodeFile(c.getString(7));
				if (stored != null) {
					contactImage = stored;
				}
			}
			if (!c.isNull(8)) {
				details_text = c.getString(8);
			}
			// Column 2 goes to the third constructor argument and column 1 to the fourth; the last
			// four arguments are null, null, -1 and -1, as in the placeholder entities.
			bottomMenuArrayAdapter.add(new Entity(c.getInt(0), 
   											contactImage,
   											c.getString(2),
   											c.getString(1),
   											details_text,
   											null,
   											null,
   											-1.0F,
   											-1.0F));
			c.moveToNext();
		}
		c.close();
		// updating adapter
		bottomMenuArrayAdapter.notifyDataSetChanged(); 
	}
	
	
	/**
	 * Resets all the top menu buttons to their grey state and highlights the active one
	 * @param active position of the active button in the top menu
	 */
	private void resetTopMenu (int active) {	
		
		// Only indices 0, 3, 4 and 5 are reset; chat (1) and map (2) keep their icons, so the
		// unread indicator is not overwritten.
		buttonsList.get(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_item_selector));
		buttonsList.get(0).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_menu_home_grey), null, null);
		buttonsList.get(0).setTextColor(getResources().getColor(R.color.grey_999));
		buttonsList.get(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_item_selector));
		buttonsList.get(3).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_menu_contacts_grey), null, null);
		buttonsList.get(3).setTextColor(getResources().getColor(R.color.grey_999));
		buttonsList.get(4).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_item_selector));
		buttonsList.get(4).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_menu_settings_grey), null, null);
		buttonsList.get(4).setTextColor(getResources().getColor(R.color.grey_999));
		buttonsList.get(5).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_menu_item_selector));
		buttonsList.get(5).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_menu_position_grey), null, null);
		buttonsList.get(5).setTextColor(getResources().getColor(R.color.grey_999));
		
		// An active value with no case, such as -1 from activateTags, leaves every reset button
		// grey.
		switch (active) {
		case 0:	
			buttonsList.get(active).setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.icon_menu_home), null, null);
			buttonsList.get(active).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_menu_btn));
			buttonsList.get(active).setTextColor(activity.getResources().getColor(R.color.white));
		break;
		case 3:	
			buttonsList.get(active).setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.icon_menu_contacts), null, null);
			buttonsList.get(active).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_menu_btn));
			buttonsList.get(active).setTextColor(activity.getResources().getColor(R.color.white));
		break;		
		case 4:
			buttonsList.get(active).setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.icon_menu_settings), null, null);
			buttonsList.get(active).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_menu_btn));
			buttonsList.get(active).setTextColor(activity.getResources().getColor(R.color.white));
		break;	
		case 5:	
			buttonsList.get(active).setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(R.drawable.icon_menu_position), null, null);
			buttonsList.get(active).setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_menu_btn));
			buttonsList.get(active).setTextColor(activity.getResources().getColor(R.color.white));
		break;
		}
	}
	
	/**
	 *  Resets the state of the selected buttons, makes the unselected icon in the selector
	 */
	private void resetBottomMenu (boolean resetAll) {
		// true clears the selection completely; false only removes the old row's background and
		// keeps the index, which goToTagView overwrites right after.
		if(resetAll){
			bottomMenuArrayAdapter.setSelectedPosition(-1);	
		} else {
			// Deselect last position
			View oldView = listViewMenuBottom.getChildAt(bottomMenuArrayAdapter.selectedPosition);
			if(oldView!=null)
				oldView.setBackgroundDrawable(null);
		}
		bottomMenuArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Transition that happens when the user chooses to see the buttons of a specific entity
	 * @param positionInAdapter position of the entity inside the adapter (not in the DB)
	 */
	private void goToTagView (int positionInAdapter) {
		// Change indication of which bottle has been click
		bottomMenuArrayAdapter.setSelectedPosition(positionInAdapter);
		bottomMenuArrayAdapter.notifyDataSetChanged();
		
		// Retrieve the list of tags for the adapter
		String [] selectionArgs = {String.valueOf(bottomMenuArrayAdapter.getItem(positionInAdapter).get_id())};
		String where = "(tag_contact_id = ?) ";
		Cursor c = getContentResolver().query(SafetyContract.Tags.CONTENT_URI, null, where, selectionArgs, null);
		createTagsButtons(c, entitiesTagsLayout,bottomMenuArrayAdapter.getItem(positionInAdapter).getDetails_text(),
				bottomMenuArrayAdapter.getItem(positionInAdapter).getText(),
				bottomMenuArrayAdapter.getItem(positionInAdapter).getEmail());
		c.close();
		
		
		// The layout is switched only after the buttons and alerts are built.
		activateTags();
	}
	
	
	/**
	 * Adds the buttons in the main screen and refresh the messages
	 * @param c The tags of the contact (Tags cursor)
	 * @param layout The layout of the entities
	 * @param entityDescription the details text of the entity
	 * @param entityName the name of the entity
	 * @param entityEmail the email of the entity
	 */
	private void createTagsButtons(Cursor c, LinearLayout layout, String entityDescription, String entityName, final String entityEmail) {
		// Declared final so the grid listener can read it; a grid position maps directly to an
		// index in this list.
		final ArrayList<Tag> tagList = new ArrayList<Tag>();
		
		c.moveToFirst();
		for (int i=0; i<c.getCount();i++) {
			// Columns 2 to 4 of the tags row are read as strings and columns 5 and 6 as ints.
			tagList.add(new Tag(c.getString(2), c.getString(3), c.getString(4),c.getInt(5), c.getInt(6)));
			c.moveToNext();
		}
		// Initialize the name of the entity
		TextView entityTagsName = (TextView)layout.findViewById(R.id.entitites_tags_name);
		entityTagsName.setText(entityName);
		// The messages shown in the entity view
		refreshListOfMessageEntities(entityEmail);
		// Tags
		gridView = (GridView)entitiesTagsLayout.findViewById(R.id.entities_tags_buttons);
		TagButtonsAdapter tagAdapter = new TagButtonsAdapter(this, tagList);
		gridView.setAdapter(tagAdapter);
		gridView.setOnItemClickListener( new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View v, int position, long id) {
				// Every tag press checks GPS first; without it, only the error dialog appears.
				if (!ConnectionUtil.gpsProvidersAvailable(activity)) {
		    		ViewUtils.errorDialog(activity, getResources().getString(R.string.no_gps));
		    	} else {
					// The camera flag takes priority: a tag with both flags set to 1 opens
					// CameraActivity, which receives needsText as an extra.
					if (1 == tagList.get(position).getNeedsCamara()) {
						Intent camera = new Intent( activity, CameraActivity.class);
						camera.putExtra("tag-name", tagList.get(position).getName());
						camera.putExtra("tag-email", tagList.get(position).getEmail());
						camera.putExtra("tag-needsText",tagList.get(position).getNeedsText());
						activity.startActivity(camera);
						activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
					} else if (1==tagList.get(position).getNeedsText()){
						// Both dialogs get the handler, the tag's name and email, false and 0, and
						// both are shown under the same "MyDialog" tag.
						DialogFragmentWithText dialogWithText = new DialogFragmentWithText(activity, mHandler, tagList.get(position).getName(), tagList.get(position).getEmail(), false,0);
						dialogWithText.show(activity.getSupportFragmentManager() ,"MyDialog");
					} else {
						DialogFragmentYesNo dialog = new DialogFragmentYesNo(activity, mHandler, tagList.get(position).getName(), tagList.get(position).getEmail(), false,0);
						dialog.show(activity.getSupportFragmentManager(),"MyDialog");
					}	
		    	}
			}
		});	
	}
	
	/**
	 * Rebuilds one contact's alert list from scratch with a new adapter on each call. Alerts are
	 * listed newest first, capped at 15, and padded with empty rows so the list always holds
	 * exactly 15 entries.
	 */
	private void refreshListOfMessageEntities(String entityEmail) {
		ListView entititesMessages = (ListView)findViewById(R.id.entities_messages);
		EntitiesMessagesAdapter alertAdapter = new EntitiesMessagesAdapter(activity,R.layout.alert_row);
		entititesMessages.setAdapter(alertAdapter);
		alertAdapter.clear();
		// Try to retrieve the messages of the user
		String[] selectionArgs = {entityEmail}; 
		String where = "(alert_email = ?) ";
		// Sorting by alert_date DESC makes the 15-row cap keep the newest alerts.
		Cursor alertCursor =  getContentResolver().query(SafetyContract.Alerts.CONTENT_URI, null, where, selectionArgs, "alert_date DESC");
		alertCursor.moveToFirst();
		Log.d(TAG, "alertCursor count "+alertCursor.getCount());
		// Example: 4 matching alerts give top 4 and then 11 padding rows; 20 alerts give top 15
		// and no padding.
		int top = alertCursor.getCount();
		if (top>15) top=15;
		int j=0;
		for(j=0; j<top; j++) {
			// Column 2 is read as a double and truncated to long before it is turned into a date.
			alertAdapter.add(new Alert(alertCursor.getInt(0), 
										TimeUtils.getDateFromTimestamp((long)alertCursor.getDouble(2)), 
										alertCursor.getString(3), 
										alertCursor.getString(4), 
										alertCursor.getInt(5)));
			alertCursor.moveToNext();
		}
		alertCursor.close();
		// pad the list with empty rows
		for(j=0; j<15-top; j++) {
			// Padding alerts use -1 for the id and the int field and null for everything else.
			alertAdapter.add(new Alert(-1, null, null, null, -1));
		}
		alertAdapter.notifyDataSetChanged(); 
	}
	
	/**
	 * Activates the home view of the application
	 */
	private void activateHome() {
		Log.d(TAG, "activate Home");
		activeMenuButton = 0;
		contactsLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
		entitiesTagsLayout.setVisibility(View.GONE);
		settingsLayout.setVisibility(View.GONE);
		positionLayout.setVisibility(View.GONE);
		// Clearing the bottom selection to -1 stops the tag observer from refreshing alerts while
		// home is shown.
		resetBottomMenu(true);
		resetTopMenu(0);
		DataBaseUtils.showVFromSoporte(activity);
	}
	
	/**
	 * Activates information about the tags
	 */
	private void activateTags(){
		// Shows only the tag layout and hides the position overlay.
		contactsLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		entitiesTagsLayout.setVisibility(View.VISIBLE);
		settingsLayout.setVisibility(View.GONE);
		positionLayout.setVisibility(View.GONE);
		// -1 highlights no top button, and onResume redraws with -1 while the tag view is open;
		// the bottom selection is kept so the tag observer keeps refreshing it.
		activeMenuButton = -1;
		resetTopMenu(-1);
		DataBaseUtils.showVFromSoporte(activity);
	}
	
	/**
	 * Activates information related to contacts
	 */
	private void activateContacts (){
		// Like activateHome, this clears the bottom selection and highlights its own top button,
		// here index 3.
		activeMenuButton = 3;
		contactsLayout.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.GONE);
		entitiesTagsLayout.setVisibility(View.GONE);
		settingsLayout.setVisibility(View.GONE);
		positionLayout.setVisibility(View.GONE);
		resetBottomMenu(true);
		resetTopMenu(3);	
		DataBaseUtils.showVFromSoporte(activity);
	}
	
	/**
	 * Activates the settings window
	 */
	private void activateSettings (){
		// Shows only the settings layout, clears the bottom selection and highlights index 4.
		activeMenuButton = 4;
		settingsLayout.setVisibility(View.VISIBLE);
		contactsLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		entitiesTagsLayout.setVisibility(View.GONE);
		positionLayout.setVisibility(View.GONE);
		resetBottomMenu(true);
		resetTopMenu(4);
		DataBaseUtils.showVFromSoporte(activity);
	}
	
	/**
	 * Hides the overlay and restores the highlight of the view beneath it, which activatePosition
	 * never changed.
	 */
	private void activateLastView() {
		positionLayout.setVisibility(View.GONE);
		resetTopMenu(activeMenuButton);
	}
	
	private void activatePosition() {
		// Only shows the overlay on top; the layout underneath stays visible and activeMenuButton
		// keeps the previous view.
		positionLayout.setVisibility(View.VISIBLE);
		resetTopMenu(5);		
	}
		
	
	
	
	/**
	 * Shows one of the three contact sub-layouts and gives its button the highlight background,
	 * with the other two set to transparent; values other than 0 to 2 change nothing.
	 */
	private void activateContactLayout(int i) {
		switch(i){
			case 0:
				contactLayouts.get(0).setVisibility(View.VISIBLE);
				contactLayouts.get(1).setVisibility(View.GONE);
				contactLayouts.get(2).setVisibility(View.GONE);
				contactButtons.get(0).setBackgroundResource(R.drawable.contact_button_bg);
				contactButtons.get(1).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				contactButtons.get(2).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				break;
			case 1:
				contactLayouts.get(0).setVisibility(View.GONE);
				contactLayouts.get(1).setVisibility(View.VISIBLE);
				contactLayouts.get(2).setVisibility(View.GONE);
				contactButtons.get(0).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				contactButtons.get(1).setBackgroundResource(R.drawable.contact_button_bg);
				contactButtons.get(2).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				break;
			case 2:
				contactLayouts.get(0).setVisibility(View.GONE);
				contactLayouts.get(1).setVisibility(View.GONE);
				contactLayouts.get(2).setVisibility(View.VISIBLE);
				contactButtons.get(0).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				contactButtons.get(1).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				contactButtons.get(2).setBackgroundResource(R.drawable.contact_button_bg);
				break;
				
		}
		
	}
	
	/**
	 * Loads the banner image and title from preferences; decodeFile returns null for a missing or
	 * unreadable path, which leaves the image empty. MainHandler case 600 calls this again so
	 * newly stored banner data replaces the old.
	 */
	private void addBanner() {
		Bitmap banner = BitmapFactory.decodeFile(connectionPrefs.getString("path-to-banner", ""));
		ImageView bannerView = (ImageView)findViewById(R.id.close_entities_image);
		bannerView.setImageBitmap(banner);
		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent web = new Intent( activity , OpenUrlActivity.class);
				// Link and title are read at click time, so values stored after setup are used.
				web.putExtra("url", connectionPrefs.getString("link-of-banner", ""));
				web.putExtra("title", connectionPrefs.getString("title-of-banner", ""));
				startActivity(web);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold);
            	}
		});
		TextView bannerTitle = (TextView)findViewById(R.id.close_entities_text);
		bannerTitle.setText(connectionPrefs.getString("title-of-banner", ""));
	}
	
	
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Repeats the unread check from MyContentObserver; it is called from onResume so that changes
	 * made while the observer was unregistered are caught.
	 */
	private void newMessagesInDB(){
	    Cursor messageCursor = getContentResolver().query(SafetyContract.Messages.CONTENT_URI, null, "(message_read = ?) ", new String [] {"1"}, null);
	    Log.d(TAG, "On Resume notif: " + " " + messageCursor.getCount());
	    if (messageCursor.getCount()>0) {
	    	activateChatNotifications();
	    } else {				    	
	    	deactivateChatNotifications();
	    }
	    messageCursor.close();
		
	}
	
	/**
	 * Synchronizes data with the server and refreshes the top menu and chat notifications
	 */
	@Override
	protected void onResume() {
		// Synchronises with the server, then redraws the top menu for the saved view and re-checks
		// unread messages, all before super.onResume.
		ConnectionUtil.synchronizeDataWithServer(activity);
		resetTopMenu(activeMenuButton);
		newMessagesInDB();
		super.onResume();
		
	}
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}
	
	/**
	 * Class that handles the responses from the threads and tasks
	 */
	static class MainHandler extends Handler {
        /**
         * A weak reference lets the activity be collected even while messages are pending;
         * messages that arrive after that are dropped.
         */
        private final WeakReference<MainScreenActivity> mActivity; 

        public MainHandler(MainScreenActivity activity) {
        	mActivity = new WeakReference<MainScreenActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	MainScreenActivity activity = mActivity.get();
            if (activity != null) {
            	// Each msg.what value is handled on its own, and any value not listed is ignored.
            	switch (msg.what) {
    		    // 110 and 120 both hide the spinner, open IntroActivity with NOEMAIL or NOPWD as
    		    // "response", and finish this activity.
    		    case 110:
                	activity.spinnerFirstLoad.setVisibility(View.GONE);
    		    	Intent logOut = new Intent(mActivity.get(), IntroActivity.class);
    		        logOut.putExtra("response", ServerResponseConstant.NOEMAIL);
    		        activity.startActivity(logOut);
    		        activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
    		        activity.finish();
    		        break;
    		    case 120:
                	activity.spinnerFirstLoad.setVisibility(View.GONE);
    		    	Intent logOut2 = new Intent(mActivity.get(), IntroActivity.class);
    		        logOut2.putExtra("response", ServerResponseConstant.NOPWD);
    		        activity.startActivity(logOut2);
    		        activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
    		        activity.finish();
    		        break;
    		    // 130 only shows a toast, while 400 also hides the spinner.
    		    case 130:
            		Toast.makeText(activity, activity.getResources().getString(R.string.send_message_error), Toast.LENGTH_SHORT).show();
            		break;
    		    case 400:
                	activity.spinnerFirstLoad.setVisibility(View.GONE);
            		Toast.makeText(activity, activity.getResources().getString(R.string.nointernet_send_error), Toast.LENGTH_SHORT).show();
            		break;
    		    // 140 opens IntroActivity with LOGOUT and finishes this activity without touching
    		    // the spinner.
    		    case 140:
    		        Intent logOutSuccessfull = new Intent(activity, IntroActivity.class);
    		        logOutSuccessfull.putExtra("response", ServerResponseConstant.LOGOUT);
    		        activity.startActivity(logOutSuccessfull);
    		        activity.overridePendingTransition(R.anim.push_left_in, R.anim.hold);
    		        activity.finish();
    		        break;
    		       		    
    		    // 200 expects an Entity in msg.obj and appends it to the pending requests list.
    		    case 200:
    		    	activity.pendingRequestAdapter.add((Entity)msg.obj);
    		    	activity.pendingRequestAdapter.notifyDataSetChanged();
    		    	break;
            	case 201:
            	    activity.spinnerFirstLoad.setVisibility(View.GONE );
            	    break;
    		    // 500 rebuilds the bottom bar from the database.
    		    case 500:
    		    	activity.addEntityToBottomMenu();
    		    	break;
    		    case 300:
    		    	activity.activateChatNotifications();
    		    	break;
	            // 700 expects an email String in msg.obj and redraws that contact's alert list.
	            case 700:
	            	Log.d(TAG, "refreshListOfMessageEntities");
	            	activity.refreshListOfMessageEntities((String) msg.obj);	
	            	break;
	            // 505 expects an avatar file path in msg.obj; the owning email is taken from the
	            // path, and the decoded bitmap is null if the file cannot be read.
	            case 505:
	            	String pathToAvatar = (String) msg.obj;
	            	Bitmap contactImage = BitmapFactory.decodeFile(pathToAvatar);
		            activity.bottomMenuArrayAdapter.addImageToEntity(StringUtils.getEmailFromPath(pathToAvatar), contactImage);
	            	break;
	            case 600:
	            	activity.addBanner();
	            	break;
            	}
            }
        }
	}
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------
	// Activity listeners 
	//----------------------------------------------------------------------------------------------------------------------------------------
	private AdapterView.OnItemClickListener closeEntitiesListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        // Looks up the tapped entity's email in the bottom bar; a match opens that contact's
	        // tags, otherwise an invitation is sent when the email is neither null nor empty.
	        int positionInBottom = bottomMenuArrayAdapter.entityAtPosition(closeEntitiesArrayAdapter.getItem(position).getEmail());		        	
        	if (positionInBottom>-1) {
        		goToTagView(positionInBottom);
        	} else {
		        if(closeEntitiesArrayAdapter.getItem(position).getEmail()!= null && !closeEntitiesArrayAdapter.getItem(position).getEmail().isEmpty()){
		        	// Uses the same "[W]" prefix as sendInvitationToFriend, with the email as
		        	// stored in the entity.
		        	String message = "[W]"+closeEntitiesArrayAdapter.getItem(position).getEmail();
		        	new SendMessageTask(message, MainScreenActivity.this, mHandler, MyLocation.getInstance(activity).getLastLocationCalculated(),getResources().getString(R.string.safety_email),0,"1").execute();
		        }	        	
        	}
	    }
	};	
	
	private AdapterView.OnItemClickListener settingsClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
			// Positions follow the order of settingContent built in onCreate.
			switch (position) {
			case 0: 
				Intent web = new Intent( activity , OpenUrlActivity.class);
				web.putExtra("url", activity.getResources().getString(R.string.info_url));
				web.putExtra("title", activity.getResources().getString(R.string.help));
				startActivity(web);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold);				
				break;
				
			case 1:
				Intent aboutIntent = new Intent(activity, AboutActivity.class);
            	activity.startActivity(aboutIntent);
            	activity.overridePendingTransition(R.anim.push_up_in, R.anim.hold);
		        break;
			case 2:
				Intent profileIntent = new Intent(activity, ProfileActivity.class);
            	activity.startActivity(profileIntent);
            	activity.overridePendingTransition(R.anim.push_up_in, R.anim.hold);
            	break;
			case 3:
				// sending request to server
				String url = activity.getResources().getString(R.string.control_panel_url);
				// Only the account value goes through StringUtils.safetyEncode; the other values
				// are appended to the URL unchanged.
				url += PARAM_CUENTA+"="+StringUtils.safetyEncode(connectionPrefs.getString(PARAM_CUENTA, ""));
				url += "&"+PARAM_SATS+"="+connectionPrefs.getString(PARAM_SATS, "");	
				url += "&"+PARAM_LANGUAGE+"="+activity.getResources().getString(R.string.language);		
				url += "&"+PARAM_TIPO+"="+activity.getResources().getString(R.string.android_phone);
				url += "&"+PARAM_UNIQUE_ID+"="+GeneralUtils.getDeviceIMEI(activity);
				
				Location loc = MyLocation.getInstance(activity).getLastLocationCalculated();
				// Coordinates are added only when a location has already been computed.
				if (loc!=null) {
					url += "&"+PARAM_LATITUDE+"="+loc.getLatitude();
					url += "&"+PARAM_LONGITUDE+"="+loc.getLongitude();
				} 
				Log.d(TAG, "Opening control panel URL");
				Intent web2 = new Intent( activity , OpenUrlActivity.class);
				web2.putExtra("url", url);
				web2.putExtra("title", getResources().getString(R.string.control_panel));
				startActivity(web2);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold);				
				break;
			case 4:
				// Logout is confirmed through a dialog that receives mHandler.
				DialogFragmentLogoutYesNo dialog = new DialogFragmentLogoutYesNo(activity, mHandler);
				dialog.show(activity.getSupportFragmentManager(),"MyDialog");
				break;		
			}
		}	
    } ;	
	
}
