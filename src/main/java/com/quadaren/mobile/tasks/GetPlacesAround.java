/*
 * Finds places within 100 of a map point and offers their names as suggestions in an autocomplete
 * field. doInBackground builds the place-search URL, reads the JSON reply and turns each entry of
 * "results" into a Place with name, id and coordinates. It returns null when the request fails. A
 * JSON error returns whatever list was built so far. onPostExecute, on the UI thread, replaces the
 * field's adapter with the place names when a list came back.
 */
package com.quadaren.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.model.LatLng;
import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.model.Place;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlacesAround extends AsyncTask<LatLng, Void, ArrayList<Place>>{
	/**
	 * Target field for the suggestions; it may be null, and onPostExecute checks for that.
	 */
	private AutoCompleteTextView mRemark;
	private static final String LOG_TAG = "GetPlacesAround";
	
	public GetPlacesAround(AutoCompleteTextView remark){
		super();
		mRemark = remark;
	}
	
	@Override
	protected ArrayList<Place> doInBackground(LatLng... params) {
		HttpURLConnection conn = null;
	    StringBuilder jsonResults = new StringBuilder();
	    ArrayList<Place> resultList = null ;
	    try {
	      LatLng pos = params[0];
	      StringBuilder sb = new StringBuilder(QuadaRenApp.getInstance().getMapsUrl() + "/maps/api/place/search/json?");
	      sb.append("sensor=false&key=YOUR_API_KEY");
	      // Coordinates are concatenated with Double.toString, so 55.75 stays "55.75" with a dot
	      // whatever the locale.
	      sb.append("&location=" + pos.latitude + "," + pos.longitude);
	      sb.append("&radius="+100);
	      sb.append("&language="+"ru");
	      
	      URL url = new URL(sb.toString());
	      conn = (HttpURLConnection) url.openConnection();
	      InputStreamReader in = new InputStreamReader(conn.getInputStream());

	      // Load the results into a StringBuilder
	      int read;
	      char[] buff = new char[1024];
	      while ((read = in.read(buff)) != -1) {
	        jsonResults.append(buff, 0, read);
	      }
	    } catch (MalformedURLException e) {
	      Log.e(LOG_TAG, "Error processing Places API URL", e);
	      // resultList is still null here, so onPostExecute leaves the field alone.
	      return resultList;
	    } catch (IOException e) {
	      Log.e(LOG_TAG, "Error connecting to Places API", e);
	      return resultList;
	    } finally {
	      // The finally block runs after both early returns, so the connection is always released.
	      if (conn != null) {
	        conn.disconnect();
	      }
	    }

	    try {
	      // Create a JSON object hierarchy from the results
	      JSONObject jsonObj = new JSONObject(jsonResults.toString());
	      // A missing "results" array throws before the list exists, so null is returned.
	      JSONArray predsJsonArray = jsonObj.getJSONArray("results");

	      // Extract the Place information from the JSON object
	      resultList = new ArrayList<Place>(predsJsonArray.length());
	      
	      // Each entry needs name, id and geometry.location.lat/lng. If one is missing or
	      // mistyped, the loop stops and the places parsed before it are kept.
	      for (int i = 0; i < predsJsonArray.length(); i++) {
	        Place pl = new Place();
	        pl.name = predsJsonArray.getJSONObject(i).getString("name");
	        pl.id = predsJsonArray.getJSONObject(i).getString("id");			        
	        JSONObject locObj = predsJsonArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
	        pl.Lat = locObj.getDouble("lat");
	        pl.Long = locObj.getDouble("lng");

	        resultList.add(pl);
	      }
	    } catch (JSONException e) {
	      Log.e(LOG_TAG, "Cannot process JSON results", e);
	    }

	    return resultList;
	}
	
	@Override
	protected void onPostExecute(ArrayList<Place> result) {
		// An empty list still installs an empty adapter, which clears earlier suggestions, while
		// null keeps them.
		if(mRemark!=null && result!=null){
			ArrayList<String> orients = new ArrayList<String>();
			for(Place pl:result){
				orients.add(pl.name);
			}
			// Uses the application context and one autocomplite_address_item row per place name.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(QuadaRenApp.getInstance().getApplicationContext(), R.layout.autocomplite_address_item, orients);
			mRemark.setAdapter(adapter);
		}
		super.onPostExecute(result);
	}
	

}
