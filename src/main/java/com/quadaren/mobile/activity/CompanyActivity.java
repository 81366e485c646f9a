/*
 * Shows one company's tariff, phone and logo, and the call button places a call to the shown
 * number.
 */
package com.quadaren.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.util.Logger;

public class CompanyActivity extends BaseActivity {
	
	ImageView mLogo;
	TextView mTrip;
	TextView mPlan;
	TextView mPhone;
	Company mCompany;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		setHeaderTitle(getString(R.string.company_title));
		mLogo = (ImageView) findViewById(R.id.iv_company_info_logo);  
		mTrip = (TextView) findViewById(R.id.tv_company_info_trip);  
		mPlan = (TextView) findViewById(R.id.tv_company_info_plan);  
		mPhone = (TextView) findViewById(R.id.tv_company_info_phone);  

		// The "company_id" extra must resolve to a company, since mCompany is used below without a
		// null check.
		mCompany = CompanyManager.findCompany(getIntent().getExtras().getInt("company_id"));
		// %.0f rounds to whole numbers, e.g. an initial cost of 49.6 with 3 km included shows "50
		// <currency> / 3 км".
		mTrip.setText(String.format("%.0f %s / %.0f км", 
									mCompany.getTripInitialCost(),  
									mCompany.getCurrency(), 
									mCompany.getTripKmIncluded()));
		mPlan.setText(String.format("%.0f %s / 1 км", mCompany.getTripFurtherKmCost(), mCompany.getCurrency()));
		Bundle bundle = getIntent().getExtras();
		// A "phone" extra, when present, overrides the company's own number.
		mPhone.setText(bundle.containsKey("phone")?bundle.getString("phone"):String.valueOf(mCompany.getPhone()));
		// A missing or unreadable logo is only logged, and the view keeps whatever the layout set.
		try {
			mLogo.setImageBitmap(mCompany.getLogo64x64(this));
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public void onClickAction(View v) {
		switch (v.getId()) {
			case R.id.ib_company_info_call: {
				String number = mPhone.getText().toString();
				// ACTION_CALL dials straight away rather than opening the dialer, and needs the
				// CALL_PHONE permission. It uses the displayed text, so an overriding "phone"
				// extra is the number called.
				Intent data = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
				startActivity(data);
			}
		}
		super.onClickAction(v);
	}

	
}
