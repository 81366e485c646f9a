/*
 * Lists the known companies and lets the user open one or change the preferred set. Companies come
 * from CompanyManager. If none are cached yet, LoaderActivity is started with request 300, and the
 * list is built once it returns RESULT_OK. Each adapter build also records the preferred-company
 * ids as a baseline. saveCompaniesIfNeeded later sends the current ids through LoaderActivity
 * (request 500), but only when they differ from that baseline.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.adapter.CompaniesAdapter;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.util.Logger;

import java.util.Arrays;

public class CompaniesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	
	private ListView mData;
	private CompaniesAdapter mAdapter;
	/**
	 * Preferred ids captured at the last adapter build, used as the baseline in
	 * saveCompaniesIfNeeded.
	 */
	private int[] initialPreferedCompanies;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View _viewRoot = inflater.inflate(R.layout.activity_companies, null);
		mData = (ListView) _viewRoot.findViewById(R.id.companies_data);
		setHeaderTitle(getString(R.string.companies_title));
		loadCompanies();
		return _viewRoot;
	}

	private void loadCompanies() {
		if (CompanyManager.getCompanies() == null)
			startActivityForResult(new Intent(mContext, LoaderActivity.class), 300);
		else
			initAdapter();
	}
	
	/**
	 * Also resets the baseline, so changes made before a rebuild, including one from update(), no
	 * longer count as unsaved.
	 */
	private void initAdapter() {
		mAdapter = new CompaniesAdapter(this, CompanyManager.getCompanies());
		mData.setAdapter(mAdapter);
		mData.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
		initialPreferedCompanies = CompanyManager.getPreferedCompanies();
	}
	
	public void update() {
		initAdapter();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
	        case Activity.RESULT_OK: {
	        	switch (requestCode) {
	        		case 300: {
	        			initAdapter();
	    			}
	        		break;
	    		}
        	}
        	break;
	        
	        // A cancelled load or save leaves the list as it is. Only a result carrying a
	        // "message" extra, as LoaderActivity.handleException sets, is shown to the user.
	        case Activity.RESULT_CANCELED: {
	        	if (data != null && data.hasExtra("message"))
		        	standardAlertDialog(getString(R.string.alert), data.getExtras().getString("message"), null);
	        }
        }
    }

	public void saveCompaniesIfNeeded() {
		final int[] companies = CompanyManager.getPreferedCompanies();
		Logger.v(Arrays.toString(companies));	
		Logger.v(Arrays.toString(initialPreferedCompanies));	
		// Arrays.equals compares element by element in order, so the same ids in another order
		// count as a change, while two null arrays count as equal.
		if (Arrays.equals(initialPreferedCompanies, companies) == false) {
			Intent data = new Intent(getActivity(), LoaderActivity.class);
			data.putExtra("companies", companies);
			startActivityForResult(data, 500);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.v("selected item " + position);
		Intent data = new Intent(mContext, CompanyActivity.class);
		// The adapter's row id is used as the company id, narrowed to int for CompanyActivity.
		data.putExtra("company_id", (int)id);
		startActivity(data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// the adapter exists only after the companies have been loaded
		if (mAdapter != null)
			mAdapter.notifyDataSetInvalidated();
	}

}
