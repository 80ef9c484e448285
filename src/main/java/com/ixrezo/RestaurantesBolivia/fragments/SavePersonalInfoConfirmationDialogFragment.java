/*
 * Asks the user to confirm saving their personal info and, on Save, reads the input fields of the
 * hosting PersonalInfoActivity, strips whitespace from the phone and NIT, and starts a background
 * thread running PersonalInfoSaver with the collected values. If CityCollection has no list yet,
 * it shows an error toast, starts a thread that calls refreshInfo on the collection, and saves
 * nothing on that click. Cancel only dismisses the dialog.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.PersonalInfoActivity;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.async.PersonalInfoSaver;
import com.ixrezo.RestaurantesBolivia.collections.CityCollection;

public class SavePersonalInfoConfirmationDialogFragment extends DialogFragment {
	private String address;
	private String email;
	private String gender;
	private String phone;
	private String invoiceName;
	private String nit;
	private String birthday;
	private String fullName;
	private StringBuilder message;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_save_personal_info)
				.setTitle(R.string.alert_dialog_title)
				.setPositiveButton(R.string.button_save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Toast toast = null;
								// Nothing happens when the dialog is hosted by any other activity,
								// since every field is read from PersonalInfoActivity members.
								if (getActivity() instanceof PersonalInfoActivity) {
									final PersonalInfoActivity context = (PersonalInfoActivity) getActivity();
									
									// A null city list means the save is skipped; the refresh runs
									// off the UI thread, and the user has to press Save again once
									// it has loaded.
									if(CityCollection.getInstance().getList() == null) {
										toast = Toast.makeText(context, getString(R.string.error_saving_personal_info),
												Toast.LENGTH_SHORT);
										toast.show();
										Thread thread = new Thread(
												new Runnable() {
													@Override
													public void run() {
														CityCollection.getInstance().refreshInfo();
													}
												});
										thread.start();
									}
									else {
										toast = Toast.makeText(context, getString(R.string.saving_personal_info),
												Toast.LENGTH_SHORT);
										// The toast is placed near the top, 50 pixels below the
										// email field's bottom edge; for example, a bottom of 400
										// gives a y offset of 450.
										toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, context.txtEmail.getBottom() + 50);
										toast.show();
							
										fullName = context.txtFullName.getText()
												.toString();
		
										address = context.txtAddress.getText()
												.toString();
										int cityID = context.cityID;
										invoiceName = context.txtInvoiceName
												.getText().toString();
										nit = context.txtNIT.getText()
												.toString();
										phone = context.txtTelephone
												.getText().toString();
		
										// Trimming first drops leading and trailing blanks, so "70
										// 12 345" splits into "70", "12" and "345" and is rejoined
										// as "7012345".
										String tph = phone.trim();
										String[] arrayTph = tph.split("\\s");
		
										String phone2 = assemblyNumber(arrayTph);
		
										String auxNit = nit.trim();
										String[] arrayNit = auxNit.split("\\s");
		
										String nit2 = assemblyNumber(arrayNit);
		
										email = context.txtEmail.getText().toString();
										birthday = context.date;
		
										gender = context.gender;
		
										// An unselected gender arrives as an empty string and is
										// sent as "M".
										if (gender.equals("")) {
											gender = "M";
										}
		
										final SharedPreferences sharedPreferences = context
												.getSharedPreferences(
														getString(R.string.config_access_key),
														Context.MODE_PRIVATE);
										// The social network ID defaults to "+" when no value was
										// stored under this key.
										String idSocialNetwork = sharedPreferences
												.getString(
														"ID_SOCIAL_NETWORK_KEY",
														"+");
		
										// The activity is passed twice to the saver, and the
										// cleaned phone2 and nit2 are sent instead of the raw
										// field text.
										Thread thread = new Thread(
												new PersonalInfoSaver(context,
														idSocialNetwork, 1,
														fullName, email,
														address, cityID,
														invoiceName, nit2,
														phone2, birthday,
														gender, context));
										thread.start();
									}
								}
								
							}
						}).setNegativeButton(R.string.label_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Joins the pieces with nothing between them; the empty strings that split makes from runs of
	 * whitespace add nothing, and an input of [""] returns "".
	 */
	private String assemblyNumber(String[] number) {
		String res = "";

		for (int i = 0; i < number.length; i++) {

			res += number[i];
		}

		return res;
	}

}
