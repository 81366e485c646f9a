/*
 * Builds one blacklist record from a comma-separated line, dropping "$" from the first field. For
 * example, "$5,X,17,42" gives CompanyId 5, CompanyName "X", BoardNumber "17" and DriverId 42.
 */
package com.quadaren.mobile.model;

public class BlackListEntry {

	public int CompanyId;
	public String CompanyName;
	public String BoardNumber;
	public int DriverId;
	
	public static BlackListEntry parse(String s) {
		BlackListEntry ble = new BlackListEntry();
		String []res = s.split(",");
		
		ble.CompanyId = Integer.parseInt(res[0].replace("$", ""));
		ble.CompanyName = res[1];
		ble.BoardNumber = res[2];
		ble.DriverId = Integer.parseInt(res[3]);
		
		return ble;
	}

}
