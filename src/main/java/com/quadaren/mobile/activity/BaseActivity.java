/*
 * Base activity that gives subclasses shared screen helpers: a header back button and title, alert
 * and cancel-order dialogs, a GPS-required prompt, and network and location checks. onCreate must
 * run first, because it hides the soft keyboard and creates the LocationManager and the Concurrent
 * instance that the other methods use. Async work goes through executeAsync, which checks isOnline
 * and shows a no-internet alert instead of running when there is no connection. Exceptions passed
 * to handleException are logged and then shown through standardAlertDialog. The GPS dialog is
 * built once and kept in mGpsDialog, so later calls reuse it.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.util.Concurrent;
import com.quadaren.mobile.util.Logger;
import com.quadaren.mobile.util.Util;

public abstract class BaseActivity extends Activity {

    protected LocationManager mLocationManager;
    /**
     * Built lazily by enableGpsDialog and kept for the life of the activity, so repeated calls
     * re-show one dialog instead of stacking new ones.
     */
    private AlertDialog mGpsDialog;
    /**
     * Created in onCreate; executeAsync and executeAsyncNoVerbose hand work to it, so neither may
     * be called before onCreate has run.
     */
    protected Concurrent mConcurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mConcurrent = Concurrent.getNewInstance();
    }

    /**
     * Click handler for shared header views; only the back button id is handled, and any other id
     * falls through with no effect.
     */
    public void onClickAction(View v) {
        switch (v.getId()) {
            case R.id.header_go_back:
                onBackPressed();
                break;
        }
    }

    public void enableHeaderBack(boolean enable) {
        findViewById(R.id.header_go_back).setVisibility(enable ? View.VISIBLE:View.GONE);
    }

    public void setHeaderTitle(String title) {
        ((TextView)findViewById(R.id.header_title)).setText(title);
    }

    public void handleException(Exception e) {
        Logger.e(e);
        this.standardAlertDialog(getString(R.string.alert), Util.getErrorMessage(e, this), null);
    }

    /**
     * The request code is also copied into the intent under the "request_code" extra, so the
     * started activity can read which request launched it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds an OK-only dialog from the dialog_standart layout and fills its header and message
     * views. With a null listener, the OK button only dismisses the dialog. If show() throws, the
     * exception is logged and the dialog is still returned, unshown.
     */
    public AlertDialog standardAlertDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), onClickListener);

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_standart, null);

        TextView twTitle = (TextView) dialoglayout.findViewById(R.id.dialog_standart_header);
        TextView twMsg = (TextView) dialoglayout.findViewById(R.id.dialog_standart_msg);

        twTitle.setText(title);
        twMsg.setText(message);

        alertDialog.setView(dialoglayout);

        try {
            alertDialog.show();
        }
        catch (Exception ex) {
            Logger.e(ex);
        }

        return alertDialog;
    }

    /**
     * The first call builds a non-cancelable dialog: its positive button opens the system location
     * settings and its negative button finishes this activity. Later calls only re-show it when it
     * is not already visible. Any exception during building or showing is logged and swallowed.
     */
    public void enableGpsDialog() {
        try {
            if (mGpsDialog == null) {
                mGpsDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.gps_configs), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create();

                View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_standart, null);

                TextView tw = (TextView) dialoglayout.findViewById(R.id.dialog_standart_msg);
                tw.setText(R.string.gps_required);

                mGpsDialog.setView(dialoglayout);
                mGpsDialog.show();
            }
            else if (!mGpsDialog.isShowing()) {
                mGpsDialog.show();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * True only when both the GPS and the network providers are enabled; for example, GPS on with
     * network off gives false.
     */
    public boolean isGpsActivated() {
        boolean isGpsEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGpsEnabled && isNetworkEnabled;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection, so the result is false; otherwise
        // the result is whether that network is connected or connecting.
        return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * When offline, exec is never started and the user sees the no-internet alert instead.
     */
    public <T> void executeAsync(Concurrent.IAsyncExecute<T> exec) {
        if (!this.isOnline())
            standardAlertDialog(this.getString(R.string.alert), getString(R.string.no_internet), null);
        else
            mConcurrent.executeAsync(exec);
    }

    /**
     * Skips the connectivity check, so exec is handed to Concurrent even offline and no alert is
     * shown.
     */
    public <T> void executeAsyncNoVerbose(Concurrent.IAsyncExecute<T> exec) {
        mConcurrent.executeAsync(exec);
    }

    /**
     * Returns the dialog non-cancelable and not yet shown, so the caller must call show() and
     * close it through its own controls.
     */
    public AlertDialog createCancelOrderDialog(String title, boolean orderHasDriver) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        View dialoglayout = getLayoutInflater().inflate(R.layout.dialog_cancel_order, null);
        alertDialog.setView(dialoglayout);

        final RadioButton byClient = (RadioButton) dialoglayout.findViewById(R.id.dialog_cancel_client);
        final RadioButton byDriver = (RadioButton) dialoglayout.findViewById(R.id.dialog_cancel_driver);
        final CheckBox addToBlackList = (CheckBox) dialoglayout.findViewById(R.id.dialog_cancel_addto_blacklist);

        final RatingBar ratingBar = (RatingBar) dialoglayout.findViewById(R.id.dialog_cancel_rating);
        // Keeps the rating at 1 or above: a rating of 0.5 is reset to 1.0, which fires this
        // listener once more with 1.0, and nothing further changes.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                }
            }
        });

        // Client-side cancellation is the default, so the rating and blacklist controls start
        // hidden. When the order has no driver, client is the only visible choice.
        byClient.setChecked(true);
        if (!orderHasDriver)
            byDriver.setVisibility(View.GONE);

        addToBlackList.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);

        // These paired listeners keep the two radio buttons exclusive, and the chain ends because
        // CompoundButton fires only on a real state change. Checking driver unchecks client;
        // client's listener then sees driver checked and shows the rating and blacklist controls.
        // Checking client unchecks driver, hides both controls and clears the blacklist box, so a
        // hidden choice is not kept.
        byClient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                byDriver.setChecked(!isChecked);

                if (byDriver.isChecked()) {
                    ratingBar.setVisibility(View.VISIBLE);
                    addToBlackList.setVisibility(View.VISIBLE);
                }
                else {
                    ratingBar.setVisibility(View.GONE);
                    addToBlackList.setVisibility(View.GONE);
                    addToBlackList.setChecked(false);
                }
            }
        });
        byDriver.setText(R.string.cancel_order_driver_guilt);
        byDriver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                byClient.setChecked(!isChecked);
            }
        });

        alertDialog.setCancelable(false);

        return alertDialog;
    }
}
