/*
 * Shows one or more places from a stored alert or message row as markers on a Google map, and
 * opens a place's link when its info window is tapped. onCreate reads the row id and type from the
 * intent, queries the content provider and parses the '|'-separated text into listOfPlaces.
 * onResume then builds the map once, adds one marker per place and, after the first layout pass,
 * fits the camera to all of them. Marker clicks, info-window clicks and the checkbox handlers all
 * depend on mMap, which stays null until the map fragment hands one back.
 */
package com.CalreMex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.CalreMex.R;
import com.CalreMex.helper.Place;
import com.CalreMex.provider.SafetyContract;
import com.CalreMex.utils.ConnectionUtil;
import com.CalreMex.utils.ServerResponseConstant;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ShowPlacesOnMapsActivity extends FragmentActivity implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener {

	private GoogleMap mMap;
	/**
	 * Filled only in onCreate and read by every later callback. Markers are matched back to their
	 * place by title and snippet, not by index.
	 */
	private ArrayList<Place> listOfPlaces;
	/**
	 * Upper zoom limit for the initial fit, and also the zoom used when a marker is clicked.
	 */
	private static final float FINAL_ZOOM = 17;
	private static final String TAG = "ShowPlacesOnMapsActivity";
	/**
	 * Assigned in setUpMap together with mMap. checkReady tests only mMap, so the checkbox
	 * handlers rely on this being set whenever mMap is non-null.
	 */
	private UiSettings mUiSettings;

	public ShowPlacesOnMapsActivity() {
		listOfPlaces = new ArrayList<Place>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_places_on_map);
		// All three extras are read through getExtras(), so the intent must carry a bundle. An
		// absent int key reads as 0 and an absent boolean as false, which selects landscape.
		int rowTable = getIntent().getExtras().getInt("row-in-table");
		String type = getIntent().getExtras().getString("type-of-place");
		boolean orientation = getIntent().getExtras().getBoolean("portrait-orientation");
		Cursor mCursor;
		if (orientation)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// valueOf is reached only when contains accepts the name. An unrecognised type stays
		// UNKNOWN_KEY, hits default and leaves listOfPlaces empty.
		ServerResponseConstant enumConversion = ServerResponseConstant.UNKNOWN_KEY;
		if (ServerResponseConstant.contains(type))
			enumConversion = ServerResponseConstant.valueOf(type);
		switch (enumConversion) {
		case H:
			mCursor = getContentResolver().query(
					SafetyContract.Alerts.CONTENT_URI, null,
					"(_id=? )",
					new String[] { String.valueOf(rowTable) }, null);
			// moveToFirst on an empty cursor returns false; the getCount check keeps getString
			// from reading a row that is not there.
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				listOfPlaces.clear();
				// Column 4 holds one place as '|'-separated fields. The -1 limit keeps trailing
				// empty fields, so "a|b||" yields four entries instead of two and index 7 stays
				// reachable when the last fields are blank. Fields 6 and 7 must parse as floats,
				// or Float.valueOf throws NumberFormatException.
				String [] temp = mCursor.getString(4).split("\\|", -1);
				listOfPlaces.add(new Place(temp[0], temp[1], temp[4], Float
						.valueOf(temp[6]), Float.valueOf(temp[7])));
			}
			mCursor.close();
			break;
		case MH:
			mCursor = getContentResolver().query(
					SafetyContract.Messages.CONTENT_URI,
					new String[] { SafetyContract.Messages.MESSAGE_H },
					"(_id=? )",
					new String[] { String.valueOf(rowTable) }, null);
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				listOfPlaces.clear();
				// Uses the same field layout as the H case, but reads it from the single MESSAGE_H
				// column this query projects, hence index 0.
				String [] temp = mCursor.getString(0).split("\\|", -1);
				listOfPlaces.add(new Place(temp[0], temp[1], temp[4], Float
						.valueOf(temp[6]), Float.valueOf(temp[7])));
			}
			mCursor.close();
			break;
		case P:
			mCursor = getContentResolver().query(
					SafetyContract.Alerts.CONTENT_URI, null,
					"(_id=? )",
					new String[] { String.valueOf(rowTable) }, null);
			mCursor.moveToFirst();
			if (mCursor.getCount() > 0) {
				listOfPlaces.clear();
				// several places separated by '~', fields separated by '|'
				String[] places = mCursor.getString(4).split("~");
				for (int i = 0; i < places.length; i++) {
					String[] placeInfo = places[i].split("\\|", -1);
					listOfPlaces.add(new Place(placeInfo[0], placeInfo[3], placeInfo[4], Float
							.valueOf(placeInfo[6]), Float.valueOf(placeInfo[7])));
				}
			}
			mCursor.close();
			break;
		default:
			break;
		}

	}

	/**
	 * Called on every onResume. If getMap() returns null, the fragment has no map yet and the next
	 * resume tries again. A non-null mMap makes later calls do nothing, so markers are added only
	 * once.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.show_map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.setMyLocationEnabled(true);
		mUiSettings = mMap.getUiSettings();
		// Markers come from listOfPlaces, which onCreate fills before the first onResume.
		addMarkersToMap();
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMarkerDragListener(this);
		// newLatLngBounds with padding needs the map view to have a size, so the camera fit waits
		// for a global layout pass instead of running here.
		final View mapView = getSupportFragmentManager().findFragmentById(
				R.id.show_map).getView();
		if (mapView.getViewTreeObserver().isAlive()) {

			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@SuppressLint("NewApi")
						// We check which build version we are using.
						@Override
						public void onGlobalLayout() {
							// With no place (an unknown type or a missing row) there is nothing
							// to fit, and LatLngBounds.Builder.build() would throw
							// IllegalStateException when nothing was included.
							if (listOfPlaces.isEmpty())
								return;
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							for (int i = 0; i < listOfPlaces.size(); i++) {
								builder.include(new LatLng(listOfPlaces.get(i)
										.getLat(), listOfPlaces.get(i).getLng()));
							}
							LatLngBounds bounds = builder.build();

							// The listener is removed after the first fit, so later layout
							// passes do not undo the user's zoom and pan.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								// removeOnGlobalLayoutListener exists only from API 16
								// (JELLY_BEAN), so older versions use the older method name.
								mapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
							// 50 is the padding in pixels kept between the outermost markers and
							// the map edge.
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
									bounds, 50));
							// Example: a single place gives bounds that collapse to a point, so
							// the fit zooms in far; this check pulls the zoom back to 17.
							if (mMap.getCameraPosition().zoom > FINAL_ZOOM)
								mMap.moveCamera(CameraUpdateFactory.zoomTo(FINAL_ZOOM));
						}
					});
		}
		Log.d(TAG, "setUpMap()");
	}

	private void addMarkersToMap() {
		int i;
		Log.d(TAG, "addMarkersToMap()");
		for (i = 0; i < listOfPlaces.size(); i++) {
			// Each place gets one marker with hue 150. Title and snippet are copied onto the
			// marker so getPositionOfMarkerInListOfPlaces can find the place again.
			mMap.addMarker(new MarkerOptions().position(
					new LatLng(listOfPlaces.get(i).getLat(), listOfPlaces.get(i)
							.getLng())).title(listOfPlaces.get(i).getTitle())
							.snippet(listOfPlaces.get(i).getSnippet()).icon(BitmapDescriptorFactory.defaultMarker(150)));
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// The drag callbacks only log; none of them changes the place list.
		Log.d(TAG, "onMarkerDrag()");

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		Log.d(TAG, "onMarkerDragEnd()");

	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		Log.d(TAG, "onMarkerDragStart()");

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Maps the tapped marker back to its place. A result of -1 means no place matched, and
		// nothing happens.
		int i = getPositionOfMarkerInListOfPlaces(marker);
		Log.d(TAG, "onInfoWindowClick()"+i);
		if( i > -1){
			Intent myIntent = new Intent(ShowPlacesOnMapsActivity.this,
					OpenUrlActivity.class);
			Log.d(TAG, " url "+listOfPlaces.get(i).getUrl());
			String url = listOfPlaces.get(i).getUrl();
			// An empty URL leaves the tap without effect. Otherwise OpenUrlActivity receives the
			// URL and the title.
			if(url.length()>0){
				myIntent.putExtra("url",listOfPlaces.get(i).getUrl());
				myIntent.putExtra("title",listOfPlaces.get(i).getTitle());
				ShowPlacesOnMapsActivity.this.startActivity(myIntent);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold);
			}
		}
	}
	
	/**
	 * A linear search comparing snippet and title case-insensitively, where the first match wins.
	 * Two places both titled "Centro" with the same snippet always resolve to the lower index, so
	 * its URL opens for either marker.
	 */
	private int getPositionOfMarkerInListOfPlaces(Marker m){
		int n = listOfPlaces.size();
		int i;
		for(i = 0; i < n; i++){
			Place temp =listOfPlaces.get(i);			
			if(temp.getSnippet().equalsIgnoreCase(m.getSnippet()) && temp.getTitle().equalsIgnoreCase(m.getTitle())){
				Log.d(TAG, "found at position "+i);
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false below lets the map also run its default marker handling after this jump
		// to zoom 17 on the marker.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(marker.getPosition())
                        .zoom(FINAL_ZOOM)
				.build();
		marker.showInfoWindow();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		Log.d(TAG, "onMarkerClick");

		return false;
	}

	/**
	 * Both views are inflated once and reused for every marker, so render must overwrite every
	 * field it shows.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;

		private final View mContents;

		CustomInfoWindowAdapter() {
			Log.d(TAG, "CustomInfoWindowAdapter()");
			mWindow = getLayoutInflater().inflate(R.layout.custom_info_window,
					null);
			mContents = getLayoutInflater().inflate(
					R.layout.custom_info_contents, null);
		}

		/**
		 * Returning a non-null view here makes the map use it as the entire info window.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			Log.d(TAG, "getInfoWindow()");
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			Log.d(TAG, "getInfoContents()");
			render(marker, mContents);
			return mContents;
		}

		private void render(Marker marker, View view) {
			// The badge is always hidden. A null title or snippet becomes an empty string, so text
			// from the previously shown marker does not remain.
			view.findViewById(R.id.badge).setVisibility(View.GONE);
			
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			if (title != null) {
				titleUi.setText(title);
			} else {
				titleUi.setText("");
			}

			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
			if (snippet != null) {
				snippetUi.setText(snippet);
			} else {
				snippetUi.setText("");
			}
		}
	}

	@Override
	protected void onResume() {
		setUpMapIfNeeded();
		ConnectionUtil.synchronizeDataWithServer(this);
		super.onResume();
	}

	/** Returns true if the GoogleMap object is ready. */
	private boolean checkReady() {
		if (mMap == null) {
			Toast.makeText(this, "Map not ready", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** Called when the Compass checkbox is clicked. */
	public void setCompassEnabled(View view) {
		// Each handler casts the clicked view to CheckBox and applies its checked state. Any other
		// view type throws ClassCastException.
		if (checkReady()) {
			mUiSettings.setCompassEnabled(((CheckBox) view).isChecked());
		}
	}

	/** Called when the My Location button checkbox is clicked. */
	public void setMyLocationButtonEnabled(View view) {
		if (checkReady()) {
			mUiSettings.setMyLocationButtonEnabled(((CheckBox) view)
					.isChecked());
		}
	}

	/** Called when the My Location layer checkbox is clicked. */
	public void setMyLocationLayerEnabled(View view) {
		if (checkReady()) {
			mMap.setMyLocationEnabled(((CheckBox) view).isChecked());
		}
	}

	/** Called when the scroll gestures checkbox is clicked. */
	public void setScrollGesturesEnabled(View view) {
		if (checkReady()) {
			mUiSettings.setScrollGesturesEnabled(((CheckBox) view).isChecked());
		}
	}

	/** Called when the zoom gestures checkbox is clicked. */
	public void setZoomGesturesEnabled(View view) {
		if (checkReady()) {
			mUiSettings.setZoomGesturesEnabled(((CheckBox) view).isChecked());
		}
	}

	/** Called when the tilt gestures checkbox is clicked. */
	public void setTiltGesturesEnabled(View view) {
		if (checkReady()) {
			mUiSettings.setTiltGesturesEnabled(((CheckBox) view).isChecked());
		}
	}

	/** Called when the rotate gestures checkbox is clicked. */
	public void setRotateGesturesEnabled(View view) {
		if (checkReady()) {
			mUiSettings.setRotateGesturesEnabled(((CheckBox) view).isChecked());
		}
	}
}
