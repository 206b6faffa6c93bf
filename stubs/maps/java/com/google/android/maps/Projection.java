/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Maps points to the MapView's pixels and back: the centre sits in the middle of the view, and
 * at zoom z the world's 360 degrees span 256 * 2^z pixels.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerMicrodegree() {
		return 256.0 * Math.pow(2, mapView.zoom) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = pixelsPerMicrodegree();
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerMicrodegree();
		return new GeoPoint(
				(int) Math.round(mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale),
				(int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale));
	}
}
