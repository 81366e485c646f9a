/*
 * Shows the order history in a list once a LoaderActivity round trip succeeds. onCreateView sets
 * the header title and starts LoaderActivity with request code 400. onActivityResult then shows
 * the "message" extra in an alert on a cancel, or on success builds an OrderHistoryAdapter over
 * the array held by OrderHistoryManager.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.adapter.OrderHistoryAdapter;
import com.quadaren.mobile.model.OrderHistoryManager;
import com.quadaren.mobile.util.Logger;

public class OrderHistoryFragment extends BaseFragment
{

    private ListView mData;
    private OrderHistoryAdapter mAdapter;

    public OrderHistoryFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View _viewRoot = inflater.inflate(R.layout.activity_order_history, null);
        setHeaderTitle(getString(R.string.order_history_title));

        mData = (ListView) _viewRoot.findViewById(R.id.order_history_data);
        // The list has no adapter until the result arrives, so mData must be found before this
        // call for initAdapter to bind to it.
        startActivityForResult(new Intent(getActivity(), LoaderActivity.class), 400);
        return _viewRoot;
    }

    private void initAdapter()
    {
        // A null history leaves the list as it was, with no adapter set.
        if (OrderHistoryManager.getHistory() != null) {
            mAdapter = new OrderHistoryAdapter(getActivity(), OrderHistoryManager.getHistory());
            Logger.v("history size " + OrderHistoryManager.getHistory().length);
            mData.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so results for any request code that reach this
        // fragment end up here, including the 400 that TabsFragment starts through it on later
        // visits.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (data != null && data.hasExtra("message")) {
                    standardAlertDialog(getString(R.string.alert), data.getExtras().getString("message"), null);
                }
                break;
            case Activity.RESULT_OK:
                initAdapter();
        }
    }
}
