/*
 * Signs a user in with email and password on whatever thread runs it, then records the result in
 * the app's shared preferences. run builds a request path from the login prefix, the credentials
 * and the server-adjusted timestamp. It signs that path with an HMAC, adds the host and fetches
 * the reply. The reply has the form "status/userID". analyzeResponse stores the ID and returns the
 * status. On OK the user is marked logged in and city selection opens; other statuses post an
 * error toast or an account dialog through Show_message on the UI thread.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.fragments.BlockedYourAccount;
import com.ixrezo.RestaurantesBolivia.fragments.PendingYourAccount;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class SignIn implements Runnable {

	private String email;
	private String password;
	private Activity context;
	/**
	 * Same value as Context.MODE_PRIVATE, so preferences opened with it are private to the app.
	 */
	public static final int MODE_PRIVATE = 0;
	public static final String IS_LOGGED_IN_KEY = "IS_LOGGED_IN_KEY";
	public static final String IS_LOGGED_WITH_FACEBOOK = "IS_LOGGED_WITH_FACEBOOK";
	public static final String LOGIN_USER = "/JsMobileUser/signIn/";

	public SignIn(Activity context, String email, String password) {
		this.context = context;
		this.email = email;
		this.password = password;
	}

	@Override
	public void run() {
		// -----GET SERVER INFO-----
		StringBuilder serverMethodSignature = new StringBuilder();
		// Path shape is LOGIN_USER, then email, password and timestamp joined by slashes, e.g.
		// /JsMobileUser/signIn/user@x/pw/<timestamp>.
		serverMethodSignature.append(LOGIN_USER)
						   .append(email)
						   .append("/")
						   .append(password)
						   .append("/")
						   .append(Utils.getCurrentServerTimestamp());
			
		// The signature covers only the path with its timestamp; the host is inserted afterwards
		// and lies outside it.
		String encoded = Utils.calculateHMACSignature(serverMethodSignature.toString());
		serverMethodSignature.append("/").append(encoded); // Append the HMAC signature
		
		// Insert the server path
		serverMethodSignature.insert(0, "https://www.dining-guide.example/admin");
		
		// Perform server call.
		String response = Utils.fetchStringFromWS(serverMethodSignature.toString());
		
		// A null reply changes no preference and shows nothing to the user.
		if (response != null) {
			
			if (response.equals("Bad request!")) {
				// The server refused the timestamp: take its clock again for the next try.
				Utils.calculateServerTimeDelta();
			} else if ((analyzeResponse(response)).equals("OK")) {
				Utils.setLoginWithFacebook(false);
				
				SharedPreferences.Editor configEditor = context.getSharedPreferences(
						context.getString(R.string.config_access_key), MODE_PRIVATE
						).edit();
				
				configEditor.putBoolean("IS_USER_CONFIGURED_YET", true);
				configEditor.apply();
				
				// Set that a user is currently logged, so we can bypass the login process.
				SharedPreferences config = context.getSharedPreferences(
						context.getString(R.string.config_access_key), MODE_PRIVATE
						);
				// commit writes synchronously, so the logged-in flag is stored before
				// CitySelectActivity starts.
				config.edit().putBoolean(IS_LOGGED_IN_KEY, true).commit();
				
				SharedPreferences logged = context.getSharedPreferences(
						context.getString(R.string.config_access_key), MODE_PRIVATE
						);
				logged.edit().putBoolean(IS_LOGGED_WITH_FACEBOOK, false).commit();
				
				// Continue with the city selection
				Intent intent = new Intent(context, CitySelectActivity.class);
				// Starts city selection from the caller's activity; this runnable does not finish
				// that activity.
				context.startActivity(intent);
			} else if ((analyzeResponse(response)).equals("Error")) {
				// Each further branch calls analyzeResponse again, which re-splits the reply and
				// re-saves the same ID. A status outside the four known ones falls through with no
				// message.
				new Thread(new Show_message("Error")).start();
			} else if ((analyzeResponse(response)).equals("Blocked")) {
				new Thread(new Show_message("Blocked")).start();
			} else if ((analyzeResponse(response)).equals("Pending")) {
				new Thread(new Show_message("Pending")).start();
			}
			
		}

	}
	
	private String analyzeResponse(String response){
		
		// Expects at least one '/'. "OK/42" yields status "OK" and ID "42"; a reply without a
		// slash makes index 1 out of bounds.
		String[] responseParts= response.split("/");

		
		String idMobileUser = responseParts[1];
		
		SharedPreferences.Editor configEditor = context.getSharedPreferences(
				context.getString(R.string.config_access_key), MODE_PRIVATE
				).edit();
		
		configEditor.putString("ID_MOBILE_USER_KEY",idMobileUser);
		// Saved for every status, not only OK, so the ID is stored even when sign-in is refused.
		configEditor.commit();
		
		return (responseParts[0]);
	}
	
	
	/* Inner class that shows the result of a failed sign in.
	 * -----------------------------------------------------------
	 * 
	 * Parameters:
	 * - message -> special status.
	 * 				
	 */
	public class Show_message implements Runnable {
		private String message;
		
		public Show_message(String message) {
			this.message = message;
		}
		
		@Override
		public void run() {
			// Toasts and dialogs are created on the UI thread, so the work is posted there from
			// this helper thread.
			context.runOnUiThread(new Runnable(){
				   public void run(){
					   	
					   if (message.equals("Error")) {
							Toast.makeText(context, "El correo electrónico y/o la contraseña son incorrectos.", Toast.LENGTH_SHORT).show();
						} else if (message.equals("Blocked")) {
							 DialogFragment accountDialog = new BlockedYourAccount();
							 accountDialog.show(context.getFragmentManager(), "CHANGES_SAVED");
						} else if (message.equals("Pending")) {
							 DialogFragment accountDialog = new PendingYourAccount();
							 accountDialog.show(context.getFragmentManager(), "CHANGES_SAVED");
						}
					   
				   }

			});	
		}
	}
}
