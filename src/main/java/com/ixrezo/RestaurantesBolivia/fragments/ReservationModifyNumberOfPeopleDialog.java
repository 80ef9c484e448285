/*
 * Builds a dialog with a NumberPicker limited to 1 through 20 people. On "Save" it takes the
 * picker's value and passes it to the host, which must implement SaveClickListener.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * Lets the user choose how many people the reservation is for, from
 * {@link #MIN_PEOPLE} to {@link #MAX_PEOPLE}. "Save" hands the number to the host's
 * {@link SaveClickListener}; "Cancel" keeps the previous number.
 */
public class ReservationModifyNumberOfPeopleDialog extends DialogFragment {

	/**
	 * The bounds are inclusive. The picker always opens at MIN_PEOPLE, not at the reservation's
	 * current number, so the host must apply the value it receives.
	 */
	private static final int MIN_PEOPLE = 1;
	private static final int MAX_PEOPLE = 20;

	/**
	 * This interface must be implemented by the Activity that launches this DialogFragment.
	 * It receives the number of people chosen when the user clicks "Save".
	 */
	public interface SaveClickListener {
		void doWhenSaveClicked(int numPeople);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final NumberPicker numberPicker = new NumberPicker(getActivity());
		numberPicker.setMinValue(MIN_PEOPLE);
		numberPicker.setMaxValue(MAX_PEOPLE);
		numberPicker.setValue(MIN_PEOPLE);
		// With wrapping off, scrolling past 20 stops at 20 instead of jumping back to 1.
		numberPicker.setWrapSelectorWheel(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.reservation_choose_number_of_people)
			   .setTitle(R.string.alert_dialog_title)
			   .setView(numberPicker)
			   .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // Takes a value still being typed into the picker's text field.
					   numberPicker.clearFocus();
					   // The host is cast at click time; a host without SaveClickListener throws
					   // ClassCastException here.
					   SaveClickListener listener = (SaveClickListener) getActivity();
					   listener.doWhenSaveClicked(numberPicker.getValue());
				   }
			   })
			   // With no listener the button only dismisses the dialog.
			   .setNegativeButton(R.string.label_cancel, null);
		return builder.create();
	}
}
