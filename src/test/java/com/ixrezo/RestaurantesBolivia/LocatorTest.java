/*
 * Drives the restaurant locator map and the single-restaurant map. The static helpers read a
 * MapFragment's markers, fake a GPS fix through the shadow LocationManager, and tap a marker and
 * then its info window to reach the restaurant screen. Other tests reuse these helpers. The tests
 * cover searching within the current city, the near-me button with location off, with a far fix
 * and with a near fix, a city with no restaurants, and the one-marker map opened from a restaurant
 * screen or from a found product.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class LocatorTest extends AppTest {

	/**
	 * Finds the fragment by view id and casts it to MapFragment, so an id holding another fragment
	 * type throws ClassCastException. It serves both the locator's map and the detail screen's own
	 * map.
	 */
	static GoogleMap map(Activity activity, int id) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMap();
	}

	/**
	 * Keeps only visible markers that have a title, in getMarkers() order, so assertions see the
	 * names the user can see and can compare them as an exact list.
	 */
	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			if (marker.isVisible() && marker.getTitle() != null) {
				titles.add(marker.getTitle());
			}
		}
		return titles;
	}

	/**
	 * Unlike titles, this ignores visibility and returns the first marker with that title. A
	 * missing title fails the test with an AssertionError instead of returning null.
	 */
	static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** The GPS (on) finds the user at that point. */
	static ShadowLocationManager gps() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Grants fine-location permission, turns the GPS provider on and simulates a location stamped
	 * with the current time. The tests call it on both sides of a near-me tap, so the fix is there
	 * both when the tap reads the location and afterwards while the screen waits for one.
	 */
	static void fix(double latitude, double longitude) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager gps = gps();
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		gps.simulateLocation(here);
	}

	/** Taps the restaurant's marker and checks the info window it opens shows the name. */
	static View infoWindow(LocatorActivity locator, String name) {
		GoogleMap map = map(locator, R.id.mapLocator);
		map.performMarkerClick(marker(map, name));
		ViewGroup mapView = (ViewGroup) locator.getFragmentManager().findFragmentById(R.id.mapLocator).getView();
		// The info window is taken as the map view's last child, because it is the view added
		// after the marker click. The title assertion on the next line guards against picking the
		// wrong view.
		View window = mapView.getChildAt(mapView.getChildCount() - 1);
		assertEquals(name, shown(window, R.id.txtInfoWindowTitle));
		return window;
	}

	/** Taps the restaurant's marker, then its info window, and opens the screen that starts. */
	static RestaurantLocatorDetailActivity openFromMap(LocatorActivity locator, String name) {
		// Markers arrive asynchronously, so this waits for the named marker before tapping it.
		// next then returns the screen started by the info-window tap as a
		// RestaurantLocatorDetailActivity.
		waitUntil("its marker", () -> titles(map(locator, R.id.mapLocator)).contains(name));
		infoWindow(locator, name).performClick();
		return next(locator, RestaurantLocatorDetailActivity.class);
	}

	@Test
	public void findsTheCityRestaurantsByNameAndNearMeThenOpensOne() {
		FavoritesTest.signIn("4");
		LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
		GoogleMap map = map(locator, R.id.mapLocator);
		// The signed-in user's current city starts out with exactly two restaurants.
		waitUntil("the markers of La Paz", () -> titles(map).size() == 2);
		assertTrue(titles(map).contains("Pizzería Illimani"));

		// A query that matches nothing shows the no-match toast. A query that matches one name
		// leaves only that marker visible.
		searchFor(locator, R.id.txtLocatorSearchBar, "sushi");
		assertEquals(locator.getString(R.string.error_no_matching_restaurants), ShadowToast.getTextOfLatestToast());
		searchFor(locator, R.id.txtLocatorSearchBar, "prado");
		assertEquals(Arrays.asList("Salteñería El Prado"), titles(map));

		// With both GPS and network providers off, the near-me tap shows the disabled toast and
		// starts the system location settings screen.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false); // location off
		gps().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locator.findViewById(R.id.btnRestaurantsNearMe).performClick();
		assertEquals(locator.getString(R.string.locator_disabled_error), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(locator).getNextStartedActivity().getAction());
		locator.findViewById(R.id.btnRestaurantsNearMe).performClick();
		// A fix far from every restaurant of the city ends in the not-found dialog. That dialog
		// must be dismissed before the button is tapped again.
		fix(-17.78, -63.18); // Santa Cruz, far from La Paz
		locator.findViewById(R.id.btnRestaurantsNearMe).performClick();
		fix(-17.78, -63.18);
		waitUntil("the not-found dialog", () -> locator.getFragmentManager().findFragmentByTag("Not_Found_Store") != null);
		((DialogFragment) locator.getFragmentManager().findFragmentByTag("Not_Found_Store")).dismiss();
		locator.findViewById(R.id.btnRestaurantsNearMe).performClick(); // back to all
		locator.findViewById(R.id.btnRestaurantsNearMe).performClick();
		// A fix close to one restaurant narrows the visible markers to that restaurant alone.
		fix(-16.5110, -68.1250); // some 100 m from the Illimani
		waitUntil("only the near one", () -> titles(map).equals(Arrays.asList("Pizzería Illimani")));

		RestaurantLocatorDetailActivity detail = openFromMap(locator, "Pizzería Illimani");
		assertEquals("Pizzería Illimani", shown(detail, R.id.name_city_detail_restaurante));
		// The detail screen has its own map, holding only this restaurant's marker.
		assertEquals(1, map(detail, R.id.mapRestaurant).getMarkers().size());
		detail.findViewById(R.id.btnToggleFavorite).performClick(); // job 12 from the map's restaurant screen
		// The favourite is checked on the stub server for user 4 and restaurant id 101, not on the
		// screen.
		waitUntil("the server holds the favourite", () -> FavoritesTest.favourite(4, 101));
	}

	@Test
	public void aCityWithNoRestaurantsMatchesNoneAndShowsWhereTheUserIs() {
		FavoritesTest.signIn("4");
		// These preferences are written before the activity is built, so its setup already reads
		// city 3, which has no restaurants.
		prefs().edit().putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 3)
				.putString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "Cochabamba").commit();
		LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
		waitUntil("the no-restaurants message", () -> locator.findViewById(R.id.txtError).getVisibility() == View.VISIBLE);
		searchFor(locator, R.id.txtLocatorSearchBar, "pizza");
		assertEquals(locator.getString(R.string.error_no_matching_restaurants), ShadowToast.getTextOfLatestToast());
		fix(-17.39, -66.16);
		locator.findViewById(R.id.btnAccessMyLocation).performClick();
		fix(-17.39, -66.16);
		// With no restaurant markers in this city, the single marker counted here is the user's
		// position after the second fix.
		waitUntil("the user's marker", () -> map(locator, R.id.mapLocator).getMarkers().size() == 1);
	}

	/** The single-restaurant map the screen's map button starts: one marker with its info window, a back button, no search. */
	static void showsOnlyThatRestaurant(Activity screen, String name) {
		tap(screen, R.string.ui_show_in_map);
		// The LocatorActivity is built from the intent that the restaurant or product screen
		// started, so it runs with whatever extras that screen set for the one-restaurant view.
		LocatorActivity single = Robolectric.buildActivity(LocatorActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		waitUntil("its marker", () -> !map(single, R.id.mapLocator).getMarkers().isEmpty());
		assertEquals(Arrays.asList(name), titles(map(single, R.id.mapLocator)));
		infoWindow(single, name);
		assertEquals(View.VISIBLE, single.findViewById(R.id.back).getVisibility());
		assertEquals(View.GONE, single.findViewById(R.id.txtLocatorSearchBar).getVisibility());
		single.findViewById(R.id.back).performClick();
		assertTrue(single.isFinishing());
	}

	@Test
	public void showsOneRestaurantFromItsScreenAndFromAFoundProduct() {
		FavoritesTest.signIn("1");
		showsOnlyThatRestaurant(FavoritesTest.openFromList(RestaurantDetailActivity.class, "Comida típica", "Salteñería El Prado"),
				"Salteñería El Prado");

		SearchForProductImprove search = Robolectric.buildActivity(SearchForProductImprove.class).setup().get();
		searchFor(search, R.id.txtSearchBar, "margarita");
		// From a found product, the map shows the restaurant that sells it, not the product's
		// name.
		showsOnlyThatRestaurant(FavoritesTest.tapRow(search, R.id.productListFragment_improve, ProductDetailImprove.class, "Pizza Margarita"),
				"Pizzería Illimani");
	}
}
