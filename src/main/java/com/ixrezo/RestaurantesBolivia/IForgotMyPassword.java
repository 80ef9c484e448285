/*
 * Forgot-password screen. sendEmail checks the typed address in a fixed order (empty, then format
 * through New_create_account.validateEmail, then connectivity) and stops at the first failure with
 * a toast. A valid address is Base64-encoded and passed to a ForgotMyPassword runnable that runs
 * on a new thread. The activity registers itself as that runnable's listener, so finished() can
 * hide the spinner when the request ends.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.async.ForgotMyPassword;
import com.ixrezo.RestaurantesBolivia.utils.ConnectionDetector;

/**
 * Forgotten password screen. It checks the e-mail, then hands it to ForgotMyPassword on a
 * background thread, which asks the server to send a reset e-mail and shows the answer.
 */
public class IForgotMyPassword extends Activity implements ForgotMyPassword.onFinishedLoading {

	private EditText email;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_i_forgot_my_password);
		email = (EditText) findViewById(R.id.txtEmail);
		progressBar = (ProgressBar) findViewById(R.id.loadingAnimation);
	}

	/**
	 * Send button handler. The spinner appears before the checks; each failing check hides it
	 * again, and finished() hides it once the server answered.
	 */
	public void sendEmail(View view) {
		progressBar.setVisibility(View.VISIBLE);
		String emailTxt = email.getText().toString().trim();
		// The text is trimmed first, so an address made only of spaces counts as empty, and
		// surrounding spaces never reach the format check or the server.
		if (emailTxt.isEmpty()) {
			Toast.makeText(getApplicationContext(), R.string.enter_your_email, Toast.LENGTH_LONG).show();
			progressBar.setVisibility(View.GONE);
		} else if (!New_create_account.validateEmail(emailTxt)) {
			Toast.makeText(getApplicationContext(), R.string.invalid_email, Toast.LENGTH_LONG).show();
			progressBar.setVisibility(View.GONE);
		} else if (!new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
			Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
			progressBar.setVisibility(View.GONE);
		} else {
			try {
				// Encoded like the e-mail of the sign-in: URL-safe Base64 of the UTF-8 bytes,
				// without line breaks, because ForgotMyPassword puts it in the path as it is.
				String emailB64 = Base64.encodeToString(emailTxt.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
				ForgotMyPassword forgotMyPassword = new ForgotMyPassword(this, emailB64);
				forgotMyPassword.setOnFinishedLoading(this);
				new Thread(forgotMyPassword).start();
			} catch (Exception e) {
				e.printStackTrace();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void finished() {
		progressBar.setVisibility(View.GONE);
	}
}
