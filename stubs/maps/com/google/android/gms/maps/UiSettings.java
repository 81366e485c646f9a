// Stand-in for the Google Maps SDK's UiSettings: keeps the two switches the app sets.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
