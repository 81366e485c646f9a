/*
 * Looks up a human-readable place name for a map point and fills it into a text field inside a
 * dialog. getLocationInfo runs on the background thread, fetches the geocode JSON for the point
 * and returns null on network failure, or an empty object when parsing fails. doInBackground takes
 * the first address component's long name from that JSON, or null. onPostExecute runs on the UI
 * thread and either sets that text or shows a failure toast.
 */
package com.quadaren.mobile.tasks;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressTask extends AsyncTask<LatLng, Void, String> {
	
	/**
	 * Dialog that holds the target field and also supplies the context for the failure toast.
	 */
	private AlertDialog mDialog;
	/**
	 * View id looked up inside mDialog once the result arrives.
	 */
	private final int mTextViewId;
	
	private static final String LOG_TAG = "GetAddressTask";
	
	public GetAddressTask(AlertDialog dialog, int textViewId){
		super();
		mDialog = dialog;
		mTextViewId = textViewId;
	}

	private static JSONObject getLocationInfo(LatLng point) {   
        // Locale.US keeps the decimal separator a dot on any device locale, and %f prints six
        // decimals, so 55.75, 37.62 becomes "55.750000,37.620000".
        String requestUrl = String.format(Locale.US, "%s%f,%f%s", QuadaRenApp.getInstance().getMapsUrl() + "/maps/api/geocode/json?latlng=", point.latitude, point.longitude, "&sensor=false&language=ru");
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Reads the whole body into jsonResults in 1024-char chunks, decoding with the
            // platform default charset.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
          Log.e(LOG_TAG, "Error processing Places API URL", e);
          // Null tells doInBackground that no response was read.
          return null;
        } catch (IOException e) {
          Log.e(LOG_TAG, "Error connecting to Places API", e);
          return null;
        } finally {
            if (conn != null) {
              conn.disconnect();
            }
        }
        
        // On a parse failure the empty object is returned rather than null, so res.get("results")
        // in doInBackground throws JSONException and the result becomes null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(jsonResults.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject ;
    }
	
	@Override
	protected String doInBackground(LatLng ...params) {
		String result = null;
		JSONObject res = getLocationInfo(params[0]);
		if(res!=null){
			// Take the long name of the first address component of the first result
			JSONArray results;
			try {
				results = (JSONArray) res.get("results");
				// Zero results makes getJSONObject(0) throw, which ends in a null result and the
				// toast.
				JSONObject jsonZero = results.getJSONObject(0);
				JSONArray address_components =  jsonZero.getJSONArray("address_components"); 
				result = address_components.getJSONObject(0).getString("long_name");
			}catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			
		}
		
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// isEmpty treats both null and "" as failure.
		if(!TextUtils.isEmpty(result)){
			View v = mDialog.findViewById(mTextViewId);
			// The check is also false when no view has mTextViewId, and then nothing happens.
			if(v instanceof AutoCompleteTextView){
				((AutoCompleteTextView)v).setText(result);
			}
		}else{
			Toast.makeText(mDialog.getContext(), R.string.order_taxi_fail_get_address, Toast.LENGTH_LONG).show();
		}
	}

}
