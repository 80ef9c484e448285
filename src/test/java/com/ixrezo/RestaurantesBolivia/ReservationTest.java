package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;

import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;
import stubserver.StubServer;

public class ReservationTest extends AppTest {

	static MakeReservationActivity reserveAt(Activity restaurant, String firstArea) {
		restaurant.findViewById(R.id.btMakeReservation).performClick();
		MakeReservationActivity form = Robolectric.buildActivity(MakeReservationActivity.class, shadowOf(restaurant).getNextStartedActivity()).setup().get();
		waitUntil("its first area", () -> firstArea.equals(text(form, R.id.txtRestaurantArea)));
		return form;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the "change" button of that field's row and returns its dialog. */
	static AlertDialog change(Activity form, int field, String tag) {
		((ViewGroup) form.findViewById(field).getParent()).getChildAt(2).performClick();
		if (tag == null) { // a picker, shown at once
			return (AlertDialog) ShadowDialog.getLatestDialog();
		}
		waitUntil("the dialog", () -> form.getFragmentManager().findFragmentByTag(tag) != null);
		return (AlertDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static void save(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the dialog closes", () -> !dialog.isShowing());
	}

	static void pickDate(Activity form, LocalDate date) {
		DatePickerDialog picker = (DatePickerDialog) change(form, R.id.txtDate, null);
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		save(picker);
	}

	static void place(Activity form, int message) {
		ShadowToast.reset();
		tapReserve(form);
		waitUntil(form.getString(message), () -> form.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	static void tapReserve(Activity form) {
		FavoritesTest.tap(form, R.string.ui_reserve);
	}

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
		place(form, R.string.error_you_must_accept_terms_of_service);

		AlertDialog people = change(form, R.id.txtNumberOfPeople, "MODIFY_NUMBER_OF_PEOPLE_DIALOG");
		((NumberPicker) ((ViewGroup) people.findViewById(android.R.id.custom)).getChildAt(0)).setValue(4);
		save(people);
		assertEquals("4", text(form, R.id.txtNumberOfPeople));
		AlertDialog area = change(form, R.id.txtRestaurantArea, "MODIFY_RESTAURANT_AREA_DIALOG");
		area.getListView().performItemClick(null, 1, 1);
		save(area);
		assertEquals("Terraza", text(form, R.id.txtRestaurantArea));
		form.findViewById(R.id.btnTermsOfServiceAccepted).performClick();
		waitUntil("the terms", () -> form.getFragmentManager().findFragmentByTag("ACCEPT_TERMS_OF_SERVICE_DIALOG") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).isEnabled());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).performClick();

		pickDate(form, LocalDate.now().minusDays(1));
		place(form, R.string.reservation_in_the_past);
		pickDate(form, tomorrowAtEight.toLocalDate());
		TimePickerDialog time = (TimePickerDialog) change(form, R.id.txtTime, null);
		time.updateTime(20, 0);
		save(time);
		assertEquals("20:00", text(form, R.id.txtTime));
		place(form, R.string.reservation_restaurant_full);

		area = change(form, R.id.txtRestaurantArea, "MODIFY_RESTAURANT_AREA_DIALOG");
		area.getListView().performItemClick(null, 0, 0);
		save(area);
		ShadowToast.reset();
		tapReserve(form);
		tapReserve(form); // a second tap before the answer: the same user, the same time
		waitUntil("the reservation placed, the second refused", () -> form.getFragmentManager().findFragmentByTag("RESERVATION_SUCCESSFUL_DIALOG") != null
				&& form.getString(R.string.reservation_too_close).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, held(1, 1, 4));
		((AlertDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("RESERVATION_SUCCESSFUL_DIALOG")).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("OK closes the screen", form::isFinishing);
	}

	@Test
	public void fromTheMapAskForTheProfileThenRefuseAClosedHour() {
		RestaurantCollection.getInstance().destroyCollection(); // no restaurant list seen since the app started
		FavoritesTest.signIn("5");
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.config_access_key), 0).edit().remove("IS_USER_CONFIGURED_YET").commit();
		LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
		RestaurantLocatorDetailActivity restaurant = LocatorTest.openFromMap(locator, "Salteñería El Prado");
		restaurant.findViewById(R.id.imgMapMarkerIcon).performClick();
		MakeReservationActivity form = Robolectric.buildActivity(MakeReservationActivity.class, shadowOf(restaurant).getNextStartedActivity()).setup().get();
		waitUntil("its area", () -> "Comedor".equals(text(form, R.id.txtRestaurantArea)));
		tapReserve(form);
		waitUntil("the profile is asked for", () -> form.getFragmentManager().findFragmentByTag("USER_INFO_CONFIGURE_DIALOG") != null);
		((AlertDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("USER_INFO_CONFIGURE_DIALOG")).getDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the profile screen", () -> shadowOf(form).peekNextStartedActivity() != null);
		assertEquals(PersonalInfoActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		app.getSharedPreferences(app.getString(R.string.config_access_key), 0).edit().putBoolean("IS_USER_CONFIGURED_YET", true).commit(); // as saving it does
		form.findViewById(R.id.btnTermsOfServiceAccepted).performClick();
		waitUntil("the terms", () -> form.getFragmentManager().findFragmentByTag("ACCEPT_TERMS_OF_SERVICE_DIALOG") != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).isEnabled());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAcceptTermsOfService).performClick();
		place(form, R.string.invalid_date_or_time); // El Prado never opens
		assertEquals(0, held(5, 3, 1));
	}
}
