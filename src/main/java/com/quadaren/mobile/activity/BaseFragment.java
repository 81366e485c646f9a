/*
 * Fragment counterpart of the activity helpers: header controls, alert and confirm dialogs, a GPS
 * prompt, connectivity and location checks, and async execution, all acting on the host activity.
 * onActivityCreated caches the host in mContext and creates the LocationManager and the Concurrent
 * instance. Most helpers read mContext, so they may only run after that callback. executeAsync
 * checks isOnline and shows a no-internet alert rather than running when offline. The GPS dialog
 * is built once and kept in mGpsDialog.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.util.Concurrent;
import com.quadaren.mobile.util.Logger;
import com.quadaren.mobile.util.Util;

public abstract class BaseFragment extends Fragment {

    /**
     * Null until onActivityCreated; isOnline, enableHeaderBack, onClickAction and
     * standardAlertDialog dereference it, so calling any of them earlier throws a
     * NullPointerException.
     */
    protected Activity mContext;
    protected LocationManager mLocationManager;
    private AlertDialog mGpsDialog;
    protected Concurrent mConcurrent;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        // The keyboard mode is set on the host activity's window, so it applies to the whole
        // screen, not just this fragment.
        mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mConcurrent = Concurrent.getNewInstance();
    }

    /**
     * Only the header back button is handled, and it forwards to the host activity's back
     * handling; other ids do nothing.
     */
    public void onClickAction(View v) {
        switch (v.getId()) {
            case R.id.header_go_back:
                mContext.onBackPressed();
                break;
        }
    }

    public void enableHeaderBack(boolean enable) {
        mContext.findViewById(R.id.header_go_back).setVisibility(enable ? View.VISIBLE:View.GONE);
    }

    public void setHeaderTitle(String title) {
        ((TextView)getActivity().findViewById(R.id.header_title)).setText(title);
    }

    public void handleException(Exception e) {
        Logger.e(e);
        this.standardAlertDialog(getString(R.string.alert), Util.getErrorMessage(e, mContext), null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code is copied into the intent as the "request_code" extra so the launched
        // activity can read it; the result still comes back to this fragment's onActivityResult.
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a non-cancelable OK dialog whose custom title, a centred 20-size TextView, replaces
     * the plain title; below Honeycomb the title text is set to white. After show(), the built-in
     * message view is looked up and centred, since AlertDialog creates its views only when shown.
     * An exception from either step is logged, and the dialog is still returned.
     */
    public AlertDialog standardAlertDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

        alertDialog.setTitle(title);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), onClickListener);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        TextView titleTV = new TextView(mContext);
        titleTV.setText(title);
        titleTV.setTextSize(20);
        titleTV.setPadding(0,15,0,15);
        titleTV.setGravity(Gravity.CENTER_HORIZONTAL);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            titleTV.setTextColor((Color.WHITE));
        }

        alertDialog.setCustomTitle(titleTV);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

        try {
            alertDialog.show();
            ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        }
        catch (Exception ex) {
            Logger.e(ex);
        }

        return alertDialog;
    }

    /**
     * Yes/No dialog that sends both buttons to the same listener, which tells them apart by its
     * which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). show() is not wrapped here, so any
     * exception from it reaches the caller.
     */
    public AlertDialog standardConfirmDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), onClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), onClickListener);

        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_standart, null);

        TextView twTitle = (TextView) dialoglayout.findViewById(R.id.dialog_standart_header);
        TextView twMsg = (TextView) dialoglayout.findViewById(R.id.dialog_standart_msg);

        twTitle.setText(title);
        twMsg.setText(message);

        alertDialog.setView(dialoglayout);

        alertDialog.show();

        return alertDialog;
    }

    /**
     * Built once with the gps_required message: the positive button opens the location settings
     * and the negative button finishes the host activity. Later calls re-show it only when it is
     * hidden, and any exception is logged and swallowed.
     */
    public void enableGpsDialog() {
        try {
            if (mGpsDialog == null) {
                mGpsDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.gps_required))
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
                                mContext.finish();
                                return;
                            }
                        })
                        .setCancelable(false)
                        .create();

                mGpsDialog.show();
                ((TextView)mGpsDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
            else if (!mGpsDialog.isShowing()) {
                mGpsDialog.show();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * True only when both the GPS and the network providers are on; either one off gives false.
     */
    public boolean isGpsActivated() {
        boolean isGpsEnabled = ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGpsEnabled && isNetworkEnabled;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false; otherwise the result is whether that network is connected
        // or connecting.
        return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * When offline, exec never runs and the no-internet alert is shown instead.
     */
    public <T> void executeAsync(Concurrent.IAsyncExecute<T> exec) {
        if (!this.isOnline())
            standardAlertDialog(this.getString(R.string.alert), getString(R.string.no_internet), null);
        else
            mConcurrent.executeAsync(exec);
    }

    /**
     * No connectivity check and no alert; exec is always handed to Concurrent.
     */
    public <T> void executeAsyncNoVerbose(Concurrent.IAsyncExecute<T> exec) {
        mConcurrent.executeAsync(exec);
    }

    /**
     * Returns an unshown dialog holding only the dialog_cancel_order layout. Unlike the activity
     * version, none of its controls are set up or wired here, so the caller must do that and then
     * call show().
     */
    public AlertDialog createCancelOrderDialog(String title, boolean orderHasDriver) {
        Activity act = this.getActivity();

        AlertDialog alertDialog = new AlertDialog.Builder(act).create();

        View dialoglayout = act.getLayoutInflater().inflate(R.layout.dialog_cancel_order, null);
        alertDialog.setView(dialoglayout);

        return alertDialog;
    }
}
