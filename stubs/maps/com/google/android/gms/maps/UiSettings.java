// Stand-in for the map library's UiSettings: only remembers the switches (all on at first).
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControls = true, compass = true, myLocationButton = true, scrollGestures = true,
			zoomGestures = true, tiltGestures = true, rotateGestures = true;

	UiSettings() {
	}

	/**
	 * The setters only store the flag, while the library's setters also show or hide the control
	 * on the drawn map.
	 */
	public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
	public boolean isZoomControlsEnabled() { return zoomControls; }

	public void setCompassEnabled(boolean enabled) { compass = enabled; }
	public boolean isCompassEnabled() { return compass; }

	public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
	public boolean isMyLocationButtonEnabled() { return myLocationButton; }

	public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
	public boolean isScrollGesturesEnabled() { return scrollGestures; }

	public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
	public boolean isZoomGesturesEnabled() { return zoomGestures; }

	public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
	public boolean isTiltGesturesEnabled() { return tiltGestures; }

	public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
	public boolean isRotateGesturesEnabled() { return rotateGestures; }
}
