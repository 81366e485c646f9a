// Stand-in for the Google Maps SDK's GoogleMap: keeps markers, polylines, camera and listeners; no rendering.
// "My location" comes from LocationManager updates once setMyLocationEnabled(true) is called.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Context mContext;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraUpdate mCamera;
	private Location mMyLocation;
	private boolean mMyLocationEnabled;
	private boolean mBuildingsEnabled;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mMyLocation = location;
			if (mOnMyLocationChangeListener != null) {
				mOnMyLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		mContext = context;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		mMarkers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, mPolylines);
		mPolylines.add(p);
		return p;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	public Location getMyLocation() {
		return mMyLocation;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled) {
			return;
		}
		mMyLocationEnabled = enabled;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (enabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
		} else {
			lm.removeUpdates(mLocationListener);
		}
	}

	public void setBuildingsEnabled(boolean enabled) {
		mBuildingsEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	// For tests: what the map holds, and a user's tap on a marker's info window.
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	public CameraUpdate getCamera() {
		return mCamera;
	}

	public void clickInfoWindow(Marker m) {
		if (mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(m);
		}
	}
}
