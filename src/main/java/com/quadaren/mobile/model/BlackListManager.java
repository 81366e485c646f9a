/*
 * Keeps the blacklist in a static list that setEntries fills by copying an array. isEmpty tests
 * only for null, so an empty array still counts as not empty.
 */
package com.quadaren.mobile.model;

import java.util.ArrayList;
import java.util.List;

public class BlackListManager {

	private static List<BlackListEntry> entries;
	
	public static List<BlackListEntry> getEntries() {
		return entries;
	}

	public static void setEntries(BlackListEntry[] blackListEntries) {
		// Clearing the old list also empties it for any caller still holding it from getEntries.
		if (entries != null)
			entries.clear();
		
		entries = new ArrayList<BlackListEntry>();
		for (BlackListEntry e : blackListEntries) {
			entries.add(e);
		}
	}
	
	public static boolean isEmpty() {
		return entries == null;
	}
}
