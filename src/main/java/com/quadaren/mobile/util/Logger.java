package com.quadaren.mobile.util;

import android.util.Log;

public class Logger {

	private static final String TAG = "QuadaRen";

	public static void v(String message) {
		Log.v(TAG, message);
	}

	public static void e(Exception e) {
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
