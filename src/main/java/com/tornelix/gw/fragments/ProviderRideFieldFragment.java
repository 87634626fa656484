/*
 * Builds an editable form of provider ride fields from the field definitions cached in RideCache,
 * fills it from values passed in the intent, and returns the edited values to the calling
 * activity. The host must be a ProviderRideFieldActivity, because onCreateView casts to it to
 * register activityResultListener. onActivityCreated loads the account, session token and field
 * definitions, reads the intent extras, sorts the fields by order and calls buildFields. Rows with
 * a nonzero input type are read-only text that a tap fills from ProviderRideFieldListActivity or
 * from a spinner, and rows with input type 0 are edited in place. Choices are matched back to rows
 * by tag name, and the save menu collects, validates and returns them.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.ProviderRideFieldActivity;
import com.tornelix.gw.activity.ProviderRideFieldListActivity;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.PickListItem;
import com.tornelix.gw.model.PickListResult;
import com.tornelix.gw.model.RideField;
import com.tornelix.gw.model.AccountData;
import com.tornelix.gw.model.ProviderRideField;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProviderRideFieldFragment extends Fragment {

	/**
	 * Returned by toString as the fragment's name.
	 */
	private final String screenName = "ProviderRideFieldFragment";
	private RideApiClient apiClient = null;
	private String sessionToken = null;
	private View rootView = null;
	private RideCache sessionManager = null;
	/**
	 * Field definitions from RideCache, sorted by order before buildFields runs; buildFields
	 * appends exactly one row per entry, so a row's index in fieldContainer is its index here.
	 */
	private ArrayList<ProviderRideField> rideFields = null;
	private LinearLayout fieldContainer = null;
	private Spinner pickSpinner = null;
	private ArrayAdapter<String> pickAdapter = null;
	/**
	 * Value views of the rows with a nonzero input type; each is tagged with its field's tag name,
	 * which is how pick results and collectValues find them.
	 */
	private ArrayList<TextView> textViews = null;
	/**
	 * Value views of the rows with input type 0, tagged with the field's tag name like textViews.
	 */
	private ArrayList<EditText> editTexts = null;
	/**
	 * Tag/value pairs: on input the "prfList" extra used to prefill rows, on output rebuilt by
	 * collectValues and returned under the same key.
	 */
	private ArrayList<RideField> fieldValues = null;
	private ArrayList<View> allViews = null;
	private ArrayList<PickListItem> pickOptions = null;
	/**
	 * Holder row last tapped for display type 2; the spinner listener writes the chosen label into
	 * the value view whose tag equals this row's tag.
	 */
	private View lastClickedView = null;
	private boolean viewOnly = false;
	private boolean fromBookRide = false;
	/**
	 * Cached account; getProviderFieldMode decides which rows can be edited and which trailing
	 * icon a row gets.
	 */
	private AccountData accessRights = null;

	public String toString(){
		return this.screenName;
	}
	
	/**
	 * buildFields adds one row per field in rideFields order, so a row's place among the rows
	 * indexes rideFields, whatever the orders are. Only rows with a nonzero input type get this
	 * listener.
	 */
	private View.OnClickListener fieldClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ProviderRideField selectedField = new ProviderRideField();
			// rows are added in rideFields order
			selectedField = rideFields.get(fieldContainer.indexOfChild(v));
			String tagName = selectedField.getTagName().toString();
			// Display types 0 and 1 open the list screen with request code 1357 through the
			// activity, so the result goes to the activity, and activityResultListener applies it
			// by the "tag_name" extra. Only type 0 passes the caption, which the list screen puts
			// in its title.
			switch( selectedField.getDisplayType()){
			case 0:
				Intent openFreeText = new Intent(getActivity(), ProviderRideFieldListActivity.class);
				openFreeText.putExtra("display_type", selectedField.getDisplayType());
				openFreeText.putExtra("tag_name", selectedField.getTagName());
				openFreeText.putExtra("caption", selectedField.getCaption());
				getActivity().startActivityForResult(openFreeText, 1357);
				break;
			case 1:
				Intent openPicker = new Intent(getActivity(), ProviderRideFieldListActivity.class);
				openPicker.putExtra("display_type", selectedField.getDisplayType());
				openPicker.putExtra("tag_name", selectedField.getTagName());
				getActivity().startActivityForResult(openPicker, 1357);
				break;
			case 2:
				// Call getUserRideFieldPickList to create a list dialog
				apiClient.getUserRideFieldPickList(getActivity(), pickCallback, "YOUR_API_KEY", sessionToken, tagName);
				lastClickedView = v;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs two passes over the definitions and returns false at the first failure after showing
	 * one dialog. The first pass rejects a required field whose collected value is exactly empty,
	 * and the second rejects a value that the field's regex does not match. It reads fieldValues,
	 * so collectValues must run first. Example: with regex "[0-9]{4}", "12a4" fails because
	 * String.matches needs the whole value to match, while "1234" passes.
	 */
	private boolean validateFields() {
		for (ProviderRideField field : rideFields) {
			if (field.isRequired()) {
				String tag = field.getTagName();
				for (RideField value : fieldValues) {
					if (value.getTagName() == tag && value.getValue().toString().equals("")) {
						AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "Please fill in a value for "+field.getCaption(), null);
						return false;
					}
				}
			}
		}
		for (ProviderRideField field : rideFields) {
			if (field.getRegex() != null && !field.getRegex().equals("")) {
				String tag = field.getTagName();
				for (RideField value : fieldValues) {
					if (value.getTagName() == tag) {
						if (!value.getValue().matches(field.getRegex())) {
							// If showing the field's own message throws a NullPointerException, a
							// generic message naming the caption is shown instead.
							try {
								AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), field.getRegexErrorMessage(), null);
							} catch (NullPointerException npe) {
								AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "Format of "+field.getCaption()+" is not valid", null);
							}
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Appends one horizontal holder row per field in rideFields order, with a vertical
	 * caption-and-value column followed by an optional trailing icon. Nothing is cleared first, so
	 * a second call would add a second set of rows and views. It needs the view lists, fieldValues
	 * and accessRights to be set, which onCreateView and onActivityCreated do before calling it.
	 */
	private void buildFields() {
		for (ProviderRideField field : rideFields) {
			String regexString = field.getRegex();
			// A nonzero input type gives a tappable read-only TextView row, and 0 gives an inline
			// EditText row.
			if (field.getInputType() != 0) {
				LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parameters.setMargins(0, 1, 0, 0);
				LinearLayout.LayoutParams modifiedParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// LayoutParams margins and the padding below are in pixels, not dp.
				modifiedParameters.setMargins(16, 4, 16, 2);
				LinearLayout.LayoutParams valueParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				valueParameters.setMargins(16, 4, 16, 2);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lparams.weight = 1;
				lparams.topMargin = 1;
				LinearLayout.LayoutParams xiconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				xiconParams.gravity = Gravity.CENTER_VERTICAL;
				xiconParams.weight = 0;
				xiconParams.rightMargin = 23;
				LinearLayout holderLayout = new LinearLayout(getActivity());
				holderLayout.setLayoutParams(parameters);
				holderLayout.setBackgroundResource(R.drawable.white_background);
				holderLayout.setOrientation(LinearLayout.HORIZONTAL);
				holderLayout.setBaselineAligned(true);
				holderLayout.setTag(field.getTagName());
				// The id is the field order, so equal orders give equal ids; the click listener
				// finds the field by child index, not by id.
				holderLayout.setId(field.getOrder());
				holderLayout.setOnClickListener(fieldClickListener);
				LinearLayout fieldLayout = new LinearLayout(getActivity());
				fieldLayout.setLayoutParams(lparams);
				fieldLayout.setBackgroundResource(R.drawable.white_background);
				fieldLayout.setOrientation(LinearLayout.VERTICAL);
				TextView captionText = new TextView(getActivity());
				if (field.isRequired()) {
					captionText.setTextColor(getResources().getColor(R.color.red));
				}				
				captionText.setLayoutParams(modifiedParameters);
				captionText.setGravity(Gravity.CENTER_VERTICAL);
				captionText.setText(field.getCaption());
				// getDimension returns pixels, hence COMPLEX_UNIT_PX.
				captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
				captionText.setPadding(0, 0, 0, 15);
				captionText.setTypeface(null, Typeface.BOLD);
				fieldLayout.addView(captionText);
				TextView valueText = new TextView(getActivity());
				valueText.setLayoutParams(valueParameters);
				valueText.setGravity(Gravity.CENTER_VERTICAL);
				valueText.setTextColor(Color.parseColor("#003366"));
				valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
				valueText.setPadding(20, 0, 0,12);
				valueText.setTypeface(null, Typeface.BOLD);
				valueText.setHint("optional");
				valueText.setTag(field.getTagName());
				if (field.isRequired()) {
					valueText.setHint("required");
				}
				// The default is set first so that a value passed in fieldValues for the same tag
				// overrides it. Example: default "A" and a passed value "B" show "B".
				if (field.getDefaultValue() != "" && field.getDefaultValue() != null) {
					valueText.setText(field.getDefaultValue());
				}
				// If several passed values share this tag, the last one wins. Entries whose tag is
				// null throw inside the try and are skipped.
				for (RideField value : fieldValues) {
					try {
						if (value.getTagName().equals(field.getTagName()) && value.getValue() != null) {
							valueText.setText(value.getValue());
						}
					}catch(NullPointerException npe) {
						// do nothing
					}
				}
				// Registering the view in textViews makes collectValues return its text and lets
				// pick results find it by tag.
				allViews.add(valueText);
				textViews.add(valueText);
				fieldLayout.addView(valueText);
				holderLayout.addView(fieldLayout);
				ImageView arrowView = new ImageView(getActivity());
				arrowView.setLayoutParams(xiconParams);
				arrowView.setImageResource(R.drawable.arrow);
				arrowView.setBaselineAlignBottom(true);
				// The arrow is added only for view-only field mode 0. If reading the field
				// mode throws, the arrow is added anyway.
				try {
					if (viewOnly && accessRights.getProviderFieldMode() == 0) {
						holderLayout.addView(arrowView);
					}
				} catch (Exception e) {
					holderLayout.addView(arrowView);
				}
				// One row per field, which keeps child indexes aligned with rideFields.
				fieldContainer.addView(holderLayout);
			} else {
				// Rows with input type 0 get no click listener; the value is typed straight into
				// the EditText.
				LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parameters.setMargins(0, 1, 0, 0);
				LinearLayout.LayoutParams modifiedParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				modifiedParameters.setMargins(16, 4, 16, 2);
				LinearLayout.LayoutParams valueParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				valueParameters.setMargins(16, 4, 16, 2);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lparams.weight = 1;
				lparams.topMargin = 1;
				LinearLayout.LayoutParams xiconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				xiconParams.gravity = Gravity.CENTER_VERTICAL;
				xiconParams.weight = 0;
				xiconParams.rightMargin = 23;
				LinearLayout holderLayout = new LinearLayout(getActivity());
				holderLayout.setLayoutParams(parameters);
				holderLayout.setBackgroundResource(R.drawable.white_background);
				holderLayout.setOrientation(LinearLayout.HORIZONTAL);
				holderLayout.setBaselineAligned(true);
				holderLayout.setTag(field.getTagName());
				holderLayout.setId(field.getOrder());
				LinearLayout fieldLayout = new LinearLayout(getActivity());
				fieldLayout.setLayoutParams(lparams);
				fieldLayout.setBackgroundResource(R.drawable.white_background);
				fieldLayout.setOrientation(LinearLayout.VERTICAL);
				TextView captionText = new TextView(getActivity());
				if (field.isRequired()) {
					captionText.setTextColor(getResources().getColor(R.color.red));
				}
				captionText.setLayoutParams(modifiedParameters);
				captionText.setGravity(Gravity.CENTER_VERTICAL);
				captionText.setText(field.getCaption());
				captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
				captionText.setTypeface(null, Typeface.BOLD);
				fieldLayout.addView(captionText);
				EditText valueText = new EditText(getActivity());
				valueText.setLayoutParams(valueParameters);
				valueText.setGravity(Gravity.CENTER_VERTICAL);
				valueText.setTextColor(Color.parseColor("#003366"));
				valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_location_data));
				valueText.setTypeface(null, Typeface.BOLD);
				valueText.setHint("optional");
				valueText.setTag(field.getTagName());
				valueText.setBackgroundColor(Color.TRANSPARENT);
				// Editing is turned off in view-only mode or at field mode 1, except when the
				// screen was opened from booking, where neither check applies.
				if (!fromBookRide) {
					if (viewOnly) {
						valueText.setEnabled(false);
						valueText.setFocusable(false);
					}
					if (accessRights.getProviderFieldMode() == 1) {
						valueText.setEnabled(false);
						valueText.setFocusable(false);
					}
				}
				// The regex only colours the text red while it does not match, and blue again once
				// it does; saving is blocked by validateFields, not here. Example: with regex
				// "[0-9]+", typing "12x" turns red and deleting the "x" turns it blue.
				if (regexString != null && !regexString.equals("")) {
					valueText.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
						}
						@Override
						public void afterTextChanged(Editable s) {
							if (valueText.getText().toString() != "" && !valueText.getText().toString().matches(regexString)) {
								valueText.setTextColor(getResources().getColor(R.color.red));
							} else {
								valueText.setTextColor(Color.parseColor("#003366"));
							}
						}
					});
				}
				if (field.isRequired()) {
					valueText.setHint("required");
				}
				// Same default-then-passed-value order as the other row kind.
				if (field.getDefaultValue() != "" && field.getDefaultValue() != null) {
					valueText.setText(field.getDefaultValue());
				}
				for (RideField value : fieldValues) {
					try {
						if (value.getTagName().equals(field.getTagName()) && value.getValue() != null) {
							valueText.setText(value.getValue());
						}
					}catch(NullPointerException npe) {
						// do nothing
					}
				}
				allViews.add(valueText);
				editTexts.add(valueText);
				fieldLayout.addView(valueText);
				holderLayout.addView(fieldLayout);
				// Clear icon: shown only when the row has text, and tapping it empties the text,
				// after which the watcher below hides the icon again.
				final ImageView xicon = new ImageView(getActivity());
				xicon.setLayoutParams(xiconParams);
				xicon.setImageResource(R.drawable.x_icon);
				xicon.setVisibility(View.GONE);
				if (valueText.getText().length() != 0) {
					xicon.setVisibility(View.VISIBLE);
				}
				xicon.setBaselineAlignBottom(true);
				xicon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						valueText.setText("");
					}
				});
				// The clear icon is added only for editable rows at field mode 0.
				if (!viewOnly && accessRights.getProviderFieldMode() == 0) {
					holderLayout.addView(xicon);
				}
				// Keeps the clear icon's visibility in step with whether the text is empty after
				// every edit.
				valueText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						xicon.setVisibility(View.VISIBLE);
						if (valueText.getText().length() == 0) {
							xicon.setVisibility(View.GONE);
						}
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
					}
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				fieldContainer.addView(holderLayout);
			}
		}
	}

	/**
	 * Rebuilds fieldValues from the views, all EditText rows first and then all TextView rows, so
	 * the output follows row kind rather than field order. Example: fields A (input 0), B (input
	 * 1) and C (input 0) give A, C, B. Empty rows give "" values, and pickOptions is emptied as
	 * well.
	 */
	private void collectValues() {
		fieldValues.clear();
		pickOptions.clear();
		for (EditText et : editTexts) {
			RideField rideField = new RideField();
			rideField.setTagName(et.getTag().toString());
			rideField.setValue(et.getText().toString());
			fieldValues.add(rideField);
		}
		for (TextView tv : textViews) {
			RideField rideField = new RideField();
			rideField.setTagName(tv.getTag().toString());
			rideField.setValue(tv.getText().toString());
			fieldValues.add(rideField);
		}
	}

	/**
	 * The lists start empty here; onActivityCreated later replaces fieldValues and pickOptions when the intent
	 * carries them. lastClickedView starts as a blank View with no tag, so a spinner selection
	 * before any row is tapped matches no row.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the current fragment name as a Crashlytics key for crash reports.
		Crashlytics.setString("Current Fragment", "ProviderRideFieldFragment");
		((ProviderRideFieldActivity) getActivity()).setListener(activityResultListener);
		rootView = inflater.inflate(R.layout.provider_fields_layout, null);
		fieldContainer = (LinearLayout) rootView.findViewById(R.id.llPFMain);
		pickSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
		fieldValues = new ArrayList<RideField>();
		allViews = new ArrayList<View>();
		pickOptions = new ArrayList<PickListItem>();
		textViews = new ArrayList<TextView>();
		editTexts = new ArrayList<EditText>();
		lastClickedView = new View(getActivity());
		// Placeholder until onActivityCreated loads the cached account.
		accessRights = new AccountData();
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only calls super; pick results come through activityResultListener, because the activity
		// starts the list screen.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Shown because onActivityCreated calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_save:
			// Collecting must come before validating, because validateFields reads fieldValues. On
			// success the activity finishes with RESULT_OK and "prfList"; on failure it stays open
			// with the dialog shown.
			collectValues();
			if (validateFields()) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("prfList", fieldValues);
				Intent returnIntent = new Intent();
				returnIntent.putExtras(bundle);
				getActivity().setResult(Activity.RESULT_OK,returnIntent);     
				getActivity().finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the previous options, then does nothing further when getActivity() returns null. Result code
	 * 999 with a PickListResult adds its items, and any other response type adds one blank item.
	 * Any other code leaves the spinner empty.
	 */
	private RideApiClient.ResultCallback pickCallback = new RideApiClient.ResultCallback() {
		public void onResult(ApiResponse apiResponse) {
			// The labels are sorted for display independently of pickOptions, so a selection is
			// read back by its text, not by its position.
			ArrayList<String> labels = new ArrayList<String>();
			if (pickOptions != null) {
				pickOptions.clear();
			}
			if (getActivity()!= null){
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
				for (PickListItem pilistitem : pickOptions){
					labels.add(pilistitem.getLabel());
				}
				Collections.sort(labels);
				pickAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, labels);
				pickAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				pickSpinner.setAdapter(pickAdapter);
				// Each response replaces the spinner's adapter and listener, so only the latest
				// pick list and listener are active.
				pickSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {		
					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						if (lastClickedView != null) {
							for (EditText et : editTexts) {
								if (et.getTag().equals(lastClickedView.getTag())) {
									et.setText("here");
								}
							}
							// The selected label is written into the TextView whose tag equals the
							// tapped row's tag.
							for (TextView tv : textViews) {
								if (tv.getTag().equals(lastClickedView.getTag())) {
									String text = (String)pickSpinner.getSelectedItem();
									tv.setText(text);
								}
							}
						}
					}				
					@Override
					public void onNothingSelected(AdapterView<?> parentView) {				
					}				
				});
				// Opens the dropdown as soon as the options arrive, with no second tap needed.
				pickSpinner.performClick();
			}
		}
	};
	
	/**
	 * Called by the host activity with the list screen's result. On RESULT_OK it puts the "value"
	 * extra into every TextView whose tag equals "tag_name" and resets its colour. Any other
	 * result code, or a missing tag, changes nothing.
	 */
	private ProviderRideFieldActivity.ResultListener activityResultListener = new ProviderRideFieldActivity.ResultListener() {
		@Override
		public void onResult(int requestCode, int resultCode, Intent data) {
			if(resultCode == Activity.RESULT_OK){
				String selectedTag = data.getStringExtra("tag_name");
				if (selectedTag != null) {
					for (TextView tv : textViews) {
						try{
							if (tv.getTag().equals(selectedTag)) {
								String text = data.getStringExtra("value");
								tv.setText(text);
								tv.setTextColor(Color.parseColor("#003366"));
							}
						} catch (NullPointerException e) {
							// Shown for each view in the loop whose check throws, so one result
							// can raise more than one dialog.
							AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), "Value was not saved", null);
						}
					}
				}
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no stored SESSION_TOKEN the token is "", and that is what the pick-list request
		// sends.
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		apiClient = RideApiClient.getInstance();
		sessionManager = RideCache.getInstance(getActivity());
		// Must come before buildFields, which reads getProviderFieldMode for every row.
		accessRights = sessionManager.getAccount();
		sessionToken = prefs.getString("SESSION_TOKEN", "");
		setHasOptionsMenu(true);
		rideFields = sessionManager.getProviderRideFields();		
		try {
			// The title extra is optional; missing extras or a missing title throw a
			// NullPointerException that is caught, leaving the title unchanged.
			String title = getActivity().getIntent().getExtras().get("title").toString();
			getActivity().setTitle(title);
		} catch (NullPointerException npe) {
			// Do nothing
		}
		Bundle b = getActivity().getIntent().getExtras();
		// hasExtra guards each read, so when there are no extras at all the null bundle b is never
		// used.
		if (getActivity().getIntent().hasExtra("prfList")) {
			fieldValues = (ArrayList<RideField>) b.getSerializable("prfList");
		}
		if (getActivity().getIntent().hasExtra("prfPickList")) {
			pickOptions = (ArrayList<PickListItem>) b.getSerializable("prfPickList");
		}
		if (getActivity().getIntent().hasExtra("isOnlyViewRide")) {
			// The extras are stored as Boolean objects and unboxed here.
			viewOnly = (Boolean)b.getSerializable("isOnlyViewRide");
		}
		if (getActivity().getIntent().hasExtra("isFromBookRide")) {
			fromBookRide = (Boolean)b.getSerializable("isFromBookRide");
		}
		// Sorts ascending by order; Collections.sort is stable, so fields with equal order keep
		// their cached order. Example: orders 3, 1, 2 become 1, 2, 3.
		Collections.sort(rideFields, new Comparator() {
			public int compareRideFields(ProviderRideField d1, ProviderRideField d2) {
				return Double.compare(d1.getOrder(), d2.getOrder());
			}				
			@Override
			public int compare(Object object1, Object object2) {
				return compareRideFields((ProviderRideField) object1, (ProviderRideField) object2);
			}
		});	
		// Runs last, once the account, intent values and sort order are all in place.
		buildFields();
	}
}
