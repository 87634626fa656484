/*
 * A ride review form built from the review settings of the cached account. Each review section
 * becomes its own list inside a container, with one row per item showing a title, a rating bar and
 * a clear button, and each row's rating stored in a parallel answers list held by that section's
 * adapter. The save menu item gathers every section's answers into a request and submits it with
 * the session token from shared preferences; the callback closes the activity on success or shows
 * a dialog otherwise. onCreateView loads the settings and finds the container, and
 * onActivityCreated then builds the lists from them, so collectSections has nothing to read until
 * that has run.
 */
package com.tornelix.gw.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.components.ExpandableHeightListView;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.ReviewAnswer;
import com.tornelix.gw.model.ReviewItem;
import com.tornelix.gw.model.ReviewPayloadSection;
import com.tornelix.gw.model.ReviewSection;
import com.tornelix.gw.model.RideReviewData;
import com.tornelix.gw.model.RideReviewRequest;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideApiClient.ResultCallback;
import com.tornelix.gw.util.RideCache;

import java.util.ArrayList;
import java.util.List;

public class ReviewRideFragment extends Fragment {
	private RideApiClient apiClient = null;
	private View rootView = null;
	private LinearLayout sectionContainer = null;
	private RideCache rideManager = null;
	private ListView sectionList = null;
	private String sessionToken = "";
	private ArrayList<ReviewSection> reviewSections = null;
	private int sectionIndex = 0;
	private List<String> extraTags = new ArrayList<String>();
	private ArrayList<Integer> ratingValues = new ArrayList<Integer>();
	private RideReviewData rideData = null;
	/**
	 * Reservation number from the launching intent's RES_NO extra, or null when the extra is
	 * absent.
	 */
	String resNo = "";
	
	private ResultCallback submitCallback = new ResultCallback() {
		@Override
		public void onResult(ApiResponse response) {
			// On success a toast is shown and the activity closes; on failure the screen stays
			// open.
			if (response.getCode() == 999) {
				AppUtils.showToast(getActivity(), "Ride Review successfully submitted");
				getActivity().finish();
			}
			else if ((response.getMessage() == null) || (response.getMessage().trim().length() == 0)) {
				AppUtils.showMessageDialog(getActivity(), "Submit Ride Review", "An error occured", null);
			}
			else {
				AppUtils.showMessageDialog(getActivity(), "Submit Ride Review", response.getMessage(), null);
			}
		}	
	};
	
	/**
	 * Builds one payload section per list, in the order the lists were added, with the id taken
	 * from the list's tag and the answers from its adapter in item order. An exception stops the
	 * loop and returns the sections gathered so far, e.g. an empty list when the lists were never
	 * built.
	 */
	private ArrayList<ReviewPayloadSection> collectSections() {
		ArrayList<ReviewPayloadSection> collected = new ArrayList<ReviewPayloadSection>();
		try {
			for (ExpandableHeightListView list : reviewListViews) {
				ReviewPayloadSection section = new ReviewPayloadSection();
				section.setSectionId(list.getTag().toString());
				ReviewAdapter adapter = (ReviewAdapter) list.getAdapter();	
				for (ReviewAnswer answer : adapter.answers) {
					section.addAnswer(answer);
				}	
				collected.add(section);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return collected;
	}
	
	/**
	 * Filled in onActivityCreated and read by collectSections; null before that.
	 */
	ArrayList<ExpandableHeightListView> reviewListViews;
	
	/**
	 * The request is rebuilt on each save from the current answers, so saving twice sends the
	 * latest ratings.
	 */
	private void submitReview() {
		RideReviewRequest reviewRequest = new RideReviewRequest();
		reviewRequest.setApiKey("YOUR_API_KEY");
		reviewRequest.setSessionToken(sessionToken);
		reviewRequest.setReservationNumber(resNo);
		reviewRequest.setSections(collectSections());
		apiClient.submitRideRatings(getActivity(), submitCallback, reviewRequest, "YOUR_API_KEY", sessionToken);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = RideApiClient.getInstance();
        Crashlytics.setString("Current Fragment", "ReviewRideFragment");
        rideManager = RideCache.getInstance(getActivity());
        // Review settings may be null; the title fallback and the section check in
        // onActivityCreated both handle that case.
        rideData = rideManager.getAccount().getReviewSettings();

        // A null rideData makes this call throw, which lands in the fallback title.
        try {
        	getActivity().setTitle(rideData.getButtonTitle());
		} catch (Exception e) {
			getActivity().setTitle("Ride Review");
		}
        rootView = inflater.inflate(R.layout.ride_review, null);
        sectionContainer = (LinearLayout) rootView.findViewById(R.id.llMain);
        sectionList = (ListView) rootView.findViewById(R.id.lvRideReviewSection);
        return rootView;
    }
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save:
			submitReview();
			break;
		default:
			break;
		}
		// The superclass result is returned even after saving, so the save item is not reported as
		// consumed here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// An empty token is used when none is stored.
		SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
		sessionToken = prefs.getString("SESSION_TOKEN", "");
		reviewSections = new ArrayList<ReviewSection>();
		// A ride with no review data, or none for its sections, keeps the empty list.
		if (rideData != null && rideData.getSections() != null)
			reviewSections = rideData.getSections();
		resNo = getActivity().getIntent().getStringExtra("RES_NO");

		ExpandableHeightListView l;
		ReviewAdapter adapter = null;
		reviewListViews = new ArrayList<ExpandableHeightListView>();

		// one expanded list per review section, each tagged with its section id
		for (ReviewSection s : reviewSections) {
			l = new ExpandableHeightListView(getActivity());
			// New lists copy the layout params of the list view found in the layout.
			l.setLayoutParams(sectionList.getLayoutParams());
			// This tag is the section id that collectSections later reads back.
			l.setTag(s.getId());
			adapter = new ReviewAdapter(getActivity(), R.layout.item_ride_review);
			// setItems creates one answer per item in the same order, which lets a row's position
			// index both lists.
			adapter.setItems(s.getItems());
			l.setAdapter(adapter);
			l.setExpanded(true);
			reviewListViews.add(l);
			sectionContainer.addView(l);
		}
	}

	/**
	 * Keeps its own items and answers instead of ArrayAdapter's storage, so getCount and getItem
	 * are overridden to read them. The holder and convertView fields are overwritten by every
	 * bindView call, so they only describe the row being bound at that moment.
	 */
	private class ReviewAdapter extends ArrayAdapter {
	    private LayoutInflater inflater = null;
	    private ArrayList<ReviewItem> items = null;
	    public ArrayList<ReviewAnswer> answers = null;
	    private ViewHolder holder = null;
	    private View convertView = null;
	    private int layoutResId = 0;

	    /**
	     * A new row is inflated and given a holder in its tag; a recycled row gets its holder back
	     * from that tag. The title, click listener and rating listener are then rebound to this
	     * position.
	     */
	    public View bindView(final int position, View convertView, ViewGroup parent, boolean dropDown) {
			this.convertView = convertView;
			try {
				if (this.convertView == null) {
					holder = new ViewHolder();
					this.convertView = inflater.inflate(layoutResId, null);
					holder.title = (TextView) this.convertView.findViewById(R.id.tvTitle);
					holder.clearButton = (ImageButton) this.convertView.findViewById(R.id.btnClear);
					holder.ratingBar = (RatingBar) this.convertView.findViewById(R.id.rbRatingBar);
					// The holder field has moved on by the time a click arrives, so the button
					// carries its own row's holder in its tag.
					holder.clearButton.setTag(holder);
					try {
						// Tint failures are only printed and the row still binds with the default
						// stars.
						DrawableCompat.setTint(holder.ratingBar.getProgressDrawable(), Color.parseColor("#E6C200"));
					} catch (Exception e) {
						e.printStackTrace();
					}	
					this.convertView.setTag(holder);
				} else {
					holder = (ViewHolder) this.convertView.getTag();
				}	
				holder.title.setText(getReviewItem(position).getTitle());
				holder.clearButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						try {
							holder = (ViewHolder) v.getTag();
				            // Setting the rating fires the row's change listener, which stores 0
				            // as that item's answer.
				            holder.ratingBar.setRating(0);
						} catch (Exception e) {
							e.printStackTrace();
						}	
			            		      
					}
				});
				holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						// The float is cast to int, so a half-star value such as 3.5 is stored as
						// 3.
						answers.get(position).setRating((int) rating);
					}
				});
				// A recycled row shows this item's stored answer, not the stars of the item it showed
				// before; the listener is set first so the old row's item keeps its own answer.
				holder.ratingBar.setRating(answers.get(position).getRating());
			} catch (NullPointerException e) { }
			// Returns the row inflated or recycled above, now bound to this position.
			return this.convertView;
		}

	    public ReviewAdapter(Context context, int layoutResId) {
			super(context, layoutResId);
			items = new ArrayList<ReviewItem>();
			answers = new ArrayList<ReviewAnswer>();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutResId = layoutResId;
		}

		public ReviewItem getReviewItem(int position) {
			return items.get(position);
		}
		
		/**
		 * Answers are appended rather than replaced, one per item; each adapter here gets a single
		 * call.
		 */
		public void setItems(ArrayList<ReviewItem> items) {
			this.items = items;
			for (ReviewItem i : items) {
				ReviewAnswer r = new ReviewAnswer();
				r.setItemId(i.getId());
				answers.add(r);
			}
			notifyDataSetChanged();
		}

	    @Override
	    public int getCount() {
	        return items.size();
	    }

	    /**
	     * The drop-down view uses the same binding as the normal row.
	     */
	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        return bindView(position, convertView, parent, false);
	    }

	    @Override
	    public Object getItem(int position) {
	        return getReviewItem(position);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return bindView(position, convertView, parent, true);
	    }
	    
	    public class ViewHolder {
	    	public TextView title;
			public ImageButton clearButton;
			public RatingBar ratingBar;
	    }
	}
}
