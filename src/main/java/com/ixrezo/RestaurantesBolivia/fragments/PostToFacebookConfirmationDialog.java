package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.R;

/**
 * This class display a confirmation dialog when posting to Facebook
 *
 */
public class PostToFacebookConfirmationDialog extends DialogFragment {

	private static final String POST_TEXT = "POST_TEXT";
	
	/**
	 * This interface must be implemented by the Activity that launches this DialogFragment.
	 * It describes what will happen when the user clicks on the "Post" button.
	 */
	public interface FacebookPoster {
		void postToFacebook();
	}
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public PostToFacebookConfirmationDialog() {
	}
	
	/**
	 * Creates a new instance of this Dialog that will display the given
	 * String with the confirmation message.
	 * @param postText	The String that contains the text that will be posted on Facebook
	 */
	public PostToFacebookConfirmationDialog(String postText) {
		// Save the String in the arguments, which the framework keeps when it re-creates the dialog.
		Bundle arguments = new Bundle();
		arguments.putString(POST_TEXT, postText);
		setArguments(arguments);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create a String confirmation message.
		StringBuilder dialogMessage = new StringBuilder(getString(R.string.facebook_post_confirmation));
		// The confirmation text goes first, then the post text on its own line. A null postText is
		// appended as the text "null".
		dialogMessage.append("\n").append(getArguments().getString(POST_TEXT));
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(dialogMessage.toString())
	    	   .setTitle(R.string.alert_dialog_title)
	    	   .setPositiveButton(R.string.button_post_to_social_network, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                  // Call the posting method of the calling Activity.
	                  FacebookPoster poster = ((FacebookPoster)getActivity());
	                  poster.postToFacebook();
	               }
	           }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
	               // AlertDialog buttons dismiss the dialog themselves, so an empty listener is
	               // enough to cancel.
	               public void onClick(DialogInterface dialog, int id) {
	                  // Makes the dialog disappear without doing anything.
	               }
	           });
	    
	    return builder.create();
	}
}
