/*
 * Turns the server's reply to a state query into one of several order-state objects. parse strips
 * the "ok;" marker, picks a class by the leading status word and fills its fields from the
 * ';'-separated parts that follow; states without data become empty instances. Taken, OnPlace and
 * GoodLuck carry the same five driver fields in the same order, while Finished carries trip totals
 * and can be passed between Android components as a Parcel. The status classes share only the
 * empty Order interface.
 */
package com.quadaren.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadaren.mobile.util.Logger;

public class OrderManager {

	/**
	 * Has no methods; the concrete class alone tells which state the server reported.
	 */
	public interface Order {
	}

	/**
	 * Filled by parse from the goodluck reply: company id, board number, driver phone, then
	 * latitude and longitude, taken from parts 1 to 5.
	 */
	public static class GoodLuck implements Order {
		private int companyId;
		private String boardNumber;
		private String driverPhone;
		private double lat;
		private double lng;

		public GoodLuck() {
		}

		public int getCompanyId() {
			return companyId;
		}

		public void setCompanyId(int companyId) {
			this.companyId = companyId;
		}

		public String getBoardNumber() {
			return boardNumber;
		}

		public void setBoardNumber(String boardNumber) {
			this.boardNumber = boardNumber;
		}

		public String getDriverPhone() {
			return driverPhone;
		}

		public void setDriverPhone(String driverPhone) {
			this.driverPhone = driverPhone;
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
	}

	/**
	 * Holds trip totals from the finished reply; parse leaves every field after the first one that
	 * fails at its default (0, 0.0 or null).
	 */
	public static class Finished implements Order, Parcelable {
		private double distance;
		private double cost;
		private String currency;
		private String date;
		private int companyId;
		private String boardNumber;
		private int waitingSeconds;
		/**
		 * Waiting cost and fare are kept as the received text, not parsed as numbers.
		 */
		private String waitingCost;
		private String fare;

		public String getWaitingCost() {
			return waitingCost;
		}

		public void setWaitingCost(String waitingCost) {
			this.waitingCost = waitingCost;
		}
		
		public String getFare() {
			return fare;
		}
		
		public void setFare(String fare) {
			this.fare = fare;
		}

		public int getWaitingSeconds() {
			return waitingSeconds;
		}

		public String getCurrency() {
			return currency;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public double getDistance() {
			return distance;
		}

		public void setDistance(double distance) {
			this.distance = distance;
		}

		public double getCost() {
			return cost;
		}

		public void setCost(double cost) {
			this.cost = cost;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public int getCompanyId() {
			return companyId;
		}

		public void setCompanyId(int companyId) {
			this.companyId = companyId;
		}

		public String getBoardNumber() {
			return boardNumber;
		}

		public void setBoardNumber(String boardNumber) {
			this.boardNumber = boardNumber;
		}

		public void setWaitingSeconds(int waitingSeconds) {
			this.waitingSeconds = waitingSeconds;
		}

		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in the Parcel constructor field by field;
			// a new field has to go at the same position in both.
			dest.writeDouble(distance);
			dest.writeDouble(cost);
			dest.writeString(currency);
			dest.writeString(date);
			dest.writeInt(companyId);
			dest.writeString(boardNumber);
			dest.writeInt(waitingSeconds);
			dest.writeString(waitingCost);
			dest.writeString(fare);
		}

		public Finished() {
		}

		private Finished(Parcel in) {
			distance = in.readDouble();
			cost = in.readDouble();
			currency = in.readString();
			date = in.readString();
			companyId = in.readInt();
			boardNumber = in.readString();
			waitingSeconds = in.readInt();
			waitingCost = in.readString();
			fare = in.readString();
		}

		/**
		 * Android uses this static field to rebuild Finished objects from a Parcel and to size
		 * arrays of them.
		 */
		public static final Parcelable.Creator<Finished> CREATOR = new Parcelable.Creator<Finished>() {
			public Finished createFromParcel(Parcel in) {
				return new Finished(in);
			}

			public Finished[] newArray(int size) {
				return new Finished[size];
			}
		};

	}

	/**
	 * NoOrder, Searching and Open carry no fields; parse builds them from the status word alone.
	 */
	public static class NoOrder implements Order {
		public NoOrder() {
		}
	}

	public static class Searching implements Order {
		public Searching() {
		}
	}

	/**
	 * Same five fields and parse order as GoodLuck, built from the onplace reply.
	 */
	public static class OnPlace implements Order {
		private int companyId;
		private String boardNumber;
		private String driverPhone;
		private double lat;
		private double lng;

		public OnPlace() {
		}

		public int getCompanyId() {
			return companyId;
		}

		public void setCompanyId(int companyId) {
			this.companyId = companyId;
		}

		public String getBoardNumber() {
			return boardNumber;
		}

		public void setBoardNumber(String boardNumber) {
			this.boardNumber = boardNumber;
		}

		public String getDriverPhone() {
			return driverPhone;
		}

		public void setDriverPhone(String driverPhone) {
			this.driverPhone = driverPhone;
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

	}

	/**
	 * Same five fields and parse order as GoodLuck, built from the taken reply.
	 */
	public static class Taken implements Order {
		private int companyId;
		private String boardNumber;
		private String driverPhone;
		private double lat;
		private double lng;

		public Taken() {
		}

		public int getCompanyId() {
			return companyId;
		}

		public void setCompanyId(int companyId) {
			this.companyId = companyId;
		}

		public String getBoardNumber() {
			return boardNumber;
		}

		public void setBoardNumber(String boardNumber) {
			this.boardNumber = boardNumber;
		}

		public String getDriverPhone() {
			return driverPhone;
		}

		public void setDriverPhone(String driverPhone) {
			this.driverPhone = driverPhone;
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
	}

	public static class Open implements Order {
		public Open() {
		}
	}

	/**
	 * Returns null for an unknown status word, and for taken, onplace or goodluck replies with
	 * fewer than six parts. A non-numeric company id or coordinate in those three replies throws
	 * NumberFormatException to the caller.
	 */
	public static Order parse(String msg) {
		// replace drops every "ok;" in the message, not only a leading one, so the status word
		// becomes the first part of info.
		String info = msg.replace("ok;", "");
		String[] response = info.split(";");
		Order order = null;

		// Checks go by prefix; none of the status words is a prefix of another, so their order
		// does not change the result.
		if (info.startsWith("noorder")) {
			order = new NoOrder();
		} else if (info.startsWith("searching")) {
			order = new Searching();
		} else if (info.startsWith("open")) {
			order = new Open();
		} else if (info.startsWith("taken")) {
			// Example: "taken;3;B12;P;54.1;27.5" splits into six parts; index 0 is the status
			// word, so reading starts at 1 and ends at 5.
			if (response.length >= 6) {
				order = new Taken();
				int i = 1;
				((Taken) order).setCompanyId(Integer.parseInt(response[i++]));
				((Taken) order).setBoardNumber(response[i++]);
				((Taken) order).setDriverPhone(response[i++]);
				((Taken) order).setLat(Double.parseDouble(response[i++]));
				((Taken) order).setLng(Double.parseDouble(response[i++]));
			}
		} else if (info.startsWith("onplace")) {
			if (response.length >= 6) {
				order = new OnPlace();
				int i = 1;
				((OnPlace) order).setCompanyId(Integer.parseInt(response[i++]));
				((OnPlace) order).setBoardNumber(response[i++]);
				((OnPlace) order).setDriverPhone(response[i++]);
				((OnPlace) order).setLat(Double.parseDouble(response[i++]));
				((OnPlace) order).setLng(Double.parseDouble(response[i++]));
			}
		} else if (info.startsWith("goodluck")) {
			if (response.length >= 6) {
				order = new GoodLuck();
				int i = 1;
				((GoodLuck) order).setCompanyId(Integer.parseInt(response[i++]));
				((GoodLuck) order).setBoardNumber(response[i++]);
				((GoodLuck) order).setDriverPhone(response[i++]);
				((GoodLuck) order).setLat(Double.parseDouble(response[i++]));
				((GoodLuck) order).setLng(Double.parseDouble(response[i++]));
			}
		} else if (info.startsWith("finished")) {
			// Nine parts are read after the status word but only four are required; with exactly
			// four, the date is set and the second try block stops at the missing company id.
			if (response.length >= 4) {
				order = new Finished();
				int i = 1;
				// A bad distance becomes 0.0 so the remaining fields are still read.
				try {
					((Finished) order).setDistance(Double.parseDouble(response[i++]));
				} catch (Exception ex) {
					((Finished) order).setDistance(0.0);
					Logger.e(ex);
				}
				// The last part, fare, still ends with the newline that sendMessage adds after
				// every line, so that newline is removed before storing it.
				try {
					// The cost part holds amount and currency split by a space, e.g. "12.5 EUR"
					// gives cost 12.5 and currency EUR; without a space both stay unset.
					String[] del = response[i++].split(" ");
					if (del.length >= 2) {
						((Finished) order).setCost(Double.parseDouble(del[0]));
						((Finished) order).setCurrency(del[1]);
					}
					((Finished) order).setDate(response[i++]);
					((Finished) order).setCompanyId(Integer.parseInt(response[i++]));

					((Finished) order).setBoardNumber(response[i++]);
					((Finished) order).setWaitingSeconds(Integer.parseInt(response[i++]));
					((Finished) order).setWaitingCost(response[i++]);
					((Finished) order).setFare(response[i++].replace("\n", ""));
				} catch (Exception ex) {
					// The failure is only logged; the partly filled Finished is still returned.
					Logger.e(ex);
				}
			}
		}
		return order;
	}
}
