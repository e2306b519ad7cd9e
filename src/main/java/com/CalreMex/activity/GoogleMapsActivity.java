package com.CalreMex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CalreMex.R;
import com.CalreMex.adapter.BottomMenuArrayAdapter;
import com.CalreMex.helper.Entity;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.task.GetContactTask;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.TimeUtils;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Marker i in listOfMarkers always belongs to adapter item i, because addMarkersToMap builds
 * markers in adapter order. Item clicks, info-window clicks and badge rendering all rely on this
 * match.
 */
public class GoogleMapsActivity extends FragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener
{
	private static final String TAG = "GoogleMapsActivity";
	private GoogleMap mMap;
	private ArrayList<Marker> listOfMarkers = new ArrayList<Marker>();
	private int oldPosition = -1;
	private HorizontalListView listViewMenuBottom;
	private ImageView refreshContacts;
	private ProgressBar progress;
	private BottomMenuArrayAdapter bottomMenuArrayAdapter;
	private MainHandler mHandler = new MainHandler(this);
	private Context context;
	/**
	 * Set true in onCreate and onResume, and false once a layout pass has fitted the camera or after
	 * a bottom-menu pick. While it is false,
	 * later layout passes do not re-fit the camera and so do not undo the user's choice.
	 */
	private boolean refreshGlobalLayout; //zmienna potrzebna do tego aby onGlobalLayoutListener sie aktywowal tylko raz przy rotacji ekranu (ponawianie wywolania onResume()) - na OLDach to dziala
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_google_maps);
		
		context = this;
		
		refreshGlobalLayout = true;
		
		listViewMenuBottom = (HorizontalListView) findViewById(R.id.bottomMenuListView);
		bottomMenuArrayAdapter = new BottomMenuArrayAdapter(this, R.layout.bottom_menu_list_row);
		listViewMenuBottom.setAdapter(bottomMenuArrayAdapter);  
		listViewMenuBottom.setClickable(true);  
		listViewMenuBottom.setFocusable(true);  
		
        listViewMenuBottom.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Stops the layout listener from jumping the camera back to all contacts after
				// this selection.
				refreshGlobalLayout = false; // oblsugiwanie ponawiania wywolania onResume() podczas rotacji ekranu -> (tylko dla OLDo)
				
				resetBottomMenu(listViewMenuBottom.indexOfChild(v));
				
				oldPosition = listViewMenuBottom.indexOfChild(v);
				
				// The position is used directly as a marker index, relying on the adapter/marker
				// index match.
				listOfMarkers.get(position).showInfoWindow();
				
				CameraPosition cameraPosition = new CameraPosition.Builder()
			    .target(listOfMarkers.get(position).getPosition())
			    .zoom(17)                   // Sets the zoom
			    .build();                   // Creates a CameraPosition from the builder
				
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				
				Log.d(TAG, "move camera");
			}
		});
        
        progress = (ProgressBar) findViewById(R.id.titleProgressBar);
        progress.setVisibility(View.GONE);
        
        refreshContacts = (ImageView) findViewById(R.id.refresh_button);
        refreshContacts.setVisibility(View.VISIBLE);
        refreshContacts.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{	
				refreshContactInfo();
			}
		});
        
        Button allContacts = (Button) findViewById(R.id.all_contacts_button);
        allContacts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{					
				//add my location to all markets
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
			    for (int i = 0; i < listOfMarkers.size(); i++) 
			    {
			    	builder.include(listOfMarkers.get(i).getPosition());
			    }
			    
			    Location location = mMap.getMyLocation();
			    if(location != null)
			    {
			    	builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
			    }
			    
			    // With no marker and no own location there is nothing to fit.
			    if(listOfMarkers.isEmpty() && location == null) return;
			    LatLngBounds bounds = builder.build();
			    // newLatLngBounds with only padding (50 px here) needs a map that has already been
			    // laid out. A button press happens after layout.
			    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
			    
			    //jak przekroczy max zoom bedzie lipa wiec obnizam lekko
			    if(mMap.getCameraPosition().zoom > 17)
			    {
			    	mMap.moveCamera(CameraUpdateFactory.zoomTo(17f));
			    }
			    
			    // -1 clears the highlight without selecting a new item.
			    resetBottomMenu(-1);
			}
		});
        
        // The server fetch runs asynchronously. The adapter is first filled from stored rows so
        // the map can show markers at once, and message 500 reloads both later.
        refreshContactInfo();
        
        addEntityToBottomMenu();
		
		// Must run after addEntityToBottomMenu, since setUpMap builds markers from the adapter
		// contents.
		setUpMapIfNeeded();
	}
	
	/**
	 * getMap can return null when the map is not ready. onResume calls this again, so the setup is
	 * retried.
	 */
	private void setUpMapIfNeeded() 
	{
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) 
		{
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) 
			{
				setUpMap();
			}
		}
	}	
	
	/**
	 * Pobranie listy kontaktow z serwera
	 */
	private void refreshContactInfo()
	{
		if(ConnectionUtil.isConnected(context))
		{
			// The refresh button stays hidden and the spinner shown until MainHandler gets message
			// 500.
			refreshContacts.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            
            GetContactTask getContactTask = new GetContactTask(context, mHandler);
            getContactTask.execute();
		}else
		{
			Toast.makeText(context, context.getResources().getString(R.string.nointernet_send_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * -1 means "no item". Both are child indexes of the list view, which can differ from adapter
	 * positions once the list has scrolled.
	 */
	private void resetBottomMenu(int position)
	{
		//zresetuj element bottom menu
		if(oldPosition > -1)
		{
			View v = listViewMenuBottom.getChildAt(oldPosition);
			if(v != null) v.setBackgroundDrawable(null);
		}
		
		if(position > -1)
			listViewMenuBottom.getChildAt(position).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_button_bottom));
	}
	
	private void addEntityToBottomMenu()
	{
		// Only contacts of type "3" are listed, sorted by name.
		String selection = "(contact_type = ?) ";
		String[] selectionArgs = {"3"};
		String sortOrder = "contact_name";
		
		// With a null projection, the numeric column reads below depend on the table's column
		// order.
		Cursor c = getContentResolver().query(
	    		SafetyContract.Contacts.CONTENT_URI, 
	    		null, 
	    		selection, 
	    		selectionArgs, 
	    		sortOrder);
		
		bottomMenuArrayAdapter.clear();
		
		c.moveToFirst();
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar); 
		for(int i = 0; i < c.getCount(); i++)
		{			
			// each row starts from the default avatar and no details
			Bitmap bitmapImage = defaultImage;
			String path_to_image = null;
			String details_text = null;
			
			if(!c.isNull(7)) path_to_image = c.getString(7);
			
			if(path_to_image != null) bitmapImage = BitmapFactory.decodeFile(path_to_image);
			
			if(!c.isNull(8)) details_text = c.getString(8);
			
			//pokaz tylko kontakty z podanymi wspolrzednymi
			if(c.getFloat(4) != -1f && c.getFloat(5) != -1f)
			{
				// Column 6 holds a timestamp read as a double and truncated to long before
				// formatting.
				bottomMenuArrayAdapter.add(new Entity(c.getInt(0), bitmapImage, c.getString(2), c.getString(1), details_text, null, TimeUtils.getDateFromTimestamp((long)c.getDouble(6)), c.getFloat(4), c.getFloat(5)));
			}
			c.moveToNext();
		}
		c.close();
		
		bottomMenuArrayAdapter.notifyDataSetChanged();
	}
	
	private void showMySavedPosition()
	{
		// Called only when both my-lat and my-lng extras are present. my-time may be absent, and
		// then render shows an empty snippet.
		float my_lat = getIntent().getExtras().getFloat("my-lat");
		float my_lng = getIntent().getExtras().getFloat("my-lng");
		String my_time = getIntent().getExtras().getString("my-time");
		
		// This red marker is not added to listOfMarkers, so it has no chat action and no badge.
		Marker my_marker = mMap.addMarker(new MarkerOptions()
			.position(new LatLng(my_lat, my_lng))
			.title(getResources().getString(R.string.my_last_position))
			.snippet(my_time)
			.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
	
		CameraPosition cameraPosition = new CameraPosition.Builder()
		    .target(my_marker.getPosition())
		    .zoom(17)                   // Sets the zoom
		    .build();                   // Creates a CameraPosition from the builder
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		
		my_marker.showInfoWindow();
		
		Log.d(TAG, "last position showed");
	}
	
	private void setUpMap() 
	{
		// Hide the zoom controls.
	    mMap.getUiSettings().setZoomControlsEnabled(false);
	    mMap.setMyLocationEnabled(true);
	    addMarkersToMap();
	    // Set listeners for marker events.  See the bottom of this class for their behavior.
	    mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter()); 
	    mMap.setOnMarkerClickListener(this);
	    mMap.setOnInfoWindowClickListener(this);
	    mMap.setOnMarkerDragListener(this);
	    
	    
		// The camera fit runs in a global layout callback because newLatLngBounds needs the map
		// view to have a size.
		final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		if (mapView.getViewTreeObserver().isAlive()) 
		{
		    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		    {	
				@SuppressLint("NewApi")
				// We check which build version we are using.
		        @Override
		        public void onGlobalLayout() 
		        {
		        	Log.d(TAG, "onGlobalLayout()");
		        	
		        	if(refreshGlobalLayout)
		        	{
		        		refreshGlobalLayout = false;
		        		// LatLngBounds.Builder.build throws when no point was included, so fitting
		        		// is attempted only with at least one contact.
		        		if(bottomMenuArrayAdapter.getCount() > 0)
						{	
							//add my location to all markets
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
						    for (int i = 0; i < bottomMenuArrayAdapter.getCount(); i++) 
						    {
						    	builder.include(new LatLng(bottomMenuArrayAdapter.getItem(i).getLatitude(), bottomMenuArrayAdapter.getItem(i).getLongitude()));
						    }
						    
						    Location location = mMap.getMyLocation();
						    if(location != null)
						    {
						    	builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
						    }
						    
						    LatLngBounds bounds = builder.build();
		
							// Only older platforms remove the listener here. On newer ones it
							// stays attached and refreshGlobalLayout alone prevents repeated
							// re-fits.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
							
							//if there position has been send
							if(getIntent().hasExtra("my-lat") && getIntent().hasExtra("my-lng"))
							{
								showMySavedPosition();
							}else
							{
								Log.d(TAG, "at least one contact");
								
							    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
							    
							    //jak przekroczy max zoom bedzie lipa wiec obnizam lekko
							    if(mMap.getCameraPosition().zoom > 17)
							    {
							    	Log.d(TAG, "zoom bigger that 17");
							    	mMap.moveCamera(CameraUpdateFactory.zoomTo(17f));
							    }
							}
						}else
						{
							//if there position has been send
							if(getIntent().hasExtra("my-lat") && getIntent().hasExtra("my-lng"))
							{
								showMySavedPosition();
							}
						}
		        	}
		        }
		    });
		}
		
		Log.d(TAG, "setUpMap()");
	}
	
	private void addMarkersToMap() 
	{
		// Only the contact markers are removed, so the saved-position marker stays. listOfMarkers is
		// cleared too so indexes restart at 0.
		for(Marker m : listOfMarkers) m.remove();
		
		listOfMarkers.clear();
		
		Log.d(TAG, "bottomMenuArrayAdapter.getCount(): " + bottomMenuArrayAdapter.getCount());
		for(int j = 0; j < bottomMenuArrayAdapter.getCount(); j++)
		{
			Marker marker = mMap.addMarker(new MarkerOptions()
			    .position(new LatLng(bottomMenuArrayAdapter.getItem(j).getLatitude(), bottomMenuArrayAdapter.getItem(j).getLongitude()))
				.title(bottomMenuArrayAdapter.getItem(j).getText())
			    .snippet(bottomMenuArrayAdapter.getItem(j).getLastUpdate())
			    .icon(BitmapDescriptorFactory.defaultMarker(150)));
			listOfMarkers.add(marker);
		}
		
		Log.d(TAG, "addMarkersToMap()");
	}

	@Override
	public boolean onMarkerClick(Marker marker) 
	{	
		CameraPosition cameraPosition = new CameraPosition.Builder()
	    .target(marker.getPosition())
	    .zoom(17)                   // Sets the zoom
	    .build();                   // Creates a CameraPosition from the builder
		
		marker.showInfoWindow();
		
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		Log.d(TAG, "onMarkerClick");
		
	    // Returning false lets the map also apply its default click behaviour on top of the move
	    // made here.
	    return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) 
	{
		// Markers not in the list, such as the saved position, give -1 and open nothing.
		int pos = listOfMarkers.indexOf(marker);
		if(pos > -1)
		{
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("friend_email", bottomMenuArrayAdapter.getItem(pos).getEmail());
			intent.putExtra("friend_name", bottomMenuArrayAdapter.getItem(pos).getText());
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.hold);
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) 
	{
		Log.d(TAG, "onMarkerDrag()");
	}

	@Override
	public void onMarkerDragEnd(Marker marker) 
	{
		Log.d(TAG, "onMarkerDragEnd()");	
	}

	@Override
	public void onMarkerDragStart(Marker marker) 
	{
		Log.d(TAG, "onMarkerDragStart()");
	}
	
	@Override
	protected void onResume() 
	{
		// A resume, including one after rotation, re-enables a single camera fit on the next
		// layout.
		refreshGlobalLayout = true; //umozliwienie onGlobalLayoutListener sproboawac sie wykonac
		setUpMapIfNeeded();
		ConnectionUtil.synchronizeDataWithServer(this);
		super.onResume();
	}
	
	/**
	 * Customizes the info window and its contents.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter 
	{

	    // These a both viewgroups containing an ImageView with id "badge" and two TextViews with id
	    // "title" and "snippet".
	    private final View mWindow;

	    private final View mContents;

	    CustomInfoWindowAdapter() 
	    {
	    	Log.d(TAG, "CustomInfoWindowAdapter()");
	        mWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
	        mContents = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
	    }

	    @Override
	    public View getInfoWindow(Marker marker) 
	    {
	    	Log.d(TAG, "getInfoWindow()");
	    	// A non-null result here means the map never calls getInfoContents.
	    	render(marker, mWindow);
	        return mWindow;
	    }

	    @Override
	    public View getInfoContents(Marker marker) 
	    {
	    	Log.d(TAG, "getInfoContents()");
	        render(marker, mContents);
	        return mContents;
	    }

		/**
		 * One view is reused for every marker, so title and snippet are always overwritten, with
		 * "" when null. The badge is set only for contact markers.
		 */
		private void render(Marker marker, View view) 
	    {
	    	if(listOfMarkers.indexOf(marker) > -1)
	    	{
		        ((ImageView) view.findViewById(R.id.badge)).setImageBitmap(bottomMenuArrayAdapter.getItem(listOfMarkers.indexOf(marker)).getImage());
	    	}

	        String title = marker.getTitle();
	        TextView titleUi = ((TextView) view.findViewById(R.id.title));
	        if (title != null) 
	        {
	            titleUi.setText(title);
	        } else 
	        {
	            titleUi.setText("");
	        }

	        String snippet = marker.getSnippet();
	        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
	        if (snippet != null) 
	        {
	            snippetUi.setText(snippet);
	        } else 
	        {
	            snippetUi.setText("");
	        }
	    }
	}
	
	static class MainHandler extends Handler
	{
		/**
		 * The weak reference lets a finished activity be collected while task messages are still
		 * queued. Messages arriving after that are dropped.
		 */
		private final WeakReference<GoogleMapsActivity> mActivity;

		public MainHandler(GoogleMapsActivity activity) 
		{
			mActivity = new WeakReference<GoogleMapsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GoogleMapsActivity activity = mActivity.get();
			if (activity != null)
			{
				switch (msg.what)
				{
					case 400:
						Toast.makeText(activity, activity.getResources().getString(R.string.nointernet_send_error), Toast.LENGTH_SHORT).show();
						break;
					// The adapter is reloaded before the markers because addMarkersToMap reads the
					// adapter.
					case 500:
						// Refresh contacts and their markers
						activity.addEntityToBottomMenu();
						activity.addMarkersToMap();
						activity.refreshContacts.setVisibility(View.VISIBLE);
			            activity.progress.setVisibility(View.GONE);
			            break;
					default:
						break;
				}
			}
		}
	}
}
