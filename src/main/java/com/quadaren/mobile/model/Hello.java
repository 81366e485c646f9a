/*
 * Parses a semicolon-separated server greeting into region, host, port, phone code, phone number
 * length and default language. For example, "s;R;h;5000;40;9;en" gives region "R", ip "h", port
 * 5000, phone code "40", phone length 9 and language "en".
 */
package com.quadaren.mobile.model;

public class Hello {

	private String ip;
	private int port;
	private String phoneCode;
	private int phoneLength;
	private String defaultLanguage;
	private String regionName;
	
	
	
	public String getRegionName() {
		return regionName;
	}
	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getPhoneCode() {
		return phoneCode;
	}
	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}
	public int getPhoneLength() {
		return phoneLength;
	}
	public void setPhoneLength(int phoneLength) {
		this.phoneLength = phoneLength;
	}
	public String getDefaultLanguage() {
		return defaultLanguage;
	}
	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
	
	public static Hello parse(String m) {
		// split drops trailing empty strings, so an empty language field leaves six fields and the
		// method returns null.
		String []response = m.split(";");
		Hello h = null;
		
		if(response.length>=7) {
			// Index 1 skips the first field, so at least 7 fields are needed; any fields beyond
			// the seventh are ignored.
			int index=1;
			h = new Hello();
			h.setRegionName(response[index++]);
			h.setIp(response[index++]);
			// A non-numeric port or phone length throws NumberFormatException rather than
			// returning null.
			h.setPort(Integer.parseInt(response[index++]));
			h.setPhoneCode(response[index++]);
			h.setPhoneLength(Integer.parseInt(response[index++]));
			h.setDefaultLanguage(response[index++]);
		}
		
		return h;
	}
	
}
