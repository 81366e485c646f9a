package com.quadaren.mobile.model;

/**
 * A place near the user, as the place search service gives it.
 */
public class Place {
	public String name;
	public String id;
	public double Lat;
	public double Long;
}
