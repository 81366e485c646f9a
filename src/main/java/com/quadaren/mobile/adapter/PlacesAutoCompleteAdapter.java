package com.quadaren.mobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.util.Logger;
import com.quadaren.mobile.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Offers the street names that the place autocomplete service gives for the typed text. The
 * filter runs off the UI thread.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private ArrayList<String> mResultList = new ArrayList<String>();

	public PlacesAutoCompleteAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public int getCount() {
		return mResultList.size();
	}

	@Override
	public String getItem(int index) {
		return mResultList.get(index);
	}

	private static ArrayList<String> autocomplete(String input) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			String json = Util.httpGet(QuadaRenApp.getInstance().getMapsUrl()
					+ "/maps/api/place/autocomplete/json?sensor=false&language=ru&input="
					+ URLEncoder.encode(input, "UTF-8"));
			JSONArray predictions = new JSONObject(json).getJSONArray("predictions");
			for (int i = 0; i < predictions.length(); i++) {
				resultList.add(predictions.getJSONObject(i).getString("description"));
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return resultList;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					ArrayList<String> list = autocomplete(constraint.toString());
					filterResults.values = list;
					filterResults.count = list.size();
				}
				return filterResults;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					mResultList = (ArrayList<String>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
