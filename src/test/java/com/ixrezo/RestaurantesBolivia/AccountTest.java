/*
 * Robolectric tests that drive the app's account screens against the stub web service that AppTest
 * resets before each test. Each test builds its activities, taps their views, and lets AppTest's
 * waitUntil run the main looper and worker threads until the expected screen, toast, dialog or
 * setting appears. Server data is read and the server clock is set under the StubData object's
 * lock. Failures are made in two ways: the network the app sees is switched off through the
 * ConnectivityManager shadow, or the proxy ports are pointed where nothing listens.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.facebook.Session;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	/** The device's Facebook user would outlive the test. */
	@After
	public void noFacebookUser() {
		// Three nulls clear the test user. The same call is what makes the login fail in
		// aFailedFacebookLoginIsTold.
		Session.setTestUser(null, null, null);
	}

	// ------------------------------------------------------------------ open the app

	@Test
	public void withNoConnectionTheLauncherOffersARetry() {
		// Disconnected before the launcher is built, so its first connection check finds no
		// network.
		setConnected(false);
		New_login_activity activity = Robolectric.buildActivity(New_login_activity.class).setup().get();
		final View sign = activity.findViewById(R.id.buttno_sign);
		final ImageView error = (ImageView) activity.findViewById(R.id.image_error);
		View retry = activity.findViewById(R.id.button_try);
		// Waited for rather than checked at once, as the launcher may set the picture after setup
		// returns.
		waitUntil("the error picture shows", () -> error.getDrawable() != null);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, sign.getVisibility());

		// The network is back before the retry tap, so the retry finds a connection and shows the
		// buttons.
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
		// The remembered login flag with user 1 makes the launcher go on to New_sign by itself,
		// and New_sign goes on to the city list, with no tap.
		signedIn("1").putBoolean("IS_LOGGED_IN_KEY", true).commit();
		Activity launcher = Robolectric.buildActivity(New_login_activity.class).setup().get();
		Activity sign = next(launcher, New_sign.class);
		next(sign, CitySelectActivity.class);
		waitUntil("user 1's device is registered", () -> {
			synchronized (StubServer.data()) {
				// The devices map goes from a registration id to a user id, so containsValue(1)
				// holds once some device is registered for user 1.
				return StubServer.data().devices.containsValue(1);
			}
		});
	}

	@Test
	public void aRememberedDeviceIsRegisteredAgainWithoutHoldingUpTheScreen() {
		signedIn("1").putBoolean("IS_LOGGED_IN_KEY", true).commit();
		Context app = RuntimeEnvironment.getApplication();
		// A registration id and app version stored in the prefs named after the application class,
		// so the sign-in screen starts with a remembered device to register again.
		app.getSharedPreferences(app.getClass().getSimpleName(), 0).edit()
				.putString("registration_id", "device-7").putInt("appVersion", 1).commit();
		StubData d = StubServer.data();
		long start = System.currentTimeMillis();
		synchronized (d) { // the server answers only once the screen is up
			Robolectric.buildActivity(New_sign.class).setup();
		}
		// A setup that waited for the server's answer would be held by the lock taken above.
		// Returning in under 10 s shows that setup went on without that answer.
		assertTrue("the screen waited for the server", System.currentTimeMillis() - start < 10000);
		waitUntil("the device is registered", () -> {
			synchronized (d) {
				// Integer.valueOf(1).equals stays false, with no unboxing of null, while device-7
				// is not yet in the map.
				return Integer.valueOf(1).equals(d.devices.get("device-7"));
			}
		});
	}

	// ------------------------------------------------------------------ sign in with e-mail

	@Test
	public void aKnownUserSignsInToTheCityList() {
		New_login_activity launcher = Robolectric.buildActivity(New_login_activity.class).setup().get();
		final View button = launcher.findViewById(R.id.buttno_sign);
		// The launcher enables its buttons after its start-up work, so the test waits for them to
		// be shown and enabled before tapping.
		waitUntil("the buttons show", () -> button.isShown() && button.isEnabled());
		button.performClick();
		New_sign sign = next(launcher, New_sign.class);
		signIn(sign, "ana.perez@example.com", "clave123");
		CitySelectActivity cities = next(sign, CitySelectActivity.class);
		final ListView list = (ListView) cities.findViewById(R.id.fragment_list_view);
		// The adapter is set once the cities arrive. La Paz is the first city of the seed data.
		waitUntil("the cities show", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("La Paz", ((City) list.getAdapter().getItem(0)).getCityName());
		assertTrue(prefs().getBoolean("IS_LOGGED_IN_KEY", false));
		// A sign-in stores the login flag and the user's id, "1" for this seeded user.
		assertEquals("1", prefs().getString("ID_MOBILE_USER_KEY", null));
	}

	@Test
	public void theSignInIsSentOverHttps() {
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		// Waits until the app's server clock is within 100 s of the test's clock (offset 0 after
		// reset). This rules out the sign-in being refused over the time it is signed with.
		waitUntil("the app has the server's time", () -> Math.abs(Utils.getCurrentServerTimestamp() - now()) < 100);
		// Plain http is blocked, so reaching the city list shows the sign-in went over https.
		withoutHttp(() -> {
			signIn(sign, "ana.perez@example.com", "clave123");
			assertEquals(CitySelectActivity.class.getName(), nextIntent(sign).getComponent().getClassName());
		});
	}

	@Test
	public void signInRefusesMistakesAndAccountsNotActive() {
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		// An empty password is refused on the screen itself, so its toast is checked at once with
		// no wait.
		signIn(sign, "ana.perez@example.com", "");
		assertEquals("Por favor complete y/o corrija su dirección de correo electrónico y contraseña",
				ShadowToast.getTextOfLatestToast());

		signIn(sign, "ana.perez@example.com", "otra");
		// A wrong password needs the server's answer, so its toast is waited for.
		waitUntil("the wrong password is told", () -> "El correo electrónico y/o la contraseña son incorrectos."
				.equals(ShadowToast.getTextOfLatestToast()));

		signIn(sign, "pedro.pendiente@example.com", "clave123");
		// The seeded pending and blocked accounts each get a dialog under the tag CHANGES_SAVED.
		// It is closed before the next try, so that try's dialog is a new one.
		closeDialog(sign, "CHANGES_SAVED", R.string.account_pending_activation);
		signIn(sign, "bruno.bloqueado@example.com", "clave123");
		closeDialog(sign, "CHANGES_SAVED", R.string.account_blocked);
		// None of the four tries started a screen or remembered a login.
		assertNull(shadowOf(sign).getNextStartedActivity());
		assertFalse(prefs().getBoolean("IS_LOGGED_IN_KEY", false));
	}

	@Test
	public void aBadRequestMakesTheAppSyncItsClockAgain() {
		// The server's clock is an hour ahead, and the app takes that time at start-up. The wait
		// allows 3500 s of the 3600 to show it did.
		setServerClock(3600);
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		waitUntil("the app has the server's time", () -> Utils.getCurrentServerTimestamp() > now() + 3500);
		// the server's clock is set right: the app's next signed call is refused
		setServerClock(0);
		signIn(sign, "ana.perez@example.com", "clave123");
		// The refused sign-in makes the app take the server's time again, now within 100 s of the
		// test's clock, and the second try reaches the city list.
		waitUntil("the app has the server's time again", () -> Utils.getCurrentServerTimestamp() < now() + 100);
		signIn(sign, "ana.perez@example.com", "clave123");
		next(sign, CitySelectActivity.class);
	}

	// ------------------------------------------------------------------ sign in with Facebook

	@Test
	public void facebookSignInRegistersTheUserAndTheDevice() {
		// The id, name and e-mail the Facebook test session returns. The asserts below read them
		// back from the user the stub server now holds under that e-mail.
		Session.setTestUser("700800900", "Lucía Flores", "lucia.flores@example.com");
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		sign.findViewById(R.id.btnLoginFacebook).performClick();
		next(sign, CitySelectActivity.class);
		StubData d = StubServer.data();
		synchronized (d) {
			StubData.User u = d.userByEmail("lucia.flores@example.com");
			assertEquals("Lucía Flores", u.fullName);
			assertEquals("700800900", u.idSocialNetwork);
			// The stub user's numeric id, as a string, is the id the app stored for the signed-in
			// user.
			assertEquals(String.valueOf(u.id), prefs().getString("ID_MOBILE_USER_KEY", null));
		}
		// The device is registered after the city list opens, so it is waited for under the data
		// lock.
		waitUntil("the device is registered for the new user", () -> {
			synchronized (d) {
				return d.devices.containsValue(d.userByEmail("lucia.flores@example.com").id);
			}
		});
	}

	@Test
	public void aKnownFacebookUserGetsTheProfileFromTheServer() {
		// Facebook id 100200300 matches seeded user 5, whose server profile differs from the
		// Facebook one. The app keeps the server's full name and birthday.
		Session.setTestUser("100200300", "Diego", "diego.fb@example.com");
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		sign.findViewById(R.id.btnLoginFacebook).performClick();
		next(sign, CitySelectActivity.class);
		assertEquals("5", prefs().getString("ID_MOBILE_USER_KEY", null));
		// The profile arrives after the city screen opens, so the birthday is waited for. The name
		// stored with it is then checked at once.
		waitUntil("the profile is synced", () -> "1985-11-20".equals(prefs().getString(PersonalInfoActivity.BIRTHDAY_KEY, null)));
		assertEquals("Diego Facebook", prefs().getString(PersonalInfoActivity.FULL_NAME_MOBILE_USER_KEY, null));
	}

	@Test
	public void aFacebookLoginThatEndsBeforeTheProfileIsNotRememberedAndCanBeTriedAgain() {
		Session.setTestUser("700800900", "Lucía Flores", "lucia.flores@example.com");
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		View loading = sign.findViewById(R.id.loadingAnimation);
		View login = sign.findViewById(R.id.btnLoginFacebook);
		login.performClick();
		// Runs one task at a time so the test stops right when the loading animation shows, before
		// the profile's answer is handled. idle would run past that point.
		while (loading.getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // until the session opens and the profile is asked for
		}
		// Closing the session mid-login is the case under test. The login must not be remembered,
		// the error must be told, and the button must come back.
		Session.getActiveSession().closeAndClearTokenInformation();
		idle();
		assertFalse(prefs().getBoolean("IS_LOGGED_IN_KEY", false));
		assertEquals(sign.getString(R.string.facebook_login_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, login.getVisibility());
		// The same button works again and this time reaches the city list.
		login.performClick();
		next(sign, CitySelectActivity.class);
	}

	@Test
	public void aFailedFacebookLoginIsTold() {
		// With no test user the Facebook login fails.
		Session.setTestUser(null, null, null);
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		sign.findViewById(R.id.btnLoginFacebook).performClick();
		waitUntil("the failure is told", () -> sign.getString(R.string.facebook_login_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(prefs().getBoolean("IS_LOGGED_IN_KEY", false));
	}

	// ------------------------------------------------------------------ create an account

	@Test
	public void aNewAccountIsCreatedAndLeadsBackToTheLauncher() {
		New_login_activity launcher = Robolectric.buildActivity(New_login_activity.class).setup().get();
		final View button = launcher.findViewById(R.id.button_create_account);
		waitUntil("the buttons show", () -> button.isShown() && button.isEnabled());
		button.performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// The intent the launcher started is used to build the form. The controller is kept so the
		// form can be paused and resumed once the city list closes.
		ActivityController<New_create_account> controller = Robolectric.buildActivity(New_create_account.class, started).setup();
		New_create_account form = controller.get();
		form.findViewById(R.id.btnCity).performClick();
		ListCitiesPersonalInfo cities = next(form, ListCitiesPersonalInfo.class);
		final ListView list = (ListView) cities.findViewById(R.id.list);
		// Three seeded cities. Row 1 is Santa Cruz, whose id, 2, is the idCity checked on the
		// created user.
		waitUntil("the cities show", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Santa Cruz", list.getAdapter().getItem(1));
		clickRow(list, 1);
		assertTrue(cities.isFinishing());
		// Pausing and resuming the form stands for coming back to it from the city list. The
		// picked city is checked after that.
		controller.pause().resume();
		assertEquals("Santa Cruz", shown(form, R.id.btnCity));

		fill(form, "luis.mamani@example.com");
		// The wait for the next screen runs inside withoutHttp, so the request is made while plain
		// http is blocked and must go over https.
		withoutHttp(() -> {
			form.findViewById(R.id.create_account).performClick();
			waitUntil("the account is created", () -> shadowOf(form).peekNextStartedActivity() != null);
		});
		Activity done = next(form, CreateACountSucceful.class);
		StubData d = StubServer.data();
		synchronized (d) {
			StubData.User u = d.userByEmail("luis.mamani@example.com");
			assertEquals("Luis Mamani", u.fullName);
			assertEquals(2, u.idCity);
			// The birthday is sent without zero padding: 7 March 1990 is stored as 1990-3-7.
			assertEquals("1990-3-7", u.birthday);
			assertEquals("M", u.gender);
			assertEquals("4455667", u.nit);
			assertEquals("secreta1", u.password);
		}
		tap(done, R.string.OK_label);
		Intent back = shadowOf(done).getNextStartedActivity();
		assertEquals(New_login_activity.class.getName(), back.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP returns to the launcher already in the task rather than stacking
		// a new one.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void theAccountFormTellsEachMistake() {
		ActivityController<New_create_account> controller = Robolectric.buildActivity(New_create_account.class).setup();
		New_create_account form = controller.get();
		setConnected(false);
		// With no network the form refuses before looking at any field, even though they are all
		// empty.
		save(form, "No hay conexion a internet");
		setConnected(true);
		save(form, "Por favor introduzca su nombre");
		type(form, R.id.lbl_name, "Luis Mamani");
		save(form, "Por favor introduzca su fecha de nacimiento");
		// A future date is refused when it is picked and the birthday stays empty, so the next
		// save still asks for it.
		pickDate(form.findViewById(R.id.birthday), LocalDate.of(2999, 1, 1));
		assertEquals("La fecha no puede ser mayor a la actual", ShadowToast.getTextOfLatestToast());
		save(form, "Por favor introduzca su fecha de nacimiento");
		pickDate(form.findViewById(R.id.birthday), LocalDate.of(1990, 3, 7));
		save(form, "Por favor introduzca su genero");
		form.findViewById(R.id.toggle_button_female).performClick();
		save(form, "Por favor introduzca su dirección");
		type(form, R.id.lbl_address, "Calle Sagárnaga 12");
		save(form, "Por favor introduzca su ciudad");
		pickCity(controller, 0);
		save(form, "Por favor introduzca su factura");
		type(form, R.id.lbl_invoice, "Mamani");
		save(form, "Por favor introduzca su nit \n Valores numericos y sin espacios");
		type(form, R.id.lbl_nit_or_ci, "44-55");
		save(form, "Por favor introduzca su teléfono \n Valores numericos y sin espacios ");
		type(form, R.id.lbl_phone_create_account, "7 12");
		save(form, "Por favor introduzca su correo electrónico");
		type(form, R.id.lbl_email, "luis@example");
		save(form, "Por favor introduzca su contraseña");
		type(form, R.id.lbl_password, "secreta1");
		// Every field is first checked for presence in form order. After that come the e-mail's
		// format and then NIT and phone as digits without spaces, which is why "44-55" and "7 12"
		// were accepted until now.
		save(form, "Correo electrónico no válido");
		type(form, R.id.lbl_email, "luis@example.com");
		save(form, "Por favor introduzca su NIT \n valores numericos y sin espacios");
		type(form, R.id.lbl_nit_or_ci, "4455");
		save(form, "Por favor introduzca su telefono \n valores numericos y sin espacios");
		// After all those refusals, no user with that e-mail exists on the server.
		synchronized (StubServer.data()) {
			assertNull(StubServer.data().userByEmail("luis@example.com"));
		}
	}

	@Test
	public void aPendingOrBlockedEmailGetsItsDialogOnceTheClockIsRight() {
		ActivityController<New_create_account> controller = Robolectric.buildActivity(New_create_account.class).setup();
		New_create_account form = controller.get();
		// The city is picked first because fill leaves it out.
		pickCity(controller, 0);
		fill(form, "pedro.pendiente@example.com");
		// An hour's difference makes the first send a bad request. sendAfterBadRequest sends again
		// once the app has taken the new time, and that second send gets the pending dialog.
		setServerClock(3600);
		sendAfterBadRequest(form);
		closeDialog(form, "CHANGES_SAVED", R.string.account_pending_activation);
		fill(form, "bruno.bloqueado@example.com");
		// Back to 0, so the hour-ahead time the app holds is now wrong the other way, and the next
		// first send is refused again.
		setServerClock(0);
		sendAfterBadRequest(form);
		closeDialog(form, "CHANGES_SAVED", R.string.account_blocked);
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void anUnreachableServerIsToldAndTheFormCanBeSentAgain() {
		ActivityController<New_create_account> controller = Robolectric.buildActivity(New_create_account.class).setup();
		New_create_account form = controller.get();
		pickCity(controller, 0);
		fill(form, "luis.mamani@example.com");
		View save = form.findViewById(R.id.create_account);
		offline(() -> {
			save.performClick();
			// The button must be enabled again after the failure, because the second tap, made
			// with the server reachable, relies on it.
			waitUntil("the failure is told", () -> save.isEnabled() && form.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
		});
		save.performClick();
		next(form, CreateACountSucceful.class);
	}

	// ------------------------------------------------------------------ recover the password

	@Test
	public void aKnownEmailIsSentAPasswordReset() {
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		tap(sign, R.string.ui_forgot_password);
		IForgotMyPassword forgot = next(sign, IForgotMyPassword.class);
		askReset(forgot, "ana.perez@example.com");
		closeDialog(forgot, "CHANGES_SAVED", R.string.reset_password_email_sent);
		assertTrue(forgot.isFinishing());
		synchronized (StubServer.data()) {
			// Seeded user 1 is the one signed in by this e-mail elsewhere, and exactly one reset
			// was recorded for it.
			assertEquals(1, StubServer.data().users.get(1).passwordResets);
		}
	}

	@Test
	public void passwordRecoveryTellsEachOtherCase() {
		IForgotMyPassword forgot = Robolectric.buildActivity(IForgotMyPassword.class).setup().get();
		// A single space counts as no e-mail.
		askReset(forgot, " ");
		assertEquals(forgot.getString(R.string.enter_your_email), ShadowToast.getTextOfLatestToast());
		askReset(forgot, "ana.perez@example");
		assertEquals(forgot.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		askReset(forgot, "nadie@example.com");
		closeDialog(forgot, "CHANGES_SAVED", R.string.account_not_found);
		askReset(forgot, "pedro.pendiente@example.com");
		closeDialog(forgot, "CHANGES_SAVED", R.string.account_pending_activation);
		askReset(forgot, "bruno.bloqueado@example.com");
		closeDialog(forgot, "CHANGES_SAVED", R.string.account_blocked);
		// Only a sent reset closes the screen, and none of these cases did.
		assertFalse(forgot.isFinishing());
		synchronized (StubServer.data()) {
			// The stub server recorded no reset for users 2 and 3.
			assertEquals(0, StubServer.data().users.get(2).passwordResets + StubServer.data().users.get(3).passwordResets);
		}
		offline(() -> {
			askReset(forgot, "ana.perez@example.com");
			// The loading animation must be gone as well, so the screen is not left busy after the
			// failure.
			waitUntil("the failure is told", () -> forgot.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast())
					&& forgot.findViewById(R.id.loadingAnimation).getVisibility() == View.GONE);
		});
	}

	// ------------------------------------------------------------------ terms of use

	@Test
	public void theTermsOfUseOpenFromSignInAndFromConfig() {
		New_sign sign = Robolectric.buildActivity(New_sign.class).setup().get();
		tap(sign, R.string.ui_privacy_policy);
		// The same checks hold whether the terms open from the sign-in screen or from the config
		// screen.
		seeTerms(next(sign, PrivacyPolicyActivity.class));
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.btnConfigTermsOfUse).performClick();
		seeTerms(next(config, PrivacyPolicyActivity.class));
	}

	// ------------------------------------------------------------------ log out

	@Test
	public void logOutFromTheCityScreenAndFromConfig() {
		signedIn("1").putBoolean("IS_LOGGED_IN_KEY", true).commit();
		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class).setup().get();
		tap(cities, R.string.button_logout);
		loggedOut(cities);
		// The login is set again because the first logout cleared it.
		signedIn("1").putBoolean("IS_LOGGED_IN_KEY", true).commit();
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.btnConfigLogout).performClick();
		loggedOut(config);
	}

	// ------------------------------------------------------------------ helpers

	/** Types the e-mail and password on the sign-in screen and taps "Ingresar". */
	private static void signIn(New_sign sign, String email, String password) {
		type(sign, R.id.lbl_user, email);
		type(sign, R.id.lbl_password, password);
		sign.findViewById(R.id.sign_account).performClick();
	}

	/** Opens the form's city list, taps that row and is back on the form. */
	private static void pickCity(ActivityController<New_create_account> form, int row) {
		form.get().findViewById(R.id.btnCity).performClick();
		ListView list = (ListView) next(form.get(), ListCitiesPersonalInfo.class).findViewById(R.id.list);
		// The list loads asynchronously and holds the three seeded cities. Pausing and resuming
		// the form stands for returning to it.
		waitUntil("the cities show", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		clickRow(list, row);
		form.pause().resume();
	}

	/** Fills the account form rightly, but for the city, with that e-mail. */
	private static void fill(New_create_account form, String email) {
		// These are the values checked on the stub server after a creation, such as gender M from
		// the male toggle and the birthday 1990-3-7.
		type(form, R.id.lbl_name, "Luis Mamani");
		pickDate(form.findViewById(R.id.birthday), LocalDate.of(1990, 3, 7));
		form.findViewById(R.id.toggle_button_male).performClick();
		type(form, R.id.lbl_address, "Calle Sagárnaga 12");
		type(form, R.id.lbl_invoice, "Mamani");
		type(form, R.id.lbl_nit_or_ci, "4455667");
		type(form, R.id.lbl_phone_create_account, "71234567");
		type(form, R.id.lbl_email, email);
		type(form, R.id.lbl_password, "secreta1");
	}

	/** Taps "create account" while the server's clock is not the app's, then again once the app took it. */
	private static void sendAfterBadRequest(New_create_account form) {
		final View save = form.findViewById(R.id.create_account);
		save.performClick();
		// The app has the server's time once it is within 100 s of the test's clock plus the
		// server's offset. The button being enabled again means the first send has ended.
		waitUntil("the app has the server's time", () -> save.isEnabled()
				&& Math.abs(Utils.getCurrentServerTimestamp() - now() - StubServer.data().clockOffset) < 100);
		save.performClick();
	}

	/** Taps "create account" and checks the message shown. */
	private static void save(New_create_account form, String message) {
		form.findViewById(R.id.create_account).performClick();
		// Checked at once, since these refusals are made on the screen before any request.
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	private static void askReset(IForgotMyPassword forgot, String email) {
		type(forgot, R.id.txtEmail, email);
		forgot.findViewById(R.id.btnSendEmail).performClick();
	}

	/** The terms screen: its title, the policy page from the server and the licence text. */
	private static void seeTerms(PrivacyPolicyActivity terms) {
		assertEquals(terms.getString(R.string.label_terms_of_use), shown(terms, R.id.txtTopBarTitle));
		String page = shadowOf((WebView) terms.findViewById(R.id.webview_privacy_policy)).getLastLoadedUrl();
		// The WebView shadow only records the URL it was given, so the page is fetched again with
		// the app's fetchStringFromWS to check what it says.
		assertTrue(Utils.fetchStringFromWS(page).contains("Política de privacidad"));
		assertTrue(shown(terms, R.id.txtTest).contains("Google Play"));
	}

	/** The screen closed, the launcher is opened again and stays there: the remembered login is gone. */
	private static void loggedOut(Activity from) {
		assertTrue(from.isFinishing());
		assertFalse(prefs().getBoolean("IS_LOGGED_IN_KEY", false));
		// The user id must be removed from the settings, not just left empty.
		assertFalse(prefs().contains("ID_MOBILE_USER_KEY"));
		Activity launcher = next(from, New_login_activity.class);
		// The launcher opened after logout starts no other screen, as it would with a remembered
		// login.
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	private static long now() {
		// In seconds, the unit the server timestamps are compared in here.
		return System.currentTimeMillis() / 1000;
	}

	private static void setServerClock(long offsetSeconds) {
		synchronized (StubServer.data()) {
			// Server time is the test's time plus this offset in seconds: 3600 puts the server an
			// hour ahead, 0 brings it back.
			StubServer.data().clockOffset = offsetSeconds;
		}
	}

	private static void setConnected(boolean connected) {
		// Changes only what the app's ConnectivityManager reports, as a Wi-Fi network in the given
		// state. The stub server can still be reached either way.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}
}
