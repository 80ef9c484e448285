/*
 * Single-choice dialog over a restaurant's areas. setRestaurant copies each area's id and name
 * into two parallel arrays in the fragment arguments. onCreateDialog reads them back and builds
 * the list. Taps only record the position, and "Save" rebuilds a RestaurantArea from that position
 * and passes it to the host's SaveClickListener.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.models.RestaurantArea;

import java.util.ArrayList;

/**
 * Lets the user choose one of the restaurant's areas for the reservation. "Save" hands the
 * chosen area (null if none was tapped) to the host's {@link SaveClickListener}; "Cancel" keeps
 * the previous area.
 */
public class ReservationModifyRestaurantAreaDialog extends DialogFragment {

	/**
	 * Argument keys for the two parallel arrays; the same index in both always describes the same
	 * area.
	 */
	private static final String AREA_IDS = "AREA_IDS";
	private static final String AREA_NAMES = "AREA_NAMES";

	/**
	 * Position of the tapped area in the restaurant's list, -1 while none is tapped.
	 */
	private int selectedPosition = -1;

	/**
	 * This interface must be implemented by the Activity that launches this DialogFragment.
	 * It receives the area chosen when the user clicks "Save".
	 */
	public interface SaveClickListener {
		void doWhenAreaSelected(RestaurantArea area);
	}

	/**
	 * Must be called before the dialog is shown: its areas fill the list. They go in the
	 * arguments, which the framework keeps when it re-creates the dialog.
	 */
	public void setRestaurant(Restaurant restaurant) {
		ArrayList<RestaurantArea> areas = restaurant.getRestaurantAreas();
		// Example: areas with ids 3 and 5 give areaIDs {3, 5} and the names in the same order, so
		// position 1 later maps back to id 5. No areas gives two empty arrays and an empty list.
		int[] areaIDs = new int[areas.size()];
		String[] areaNames = new String[areas.size()];
		for (int i = 0; i < areas.size(); i++) {
			areaIDs[i] = areas.get(i).getRestaurantAreaID();
			areaNames[i] = areas.get(i).getName();
		}
		Bundle arguments = new Bundle();
		arguments.putIntArray(AREA_IDS, areaIDs);
		arguments.putStringArray(AREA_NAMES, areaNames);
		setArguments(arguments);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() is null unless setRestaurant ran, so calling it first is required, or
		// this line throws NullPointerException.
		final int[] areaIDs = getArguments().getIntArray(AREA_IDS);
		final String[] areaNames = getArguments().getStringArray(AREA_NAMES);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_dialog_title)
			   .setSingleChoiceItems(areaNames, selectedPosition, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   selectedPosition = which;
				   }
			   })
			   .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   RestaurantArea area = null;
					   if (selectedPosition >= 0) {
						   // A fresh RestaurantArea is built from the arrays, because the original
						   // objects are not kept in the fragment.
						   area = new RestaurantArea(areaIDs[selectedPosition], areaNames[selectedPosition]);
					   }
					   // Host cast at click time; a host without SaveClickListener throws
					   // ClassCastException.
					   SaveClickListener listener = (SaveClickListener) getActivity();
					   listener.doWhenAreaSelected(area);
				   }
			   })
			   // With no listener the button only dismisses the dialog.
			   .setNegativeButton(R.string.label_cancel, null);
		return builder.create();
	}
}
