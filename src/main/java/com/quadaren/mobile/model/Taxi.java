/*
 * Holds one taxi's company id and position and parses the server's taxi list into an array. parse
 * expects a count and ';' before the first record, then one space-separated record per line.
 */
package com.quadaren.mobile.model;

import com.quadaren.mobile.net.ServerExchange;
import com.quadaren.mobile.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Taxi {
	private int companyId;
	private double lat;
	private double lng;

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
	
	public Company getCompany() {
		return CompanyManager.findCompany(getCompanyId());
	}

	/**
	 * Example: "ok;2;5 54.1 27.5\n7 54.2 27.6\n" gives taxis for companies 5 and 7. Lines with
	 * fewer than three fields are skipped, fields past the third are ignored, and a non-numeric
	 * field throws NumberFormatException.
	 */
	public static Taxi[] parse(String m) {
		m = m.replace("ok;", "");
		String[] lines = m.split(ServerExchange.NL);
		List<Taxi> taxiList = new ArrayList<Taxi>();
		Logger.v("total lines = " + lines.length);
		if (lines.length >= 1) {
			String[] splitted = lines[0].split(";");
			Logger.v("taxi count = " + splitted[0]);
			// Without a ';' the first line keeps only its count and is then skipped.
			if (splitted.length >= 2) {
				lines[0] = splitted[1];
			}
		}
		for (int i = 0; i < lines.length; i++) {
			String[] data = lines[i].split(" ", 100);
			Logger.v("line = " + lines[i]);
			Logger.v("order elements " + data.length);
			if (data.length >= 3) {
				Taxi t = new Taxi();
				int index = 0;
				t.setCompanyId(Integer.parseInt(data[index++]));
				t.setLat(Double.parseDouble(data[index++]));
				t.setLng(Double.parseDouble(data[index++]));
				taxiList.add(t);
			}
		}
		Taxi[] taxis = new Taxi[taxiList.size()];
		Logger.v("Taxi size = " + taxis.length);
		if (taxiList.size() > 0) {
			taxiList.toArray(taxis);
		}
		return taxis;
	}

}
