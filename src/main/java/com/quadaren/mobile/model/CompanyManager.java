/*
 * Holds the last company array in a static field and answers lookups with linear scans that return
 * the first match. Lookups made before setCompanies return null, except findCompanyAsString, which
 * falls back to "Company 12" for id 12.
 */
package com.quadaren.mobile.model;

import com.quadaren.mobile.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CompanyManager {

	private static Company[] mCompanies;
	
	public static void setCompanies (Company []result) {
		mCompanies = result;
	}
	
	public static Company[] getCompanies() {
		return mCompanies;
	}
	
	/**
	 * Collects the ids whose preferred field equals "1". Returns null when no companies are set,
	 * and an empty array when none is preferred.
	 */
	public static int[] getPreferedCompanies() {
		List<Integer> list = new ArrayList<Integer>();
		if (mCompanies != null) {
			for (Company c : mCompanies) {
				if (c.getPreferred().equals("1")) {
					list.add(c.getId());
				}
			}
			
			return Util.toIntArray(list);
		}
		return null;
	}
	
	public static Company findCompany (int processedCompanyId) {
		if (mCompanies != null) {
			for(Company c : mCompanies) {
				if (c.getId() == processedCompanyId) {
					return c;
				}
			}
		}
		return null;
	}
	
	public static String findCompanyAsString(int processedCompanyId) {
		if (mCompanies != null) {
			for(Company c : mCompanies) {
				if (c.getId() == processedCompanyId) {
					return c.getName();
				}
			}
		}
		return "Company " + processedCompanyId;
	}
	
	public static Company findCompany (String companyName) {
		if (mCompanies != null) {
			for(Company c : mCompanies) {
				// The name must match exactly, case included.
				if (c.getName().equals(companyName)) {
					return c;
				}
			}
		}
		
		return null;
	}
}
