/*
 * Keeps the last History array in a static field; getHistory returns null until setHistory runs.
 */
package com.quadaren.mobile.model;

public class OrderHistoryManager {

	private static History[] mHistory;

	public static History[] getHistory() {
		return mHistory;
	}

	public static void setHistory(History[] result) {
		mHistory = result;
	}
	
}
