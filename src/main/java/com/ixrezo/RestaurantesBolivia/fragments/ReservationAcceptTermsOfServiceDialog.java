package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;

/**
 * This class is used for asking the user into accepting the Restaurant's terms
 * of service before creating a Reservation .
 *
 */
public class ReservationAcceptTermsOfServiceDialog extends DialogFragment {

	private View dialogView;
	private static final String TERMS_OF_SERVICE = "TERMS_OF_SERVICE";

	/**
	 * Must be set before the dialog is shown, because TermsRefresher reads its terms as soon as
	 * the dialog is created. They go in the arguments, which the framework keeps when it
	 * re-creates the dialog.
	 */
	public void setRestaurantToAccept(Restaurant restaurantToAccept) {
		Bundle arguments = new Bundle();
		arguments.putString(TERMS_OF_SERVICE, restaurantToAccept.getRestaurantTermsOfService());
		setArguments(arguments);
	}
	
	/**
	 * This interface must be implemented by an Activity. It describes what it needs to do
	 * when the user accepts a Restaurant's terms of service.
	 */
	public interface AcceptClickListener{
		void doWhenTermsAccepted();
	}
	
	/**
	 * This class displays the Restaurant's terms of service on the UI thread
	 * and enables the button used for accepting them.
	 *
	 */
	private class TermsRefresher implements Runnable{

		/**
		 * The accept button gets its click listener only here, once the terms text is in place.
		 * The work is posted to the UI thread because it changes views.
		 */
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					dialogView.findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
					TextView txtTermsOfService = (TextView) dialogView.findViewById(R.id.txtTermsOfService);
					txtTermsOfService.setText(getArguments().getString(TERMS_OF_SERVICE));
					Button btnAcceptTermsOfService = (Button) dialogView.findViewById(R.id.btnAcceptTermsOfService);
					btnAcceptTermsOfService.setEnabled(true);
					btnAcceptTermsOfService.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Throws ClassCastException unless the hosting Activity implements
							// AcceptClickListener. The dialog is dismissed after the callback
							// returns.
							AcceptClickListener activity = (AcceptClickListener) getActivity();
							activity.doWhenTermsAccepted();
							dismiss();
						}
					});
				}
			});
					
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// A null root is passed because the AlertDialog supplies the parent once setView is
		// called.
		dialogView = inflater.inflate(R.layout.dialog_reservation_terms_of_service, null);
		(new Thread(new TermsRefresher())).start();
		builder.setView(dialogView).setTitle(R.string.reservation_config_popup_title)
	           .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                  // Makes the dialog disappear without doing anything.
	               }
	           });
		return builder.create();
	}

}
