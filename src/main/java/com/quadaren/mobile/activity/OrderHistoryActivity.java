/*
 * Shows the order history, always refreshing it first through LoaderActivity request 400. That
 * request stores the result in OrderHistoryManager before this screen builds its list from it.
 */
package com.quadaren.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.adapter.OrderHistoryAdapter;
import com.quadaren.mobile.model.OrderHistoryManager;
import com.quadaren.mobile.util.Logger;

public class OrderHistoryActivity extends BaseActivity {
	
	private ListView mData;
	private OrderHistoryAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		setHeaderTitle(getString(R.string.order_history_title));
		mData = (ListView) findViewById(R.id.order_history_data);
		startActivityForResult(new Intent(this, LoaderActivity.class), 400);
	}

	private void initAdapter() {
		// A null history leaves the list empty.
		if (OrderHistoryManager.getHistory() != null) {
			mAdapter = new OrderHistoryAdapter(this, OrderHistoryManager.getHistory());
			Logger.v("history size " + OrderHistoryManager.getHistory().length);
			mData.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only one loader request is made from here, so the request code is not checked.
        switch (resultCode) {
	        case RESULT_OK: {
	        	initAdapter();
        	}
        	break;
	        
	        case RESULT_CANCELED: {
	        	// A failure with a "message" extra is shown and the screen stays open. A cancel
	        	// without one, such as dismissing the offline alert, closes the screen.
	        	if (data != null && data.hasExtra("message")) {
		        	standardAlertDialog(getString(R.string.alert), data.getExtras().getString("message"), null);
	        	} else {
	        		onBackPressed();
	        	}
	        }
        }
    }
	
}
