package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubData;
import stubserver.StubServer;

public class BrowseTest extends AppTest {

	/** The app's settings, signed in as user 1 with the city stored (0 = none). */
	private static SharedPreferences signedIn(int city) {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.config_access_key), 0);
		SharedPreferences.Editor e = prefs.edit().clear().putString("ID_MOBILE_USER_KEY", "1");
		if (city > 0) e.putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", city);
		e.commit();
		return prefs;
	}

	/** The list of a ListFragment, once it shows a row. */
	private static ListView rows(Activity activity, int fragmentId) {
		final ListView list = (ListView) activity.getFragmentManager().findFragmentById(fragmentId)
				.getView().findViewById(R.id.fragment_list_view);
		waitUntil("the list shows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static Intent next(final Activity activity) {
		final Intent[] started = new Intent[1];
		waitUntil("the next screen starts", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void theStoredCitySkipsAheadAndChangingItEmptiesTheCartAfterAsking() {
		SharedPreferences prefs = signedIn(1);
		Intent fromSignIn = new Intent().putExtra(CitySelectActivity.SKIP_AHEAD_IF_CITY_SELECTED, true);
		CitySelectActivity skipping = Robolectric.buildActivity(CitySelectActivity.class, fromSignIn).setup().get();
		assertEquals(RestaurantCategoriesActivity.class.getName(), next(skipping).getComponent().getClassName());

		StubData data = StubServer.data();
		synchronized (data) {
			StubData.PurchaseOrder cart = new StubData.PurchaseOrder();
			cart.id = 9100;
			cart.idUser = 1;
			cart.status = StubData.STATUS_CART;
			StubData.OrderLine line = new StubData.OrderLine();
			line.idProduct = 501;
			line.quantity = 1;
			line.unitPrice = 45.5;
			cart.lines.add(line);
			data.purchaseOrders.put(cart.id, cart);
		}
		CitySelectActivity activity = Robolectric.buildActivity(CitySelectActivity.class).setup().get();
		ListView cities = rows(activity, R.id.cityListFragment);
		assertEquals("SANTA CRUZ", ((TextView) cities.getAdapter().getView(1, null, cities)).getText().toString());
		click(cities, 1);
		final Activity a = activity;
		waitUntil("the warning shows", () -> a.getFragmentManager().findFragmentByTag("SHOPPING_CART_WILL_BE_LOST") != null);
		AlertDialog warning = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("SHOPPING_CART_WILL_BE_LOST")).getDialog();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(RestaurantCategoriesActivity.class.getName(), next(activity).getComponent().getClassName());
		synchronized (data) {
			assertTrue(data.cartOf(1) == null || data.cartOf(1).lines.isEmpty());
		}
		assertEquals(2, prefs.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1));
	}
}
