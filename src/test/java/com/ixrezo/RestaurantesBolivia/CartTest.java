/*
 * Drives the app's cart, purchase, shipping-address and order screens through Robolectric and
 * checks both what the screens show and what StubServer.data() holds afterwards. Each test signs a
 * user in through the prefs and seeds the server cart with fillCart or changes StubData directly.
 * It then steps from screen to screen with next and started and answers each dialog it expects.
 * Every read or write of StubData happens inside synchronized on the data object. A few tests hold
 * that lock on purpose, so the server cannot answer until the screen has asked.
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
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixrezo.RestaurantesBolivia.async.EditShippingAddress;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Base64;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;
import stubserver.StubServer;

/** Jobs 21-27: the cart from adding a product to buying it, the shipping addresses, the orders. */
public class CartTest extends AppTest {

	/** As on a new start of the app, no address or history is chosen in Utils. */
	@Before
	public void forgetTheChoices() {
		// Both values are set through static calls, so whatever an earlier test chose would still
		// be in place; the address tests rely on starting with no address chosen.
		Utils.setShippingAddress(null);
		Utils.setHistory(false);
	}

	@Test
	public void addsAProductFromBothProductScreens() {
		signIn("1");
		// Pizza Margarita is product 501 of restaurant 101. The first tap adds one unit to user
		// 1's open cart on the server, and the detail screen closes once the dialog is accepted.
		ProductDetailActivity detail = openProduct("Pizza Margarita");
		View add = detail.findViewById(R.id.btnProductAddToCart);
		assertTrue(add.isEnabled());
		add.performClick();
		ok(dialog(detail, "ADDED_TO_CART", R.string.added_to_shopping_cart));
		assertTrue(detail.isFinishing());
		assertEquals(1, line(1, 501).quantity);

		// A second tap on the same product adds nothing and only answers with a toast, which may
		// come after the click returns, hence the wait.
		openProduct("Pizza Margarita").findViewById(R.id.btnProductAddToCart).performClick();
		waitUntil("the toast", () -> text(R.string.already_in_cart).equals(ShadowToast.getTextOfLatestToast()));

		// Pizza del chef has no price, so the add is refused with a dialog and no line for product
		// 503 appears in the cart.
		detail = openProduct("Pizza del chef");
		detail.findViewById(R.id.btnProductAddToCart).performClick();
		dialog(detail, ProductDetailActivity.PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT, R.string.price_not_available_cannot_add);
		assertNull(line(1, 503));
		// The detail screen stays open while the user is signed out, so the next tap finds no user
		// id and only shows a toast.
		signIn(null);
		detail.findViewById(R.id.btnProductAddToCart).performClick();
		assertEquals(text(R.string.no_facebook_id_defined), ShadowToast.getTextOfLatestToast());

		// from a search result in Santa Cruz
		signIn("1").edit().putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 2).commit();
		// City 2 is stored before the search screen is built, so the search runs over Santa Cruz
		// products and Picaña resolves to product 508.
		SearchForProductImprove search = Robolectric.buildActivity(SearchForProductImprove.class).setup().get();
		searchFor(search, R.id.txtSearchBar, "Picaña");
		tapRow(listOf(search), "Picaña");
		ProductDetailImprove improve = next(search);
		View addImproved = improve.findViewById(R.id.addToCar);
		// The improved detail screen keeps its add button disabled until it learns the restaurant
		// is open, so the click has to wait for that.
		waitUntil("the restaurant is open", () -> addImproved.isEnabled());
		addImproved.performClick();
		dialog(improve, "ADDED_TO_CART", R.string.added_to_shopping_cart);
		assertEquals(1, line(1, 508).quantity);
	}

	@Test
	public void showsTheCartOrSaysItIsEmpty() {
		signIn("1");
		// fillCart takes the user, then product and quantity pairs: two of 501 from Pizzería
		// Illimani and one of 508 from Churrasquería El Camba. The figures below follow from them:
		// Illimani's row alone shows 101.00, the subtotal is 186.00 over 3 units, shipping is
		// 10.00 for the two restaurants, and 186.00 + 10.00 gives 196.00.
		fillCart(1, 501, 2, 508, 1);
		ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		waitForRow(listOf(cart), "Pizzería Illimani");
		waitForRow(listOf(cart), "Bs. 101.00");
		waitForRow(listOf(cart), "Churrasquería El Camba");
		assertEquals("Bs. 186.00 (3 productos)", shown(cart, R.id.txtSubtotal));
		assertEquals("Bs. 10.00 (2 restaurantes)", shown(cart, R.id.txtShippingCost));
		assertEquals("Bs. 196.00", shown(cart, R.id.txtTotalPrice));

		// No cart is filled for user 4, so the screen shows the empty-cart dialog and closes once
		// it is accepted.
		signIn("4");
		cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		ok(dialog(cart, "EMPTY_SHOPPING_CART", R.string.empty_shopping_cart));
		assertTrue(cart.isFinishing());
	}

	@Test
	public void aCartThatCannotLoadSaysSoAndCloses() throws Exception {
		signIn("1");
		Field cart = PurchaseOrderCollection.class.getDeclaredField("shoppingCart"); // no cart loaded since the app started
		cart.setAccessible(true);
		// Clearing the private field through reflection makes the screen load the cart itself, and
		// offline makes that load fail. The screen must then toast the connection error and
		// finish.
		cart.set(PurchaseOrderCollection.getInstance(), null);
		offline(() -> {
			ShoppingCartActivity screen = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
			waitUntil("the screen closes", screen::isFinishing);
			assertEquals(text(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void editsARestaurantsItemsAndSavesThem() {
		signIn("1");
		// Illimani's items here are two of 501 and one each of 502 (Napolitana) and 504
		// (Limonada). The edits below take 501 to 3, leave 502 at 1 and drop 504.
		fillCart(1, 501, 2, 502, 1, 504, 1);
		ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		tapRow(listOf(cart), "Pizzería Illimani");
		OrderItemDetailEditActivity edit = next(cart);
		rowView(edit, "Pizza Margarita").findViewById(R.id.btnIncreaseProductQuantity).performClick();
		assertEquals("3", shown(rowView(edit, "Pizza Margarita"), R.id.txtQuantity));
		// Napolitana starts at 1, and the decrease leaves it at 1.
		rowView(edit, "Pizza Napolitana").findViewById(R.id.btnDecreaseProductQuantity).performClick();
		assertEquals("1", shown(rowView(edit, "Pizza Napolitana"), R.id.txtQuantity));

		rowView(edit, "Pizza Napolitana").findViewById(R.id.btnEditPreferences).performClick();
		EditOrderItemPreferences preferences = next(edit);
		// The typed text holds quotes and an ampersand. Once saved, the server holds "sin  sal  y
		// ají": each quote has become a space and the & has become y.
		type(preferences, R.id.txtOrderDetailPreferences, "sin \"sal\" & ají");
		preferences.findViewById(R.id.btnTopBarBack).performClick();
		// Back with unsaved text asks first; cancelling keeps the screen open so the save button
		// can still be used.
		cancel(dialog(preferences, EditOrderItemPreferences.PREFERENCES_NOT_SAVED_CONFIRMATION, R.string.exit_without_saving_question));
		preferences.findViewById(R.id.btnActionRight).performClick();
		assertTrue(preferences.isFinishing());

		// The row leaves the list as soon as the removal is confirmed, before any save, as the
		// check after the back prompt shows.
		rowView(edit, "Limonada").findViewById(R.id.btnRemoveProductFromCart).performClick();
		ok(dialog(edit, "REMOVE_FROM_CART_CONFIRMATION_DIALOG", 0));
		edit.findViewById(R.id.btnTopBarBack).performClick();
		// Back warns again because the quantities and the removal are still unsaved, and
		// cancelling keeps the edits.
		cancel(dialog(edit, OrderItemDetailEditActivity.CHANGES_NOT_SAVED_CONFIRMATION, R.string.exit_without_saving_question));
		assertNull(rowView(edit, "Limonada"));

		edit.findViewById(R.id.btnActionRight).performClick();
		dialog(edit, "CHANGES_SAVED", R.string.saved_order_item).cancel(); // back closes the message, the screen stays
		// Quantity 3, the cleaned preferences and the missing 504 line all come from that one
		// save.
		assertEquals(3, line(1, 501).quantity);
		assertEquals("sin  sal  y ají", line(1, 502).preferences);
		assertNull(line(1, 504));
		synchronized (StubServer.data()) {
			line(1, 502).quantity = 4; // changed meanwhile on another phone
		}
		edit.findViewById(R.id.btnActionRight).performClick(); // what was saved is not sent again
		// Accepting the message this time, instead of cancelling it, closes the edit screen.
		ok(dialog(edit, "CHANGES_SAVED", R.string.saved_order_item));
		assertTrue(edit.isFinishing());
		assertEquals(4, line(1, 502).quantity);
	}

	@Test
	public void buysTheCartToThePreferredAddressOnce() {
		signIn("1");
		// With a preferred address that has a house number, buying goes straight to the preview of
		// that address, Casa, which is id 1 on the server.
		fillCart(1, 501, 2);
		PreviewShippingAddress preview = next(buy(Robolectric.buildActivity(ShoppingCartActivity.class).setup().get()));
		assertEquals("Casa", shown(preview, R.id.lbl_home));
		assertEquals("Calle Goitia", shown(preview, R.id.lbl_name_address));
		assertEquals("123", shown(preview, R.id.lbl_number));
		assertEquals("San Pedro", shown(preview, R.id.lbl_zone));
		assertEquals("La Paz", shown(preview, R.id.lbl_city));

		tap(preview, R.string.ui_confirm_purchase);
		AlertDialog confirm = dialog(preview, "PURCHASE_CONFIRMATION", R.string.confirm_shopping_cart_purchase);
		withoutHttp(() -> {
			ok(confirm);
			// until the cart is bought; no waitUntil: the screen takes the answer after http is back, as it then asks for the ad by http
			for (int i = 0; i < 1000 && line(1, 501) != null; i++) {
				// parkNanos takes 10,000,000 ns, so each round is 10 ms and the 1000 rounds allow
				// about 10 seconds for the order line of product 501 to leave the open cart.
				LockSupport.parkNanos(10000000);
			}
		});
		// After the purchase the screen shows an ad dialog, recognised by its img_add view. Its OK
		// button then starts the categories screen.
		waitUntil("the ad after the purchase", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.img_add) != null);
		StubData data = StubServer.data();
		synchronized (data) {
			// Order 9100 is the cart just bought: its status is 1 and its shipping id is 1, the
			// Casa address shown in the preview.
			assertEquals(1, data.purchaseOrders.get(9100).status);
			assertEquals(1, data.purchaseOrders.get(9100).idShipping);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertEquals(RestaurantCategoriesActivity.class.getName(),
				shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

		// Confirming the same preview again finds the cart already bought and answers with a
		// toast.
		tap(preview, R.string.ui_confirm_purchase);
		ok(dialog(preview, "PURCHASE_CONFIRMATION", R.string.confirm_shopping_cart_purchase));
		waitUntil("the toast", () -> text(R.string.cart_already_purchased).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void asksForPersonalDataThenBirthDateBeforeBuying() {
		SharedPreferences prefs = signIn("4");
		// With IS_USER_CONFIGURED_YET false, the buy button asks for personal data first, and
		// accepting opens PersonalInfoActivity.
		prefs.edit().putBoolean("IS_USER_CONFIGURED_YET", false).commit();
		fillCart(4, 501, 1);
		ShoppingCartActivity cart = buy(Robolectric.buildActivity(ShoppingCartActivity.class).setup().get());
		ok(dialog(cart, "PERSONAL_INFO_CONFIRMATION", R.string.user_info_needed_for_purchase));
		assertEquals(PersonalInfoActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

		// as the categories screen leaves it when the server wants the birth date and gender
		prefs.edit().putBoolean("IS_USER_CONFIGURED_YET", true).putBoolean("REGISTERED_MORE_DATA", true).commit();
		cart = buy(Robolectric.buildActivity(ShoppingCartActivity.class).setup().get());
		// With REGISTERED_MORE_DATA true, buying asks for the birth date and gender in a plain
		// dialog, which is taken as the latest dialog after idle.
		idle();
		Dialog asked = ShadowDialog.getLatestDialog();
		// Sending with no date picked is refused with a toast, and so is a date after today such
		// as 2999-01-01.
		asked.findViewById(R.id.send_information).performClick();
		assertEquals("debe seleccionar una fecha de nacimiento", ShadowToast.getTextOfLatestToast());
		pickDate(asked.findViewById(R.id.when_you_borned), LocalDate.of(2999, 1, 1));
		assertEquals("La fecha no puede ser mayor a la actual", ShadowToast.getTextOfLatestToast());
		pickDate(asked.findViewById(R.id.when_you_borned), LocalDate.of(1992, 5, 9));
		asked.findViewById(R.id.female).performClick();
		asked.findViewById(R.id.send_information).performClick();
		// The success dialog carries the SHOPPING_CART_PURCHASED_SUCCESSFULLY tag with the
		// gender_and_birthday_saved text. The date 1992-05-09 reaches the server as "1992-5-9",
		// with no leading zeros on month and day.
		ok(dialog(cart, "SHOPPING_CART_PURCHASED_SUCCESSFULLY", R.string.gender_and_birthday_saved));
		StubData data = StubServer.data();
		synchronized (data) {
			assertEquals("1992-5-9", data.users.get(4).birthday);
			assertEquals("F", data.users.get(4).gender);
		}
	}

	@Test
	public void addsAnAddressFromConfigAfterEachCheckOfTheForm() {
		signIn("1");
		// User 1 starts with two addresses, Casa (id 1, preferred) and Oficina (id 2). Opened from
		// config, the list hides its header message.
		ListShippingAddress list = addresses().get();
		waitForRow(listOf(list), "Oficina");
		assertEquals(View.GONE, list.findViewById(R.id.lbl_message_header).getVisibility());
		list.findViewById(R.id.btnActionRight).performClick();
		ActivityController<Detail_shipping_address> form = started(list);
		Detail_shipping_address detail = form.get();
		// Each pair is the text to type and the toast expected after the following save. Each save
		// therefore reports the next missing or bad field: first with nothing typed, then title,
		// street, a house number with a letter, a valid number, zone, a phone with a letter and a
		// valid phone. The last toast asks for a city.
		String[][] steps = {{"", "por favor introduzca el titulo de su direecion"},
				{"Oficina", "por favor introduzca el nombre de su calle"}, {"Av. Busch", "por favor introduzca el numero de su casa"},
				{"12a", "por favor introduzca un numero de casa valido"}, {"1240", "por favor introduzca la zona donde vive"},
				{"Miraflores", "por favor introduzca el telefono de su domicilio"}, {"22x", "por favor introduzca un numero de teléfono valido"},
				{"2224455", "por favor seleccione ciudad"}};
		// fields matches steps index by index. A 0 means nothing is typed, and id_home and
		// phone_home appear twice: first with a bad value, then with a good one.
		int[] fields = {0, R.id.title_address, R.id.title_street, R.id.id_home, R.id.id_home, R.id.zone, R.id.phone_home, R.id.phone_home};
		for (int i = 0; i < steps.length; i++) {
			if (fields[i] != 0) {
				type(detail, fields[i], steps[i][0]);
			}
			tap(detail, R.string.button_save);
			assertEquals(steps[i][1], ShadowToast.getTextOfLatestToast());
		}
		detail.findViewById(R.id.button_name_city).performClick();
		ListCitiesForShipping cities = next(detail);
		tapRow(listOf(cities), "LA PAZ");
		assertTrue(cities.isFinishing());
		// The city list has closed, and the form shows the picked city only after a pause and
		// resume. The row reads "LA PAZ" and the form shows "La Paz".
		form.pause().resume();
		assertEquals("La Paz", shown(detail, R.id.button_name_city));
		tap(detail, R.string.button_save);
		// Oficina is already the title of user 1's second address, so the save is refused on the
		// name.
		waitUntil("the name is refused", () -> text(R.string.message_exists).equals(ShadowToast.getTextOfLatestToast()));

		type(detail, R.id.title_address, "Trabajo");
		detail.findViewById(R.id.image_start).performClick();
		// The star makes the new address preferred. The server then holds id 3 with preferred true
		// and no longer marks Casa (id 1) as preferred.
		withoutHttp(() -> {
			tap(detail, R.string.button_save);
			accept(R.string.lbl_shipping_address_created);
		});
		assertTrue(detail.isFinishing());
		StubData data = StubServer.data();
		synchronized (data) {
			StubData.ShippingAddress added = data.shippingAddresses.get(3);
			// Joining the saved fields with | checks them in one assert: name, street, number,
			// zone, phone, city 1 and preferred.
			assertEquals("Trabajo|Av. Busch|1240|Miraflores|2224455|1|true", added.name + "|" + added.address + "|"
					+ added.number + "|" + added.area + "|" + added.phone + "|" + added.idCity + "|" + added.preferred);
			assertFalse(data.shippingAddresses.get(1).preferred);
		}
	}

	@Test
	public void editsMakesPreferredAndDeletesAddressesFromConfig() {
		signIn("1");
		ActivityController<ListShippingAddress> list = addresses();
		tapRow(listOf(list.get()), "Oficina");
		Detail_shipping_address detail = next(list.get());
		// The form fills with Oficina's stored values once they load, zone Sopocachi and number
		// 2519.
		waitUntil("the address shows", () -> shown(detail, R.id.zone).equals("Sopocachi"));
		assertEquals("2519", shown(detail, R.id.id_home));
		// Renaming to Casa clashes with the other address and is refused with exist_edit_shipping,
		// a different message from the one used on create.
		type(detail, R.id.title_address, "Casa");
		tap(detail, R.string.button_save);
		waitUntil("the name is refused", () -> text(R.string.exist_edit_shipping).equals(ShadowToast.getTextOfLatestToast()));
		type(detail, R.id.title_address, "Oficina");
		type(detail, R.id.zone, "San Jorge");
		// Starring while editing moves the preferred mark from Casa to Oficina when the edit is
		// saved.
		detail.findViewById(R.id.image_start).performClick();
		tap(detail, R.string.button_save);
		accept(R.string.lbl_shipping_address_edited);
		assertTrue(detail.isFinishing());
		// The list reloads on resume. The wait holds until the San Jorge row shows the star, and
		// Casa's star must then be GONE.
		list.pause().resume();
		waitUntil("the star moves", () -> rowView(list.get(), "San Jorge") != null
				&& rowView(list.get(), "San Jorge").findViewById(R.id.lbl_favorite_shipping_address).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, rowView(list.get(), "Casa").findViewById(R.id.lbl_favorite_shipping_address).getVisibility());

		// Casa's row is opened through its button_row view rather than by tapping the row.
		rowView(list.get(), "Casa").findViewById(R.id.button_row).performClick();
		Detail_shipping_address casa = next(list.get());
		casa.findViewById(R.id.deleteShippingAddress).performClick();
		// Deleting asks once and reports once, so two accepts are needed before the form closes.
		accept(R.string.lbl_shipping_address_delete);
		accept(R.string.lbl_shipping_address_deleted);
		assertTrue(casa.isFinishing());
		StubData data = StubServer.data();
		synchronized (data) {
			// Casa is gone from the server, and Oficina keeps both the edited zone and the
			// preferred mark.
			assertNull(data.shippingAddresses.get(1));
			assertEquals("San Jorge", data.shippingAddresses.get(2).area);
			assertTrue(data.shippingAddresses.get(2).preferred);
		}
	}

	@Test
	public void anEditRefusedForTheClockLeavesTheAddressAsItWas() {
		signIn("1");
		synchronized (StubServer.data()) {
			StubServer.data().clockOffset = 3600; // the server answers "Bad request!"
		}
		// URL-safe Base64 of the UTF-8 bytes, applied to the text arguments; the other arguments
		// go in as plain strings.
		Function<String, String> b64 = s -> Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
		// run() is called directly, so the request finishes on this thread before the check. With
		// the clock offset the server refuses it, and address 2 must keep zone Sopocachi rather
		// than the San Jorge sent.
		new EditShippingAddress(Robolectric.buildActivity(Activity.class).setup().get(), "2", "1", b64.apply("Oficina"), b64.apply("Av. Arce"),
				b64.apply("2519"), "2441122", b64.apply("null"), "1", "-16.5", "-68.1", 0, b64.apply("San Jorge")).run();
		synchronized (StubServer.data()) {
			assertEquals("Sopocachi", StubServer.data().shippingAddresses.get(2).area);
		}
	}

	@Test
	public void offersTheAddressListWhenThePreferredOneHasNoNumber() {
		signIn("1");
		synchronized (StubServer.data()) {
			// With an empty house number on the preferred address, buying opens the address list
			// instead of the preview.
			StubServer.data().shippingAddresses.get(1).number = "";
		}
		fillCart(1, 501, 1);
		ListShippingAddress list = next(buy(Robolectric.buildActivity(ShoppingCartActivity.class).setup().get()));
		waitForRow(listOf(list), "Oficina");
	}

	@Test
	public void choosesAnotherAddressForThisOrder() {
		signIn("1");
		fillCart(1, 501, 1);
		// The list opened from the preview shows its header message and closes when Oficina is
		// tapped. The preview shows Oficina after a resume, and the purchase then carries shipping
		// id 2.
		ActivityController<PreviewShippingAddress> preview = started(buy(Robolectric.buildActivity(ShoppingCartActivity.class).setup().get()));
		tap(preview.get(), R.string.ui_other_address);
		ListShippingAddress list = next(preview.get());
		assertEquals(View.VISIBLE, list.findViewById(R.id.lbl_message_header).getVisibility());
		tapRow(listOf(list), "Oficina");
		assertTrue(list.isFinishing());
		preview.pause().resume();
		assertEquals("Oficina", shown(preview.get(), R.id.lbl_home));
		tap(preview.get(), R.string.ui_confirm_purchase);
		ok(dialog(preview.get(), "PURCHASE_CONFIRMATION", R.string.confirm_shopping_cart_purchase));
		waitUntil("the purchase", () -> {
			synchronized (StubServer.data()) {
				return StubServer.data().purchaseOrders.get(9100).idShipping == 2;
			}
		});
	}

	@Test
	public void choosesOrAddsTheAddressWhenNoneIsPreferred() {
		signIn("1");
		synchronized (StubServer.data()) {
			// With Casa no longer preferred, buying has no address to preview and opens the list
			// with its header showing.
			StubServer.data().shippingAddresses.get(1).preferred = false;
		}
		fillCart(1, 501, 1);
		ActivityController<ShoppingCartActivity> cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup();
		ListShippingAddress list = next(buy(cart.get()));
		assertEquals(View.VISIBLE, list.findViewById(R.id.lbl_message_header).getVisibility());
		// button_buy_cart on a row picks that address and closes the list. After a resume, the
		// cart's next buy previews Oficina.
		rowView(list, "Oficina").findViewById(R.id.button_buy_cart).performClick();
		assertTrue(list.isFinishing());
		cart.pause().resume();
		PreviewShippingAddress preview = next(buy(cart.get()));
		assertEquals("Oficina", shown(preview, R.id.lbl_home));

		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.btnConfigLogout).performClick(); // the choice goes with the user
		assertEquals(New_login_activity.class.getName(), nextIntent(config).getComponent().getClassName());
		signIn("4");
		fillCart(4, 501, 1);
		// User 4 has no address, so buying opens the empty address form. After the save, the form
		// itself goes on to the preview of the new address.
		ActivityController<Detail_shipping_address> form = started(next(buy(Robolectric.buildActivity(ShoppingCartActivity.class).setup().get())));
		String[] typed = {"Casa", "Calle 21", "8", "Calacoto", "2791234"};
		int[] fields = {R.id.title_address, R.id.title_street, R.id.id_home, R.id.zone, R.id.phone_home};
		for (int i = 0; i < fields.length; i++) {
			type(form.get(), fields[i], typed[i]);
		}
		form.get().findViewById(R.id.button_name_city).performClick();
		tapRow(listOf(next(form.get())), "LA PAZ");
		form.pause().resume();
		tap(form.get(), R.string.button_save);
		accept(R.string.lbl_shipping_address_created);
		preview = next(form.get());
		assertEquals("Casa", shown(preview, R.id.lbl_home));
		assertEquals("Calacoto", shown(preview, R.id.lbl_zone));
		synchronized (StubServer.data()) {
			// The new address is id 3 and belongs to user 4, not to user 1 who was signed in
			// earlier in the test.
			assertEquals(4, StubServer.data().shippingAddresses.get(3).idUser);
		}
	}

	@Test
	public void showsMyOrdersTheirHistoryAndTheirItems() {
		signIn("1");
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.btnConfigPurchaseOrders).performClick();
		PurchaseOrderListActivity orders = next(config);
		// Orders 9002 and 9003 are open and show two different pending labels, and numbers are
		// shown padded to six digits. 9001 is delivered, so it appears only in the history, which
		// counts all three.
		assertEquals(text(R.string.lbl_pending), shown(rowView(orders, "Pedido #009002"), R.id.txtOrderStatus));
		assertEquals(text(R.string.pending), shown(rowView(orders, "Pedido #009003"), R.id.txtOrderStatus));
		assertNull(rowView(orders, "Pedido #009001"));
		assertEquals("2 pedidos", shown(orders, R.id.txtNumberPurchaseOrders));

		orders.findViewById(R.id.btnActionRight).performClick();
		HistoryPurchasOrderListActivity history = next(orders);
		assertEquals(text(R.string.delivered), shown(rowView(history, "Pedido #009001"), R.id.txtOrderStatus));
		waitUntil("the count", () -> shown(history, R.id.txtNumberPurchaseOrders).equals("3 pedidos"));
		tapRow(listOf(history), "Pedido #009001");
		ActivityController<PurchaseOrderDetailActivity> detail = Robolectric.buildActivity(PurchaseOrderDetailActivity.class, nextIntent(history));
		withoutHttp(() -> {
			detail.setup();
			waitForRow(listOf(detail.get()), "Pizzería Illimani");
		});
		PurchaseOrderDetailActivity order = detail.get();
		assertEquals(View.GONE, order.findViewById(R.id.make_buy).getVisibility());
		// 107.00 over 4 units plus 10.00 shipping gives 117.00, and a delivered order hides the
		// buy button.
		assertEquals("Bs. 107.00 (4 productos)", shown(order, R.id.txtSubtotal));
		assertEquals("Bs. 117.00", shown(order, R.id.txtTotalPrice));
		ListView restaurants = listOf(order);
		View illimani = rowView(order, "Pizzería Illimani");
		restaurants.getAdapter().getView(rowOf(restaurants, "Pizzería Illimani"), illimani, restaurants); // the list binds its row again as it scrolls
		// After the same row view has been bound a second time, exactly one delivered stamp must
		// be among its direct children.
		assertEquals(1, stamps(illimani, R.string.delivered));
		tapRow(listOf(order), "Pizzería Illimani");
		OrderItemDetailViewActivity items = next(order);
		View pizza = rowView(items, "Pizza Margarita");
		// The item screen shows the quantity, the preferences and the status of each line.
		assertEquals("2", shown(pizza, R.id.txtQuantity));
		assertEquals("sin aceitunas", shown(pizza, R.id.txtPreferences));
		assertEquals(text(R.string.delivered), shown(pizza, R.id.txtOrderStatus));
	}

	@Test
	public void leavingMyOrdersJustBeforeTheyShowIsQuiet() throws Exception {
		signIn("4"); // who has none
		// The list object held before the screen loads; getList() returning another object means
		// the answer has arrived.
		Object before = PurchaseOrderCollection.getInstance().getList();
		ActivityController<PurchaseOrderListActivity> orders;
		synchronized (StubServer.data()) { // the server answers once the screen has asked
			orders = Robolectric.buildActivity(PurchaseOrderListActivity.class).setup();
			ListView list = listOf(orders.get());
			waitUntil("the list asks", () -> list.getAdapter() != null);
		}
		// Polls every 10 ms, at most 500 times (about 5 seconds), comparing by identity, not by
		// contents.
		for (int i = 0; i < 500 && PurchaseOrderCollection.getInstance().getList() == before; i++) Thread.sleep(10);
		Thread.sleep(100); // the answer in, its display posted
		// The screen is torn down while the display of the answer is still posted, and idle then
		// runs it. The test passes if nothing throws.
		orders.pause().stop().destroy();
		idle();
	}

	// ------------------------------------------------------------------ helpers

	/** Taps the cart's buy button once its restaurants show. */
	private static ShoppingCartActivity buy(ShoppingCartActivity cart) {
		// Every cart filled in these tests holds product 501 of Pizzería Illimani, so that row
		// shows the cart has loaded.
		waitForRow(listOf(cart), "Pizzería Illimani");
		cart.findViewById(R.id.make_buy).performClick();
		return cart;
	}

	/** Config tab → its shipping addresses. */
	private static ActivityController<ListShippingAddress> addresses() {
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		config.findViewById(R.id.btnConfigShippingAddresses).performClick();
		return started(config);
	}

	/** Presses the accept button of the app's own message dialog, after checking its text. */
	private static void accept(int message) {
		waitUntil("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The text is read from lbl_message inside main_container, so the label of the app's own
		// dialog is what gets compared.
		assertEquals(text(message), shown(dialog.findViewById(R.id.main_container), R.id.lbl_message));
		dialog.findViewById(R.id.button_accept).performClick();
	}

	/** The shown row of the screen's list that holds the text, or null when there is none. */
	private static View rowView(Activity activity, String text) {
		ListView list = listOf(activity);
		// Only rows the list has laid out are searched, so a row scrolled out of view also gives
		// null. idle draws pending updates first, and the wait needs at least one row.
		idle();
		waitUntil("the list shows", () -> list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), text, false) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** How many stamps of that status the row shows. */
	private static int stamps(View row, int status) {
		int count = 0;
		// Only direct children are counted, and the row must be a ViewGroup or the cast fails.
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			count += withText(((ViewGroup) row).getChildAt(i), text(status), false) != null ? 1 : 0;
		}
		return count;
	}

	/** What an e-mail sign-in and the city choice leave in the prefs. */
	private static SharedPreferences signIn(String idUser) {
		// On top of signedIn, stores the configured flag, city 1 and the "Bs." currency. It
		// returns the same prefs so a test can change more, as the Santa Cruz search does.
		signedIn(idUser).putBoolean("IS_USER_CONFIGURED_YET", true)
				.putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 1).putString("CURRENCY_KEY", "Bs.").commit();
		return prefs();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** From restaurant 101 of the "Pizzas" list, through its menu, to one of its pizzas. */
	private static ProductDetailActivity openProduct(String name) {
		RestaurantCollection restaurants = RestaurantCollection.getInstance();
		restaurants.setRestaurantCategory(1);
		restaurants.setFilter(RestaurantCollection.FILTER_BY_RESTAURANT_CATEGORY_ALL);
		restaurants.refreshInfo();
		// The menu is opened only after the refreshed category list reports restaurant 101 as
		// open.
		waitUntil("the restaurant is open", () -> restaurants.getRestaurant(101).getOpen("101"));
		Activity menu = Robolectric.buildActivity(ProductCategoriesActivity.class,
				new Intent().putExtra(RestaurantDetailActivity.ID_RESTAURANT_TO_SHOW, 101)).setup().get();
		tapRow(listOf(menu), "Pizzas");
		Activity products = next(menu);
		tapRow(listOf(products), name);
		return next(products);
	}

	/** The screen's list. */
	private static ListView listOf(Activity screen) {
		return (ListView) screen.findViewById(R.id.fragment_list_view);
	}

	private static void cancel(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** The server's line of that product in the user's open cart, or null. */
	private static StubData.OrderLine line(int idUser, int idProduct) {
		StubData data = StubServer.data();
		synchronized (data) {
			StubData.PurchaseOrder cart = data.cartOf(idUser);
			// cartOf gives null when the user has no open cart; the line is read while the data
			// lock is held.
			return cart == null ? null : cart.line(idProduct);
		}
	}
}
