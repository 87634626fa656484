/*
 * Supplies autocomplete suggestions for typed place text. Its Filter fetches JSON predictions
 * through AppUtils.fetchPlacePredictions and keeps each one's description as a suggestion. On
 * publish, it shares the raw predictions with PickupDropoffFragment and EditLocationFragment
 * through their static fields.
 */
package com.tornelix.gw.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.tornelix.gw.fragments.EditLocationFragment;
import com.tornelix.gw.fragments.PickupDropoffFragment;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSuggestionAdapter extends ArrayAdapter implements Filterable {

	private ArrayList<String> suggestions = new ArrayList<String>();
	private ArrayList<JSONObject> predictions = new ArrayList<JSONObject>();
	
	public PlaceSuggestionAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	/**
	 * An out-of-range position yields an empty string instead of an exception.
	 */
	public String getSuggestion(int position) {
		String suggestion = "";
		try {
			suggestion = suggestions.get(position);
		}
		catch (IndexOutOfBoundsException ex) {}
		return suggestion;
	}
	
	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// Only constraints of 3 to 29 characters trigger a lookup. For example, "ab" or
				// null leaves values null and count 0. This method runs on Filter's worker thread.
				if (constraint != null && constraint.length() > 2 
										&& constraint.length() < 30) {
					ArrayList<String> found = new ArrayList<String>();
					predictions = AppUtils.fetchPlacePredictions(constraint.toString());

					for (JSONObject p: predictions) {
						try {
							// A prediction without a description key is skipped, so count can be
							// smaller than the number of predictions.
							found.add(p.getString("description"));
						} catch (JSONException e) {
							
						}
					}
					filterResults.values = found;
					filterResults.count = found.size();
				}
				return filterResults;
			}
			

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// predictions is handed on even when the lookup was skipped, so the fragments then
				// get the list from the last lookup that ran.
				PickupDropoffFragment.placePredictions = predictions;
				EditLocationFragment.predictions = predictions;
				// The new list replaces the shown one here, on the UI thread that reads it.
				if (results != null && results.values != null) {
					suggestions = (ArrayList<String>) results.values;
				}
				// With no results, the old suggestions stay in the list, but the view is
				// invalidated.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
			
		};
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return getSuggestion(position);
	}
	
}
