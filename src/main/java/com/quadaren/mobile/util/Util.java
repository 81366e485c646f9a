package com.quadaren.mobile.util;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.R;
import com.quadaren.mobile.net.ServerExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Util {

	/**
	 * The text an alert shows for e: the server's own fail text, or the app's message for the kind
	 * of network failure.
	 */
	public static String getErrorMessage(Exception e, Context ctx) {
		if (e instanceof ServerExchange.ServerExchangeException) {
			return e.getMessage();
		} else if (e instanceof SocketTimeoutException) {
			return ctx.getString(R.string.error_socket_timeout);
		} else if (e instanceof SocketException) {
			return ctx.getString(R.string.error_socket_exception);
		} else if (e instanceof IOException) {
			return ctx.getString(R.string.error_internet);
		}
		return ctx.getString(R.string.error_500);
	}

	/**
	 * Lower-case hex MD5 of the whole stream, which is closed afterwards.
	 */
	public static String getMD5Checksum(InputStream in) throws Exception {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}

	public static int[] toIntArray(List<Integer> list) {
		int[] res = new int[list.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = list.get(i);
		}
		return res;
	}

	public static String httpGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			StringBuilder sb = new StringBuilder();
			char[] buff = new char[1024];
			int read;
			while ((read = in.read(buff)) != -1) {
				sb.append(buff, 0, read);
			}
			return sb.toString();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The directions service's JSON reply for the route from the first point to the second.
	 */
	public static String getDirectionsAsString(double lat1, double lng1, double lat2, double lng2) throws IOException {
		return httpGet(String.format(Locale.US, "%s/maps/api/directions/json?origin=%f,%f&destination=%f,%f&sensor=false",
				QuadaRenApp.getInstance().getMapsUrl(), lat1, lng1, lat2, lng2));
	}

	public static String getDirectionsAsEncodedString(String json) throws Exception {
		return new JSONObject(json).getJSONArray("routes").getJSONObject(0)
				.getJSONObject("overview_polyline").getString("points");
	}

	public static List<LatLng> getDirections(double lat1, double lng1, double lat2, double lng2) throws Exception {
		return decodePoly(getDirectionsAsEncodedString(getDirectionsAsString(lat1, lng1, lat2, lng2)));
	}

	/**
	 * Decodes Google's encoded polyline: each coordinate is the delta from the previous one in
	 * 1e-5 degrees, zigzag-signed and written in 5-bit chunks offset by 63, lowest chunk first.
	 */
	public static List<LatLng> decodePoly(String encoded) {
		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			}
			lat += value[0];
			lng += value[1];
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
