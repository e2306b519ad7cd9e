// Stand-in for the map library's BitmapDescriptorFactory: default markers of a given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_RED = 0;

	private BitmapDescriptorFactory() {
	}

	/** hue: degrees on the colour wheel, 0 to 360. */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
