// Stand-in for the Google Maps SDK's Polyline: its points, and remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<LatLng> mPoints;
	private final List<Polyline> mMapPolylines;

	public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
		mPoints = new ArrayList<LatLng>(options.getPoints());
		mMapPolylines = mapPolylines;
	}

	public void remove() {
		mMapPolylines.remove(this);
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}
}
