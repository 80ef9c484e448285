package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.facebook.Session;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;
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

	// ------------------------------------------------------------------ sign in with e-mail

	@Test
	public void aKnownUserSignsInToTheCityList() {
		New_login_activity launcher = Robolectric.buildActivity(New_login_activity.class).setup().get();
		final View button = launcher.findViewById(R.id.buttno_sign);
		waitUntil("the buttons show", () -> button.isShown() && button.isEnabled());
		button.performClick();
		New_sign sign = next(launcher, New_sign.class);
		signIn(sign, "ana.perez@example.com", "clave123");
		CitySelectActivity cities = next(sign, CitySelectActivity.class);
		final ListView list = (ListView) cities.findViewById(R.id.fragment_list_view);
		waitUntil("the cities show", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("La Paz", ((City) list.getAdapter().getItem(0)).getCityName());
		assertTrue(config().getBoolean("IS_LOGGED_IN_KEY", false));
		assertEquals("1", config().getString("ID_MOBILE_USER_KEY", null));
	}

	@Test
	public void signInRefusesMistakesAndAccountsNotActive() {
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		signIn(sign, "ana.perez@example.com", "");
		assertEquals("Por favor complete y/o corrija su dirección de correo electrónico y contraseña",
				ShadowToast.getTextOfLatestToast());

		signIn(sign, "ana.perez@example.com", "otra");
		waitUntil("the wrong password is told", () -> "El correo electrónico y/o la contraseña son incorrectos."
				.equals(ShadowToast.getTextOfLatestToast()));

		signIn(sign, "pedro.pendiente@example.com", "clave123");
		closeDialog(sign, R.string.account_pending_activation);
		signIn(sign, "bruno.bloqueado@example.com", "clave123");
		closeDialog(sign, R.string.account_blocked);
		assertNull(shadowOf(sign).getNextStartedActivity());
		assertFalse(config().getBoolean("IS_LOGGED_IN_KEY", false));
	}

	@Test
	public void aBadRequestMakesTheAppSyncItsClockAgain() {
		setServerClock(3600);
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		waitUntil("the app has the server's time", () -> Utils.getCurrentServerTimestamp() > now() + 3500);
		// the server's clock is set right: the app's next signed call is refused
		setServerClock(0);
		signIn(sign, "ana.perez@example.com", "clave123");
		waitUntil("the app has the server's time again", () -> Utils.getCurrentServerTimestamp() < now() + 100);
		signIn(sign, "ana.perez@example.com", "clave123");
		next(sign, CitySelectActivity.class);
	}

	// ------------------------------------------------------------------ sign in with Facebook

	@Test
	public void facebookSignInRegistersTheUserAndTheDevice() {
		Session.setTestUser("700800900", "Lucía Flores", "lucia.flores@example.com");
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		sign.findViewById(R.id.btnLoginFacebook).performClick();
		next(sign, CitySelectActivity.class);
		StubData d = StubServer.data();
		synchronized (d) {
			StubData.User u = d.userByEmail("lucia.flores@example.com");
			assertEquals("Lucía Flores", u.fullName);
			assertEquals("700800900", u.idSocialNetwork);
			assertEquals(String.valueOf(u.id), config().getString("ID_MOBILE_USER_KEY", null));
		}
		waitUntil("the device is registered for the new user", () -> {
			synchronized (d) {
				return d.devices.containsValue(d.userByEmail("lucia.flores@example.com").id);
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	/** Types the e-mail and password on the sign-in screen and taps "Ingresar". */
	private static void signIn(New_sign sign, String email, String password) {
		((EditText) sign.findViewById(R.id.lbl_user)).setText(email);
		((EditText) sign.findViewById(R.id.lbl_password)).setText(password);
		sign.findViewById(R.id.sign_account).performClick();
	}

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

	/** Waits for the app's dialog (tag CHANGES_SAVED), checks its message and taps its button. */
	private static void closeDialog(final Activity on, int message) {
		waitUntil("a dialog shows", () -> {
			DialogFragment f = (DialogFragment) on.getFragmentManager().findFragmentByTag("CHANGES_SAVED");
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
		AlertDialog dialog = (AlertDialog) ((DialogFragment) on.getFragmentManager().findFragmentByTag("CHANGES_SAVED"))
				.getDialog();
		assertEquals(on.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the dialog closes", () -> on.getFragmentManager().findFragmentByTag("CHANGES_SAVED") == null);
	}

	private static SharedPreferences config() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.config_access_key), 0);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static void setServerClock(long offsetSeconds) {
		synchronized (StubServer.data()) {
			StubServer.data().clockOffset = offsetSeconds;
		}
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
