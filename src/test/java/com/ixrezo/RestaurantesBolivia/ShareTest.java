package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {

	/** What a Facebook sign-in of Diego (user 5) leaves, the device keeping his Facebook account. */
	static void signInWithFacebook() {
		Session.setTestUser("100200300", "Diego Facebook", "diego.fb@example.com");
		FavoritesTest.signIn("5");
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.config_access_key), 0).edit()
				.putBoolean("IS_LOGGED_WITH_FACEBOOK", true).putString("FULL_NAME_MOBILE_USER_KEY", "Diego Facebook").commit();
		Utils.setLoginWithFacebook(true);
	}

	/** Confirms the post the share button offers and waits for the answer of Facebook. */
	static void confirmAndPost(Activity screen, String item) {
		waitUntil("the confirmation", () -> screen.getFragmentManager().findFragmentByTag("POST_TO_FACEBOOK_CONFIRMATION_DIALOG") != null);
		DialogFragment confirmation = (DialogFragment) screen.getFragmentManager().findFragmentByTag("POST_TO_FACEBOOK_CONFIRMATION_DIALOG");
		AlertDialog dialog = (AlertDialog) confirmation.getDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.startsWith(screen.getString(R.string.facebook_post_confirmation) + "\nDiego Facebook compartió \"" + item + "\""));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the photo is posted", () -> screen.getString(R.string.shared_on_facebook).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void sharesARestaurantAndAProductOnFacebook() {
		signInWithFacebook();
		RestaurantDetailActivity restaurant = FavoritesTest.openFromList(RestaurantDetailActivity.class, "Pizzas", "Pizzería Illimani");
		restaurant.findViewById(R.id.shareToFacebook).performClick();
		confirmAndPost(restaurant, "Pizzería Illimani");

		SearchForProductImprove search = Robolectric.buildActivity(SearchForProductImprove.class).setup().get();
		EditText text = (EditText) search.findViewById(R.id.txtSearchBar);
		text.setText("margarita");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ProductDetailImprove product = FavoritesTest.tapRow(search, R.id.productListFragment_improve, ProductDetailImprove.class, "Pizza Margarita");
		FavoritesTest.tap(product, R.string.ui_share);
		confirmAndPost(product, "Pizza Margarita");
	}

	@Test
	public void withoutAFacebookSessionTheUserIsLoggedOut() {
		signInWithFacebook();
		RestaurantDetailActivity restaurant = FavoritesTest.openFromList(RestaurantDetailActivity.class, "Pizzas", "Pizzería Illimani");
		assertEquals(View.VISIBLE, restaurant.findViewById(R.id.shareToFacebook).getVisibility());
		Session.setTestUser(null, null, null); // the Facebook account left the device
		restaurant.findViewById(R.id.shareToFacebook).performClick();
		assertEquals(restaurant.getString(R.string.invalid_facebook_session), ShadowToast.getTextOfLatestToast());
		assertEquals(New_login_activity.class.getName(), shadowOf(restaurant).getNextStartedActivity().getComponent().getClassName());
		assertTrue(restaurant.isFinishing());
		assertFalse(restaurant.getSharedPreferences(restaurant.getString(R.string.config_access_key), 0).contains("ID_MOBILE_USER_KEY"));
	}
}
