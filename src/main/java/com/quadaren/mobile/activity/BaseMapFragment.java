/*
 * Base class for map-screen fragments. onCreateView inflates the location layout and sets up the
 * LocationManager, the "smart_taxi" preferences and a Concurrent instance, so subclasses that
 * override it must call super before using those fields. The other methods work through
 * getActivity(): header title, GPS prompt, location and connectivity checks, alert and confirm
 * dialogs, async execution guarded by isOnline, and an address-input dialog with place
 * autocomplete. Exceptions passed to handleException are shown in an alert. The GPS dialog is
 * built once and cached in mGpsDialog.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.adapter.PlacesAutoCompleteAdapter;
import com.quadaren.mobile.util.Concurrent;
import com.quadaren.mobile.util.Logger;
import com.quadaren.mobile.util.Util;

public abstract class BaseMapFragment extends Fragment {
    protected LocationManager mLocationManager;
    /**
     * The host activity's private "smart_taxi" preferences, opened in onCreateView and null before
     * it runs.
     */
    protected SharedPreferences mPrefs;
    private AlertDialog mGpsDialog;
    protected Concurrent mConcurrent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager adds the returned root
        // itself.
        View _viewRoot = inflater.inflate(R.layout.activity_location, null);

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mPrefs = getActivity().getSharedPreferences("smart_taxi", Context.MODE_PRIVATE);
        mConcurrent = Concurrent.getNewInstance();

        return _viewRoot;
    }

    /**
     * Looks the header up in the host activity, so the fragment must be attached and the activity
     * layout must contain header_title.
     */
    public void setHeaderTitle(String title) {
        ((TextView)getActivity().findViewById(R.id.header_title)).setText(title);
    }

    /**
     * Built once and cached: the message comes from the dialog_standart layout's message view, set
     * to gps_required. The positive button opens the location settings and the negative button
     * finishes the host activity. Later calls re-show it only when it is hidden, and any exception
     * is logged and swallowed.
     */
    public void enableGpsDialog() {
        try {
            if (mGpsDialog == null) {
                mGpsDialog = new AlertDialog.Builder(getActivity())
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
                                getActivity().finish();
                                return;
                            }
                        })
                        .create();

                View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_standart, null);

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
     * True only when both the GPS and the network providers are enabled.
     */
    public boolean isGpsActivated() {
        boolean isGpsEnabled = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGpsEnabled && isNetworkEnabled;
    }

    /**
     * OK dialog from the dialog_standart layout. It is non-cancelable, so only the OK button
     * closes it. If show() throws, the exception is logged and the dialog is returned unshown.
     */
    public AlertDialog standardAlertDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), onClickListener);

        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_standart, null);

        TextView twTitle = (TextView) dialoglayout.findViewById(R.id.dialog_standart_header);
        TextView twMsg = (TextView) dialoglayout.findViewById(R.id.dialog_standart_msg);

        twTitle.setText(title);
        twMsg.setText(message);

        alertDialog.setView(dialoglayout);
        alertDialog.setCancelable(false);

        try {
            alertDialog.show();
        }
        catch (Exception ex) {
            Logger.e(ex);
        }

        return alertDialog;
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

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false; otherwise the result is whether that network is connected
        // or connecting.
        return cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Turns the exception into an alert whose text comes from Util.getErrorMessage; nothing is
     * written to Logger here.
     */
    public void handleException(Exception e) {
        this.standardAlertDialog(getString(R.string.alert), Util.getErrorMessage(e, getActivity()), null);
    }

    /**
     * Yes/No dialog sending both buttons to one listener, which tells them apart by which. It is
     * non-cancelable, so the user must pick one, and exceptions from show() are logged.
     */
    public AlertDialog standardConfirmDialog(String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), onClickListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), onClickListener);

        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_standart, null);

        TextView twTitle = (TextView) dialoglayout.findViewById(R.id.dialog_standart_header);
        TextView twMsg = (TextView) dialoglayout.findViewById(R.id.dialog_standart_msg);

        twTitle.setText(title);
        twMsg.setText(message);

        alertDialog.setView(dialoglayout);
        alertDialog.setCancelable(false);

        try {
            alertDialog.show();
        }
        catch (Exception ex) {
            Logger.e(ex);
        }

        return alertDialog;
    }

    /**
     * Returns an unshown dialog built from dialog_order_taxi. The address field gets suggestions
     * from PlacesAutoCompleteAdapter, using the platform's one-line dropdown item layout.
     */
    public AlertDialog createInputAddressDialog(String title) {
        Activity act = this.getActivity();

        AlertDialog alertDialog = new AlertDialog.Builder(act).create();

        View dialoglayout = act.getLayoutInflater().inflate(R.layout.dialog_order_taxi, null);
        alertDialog.setView(dialoglayout);

        AutoCompleteTextView address = (AutoCompleteTextView) dialoglayout.findViewById(R.id.dialog_order_address);
        address.setAdapter(new PlacesAutoCompleteAdapter(act, android.R.layout.simple_dropdown_item_1line));

        RatingBar ratingBar = (RatingBar) dialoglayout.findViewById(R.id.dialog_order_ratingbar);
        // The starting rating is the app's minimum driver rating, held as a string, so "3.5" shows
        // 3.5 stars. Float.parseFloat throws NumberFormatException for non-numeric text and
        // NullPointerException for null, and either would escape this method.
        ratingBar.setRating(Float.parseFloat(QuadaRenApp.getInstance().getMinDriverRating()));
        // Clamps the rating to at least 1: a rating of 0.5 becomes 1.0, which fires this listener
        // once more and then stops.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                }
            }
        });

        return alertDialog;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code is also stored as the "request_code" extra so the launched activity can
        // read it.
        intent.putExtra("request_code", requestCode);
        super.startActivityForResult(intent, requestCode);
    }
}
