/*
 * Parses a login reply of at least three semicolon-separated fields, skipping the first. For
 * example, "ok;abc;8080\n" gives session "abc" and usePort 8080 once the newline is removed. Fewer
 * fields return null.
 */
package com.quadaren.mobile.model;

public class Login {

	private int usePort;
	private String Session;
	
	public String getSession() {
		return Session;
	}
	public void setSession(String session) {
		Session = session;
	}
	public int getUsePort() {
		return usePort;
	}
	public void setUsePort(int usePort) {
		this.usePort = usePort;
	}
	
	public static Login parse(String m) {
		String []info = m.split(";");
		Login l = null;
		if(info.length>=3) {
			int index = 1;
			l = new Login();
			l.setSession(info[index++]);
			l.setUsePort(Integer.parseInt(info[index++].replace("\n", "")));
		}
		return l;
	}
	
}
