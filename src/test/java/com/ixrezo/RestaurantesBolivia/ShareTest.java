/*
 * Robolectric tests of sharing to Facebook from the restaurant and product screens.
 * signInWithFacebook puts a Facebook account on the device through Session.setTestUser and marks
 * the app as logged in with Facebook. confirmAndPost then checks the confirmation dialog's text,
 * accepts it and waits for the success toast. The second test takes the device account away after
 * the screen is up, so the share click finds no session and must log the user out.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.facebook.Session;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {

	/** What a Facebook sign-in of Diego (user 5) leaves, the device keeping his Facebook account. */
	static void signInWithFacebook() {
		// setTestUser also drops any active session and clears earlier permission grants, so each
		// test begins with no open session.
		Session.setTestUser("100200300", "Diego Facebook", "diego.fb@example.com");
		FavoritesTest.signIn("5");
		prefs().edit().putBoolean("IS_LOGGED_WITH_FACEBOOK", true).putString("FULL_NAME_MOBILE_USER_KEY", "Diego Facebook").commit();
		Utils.setLoginWithFacebook(true);
	}

	/** Confirms the post the share button offers and waits for the answer of Facebook. */
	static void confirmAndPost(Activity screen, String item) {
		AlertDialog dialog = dialog(screen, "POST_TO_FACEBOOK_CONFIRMATION_DIALOG", 0);
		String message = shown(dialog.getWindow().getDecorView(), android.R.id.message);
		assertTrue(message, message.startsWith(screen.getString(R.string.facebook_post_confirmation) + "\nDiego Facebook compartió \"" + item + "\""));
		ok(dialog);
		// The post ends asynchronously, after the picture has loaded, so the toast is polled for
		// rather than read right after the click.
		waitUntil("the photo is posted", () -> {
			System.gc(); // Picasso holds its Target weakly: a collection while the picture loads must not lose the post
			return screen.getString(R.string.shared_on_facebook).equals(ShadowToast.getTextOfLatestToast());
		});
		// Request fails an upload whose session lacks publish_actions, so once the success toast
		// shows, the active session must hold that permission.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void sharesARestaurantAndAProductOnFacebook() {
		signInWithFacebook();
		RestaurantDetailActivity restaurant = FavoritesTest.openFromList(RestaurantDetailActivity.class, "Pizzas", "Pizzería Illimani");
		restaurant.findViewById(R.id.shareToFacebook).performClick();
		confirmAndPost(restaurant, "Pizzería Illimani");

		SearchForProductImprove search = Robolectric.buildActivity(SearchForProductImprove.class).setup().get();
		searchFor(search, R.id.txtSearchBar, "margarita");
		tapRow(listIn(search, R.id.productListFragment_improve), "Pizza Margarita");
		ActivityController<ProductDetailImprove> product = started(search);
		tap(product.get(), R.string.ui_share);
		// The dialog is only awaited here, not accepted, so the recreate below happens while it is
		// open; confirmAndPost must then find it again on the new activity.
		dialog(product.get(), "POST_TO_FACEBOOK_CONFIRMATION_DIALOG", 0);
		product.recreate(); // the phone turns while the dialog asks
		confirmAndPost(product.get(), "Pizza Margarita");
	}

	@Test
	public void withoutAFacebookSessionTheUserIsLoggedOut() {
		signInWithFacebook();
		RestaurantDetailActivity restaurant = FavoritesTest.openFromList(RestaurantDetailActivity.class, "Pizzas", "Pizzería Illimani");
		assertEquals(View.VISIBLE, restaurant.findViewById(R.id.shareToFacebook).getVisibility());
		Session.setTestUser(null, null, null); // the Facebook account left the device
		// setTestUser(null, ...) also cleared the active session, and with no device user no
		// session can be opened again.
		restaurant.findViewById(R.id.shareToFacebook).performClick();
		assertEquals(restaurant.getString(R.string.invalid_facebook_session), ShadowToast.getTextOfLatestToast());
		assertEquals(New_login_activity.class.getName(), shadowOf(restaurant).getNextStartedActivity().getComponent().getClassName());
		assertTrue(restaurant.isFinishing());
		assertFalse(prefs().contains("ID_MOBILE_USER_KEY"));
	}
}
