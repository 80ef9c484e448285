package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.callback.AjaxCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * Opening the app, signing in (e-mail, Facebook), creating an account, recovering the password,
 * the terms of use and logging out.
 */
public class AccountTest extends AppTest {

	// ------------------------------------------------------------------ open the app

	@Test
	public void withNoConnectionTheLauncherOffersARetry() {
		setConnected(false);
		New_login_activity activity = Robolectric.buildActivity(New_login_activity.class).setup().get();
		final View sign = activity.findViewById(R.id.buttno_sign);
		final ImageView error = (ImageView) activity.findViewById(R.id.image_error);
		View retry = activity.findViewById(R.id.button_try);
		waitUntil("the error picture shows", () -> error.getDrawable() != null);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, sign.getVisibility());

		setConnected(true);
		retry.performClick();
		waitUntil("the buttons show", () -> sign.isEnabled() && sign.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(View.GONE, error.getVisibility());
		// the app-update check (onResume) ends without a dialog or a change to the screen
		waitUntil("the update check ends", () -> AjaxCallback.getActiveCount() == 0);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(sign.isShown());
	}

	@Test
	public void aRememberedLoginGoesStraightOnAndRegistersTheDevice() {
		config().edit().putBoolean("IS_LOGGED_IN_KEY", true).putString("ID_MOBILE_USER_KEY", "1").commit();
		Activity launcher = Robolectric.buildActivity(New_login_activity.class).setup().get();
		Activity sign = next(launcher, New_sign.class);
		next(sign, CitySelectActivity.class);
		waitUntil("user 1's device is registered", () -> {
			synchronized (StubServer.data()) {
				return StubServer.data().devices.containsValue(1);
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	/** Waits until the activity of that class is started, then opens it with the intent given. */
	private static <T extends Activity> T next(final Activity from, Class<T> type) {
		final Intent[] started = new Intent[1];
		waitUntil(type.getSimpleName() + " starts", () -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(type.getName())) {
				started[0] = i;
			}
			return started[0] != null;
		});
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	private static SharedPreferences config() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.config_access_key), 0);
	}

	private static void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}
}
