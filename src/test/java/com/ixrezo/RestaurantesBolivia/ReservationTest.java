/*
 * Tests the reservation form. reserveAt opens it from a restaurant screen, the change helpers open
 * each field's picker or dialog, and place taps reserve and waits for a given toast. The first
 * test seeds a reservation for user 4 and then steps user 1 through the terms, a date in the past,
 * a full area and a double tap, checking the stub server's reservations with held. The second test
 * reaches the form from the map with an unset profile, recreates the activity while dialogs are
 * shown, and is refused for a restaurant that never opens.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.time.LocalDate;
import java.time.LocalDateTime;

import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;
import stubserver.StubServer;

public class ReservationTest extends AppTest {

	static MakeReservationActivity reserveAt(Activity restaurant, String firstArea) {
		restaurant.findViewById(R.id.btMakeReservation).performClick();
		// The form is built from the intent the restaurant screen started. Waiting for the first
		// area's name shows that the restaurant's areas have loaded.
		MakeReservationActivity form = Robolectric.buildActivity(MakeReservationActivity.class, shadowOf(restaurant).getNextStartedActivity()).setup().get();
		waitUntil("its first area", () -> firstArea.equals(shown(form, R.id.txtRestaurantArea)));
		return form;
	}

	/** The "change" button of that field's row. */
	static View changeButton(Activity form, int field) {
		// Each field sits in a row whose third child is its change button, so this breaks if that
		// row's layout changes.
		return ((ViewGroup) form.findViewById(field).getParent()).getChildAt(2);
	}

	/** Taps the "change" button of that field's row and returns its dialog. */
	static AlertDialog change(Activity form, int field, String tag) {
		changeButton(form, field).performClick();
		if (tag == null) { // a picker, shown at once
			return (AlertDialog) ShadowDialog.getLatestDialog();
		}
		// Every change except the time opens a dialog fragment found by its tag.
		return dialog(form, tag, 0);
	}

	static void place(Activity form, int message) {
		// The toast is cleared first so the wait cannot match a toast with the same text from an
		// earlier attempt.
		ShadowToast.reset();
		tapReserve(form);
		waitUntil(form.getString(message), () -> form.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	static void tapReserve(Activity form) {
		tap(form, R.string.ui_reserve);
	}

	/**
	 * Counts the stub reservations with that user, area and party size, read under the data lock.
	 * It is used to prove that exactly one, or none, was stored.
	 */
	static int held(int idUser, int idArea, int people) {
		int count = 0;
		synchronized (StubServer.data()) {
			for (StubData.Reservation r : StubServer.data().reservations) {
				count += r.idUser == idUser && r.idArea == idArea && r.people == people ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void placesAReservationThroughEachCheckAndServerAnswer() {
		LocalDateTime tomorrowAtEight = LocalDate.now().plusDays(1).atTime(20, 0);
		synchronized (StubServer.data()) { // Carla holds 4 of the terrace's 6 seats then
			StubData.Reservation carla = new StubData.Reservation();
			carla.id = 99;
			carla.idUser = 4;
			carla.idRestaurant = 101;
			carla.idArea = 2;
			carla.people = 4;
			carla.when = tomorrowAtEight;
			StubServer.data().reservations.add(carla);
		}
		FavoritesTest.signIn("1");
		MakeReservationActivity form = reserveAt(FavoritesTest.openFromList(RestaurantDetailActivity.class, "Pizzas", "Pizzería Illimani"), "Salón principal");
		// The first attempt is refused because the terms have not been accepted yet.
		place(form, R.string.error_you_must_accept_terms_of_service);

		AlertDialog people = change(form, R.id.txtNumberOfPeople, "MODIFY_NUMBER_OF_PEOPLE_DIALOG");
		((NumberPicker) ((ViewGroup) people.findViewById(android.R.id.custom)).getChildAt(0)).setValue(4);
		ok(people);
		assertEquals("4", shown(form, R.id.txtNumberOfPeople));
		AlertDialog area = change(form, R.id.txtRestaurantArea, "MODIFY_RESTAURANT_AREA_DIALOG");
		// Row 1 of the area list is the terrace.
		area.getListView().performItemClick(null, 1, 1);
		ok(area);
		assertEquals("Terraza", shown(form, R.id.txtRestaurantArea));
		form.findViewById(R.id.btnTermsOfServiceAccepted).performClick();
		waitUntil("the terms", () -> form.getFragmentManager().findFragmentByTag("ACCEPT_TERMS_OF_SERVICE_DIALOG") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).isEnabled());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).performClick();

		pickDate(changeButton(form, R.id.txtDate), LocalDate.now().minusDays(1));
		place(form, R.string.reservation_in_the_past);
		pickDate(changeButton(form, R.id.txtDate), tomorrowAtEight.toLocalDate());
		TimePickerDialog time = (TimePickerDialog) change(form, R.id.txtTime, null);
		time.updateTime(20, 0);
		ok(time);
		assertEquals("20:00", shown(form, R.id.txtTime));
		// A party of 4 on the terrace at 20:00 tomorrow, added to the 4 seats already held, makes
		// 8, more than its 6 seats, so it is refused as full.
		place(form, R.string.reservation_restaurant_full);

		area = change(form, R.id.txtRestaurantArea, "MODIFY_RESTAURANT_AREA_DIALOG");
		// Row 0 is the main hall, area id 1, which has room.
		area.getListView().performItemClick(null, 0, 0);
		ok(area);
		ShadowToast.reset();
		tapReserve(form);
		tapReserve(form); // a second tap before the answer: the same user, the same time
		waitUntil("the reservation placed, the second refused", () -> form.getFragmentManager().findFragmentByTag("RESERVATION_SUCCESSFUL_DIALOG") != null
				&& form.getString(R.string.reservation_too_close).equals(ShadowToast.getTextOfLatestToast()));
		// Only one reservation for user 1, area 1, party of 4 exists, so the second tap stored
		// nothing.
		assertEquals(1, held(1, 1, 4));
		ok(dialog(form, "RESERVATION_SUCCESSFUL_DIALOG", 0));
		waitUntil("OK closes the screen", form::isFinishing);
	}

	@Test
	public void fromTheMapAskForTheProfileThenRefuseAClosedHour() {
		RestaurantCollection.getInstance().destroyCollection(); // no restaurant list seen since the app started
		FavoritesTest.signIn("5");
		// With the profile flag removed, tapping reserve asks the user to fill in the profile
		// first.
		prefs().edit().remove("IS_USER_CONFIGURED_YET").commit();
		LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
		RestaurantLocatorDetailActivity restaurant = LocatorTest.openFromMap(locator, "Salteñería El Prado");
		restaurant.findViewById(R.id.imgMapMarkerIcon).performClick();
		ActivityController<MakeReservationActivity> reservation = Robolectric.buildActivity(MakeReservationActivity.class, shadowOf(restaurant).getNextStartedActivity()).setup();
		MakeReservationActivity form = reservation.get();
		waitUntil("its area", () -> "Comedor".equals(shown(form, R.id.txtRestaurantArea)));
		tapReserve(form);
		ok(dialog(form, "USER_INFO_CONFIGURE_DIALOG", 0));
		// Confirming that dialog starts the personal-info screen.
		assertEquals(PersonalInfoActivity.class.getName(), nextIntent(form).getComponent().getClassName());

		prefs().edit().putBoolean("IS_USER_CONFIGURED_YET", true).commit(); // as saving it does
		form.findViewById(R.id.btnTermsOfServiceAccepted).performClick();
		waitUntil("the terms", () -> form.getFragmentManager().findFragmentByTag("ACCEPT_TERMS_OF_SERVICE_DIALOG") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).isEnabled());
		reservation.recreate(); // the phone turns while the terms show
		MakeReservationActivity turned = reservation.get();
		// After recreation, the terms dialog shows its text again and the form still shows its
		// area.
		waitUntil("the terms again", () -> "Las reservas se confirman por teléfono.".equals(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtTermsOfService))
				&& "Comedor".equals(shown(turned, R.id.txtRestaurantArea)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).performClick();
		place(turned, R.string.invalid_date_or_time); // El Prado never opens
		// Nothing was stored for user 5 in area 3 with the default party of 1.
		assertEquals(0, held(5, 3, 1));

		change(turned, R.id.txtRestaurantArea, "MODIFY_RESTAURANT_AREA_DIALOG");
		reservation.recreate(); // and again while it offers the areas
		// The area dialog is looked up on the recreated activity, so it must come back with it,
		// and picking from it still updates the form.
		AlertDialog area = dialog(reservation.get(), "MODIFY_RESTAURANT_AREA_DIALOG", 0);
		area.getListView().performItemClick(null, 0, 0);
		ok(area);
		assertEquals("Comedor", shown(reservation.get(), R.id.txtRestaurantArea));
	}
}
