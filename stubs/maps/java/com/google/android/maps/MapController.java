/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.invalidate();
		return mapView.zoom;
	}
}
