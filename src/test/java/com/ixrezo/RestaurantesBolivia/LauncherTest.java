/*
 * Checks the launcher screen under Robolectric. One test builds it normally and waits until the
 * background picture and both account buttons are shown. The other runs setup inside withoutHttp,
 * so the picture load fails and a retry button must appear with the loading animation gone. It
 * then taps retry outside that block and waits for the sign-in button to return.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LauncherTest extends AppTest {

	@Test
	public void showsThePictureThenItsTwoButtons() {
		final New_login_activity activity = Robolectric.buildActivity(New_login_activity.class).setup().get();
		final Button sign = (Button) activity.findViewById(R.id.buttno_sign);
		final Button create = (Button) activity.findViewById(R.id.button_create_account);
		// The buttons are enabled and shown only once loading ends, so the check polls with
		// waitUntil instead of asserting right after setup.
		waitUntil("the buttons show", () -> sign.isEnabled() && sign.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, create.getVisibility());
		assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
	}

	@Test
	public void aPictureThatFailsToLoadOffersARetry() {
		ActivityController<New_login_activity> launcher = Robolectric.buildActivity(New_login_activity.class);
		withoutHttp(() -> {
			launcher.setup();
			waitUntil("the retry shows", () -> launcher.get().findViewById(R.id.button_try).getVisibility() == View.VISIBLE);
		});
		assertEquals(View.GONE, launcher.get().findViewById(R.id.loadingAnimation).getVisibility());
		// This tap happens after the withoutHttp block has ended, so the retried load is expected
		// to succeed and bring back the buttons.
		launcher.get().findViewById(R.id.button_try).performClick();
		final Button sign = (Button) launcher.get().findViewById(R.id.buttno_sign);
		waitUntil("the buttons show", () -> sign.isEnabled() && sign.getVisibility() == View.VISIBLE);
	}
}
