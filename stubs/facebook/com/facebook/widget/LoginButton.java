// Stand-in for com.facebook.widget.LoginButton of the Facebook SDK 3.x (sign-in and sharing service).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A button that signs the user in to Facebook with the read permissions set on it. The outcome
 * reaches the screens through the active {@link Session}.
 */
public class LoginButton extends Button {

	private List<String> readPermissions = Collections.emptyList();

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (getText() == null || getText().length() == 0) {
			setText("Iniciar sesión con Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the session directly; the SDK's button starts Facebook's login flow, and
				// the user signs in there.
				Session.openActiveSession(getContext(), readPermissions);
			}
		});
	}

	/**
	 * Sets the permissions asked for when the button opens a session.
	 */
	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}
}
