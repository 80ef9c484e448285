/*
 * Builds every activity declared in the app's manifest and takes each through setup, pause, stop
 * and destroy. Before that it signs in user 1 with a city, loads a restaurant category and puts a
 * cart on the server. One intent carries every extra some screen reads, so each can start on its
 * own. Failures are collected rather than thrown, so one run lists every screen that breaks, each
 * with its chain of causes and a few stack frames.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.models.Product;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AllScreensTest extends AppTest {

	@Test
	public void everyDeclaredActivityOpens() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		signedIn("1").putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 1).commit();
		// what the screens before them load: a category's restaurants, user 1's cart
		RestaurantCollection restaurants = RestaurantCollection.getInstance();
		restaurants.setRestaurantCategory(1);
		restaurants.setFilter(RestaurantCollection.FILTER_BY_RESTAURANT_CATEGORY_ALL);
		restaurants.refreshInfo();
		// Two of product 501, the product the shared intent carries, go into user 1's cart on the
		// server.
		fillCart(1, 501, 2);
		PurchaseOrderCollection.getInstance().refreshShoppingCart();

		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		List<String> failures = new ArrayList<String>();
		for (ActivityInfo info : activities) {
			Intent intent = new Intent()
					.putExtra("edit", false)
					.putExtra(RestaurantDetailActivity.ID_RESTAURANT_TO_SHOW, 101)
					.putExtra("POSITION_WITHIN_ORDER", 0)
					.putExtra("objectProduct", new Product(501, 101, "Pizza", "Pizzería Illimani", "", "/img/p501.png",
							45.5, 10, "2222222", "7777777", "Av. Arce 100", true, "0000-2359"));
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
				Robolectric.buildActivity(type, intent).setup().pause().stop().destroy();
			} catch (Throwable e) {
				StringBuilder b = new StringBuilder(info.name + ": " + e);
				for (Throwable c = e.getCause(); c != null; c = c.getCause()) b.append("\n   caused by " + c);
				// At most six frames, taken from the direct cause when there is one, else from the
				// error itself.
				StackTraceElement[] st = (e.getCause() != null ? e.getCause() : e).getStackTrace();
				for (int i = 0; i < Math.min(6, st.length); i++) b.append("\n      at " + st[i]);
				failures.add(b.toString());
			}
		}
		// The message joins every failure, so a failed run shows them all at once.
		assertEquals(String.join("\n", failures), 0, failures.size());
	}
}
