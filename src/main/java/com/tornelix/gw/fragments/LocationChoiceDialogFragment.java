/*
 * Shows the favorite location labels as a single-choice list and reports the checked index to the
 * listener when OK is pressed. Labels are built once in the two-argument constructor, and the
 * preselected row comes from the "position" argument, so callers must set arguments. When the
 * framework rebuilds the dialog through the empty constructor, it has no listener and dismisses
 * itself in onCreate.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.model.Location2;

import java.util.List;

@SuppressLint("ValidFragment")
public class LocationChoiceDialogFragment extends DialogFragment {
	
	private OnLocationChosenListener listener = null;
	private List<Location2> favorites = null;
	private String[] locationNames = null;
	
	/**
	 * For the framework, which re-creates the dialog after a rotation or a restart of the process.
	 */
	public LocationChoiceDialogFragment() {
	}
	
	/**
	 * favorites must be non-null. Labels are copied here, so later changes to the list do not show
	 * in the dialog.
	 */
	public LocationChoiceDialogFragment(List<Location2> favorites, OnLocationChosenListener listener) {
		this.listener = listener;
		this.favorites = favorites;
		
		this.locationNames = getLocationNames();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Re-created by the framework, the dialog has neither the favorites nor the listener, so it
		// closes; Favorite opens it again.
		if (listener == null) dismiss();
	}
	
	/**
	 * Produces one label per favorite in list order, so dialog row i corresponds to
	 * favorites.get(i).
	 */
	public String[] getLocationNames() {
		String[] result = new String[favorites.size()];
		
		for (int i = 0; i < favorites.size(); i++) {
			result[i] = favorites.get(i).getLabel();
		}
		
		return result;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A position of -1 leaves every row unchecked.
		int position = getArguments().getInt("position");
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        TextView myMsg = new TextView(getActivity());
        myMsg.setText(getString(R.string.favorite_locations));
        myMsg.setPadding(10, 10, 10, 10);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTypeface(null, Typeface.BOLD);
        myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));
        builder.setCustomTitle(myMsg);
        
        // With a null item listener, tapping a row only checks it; the OK handler then reads the
        // checked row.
        builder.setSingleChoiceItems(locationNames, position, null);
        builder.setPositiveButton("OK", okClickListener);
        builder.setNegativeButton("Cancel", null);
        
        return builder.create();
        
    }
	
    private android.content.DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// When no row is checked this is ListView.INVALID_POSITION (-1), and it is passed on
			// unchanged.
			int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
			
			listener.onLocationSelected(selectedPosition);
		}
	};
	
	/**
	 * Receives an index into the list given to the constructor, or -1 when nothing was checked.
	 */
	public interface OnLocationChosenListener {
		void onLocationSelected(int position);
	}
}
