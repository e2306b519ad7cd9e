// Stand-in for the map library's CameraPosition: the target and zoom of the camera.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static final class Builder {

		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		/** Left-out parts (null target, NaN zoom) keep the map's current ones when moved to. */
		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
