/*
 * Covers the profile flows against the stub server. They include the config tab with its links and
 * logout, personal-info validation and saving, the city list when the server fails, the default
 * city when a profile has none, the password change including offline and withoutHttp runs, and
 * the birth date and gender dialog the server asks for after sign-in. Saved values are read
 * straight from the stub server's user records under its data lock. The records are compared as
 * pipe-joined strings, so one assertion shows every stored field.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;
import stubserver.StubServer;

public class ProfileTest extends AppTest {

	/**
	 * Locks on the shared stub data object while reading, the same monitor the other tests hold
	 * when they touch it. It returns the live record, so a test can also change fields on it, as
	 * the no-city test does with idCity.
	 */
	static StubData.User user(int id) {
		synchronized (StubServer.data()) {
			return StubServer.data().users.get(id);
		}
	}

	/** Taps "Guardar" and expects that message. */
	static void saveExpecting(PersonalInfoActivity form, String message) {
		form.findViewById(R.id.btnActionRight).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	/** Confirms the save and waits for the saved notice. */
	static AlertDialog confirmSave(PersonalInfoActivity form) {
		// Taps save, confirms the CONFIRM_PERSONAL_INFO_SAVE dialog, and returns the
		// PERSONAL_INFO_SAVED notice, so a caller can tap its OK button or just check that the
		// save happened.
		form.findViewById(R.id.btnActionRight).performClick();
		ok(dialog(form, "CONFIRM_PERSONAL_INFO_SAVE", 0));
		return dialog(form, "PERSONAL_INFO_SAVED", 0);
	}

	static int configIcon(Activity screen) {
		// Compares the resource the icon drawable was created from, so a test can tell the
		// configured icon from the unconfigured one by R.drawable id.
		return shadowOf(((ImageView) screen.findViewById(R.id.imgConfigAction)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void configOpensEachScreenAndItsTabTellsWhenTheProfileIsSet() {
		ShareTest.signInWithFacebook(); // a Facebook sign-in leaves the profile unset
		// With this flag removed, the profile counts as not set yet, so the config tab starts with
		// the no-config icon.
		prefs().edit().remove("IS_USER_CONFIGURED_YET").commit();
		ConfigActivity start = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		start.findViewById(R.id.btnConfigAction).performClick(); // the Config tab
		// The tab tap relaunches ConfigActivity through an intent. Building from that intent keeps
		// a controller so the tab can be paused and resumed later.
		ActivityController<ConfigActivity> tab = Robolectric.buildActivity(ConfigActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		ConfigActivity config = tab.get();
		assertEquals(R.drawable.no_config_icon_selected, configIcon(config));
		config.findViewById(R.id.btnConfigPurchaseOrders).performClick();
		assertEquals(PurchaseOrderListActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
		config.findViewById(R.id.btnConfigShippingAddresses).performClick();
		assertEquals(ListShippingAddress.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
		config.findViewById(R.id.btnConfigTermsOfUse).performClick();
		assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());

		config.findViewById(R.id.btnConfigPersonalInfo).performClick();
		PersonalInfoActivity form = next(config, PersonalInfoActivity.class);
		EditText name = (EditText) form.findViewById(R.id.txtFullName);
		waitUntil("the profile from the server", () -> name.getText().toString().equals("Diego Facebook"));
		assertEquals("diego.fb@example.com", ((EditText) form.findViewById(R.id.txtEmail)).getText().toString());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.setPassword).getVisibility()); // no password for Facebook users
		type(form, R.id.txtAddress, "Calle Sagárnaga 200");
		type(form, R.id.txtInvoiceName, "Diego F.");
		type(form, R.id.txtNIT, "9988776");
		// The phone is typed with spaces. It is stored as +591(2)244-1122: the spaces are dropped,
		// while the parentheses and the dash stay.
		type(form, R.id.txtTelephone, "+591 (2) 244-1122");
		confirmSave(form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("OK closes the form", form::isFinishing);
		// Fields left untouched keep their stored values: city 1, the birthday and the gender.
		StubData.User diego = user(5);
		assertEquals("Calle Sagárnaga 200|Diego F.|9988776|+591(2)244-1122|1|1985-11-20|M", String.join("|", diego.address,
				diego.invoiceName, diego.nit, diego.phone, String.valueOf(diego.idCity), diego.birthday, diego.gender));
		// The icon is checked again after a pause and resume, which is when the tab shows the
		// profile as set.
		tab.pause().resume();
		assertEquals(R.drawable.config_icon_selected, configIcon(config));

		config.findViewById(R.id.btnConfigLogout).performClick();
		assertEquals(New_login_activity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
		// Logging out starts the launcher and removes the stored user id key.
		assertFalse(prefs().contains("ID_MOBILE_USER_KEY"));
	}

	@Test
	public void personalInformationChecksEachFieldThenSavesTheChosenCity() {
		FavoritesTest.signIn("4"); // Carla: only her name is known
		ActivityController<PersonalInfoActivity> screen = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
		PersonalInfoActivity form = screen.get();
		waitUntil("the profile from the server", () -> ((EditText) form.findViewById(R.id.txtFullName)).getText().toString().equals("Carla Nueva"));
		// Each save is checked in validation order, one failing field at a time: full name,
		// address, invoice name, NIT, phone, birth date, gender.
		type(form, R.id.txtFullName, "");
		saveExpecting(form, form.getString(R.string.empty_full_name));
		type(form, R.id.txtFullName, "Carla Nueva");
		saveExpecting(form, form.getString(R.string.empty_address));
		type(form, R.id.txtAddress, "Av. Ballivián 300");
		saveExpecting(form, form.getString(R.string.empty_invoice_name));
		type(form, R.id.txtInvoiceName, "Carla N.");
		// A NIT with a dash is rejected, and digits alone pass.
		type(form, R.id.txtNIT, "44-55");
		saveExpecting(form, form.getString(R.string.invalid_nit));
		type(form, R.id.txtNIT, "445566");
		// A letter O in place of a zero makes the phone invalid.
		type(form, R.id.txtTelephone, "7O123456");
		saveExpecting(form, form.getString(R.string.invalid_phone));
		type(form, R.id.txtTelephone, "70123456");
		// A date two days ahead is refused with a toast and leaves the birth date unset, so the
		// next save still asks for one.
		pickDate(form.findViewById(R.id.lbl_age), LocalDate.now().plusDays(2));
		assertEquals("La fecha no puede ser mayor a la actual", ShadowToast.getTextOfLatestToast());
		saveExpecting(form, "Por favor introduzca su fecha de nacimiento");
		pickDate(form.findViewById(R.id.lbl_age), LocalDate.of(1995, 5, 20));
		saveExpecting(form, "Por favor introduzca su genero");
		form.findViewById(R.id.male).performClick();

		form.findViewById(R.id.buttonCity).performClick();
		ListCitiesPersonalInfo cities = next(form, ListCitiesPersonalInfo.class);
		ListView list = (ListView) cities.findViewById(R.id.list);
		// The city list loads asynchronously and is expected to hold three cities.
		waitUntil("the cities", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		clickRow(list, rowOf(list, "Cochabamba"));
		assertTrue(cities.isFinishing());
		// After the city screen finishes, a pause and resume makes the form show the chosen city.
		screen.pause().resume();
		assertEquals("Cochabamba", ((android.widget.Button) form.findViewById(R.id.buttonCity)).getText().toString());

		withoutHttp(() -> confirmSave(form));
		StubData.User carla = user(4);
		// City 3 is Cochabamba, and the birthday is stored without zero padding: May 20, 1995
		// becomes 1995-5-20.
		assertEquals("Av. Ballivián 300|Carla N.|445566|70123456|3|1995-5-20|M", String.join("|", carla.address,
				carla.invoiceName, carla.nit, carla.phone, String.valueOf(carla.idCity), carla.birthday, carla.gender));
	}

	@Test
	public void theCityListStaysEmptyWhenTheServerFailsToSendIt() {
		synchronized (StubServer.data()) {
			StubServer.data().cities.put(0, null); // the server fails on the cities
		}
		ListCitiesPersonalInfo cities = Robolectric.buildActivity(ListCitiesPersonalInfo.class).setup().get();
		cities.new LoadCities().run(); // the screen's loader, on the UI thread: its answer comes at once
		// A failed city request leaves the list without any adapter rather than with an empty one.
		assertNull(((ListView) cities.findViewById(R.id.list)).getAdapter());
	}

	@Test
	public void aProfileWithNoCityYetIsSavedWithTheCityItShows() {
		FavoritesTest.signIn("5"); // Diego, who browses La Paz
		// This changes the live stub record directly, so the form loads a profile with no city.
		user(5).idCity = -1; // and has not given his city yet
		PersonalInfoActivity form = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		waitUntil("the profile from the server", () -> ((EditText) form.findViewById(R.id.txtFullName)).getText().toString().equals("Diego Facebook"));
		// With no city in the profile, the form shows the city being browsed, and saving stores
		// its id, 1.
		assertEquals("La Paz", ((android.widget.Button) form.findViewById(R.id.buttonCity)).getText().toString());
		type(form, R.id.txtAddress, "Calle Sagárnaga 200");
		type(form, R.id.txtInvoiceName, "Diego F.");
		type(form, R.id.txtNIT, "9988776");
		type(form, R.id.txtTelephone, "70123456");
		confirmSave(form);
		assertEquals(1, user(5).idCity);
	}

	/** Types the three fields and taps the change button. */
	static void changePassword(ResetMyPassword screen, String current, String fresh, String again) {
		type(screen, R.id.actualPassword, current);
		type(screen, R.id.newPassword, fresh);
		type(screen, R.id.repeatPassword, again);
		tap(screen, R.string.ui_change_password);
	}

	@Test
	public void changesThePasswordOnlyWithTheRightCurrentOne() {
		FavoritesTest.signIn("1");
		PersonalInfoActivity form = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		form.findViewById(R.id.setPassword).performClick();
		ResetMyPassword screen = next(form, ResetMyPassword.class);
		// The checks run in order: current password missing, new password missing, then the two
		// new entries differing (nueva456 against nueva465).
		changePassword(screen, "", "", "");
		assertEquals("introduzca su actual contraseña", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "clave123", "", "");
		assertEquals("introduzca su nueva contraseña", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "clave123", "nueva456", "nueva465");
		assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast());

		// The server rejects a wrong current password, and the stored password stays unchanged.
		changePassword(screen, "clave321", "nueva456", "nueva456");
		closeDialog(screen, "CONFIRM_PERSONAL_INFO_SAVE", R.string.current_password_wrong);
		assertEquals("clave123", user(1).password);
		// Offline, the screen must show the connection error toast and hide its loading animation.
		offline(() -> {
			changePassword(screen, "clave123", "nueva456", "nueva456");
			waitUntil("the failure is told", () -> screen.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast())
					&& screen.findViewById(R.id.loadingAnimation_restos).getVisibility() == View.GONE);
		});
		withoutHttp(() -> {
			changePassword(screen, "clave123", "nueva456", "nueva456");
			// Within withoutHttp the change succeeds, the stub record holds the new password, and
			// the screen finishes.
			closeDialog(screen, "CONFIRM_PERSONAL_INFO_SAVE", R.string.password_changed);
		});
		assertEquals("nueva456", user(1).password);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void givesBirthDateAndGenderWhenTheServerAsks() {
		FavoritesTest.signIn("4"); // Carla has given neither
		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class,
				new Intent().putExtra(CitySelectActivity.SKIP_AHEAD_IF_CITY_SELECTED, true)).setup().get();
		RestaurantCategoriesActivity home = next(cities, RestaurantCategoriesActivity.class);
		// The request comes from the server after the home screen opens, so the test polls until a
		// dialog with the send button is shown.
		waitUntil("the server asks", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.send_information) != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		// This flag is true while the data is asked for, and it is false once the data is sent.
		assertTrue(prefs().getBoolean("REGISTERED_MORE_DATA", false));
		ask.findViewById(R.id.send_information).performClick();
		// The dialog checks the birth date first. A future date is refused and leaves it unset,
		// and the gender is checked only after a valid date.
		assertEquals("debe seleccionar una fecha de nacimiento", ShadowToast.getTextOfLatestToast());
		pickDate(ask.findViewById(R.id.when_you_borned), LocalDate.now().plusDays(2));
		assertEquals("La fecha no puede ser mayor a la actual", ShadowToast.getTextOfLatestToast());
		ask.findViewById(R.id.send_information).performClick();
		assertEquals("debe seleccionar una fecha de nacimiento", ShadowToast.getTextOfLatestToast());
		pickDate(ask.findViewById(R.id.when_you_borned), LocalDate.of(1992, 8, 15));
		ask.findViewById(R.id.send_information).performClick();
		assertEquals("debe seleccionar un género", ShadowToast.getTextOfLatestToast());
		ask.findViewById(R.id.female).performClick();
		ask.findViewById(R.id.send_information).performClick();
		// The saved notice is the fragment tagged SHOPPING_CART_PURCHASED_SUCCESSFULLY, and the
		// ask dialog is closed by then.
		waitUntil("the saved notice", () -> home.getFragmentManager().findFragmentByTag("SHOPPING_CART_PURCHASED_SUCCESSFULLY") != null);
		assertFalse(ask.isShowing());
		// August 15, 1992 is stored as 1992-8-15, and the female choice as F.
		assertEquals("1992-8-15|F", user(4).birthday + "|" + user(4).gender);
		assertFalse(prefs().getBoolean("REGISTERED_MORE_DATA", true));
	}
}
