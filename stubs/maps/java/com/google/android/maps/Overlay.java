/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map that may answer taps. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was handled; the base overlay handles none. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
