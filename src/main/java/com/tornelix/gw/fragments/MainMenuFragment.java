/*
 * Builds the main menu screen by handing a fixed list of MenuEntry rows to MainMenuAdapter and
 * showing it in a ListView. The list is filled once in a static initializer and shared by every
 * instance, so the row order on screen is the order of the add calls below.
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
import com.tornelix.gw.adapter.MainMenuAdapter;
import com.tornelix.gw.model.MenuEntry;

import java.util.ArrayList;

/**
 * Main menu list. A row tap passes the row position to MainMenuActivity.openMenuItem, which reads
 * the title of menuItems at that position, so the adapter shows this same list in this order and
 * every title is one that openMenuItem matches.
 */
public class MainMenuFragment extends Fragment {

	/**
	 * The same string is set as the Crashlytics current-screen value and returned by toString().
	 */
	private final String tag = "MainMenuFragment";

	/**
	 * Filled once when the class loads. Appending an entry adds a row at the end without moving
	 * the positions of the rows before it.
	 */
	public static ArrayList<MenuEntry> menuItems = new ArrayList<MenuEntry>();

	static {
		// Every entry gets the same colour string and an empty last field. Only the title and the
		// third string differ from row to row.
		menuItems.add(new MenuEntry("New Reservation", "#000000", "menu_new_reservation", ""));
		menuItems.add(new MenuEntry("Active Reservations", "#000000", "menu_active_reservations", ""));
		menuItems.add(new MenuEntry("Past Reservations", "#000000", "menu_past_reservations", ""));
		menuItems.add(new MenuEntry("Rates", "#000000", "menu_rates", ""));
		menuItems.add(new MenuEntry("Locate My Driver", "#000000", "menu_locate_driver", ""));
		menuItems.add(new MenuEntry("Settings", "#000000", "menu_settings", ""));
		menuItems.add(new MenuEntry("Company Info", "#000000", "menu_company_info", ""));
		menuItems.add(new MenuEntry("Contact Us", "#000000", "menu_contact_us", ""));
		menuItems.add(new MenuEntry("Find A Car", "#000000", "menu_find_car", ""));
	}

	private View rootView = null;
	private ListView menuList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Crashlytics.setString("Current Fragment", tag);
		// The view is inflated with a null parent, so the root layout's own layout_ attributes are
		// not applied against a container.
		rootView = inflater.inflate(R.layout.main_menu, null);
		menuList = (ListView) rootView.findViewById(R.id.lvMainMenu);
		menuList.setAdapter(new MainMenuAdapter(getActivity(), menuItems, getResources()));
		return rootView;
	}

	@Override
	public String toString() {
		return tag;
	}
}
