// Stand-in for the map library's Marker: a marker on the in-memory map; at most one marker of a map
// has its info window shown. Equal only to itself.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final MarkerOptions options;
	private final List<Marker> markersOfMap;
	private boolean infoWindowShown;

	/** markersOfMap: the map's live list of markers, whose info windows showInfoWindow() hides. */
	public Marker(MarkerOptions options, List<Marker> markersOfMap) {
		this.options = options;
		this.markersOfMap = markersOfMap;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	public void showInfoWindow() {
		for (Marker m : markersOfMap) {
			m.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	/** Takes the marker off its map. */
	public void remove() {
		infoWindowShown = false;
		markersOfMap.remove(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
