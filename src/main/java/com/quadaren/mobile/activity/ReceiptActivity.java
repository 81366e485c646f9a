/*
 * Shows the receipt of a finished order passed as the "order" parcelable extra, and lets the user
 * rate it, comment on it and optionally blacklist it. onCreate fills the text views from the order
 * and from the company found by its id, and records the order date under "receipt_shown" in the
 * app preferences. The rate button sends score and comment to LoaderActivity with request code
 * 800. onActivityResult closes the screen on success or on a cancel with no message, and shows the
 * message otherwise.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.OrderHistoryManager;
import com.quadaren.mobile.model.OrderManager;
import com.quadaren.mobile.util.Logger;

public class ReceiptActivity extends BaseActivity implements RatingBar.OnRatingBarChangeListener
{

    private OrderManager.Finished mOrder;
    private TextView mTaxiName;
    private TextView mCost1km;
    private TextView mDate;
    private TextView mTotal;
    private TextView mTripLength;
    private TextView mFare;
    private TextView mWaitingCost;
    private CheckBox mAddToBlacklist;
    private RatingBar mRatingBar;
    private EditText mComment;
    private Button mFavourite;
    private Company mCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        // Any failure here, such as an intent with no extras, is only logged, so the screen can
        // stay partly filled.
        try {
            mOrder = getIntent().getExtras().getParcelable("order");
            mTaxiName = (TextView) findViewById(R.id.receipt_taxi_name);
            mCost1km = (TextView) findViewById(R.id.receipt_cost_1km);
            mDate = (TextView) findViewById(R.id.receipt_date);
            mTotal = (TextView) findViewById(R.id.receipt_total);
            mTripLength = (TextView) findViewById(R.id.receipt_trip_length);
            mFare = (TextView) findViewById(R.id.receipt_fare_tw);
            mWaitingCost = (TextView) findViewById(R.id.receipt_waiting);
            mFavourite = (Button) findViewById(R.id.receipt_like);
            mAddToBlacklist = (CheckBox) findViewById(R.id.receipt_add_to_blacklist);
            mRatingBar = (RatingBar) findViewById(R.id.recept_rating);
            mRatingBar.setOnRatingBarChangeListener(this);
            mComment = (EditText) findViewById(R.id.receipt_comment);

            // Cost lines are set only for a positive cost; otherwise they keep their layout text
            // and only the date and distance are filled in.
            if (mOrder.getCost() > 0) {
                // A failed company lookup is logged on its own, so the total, fare and waiting
                // cost are still shown.
                try {
                    Logger.v("company id " + mOrder.getCompanyId());
                    mCompany = CompanyManager.findCompany(mOrder.getCompanyId());
                    mTaxiName.setText(mCompany.getName());
                    // The per-km cost is cut to an int, e.g. 12.9 shows as 12 followed by the
                    // order currency.
                    mCost1km.setText(String.valueOf((int) mCompany.getTripFurtherKmCost()) + " " + mOrder.getCurrency());
                } catch (Exception e) {
                    Logger.e(e);
                }
                // The total is truncated to whole units, while the fare and waiting cost are
                // printed in their own default string form.
                mTotal.setText(String.format("%s %s", (int) mOrder.getCost(), mOrder.getCurrency()));
                mFare.setText(String.format("%s %s", mOrder.getFare(), mOrder.getCurrency()));
                mWaitingCost.setText(String.format("%s %s", mOrder.getWaitingCost(), mOrder.getCurrency()));
            }
            mDate.setText(mOrder.getDate());
            mTripLength.setText(String.format("%.2f км", mOrder.getDistance()));
            // commit() writes the date before onCreate returns.
            QuadaRenApp.getInstance().getPrefs().edit().putString("receipt_shown", mOrder.getDate()).commit();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onClickAction(View v)
    {
        switch (v.getId()) {
            case R.id.receipt_like:
                Intent intent = new Intent(this, LoaderActivity.class);
                String comment = mComment.getText().toString();
                // The bar's progress is sent, not its float rating; onRatingChanged keeps the
                // rating at 1 or above.
                Integer score = mRatingBar.getProgress();
                intent.putExtra("score", score);
                intent.putExtra("comment", comment);

                // Both blacklist flags are sent together and only when the box is checked;
                // otherwise neither extra is present.
                if (mAddToBlacklist.isChecked()) {
                    intent.putExtra("addtoblacklist", true);
                    intent.putExtra("orderisclosed", true);
                }

                startActivityForResult(intent, 800);
                break;
        }
        // The base handler runs for every click, after the rate branch.
        super.onClickAction(v);
    }

    @Override
    public void onBackPressed()
    {
        OrderHistoryManager.setHistory(null);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // These paths call super.onBackPressed directly and skip this class's onBackPressed, so
        // the shared history is not cleared when the screen closes after a result.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                if (data != null && data.hasExtra("message")) {
                    standardAlertDialog(getString(R.string.alert), data.getExtras().getString("message"), null);
                } else {
                    super.onBackPressed();
                }
                break;
            case Activity.RESULT_OK:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // A rating below 1, e.g. the user sliding to 0, is raised back to 1. The second callback
        // this triggers sees 1 and does nothing.
        if (rating < 1) {
            ratingBar.setRating(1);
        }
    }
}
