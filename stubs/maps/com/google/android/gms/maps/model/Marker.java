// Stand-in for the Google Maps SDK's Marker: what a marker was added with.
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions mOptions;

	public Marker(MarkerOptions options) {
		mOptions = options;
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public String getSnippet() {
		return mOptions.getSnippet();
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}
}
