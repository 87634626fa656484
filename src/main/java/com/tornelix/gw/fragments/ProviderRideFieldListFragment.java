/*
 * Shows the pick list for one ride field and returns the chosen label to the screen that opened
 * it. onActivityCreated reads the tag name, caption and display type from the intent, sets the
 * title and requests the list. responseCallback stores the items and, whichever display type it
 * has, ends in populateList, which shows the labels sorted. A tap finishes the activity with
 * RESULT_OK and the extras "value", "tag_name", "prfPickList" and "prfList".
 */
package com.tornelix.gw.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.PickListItem;
import com.tornelix.gw.model.PickListResult;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.util.RideApiClient;

import java.util.ArrayList;
import java.util.Collections;

public class ProviderRideFieldListFragment extends Fragment {
	
	private final String screenName = "ProviderRideFieldListFragment";
	private View rootView = null;
	private RideApiClient apiClient = null;
	private String sessionToken = null;
	private ArrayAdapter<String> listAdapter = null;
	private ArrayList<PickListItem> pickOptions = null;
	private ArrayList<RideField> fieldValues = null;
	private int displayType = 0;
	private String tagName = "";
	private String caption = "";
	private ArrayList<String> labels = null;
	private ListView listView = null;
	private TextView emptyView = null;
	
	public String toString(){
		return this.screenName;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.list_view, null);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		emptyView = (TextView) rootView.findViewById(R.id.emptyResults);
		fieldValues = new ArrayList<RideField>();
		return rootView;
	}

	protected void refresh() {
		populateList();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		apiClient = RideApiClient.getInstance();
		
		try {
			// Any missing piece throws a NullPointerException that resets tagName to "" and
			// displayType to 0. A missing "display_type" also throws when the null Integer is
			// unboxed, so tagName is reset even after it was read.
			tagName = (String) getActivity().getIntent().getExtras().get("tag_name");
			caption = (String) getActivity().getIntent().getExtras().get("caption");
			displayType = (Integer) getActivity().getIntent().getExtras().get("display_type");
		} catch (NullPointerException e) {
			displayType = 0;
			tagName = "";
		}
		getActivity().setTitle("Select "+caption);
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		sessionToken = prefs.getString("SESSION_TOKEN", "");
		pickOptions = new ArrayList<PickListItem>();
		
		apiClient.getUserRideFieldPickList(getActivity(), responseCallback, "YOUR_API_KEY", sessionToken, tagName);	
		// populateList fills this adapter, so the response has to arrive after this line has run.
		listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
	}
	
	/**
	 * Each call appends a RideField holding the item's id, label and tag to fieldValues without
	 * clearing it first; the labels alone are sorted for display.
	 */
	private void populateList() {
		labels = new ArrayList<String>();
		for (PickListItem pl : pickOptions) {
			RideField rf = new RideField();
			labels.add(pl.getLabel());
			rf.setPickListId(pl.getId());
			rf.setValue(pl.getLabel());
			rf.setTagName(tagName);
			fieldValues.add(rf);
		}
		Collections.sort(labels);
		listAdapter.addAll(labels);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setEmptyView(emptyView);
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// Returns the tapped row's own text rather than looking up by position, so the sorting
			// of labels does not affect which value is returned.
			TextView tv = (TextView) v;
			Bundle pickListBundle = new Bundle();
			pickListBundle.putSerializable("prfPickList", pickOptions); 
			Bundle fieldsBundle = new Bundle();
			fieldsBundle.putSerializable("prfList", fieldValues);
			Intent returnIntent = new Intent();
			returnIntent.putExtra("value", tv.getText());
			returnIntent.putExtra("tag_name", tagName);
			returnIntent.putExtras(pickListBundle);
			returnIntent.putExtras(fieldsBundle);
			getActivity().setResult(getActivity().RESULT_OK,returnIntent);      
			getActivity().finish();
		}
	};
	
	private RideApiClient.ResultCallback responseCallback = new RideApiClient.ResultCallback() {
		public void onResult(ApiResponse apiResponse) {
			if (getActivity() != null) {
				if (pickOptions == null) {
					pickOptions = new ArrayList<PickListItem>();
				}
				if(apiResponse.getCode() == 999){
					// collect the returned pick list items
					if (apiResponse instanceof PickListResult) {
						PickListResult returnedResults = (PickListResult) apiResponse;
						if (returnedResults.getItems().size() > 0) {
							pickOptions.addAll(returnedResults.getItems());
						}
					} else {
						// unexpected return type creating new empty object for adapter
						PickListItem newListItem = new PickListItem();
						pickOptions.add(newListItem);
					}
				}
				// Both branches end in populateList, because refresh only calls it.
				if (displayType == 0){
					populateList();
				} else {
					refresh();
				}
			}
		}
	};

}
