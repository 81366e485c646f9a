/*
 * Turns a server order-history response into History records, one per line. Each record holds
 * date, company id, cost with currency, and rating. Lines are split like company lists, and the
 * company id can be resolved through CompanyManager.
 */
package com.quadaren.mobile.model;

import com.quadaren.mobile.util.Logger;

import java.util.ArrayList;

public class History {

	private String date;
	private int processedCompanyId;
	private double cost;
	private String currency;
	private String rating;
	
	
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getProcessedCompanyId() {
		return processedCompanyId;
	}
	public void setProcessedCompanyId(int processedCompanyId) {
		this.processedCompanyId = processedCompanyId;
	}
	public double getCost() {
		return cost;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
	public String getRating() {
		return rating;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
	
	
	public static History[] parse (String m) {
		String []lines = m.replace("ok;", "").split("\n");

		ArrayList<History> historyList=new ArrayList<History>();
		for(int i = 0; i<lines.length;i++) {
			int index=0;
			// The positive limit keeps trailing empty fields, so a blank rating still counts
			// toward the four fields required. Lines with fewer fields are skipped.
			String []data = lines[i].split("\\$", 100);
			Logger.v("line = " + lines[i]);
			Logger.v("order elements " + data.length);
			if(data.length>=4) {
				History h = new History();
				h.setDate(data[index++]);
				h.setProcessedCompanyId(Integer.parseInt(data[index++]));
				//extract cost from 7.99 EUR splited string by space
				String []d = data[index++].split(" ");
				// A cost field without exactly one space, such as "7.99" alone, leaves cost at 0.0
				// and currency null.
				if(d.length==2) {
					h.setCost(Double.parseDouble(d[0]));
					h.setCurrency(d[1]);
				}
				h.setRating(data[index++]);
				historyList.add(h);
			}
		}
		
		History []histories = new History[historyList.size()];
		Logger.v("History size = " + histories.length);
		// With no records, the zero-length array is returned as created.
		if(historyList.size()>0) {
			historyList.toArray(histories);
		}
		return histories;
	}
	
}
