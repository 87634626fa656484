/*
 * Fills its list in onActivityCreated rather than onCreateView because the title and the row
 * colours need the host activity; onCreateView only inflates the layout and keeps the ListView
 * reference that the later step fills. The guest flag is read once per creation, so signing in
 * while this screen stays open does not recolour the rows.
 */
package com.tornelix.gw.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.adapter.SettingsAdapter;
import com.tornelix.gw.model.MenuEntry;
import com.tornelix.gw.util.AppUtils;

import java.util.ArrayList;

/**
 * Settings list. A row tap passes the row position to SettingsActivity.navigateTo, so the rows are
 * in its order: 0 profile, 1 change password, 2 favourite locations, 3 payment methods. Rows 2 and
 * 3 open nothing for a guest (AppUtils.loggedInAsGuest) and are shown greyed for one.
 */
public class SettingsFragment extends Fragment {

	/**
	 * Used both as the Crashlytics screen value and as the result of toString.
	 */
	private final String tag = "SettingsFragment";

	private View rootView = null;
	private ListView settingsList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Crashlytics.setString("Current Fragment", tag);
		rootView = inflater.inflate(R.layout.settings, null);
		settingsList = (ListView) rootView.findViewById(R.id.lvSettings);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.settings);

		// Only the colour changes for a guest; all four rows are still added, so the row positions
		// stay the same for both kinds of user.
		String memberColor = AppUtils.loggedInAsGuest ? "#A0A0A0" : "#000000";
		// Adding, removing or reordering an entry shifts the position that every later row sends
		// on a tap.
		ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();
		items.add(new MenuEntry(getString(R.string.info_general), "#000000", "settings_general", getString(R.string.settings_general_snippet)));
		items.add(new MenuEntry(getString(R.string.change_password), "#000000", "settings_change_password", getString(R.string.settings_change_password_snippet)));
		items.add(new MenuEntry(getString(R.string.favorite_locations), memberColor, "settings_favorite_locations", getString(R.string.settings_favorite_locations_snippet)));
		items.add(new MenuEntry(getString(R.string.my_payment_methods), memberColor, "settings_payment_methods", getString(R.string.settings_payment_methods_snippet)));
		settingsList.setAdapter(new SettingsAdapter(getActivity(), items, getResources()));
	}

	@Override
	public String toString() {
		return tag;
	}
}
