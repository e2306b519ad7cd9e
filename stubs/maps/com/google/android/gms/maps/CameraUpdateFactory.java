// Stand-in for the map library's CameraUpdateFactory: only the updates the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/** The largest zoom; bounds of a single point get it. */
	static final float MAX_ZOOM = 21;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position.target, position.zoom);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	/** Centres on the bounds; the zoom makes the larger span of degrees fill 360 / 2^zoom. Padding is ignored. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
				bounds.northeast.longitude - bounds.southwest.longitude);
		float zoom = (float) Math.min(MAX_ZOOM, Math.log(360 / span) / Math.log(2));
		return new CameraUpdate(bounds.getCenter(), zoom);
	}
}
