package com.quadaren.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.quadaren.mobile.net.QuadaRenExchange;
import com.quadaren.mobile.util.Logger;

/**
 * Keeps the taxi server's address, the session and the user's settings in the "smart_taxi"
 * preferences.
 */
public class QuadaRenApp extends Application {

	private static QuadaRenApp mInstance;

	private SharedPreferences mPrefs;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mPrefs = getSharedPreferences("smart_taxi", Context.MODE_PRIVATE);
	}

	public static QuadaRenApp getInstance() {
		return mInstance;
	}

	public SharedPreferences getPrefs() {
		return mPrefs;
	}

	public String getServer() {
		return mPrefs.getString("server", "localhost");
	}

	public int getPort() {
		return mPrefs.getInt("port", 7000);
	}

	public void setServer(String server, int port) {
		mPrefs.edit().putString("server", server).putInt("port", port).commit();
	}

	/**
	 * Base address of the map web services (geocoding, directions, places).
	 */
	public String getMapsUrl() {
		return mPrefs.getString("maps_url", "https://maps.googleapis.com");
	}

	public String getSession() {
		return mPrefs.getString("session", null);
	}

	public String getPhoneNumber() {
		return mPrefs.getString("phone", "");
	}

	public void openSession(String session, int port, String phone) {
		mPrefs.edit().putString("session", session).putInt("port", port).putString("phone", phone).commit();
	}

	public String getMinDriverRating() {
		return mPrefs.getString("min_rating", "1");
	}

	public void setMinDriverRating(String rating) {
		mPrefs.edit().putString("min_rating", rating).commit();
	}

	/**
	 * The last known GPS fix, or the network one when GPS has none.
	 */
	public Location getLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return loc != null ? loc : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Sends logout off the UI thread and forgets the session at once.
	 */
	public void closeSession() {
		final String session = getSession();
		mPrefs.edit().remove("session").commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new QuadaRenExchange().logout(session);
				} catch (Exception e) {
					Logger.e(e);
				}
			}
		}).start();
	}
}
