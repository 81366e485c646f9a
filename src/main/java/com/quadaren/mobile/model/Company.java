/*
 * Models a company's fare settings, phone, preferred flag, logo checksum and currency, parsed from
 * a server response. The logo methods read PNG files named "company_<id>_<size>.png" from app
 * storage. When a file is absent or empty, they fall back to bundled drawables. logoDownloadSkip
 * compares the MD5 of the stored 64x64 file with the checksum sent by the server.
 */
package com.quadaren.mobile.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quadaren.mobile.R;
import com.quadaren.mobile.util.Logger;
import com.quadaren.mobile.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class Company {

	private String mPreferred;
	private int mId;
	private String mName;
	private double mTripInitialCost;
	private double mTripKmIncluded;
	private double mTripFurtherKmCost;
	private String mPhone;
	private String mLogoMd5;
	private String mCurrency;
	
	public int getId() {
		return mId;
	}
	public void setId(int mId) {
		this.mId = mId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public double getTripInitialCost() {
		return mTripInitialCost;
	}
	public void setTripInitialCost(double mTripInitialCost) {
		this.mTripInitialCost = mTripInitialCost;
	}
	public double getTripKmIncluded() {
		return mTripKmIncluded;
	}
	public void setTripKmIncluded(double mTripKmIncluded) {
		this.mTripKmIncluded = mTripKmIncluded;
	}
	public double getTripFurtherKmCost() {
		return mTripFurtherKmCost;
	}
	public void setTripFurtherKmCost(double mTripFurtherKmCost) {
		this.mTripFurtherKmCost = mTripFurtherKmCost;
	}
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}
	public String getPreferred() {
		return mPreferred;
	}
	public void setPreferred(String mPreferred) {
		this.mPreferred = mPreferred;
	}
	public String getLogoMd5() {
		return mLogoMd5;
	}
	public void setLogoMd5(String mLogoMd5) {
		this.mLogoMd5 = mLogoMd5;
	}
	public String getCurrency() {
		return mCurrency;
	}
	public void setCurrency(String mCurrency) {
		this.mCurrency = mCurrency;
	}
	
	/**
	 * Removes every "ok;" and reads one company per line. Each line splits on "$" with a limit, so
	 * trailing empty fields are kept. Lines with fewer than 9 fields are skipped, and fields past
	 * the ninth are ignored. For example, "7$N$2.5$1$0.8$p$1$m$c" gives id 7, initial cost 2.5, 1
	 * km included and 0.8 per further km. A non-numeric id or cost throws NumberFormatException
	 * and ends the whole parse.
	 */
	public static Company[] parse (String m) {
		String []lines = m.replace("ok;", "").split("\n");

		ArrayList<Company> companies=new ArrayList<Company>();
		for(int i = 0; i<lines.length;i++) {
			int index=0;
			String []data = lines[i].split("\\$", 100);
			
			Logger.v("line = " + lines[i]);
			Logger.v("company elements " + data.length);
			
			if(data.length>=9) {
				Company c = new Company();
				c.setId(Integer.parseInt(data[index++]));
				c.setName(data[index++]);
				c.setTripInitialCost(Double.parseDouble(data[index++]));
				c.setTripKmIncluded(Double.parseDouble(data[index++]));
				c.setTripFurtherKmCost(Double.parseDouble(data[index++]));
				c.setPhone(data[index++]);
				c.setPreferred(data[index++]);
				c.setLogoMd5(data[index++]);
				c.setCurrency(data[index++]);
				companies.add(c);
			}
		}
		Company []cmps = new Company[companies.size()];
		companies.toArray(cmps);
		return cmps;
	}
	
	/**
	 * Falls back to the bundled image when the 64x64 file is missing or empty, or opening the
	 * stored file throws.
	 */
	public Bitmap getLogo64x64(Context ctx) throws Exception {
		if (existLogo64x64(ctx)) {
			try (InputStream in = ctx.openFileInput("company_" + getId() + "_64x64.png")) {
				// decodeStream returns null for a file that is not a decodable image, and that
				// null is returned rather than the bundled image.
				return BitmapFactory.decodeStream(in);
			}catch (Exception e) {
				Logger.e(e);
			}
		}
		
		return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.taxi_default_big);
	}
	
	public Bitmap getLogo32x32(Context ctx) {
		if (existLogo32x32(ctx)) {
			try (InputStream in = ctx.openFileInput("company_" + getId() + "_32x32.png")) {
				return BitmapFactory.decodeStream(in);
			}catch (Exception e) {
				Logger.e(e);
			}
		}
		
		return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.taxi_default_64);
	}
	
	public Drawable getLogo32x32AsDrawable(Context ctx) {
		// The existence check runs before getLogo32x32, so the fallback drawable is loaded
		// directly instead of being decoded from a bitmap.
		return existLogo32x32(ctx) ? new BitmapDrawable(ctx.getResources(), getLogo32x32(ctx)) : ctx.getResources().getDrawable(R.drawable.taxi_default_64);
	}
	
	public boolean existLogo32x32(Context ctx) {
		File f = ctx.getFileStreamPath("company_" + getId() + "_32x32.png");
		// A zero-length file counts as absent, so a truncated earlier write falls back to the
		// bundled image.
		return f.exists() && (f.length() > 0);
	}
	
	public boolean existLogo64x64(Context ctx) {
		File f = ctx.getFileStreamPath("company_" + getId() + "_64x64.png");
		return f.exists() && (f.length() > 0);
	}

	public String getRealLogoMD5(Context ctx) throws Exception {
		// Only the 64x64 file is checksummed. openFileInput throws if the file does not exist.
		return Util.getMD5Checksum(ctx.openFileInput("company_" + getId() + "_64x64.png"));
	}
	
	/**
	 * True only when both sizes exist and the 64x64 checksum matches getLogoMd5. Any exception,
	 * including a missing file, yields false, so the logo is fetched again.
	 */
	public boolean logoDownloadSkip(Context ctx) {
		try {
			return (existLogo32x32(ctx)) && (existLogo64x64(ctx)) && (getRealLogoMD5(ctx).equals(getLogoMd5()));
		}catch(Exception e) {}
		
		return false;
	}
}
