/*
 * Drives the browsing screens end to end under Robolectric against the stub server: city choice,
 * the three category tabs, restaurant lists and details, product menus with paging, search, and
 * the ads banner. Each test builds an activity, follows the intent it starts into the next screen
 * through inherited helpers, and seeds or alters StubData while holding its monitor. Holding that
 * monitor also keeps the server from answering, and several tests use this to control when an
 * answer arrives relative to the screen's actions. Chained helpers (categories, pizzas, illimani,
 * menu, search) build each screen from the one before, and the static home controller lets every
 * test tear down the categories screen afterwards.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.collections.AdsCollectionList;
import com.ixrezo.RestaurantesBolivia.collections.ItemCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubData;
import stubserver.StubServer;

public class BrowseTest extends AppTest {

	/** The list of a ListFragment, once it shows a row. */
	private static ListView rows(Activity activity, int fragmentId) {
		// Lists load asynchronously, so this polls until an adapter is set and has at least one
		// row; callers then read rows through getCount and getView without waiting again.
		final ListView list = listIn(activity, fragmentId);
		waitUntil("the list shows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void theStoredCitySkipsAheadAndChangingItEmptiesTheCartAfterAsking() {
		// With city 1 stored and the skip-ahead extra set, the city screen starts the categories
		// screen without showing its list.
		signedIn("1").putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 1).commit();
		Intent fromSignIn = new Intent().putExtra(CitySelectActivity.SKIP_AHEAD_IF_CITY_SELECTED, true);
		CitySelectActivity skipping = Robolectric.buildActivity(CitySelectActivity.class, fromSignIn).setup().get();
		assertEquals(RestaurantCategoriesActivity.class.getName(), nextIntent(skipping).getComponent().getClassName());

		// A cart with content on the server is what makes a city change ask first; row 1, SANTA
		// CRUZ, is a different city from the stored 1.
		fillCart(1, 501, 1);
		CitySelectActivity activity = Robolectric.buildActivity(CitySelectActivity.class).setup().get();
		ListView cities = rows(activity, R.id.cityListFragment);
		assertEquals("SANTA CRUZ", ((TextView) cities.getAdapter().getView(1, null, cities)).getText().toString());
		clickRow(cities, 1);
		// Confirming the dialog tagged SHOPPING_CART_WILL_BE_LOST lets the change go ahead, and
		// the categories screen is started.
		ok(dialog(activity, "SHOPPING_CART_WILL_BE_LOST", 0));
		assertEquals(RestaurantCategoriesActivity.class.getName(), nextIntent(activity).getComponent().getClassName());
		StubData data = StubServer.data();
		// The cart is read under the data lock because the server changes it from another thread;
		// a missing cart counts as emptied as much as one with no lines.
		synchronized (data) {
			assertTrue(data.cartOf(1) == null || data.cartOf(1).lines.isEmpty());
		}
		// Row 1 is stored as city id 2, replacing the 1 written at the start.
		assertEquals(2, prefs().getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1));
	}

	@Test
	public void leavingTheCitiesWhileTheCartIsCheckedShowsAndStartsNothing() throws Exception {
		signedIn("1").putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 1).commit();
		fillCart(1, 501, 1);
		ActivityController<CitySelectActivity> controller = Robolectric.buildActivity(CitySelectActivity.class).setup();
		ListView cities = rows(controller.get(), R.id.cityListFragment);
		synchronized (StubServer.data()) { // the cart's answer comes once the user has left
			clickRow(cities, 1);
			// The pause and stop happen while the lock is held, so the cart check started by the
			// tap can only finish after the screen has left the foreground.
			controller.pause().stop();
		}
		// The checker thread is private and is reached by reflection; joining it ensures its
		// answer has come back, and idle then runs anything it posted to the main looper before
		// the assertions.
		Field checker = CitySelectActivity.class.getDeclaredField("shoppingCartChecker");
		checker.setAccessible(true);
		((Thread) checker.get(controller.get())).join();
		idle();
		// A stopped screen must neither add the confirmation dialog nor start the next activity.
		assertNull(controller.get().getFragmentManager().findFragmentByTag("SHOPPING_CART_WILL_BE_LOST"));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	/** The categories screen, reached from the sign-in's city screen with city 1 (La Paz) stored. */
	private static RestaurantCategoriesActivity categories() {
		// Reuses the skip-ahead path from city 1; home keeps the controller of the screen the city
		// screen started, so leave can pause, stop and destroy it.
		signedIn("1").putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 1).commit();
		Intent fromSignIn = new Intent().putExtra(CitySelectActivity.SKIP_AHEAD_IF_CITY_SELECTED, true);
		CitySelectActivity cities = Robolectric.buildActivity(CitySelectActivity.class, fromSignIn).setup().get();
		home = started(cities);
		return home.get();
	}

	/** The categories screen on show; its banner's timer runs until it pauses, as when the next screen opens. */
	private static ActivityController<RestaurantCategoriesActivity> home;

	@After
	public void leaveTheCategories() {
		// Runs after every test, including tests that never opened the categories screen, because
		// leave does nothing when home is null.
		leave();
	}

	private static void leave() {
		// Pausing stops the banner's timer before the screen is destroyed; nulling home makes a
		// second call, as from pizzas followed by this hook, harmless.
		if (home != null) home.pause().stop().destroy();
		home = null;
	}

	/**
	 * The tab's screen, started from the intent the tab holds (Robolectric's TabHost keeps the tabs
	 * but starts none of their activities).
	 */
	private static Activity tab(TabHost tabs, int tab) throws Exception {
		// Switching first makes getCurrentTabSpec return this tab's spec; the class named in its
		// content intent is then built with that same intent so the activity receives the tab's
		// extras.
		tabs.setCurrentTab(tab);
		Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
				.asSubclass(Activity.class), content).setup().get();
	}

	/** The category rows of a tab: "name count;" each. */
	private static String categoryRows(ListView list) {
		// Builds a fresh view for each position through the adapter, giving for example "Pizzas
		// 1;Comida rápida 1;" for two categories with one restaurant each.
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.append(shown(row, R.id.txtRestaurantCategoryName)).append(' ')
					.append(shown(row, R.id.txtRestaurantCategoryNumStores)).append(';');
		}
		return names.toString();
	}

	@Test
	public void theCategoriesShowInThreeTabsAndOpenTheirRestaurants() throws Exception {
		RestaurantCategoriesActivity activity = categories();
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		Activity delivery = tab(tabs, 1);
		assertEquals("Realizan Envios", shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorLabel());
		// Tabs 1 and 2 list only Pizzas and Comida rápida; Comida típica shows only in tab 0,
		// which lists all three.
		assertEquals("Pizzas 1;Comida rápida 1;", categoryRows(rows(delivery, R.id.productListFragment)));
		assertEquals("Pizzas 1;Comida rápida 1;", categoryRows(rows(tab(tabs, 2), R.id.productListFragment)));
		Activity all = tab(tabs, 0);
		ListView list = rows(all, R.id.productListFragment);
		assertEquals("Pizzas 1;Comida típica 1;Comida rápida 1;", categoryRows(list));
		// Row 1 of tab 0 is Comida típica, and the restaurant list is started with its category id
		// 2 under ID_CATEGORY_TO_SHOW.
		clickRow(list, 1);
		Intent restaurants = nextIntent(all);
		assertEquals(RestaurantListActivity.class.getName(), restaurants.getComponent().getClassName());
		assertEquals(2, restaurants.getIntExtra("ID_CATEGORY_TO_SHOW", -1));
	}

	@Test
	public void aDeliveryOrOpenCategoryAsksTheAdsDueToItsOwnRestaurants() throws Exception {
		StubData data = StubServer.data();
		synchronized (data) {
			for (int id = 110; id < 120; id++) { // ten more fast-food places, delivering and open: one list ad is due
				// Every added place is in city 1, delivers, belongs to category 3 and has the
				// full-day range in every schedule slot, so it counts in both filtered tabs.
				StubData.Restaurant r = new StubData.Restaurant();
				r.id = id;
				r.idCity = 1;
				r.name = "Salteñería " + id;
				r.supportsDelivery = true;
				r.categories.add(3);
				Arrays.fill(r.schedule, "0000-2359");
				data.restaurants.put(id, r);
			}
		}
		TabHost tabs = (TabHost) categories().findViewById(android.R.id.tabhost);
		rows(tab(tabs, 0), R.id.productListFragment); // "Todos", the first tab, has its own order
		for (int i = 1; i <= 2; i++) {
			Activity tab = tab(tabs, i);
			// The row is found by its label because the filtered tabs order their rows
			// differently; nextIntent takes the started screen before the singleton's ad list is
			// counted.
			tapRow(rows(tab, R.id.productListFragment), "Comida rápida");
			nextIntent(tab);
			// Exactly one ad in the list for each of tabs 1 and 2 shows that each tab asks for ads
			// according to its own restaurants.
			assertEquals(1, AdsCollectionList.getInstance().getList().size());
		}
	}

	@Test
	public void aTappedCategoryLoadsItsAdsWithoutHoldingUpTheScreen() throws Exception {
		TabHost tabs = (TabHost) categories().findViewById(android.R.id.tabhost);
		StubData data = StubServer.data();
		for (int i = 0; i <= 2; i++) {
			Activity tab = tab(tabs, i);
			ListView list = rows(tab, R.id.productListFragment);
			// Timing starts before the tap; while the lock is held, no ad request can be answered,
			// and the main looper is idled ten times over about half a second.
			long start = System.currentTimeMillis();
			synchronized (data) { // the ads come only after the screen had its time to answer the tap
				clickRow(list, 0);
				for (int n = 0; n < 10; n++) {
					Thread.sleep(50);
					idle();
				}
			}
			// The 10000 ms bound is exceeded only if handling the tap waited on the server, which
			// cannot answer until the lock is released.
			assertTrue("the screen waited for the ads", System.currentTimeMillis() - start < 10000);
			nextIntent(tab);
		}
	}

	@Test
	public void theCategoriesOpenTheirRestaurantsWithNoUserIdStored() throws Exception {
		// a remembered login and a city, but no user id: what a Facebook login that failed at its registration left
		prefs().edit().clear().putBoolean("IS_LOGGED_IN_KEY", true).putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 1).commit();
		Intent fromSignIn = new Intent().putExtra(CitySelectActivity.SKIP_AHEAD_IF_CITY_SELECTED, true);
		home = started(Robolectric.buildActivity(CitySelectActivity.class, fromSignIn).setup().get());
		TabHost tabs = (TabHost) home.get().findViewById(android.R.id.tabhost);
		// In every tab, the first row must still open the restaurant list even though no user id
		// is stored.
		for (int i = 0; i <= 2; i++) {
			Activity tab = tab(tabs, i);
			clickRow(rows(tab, R.id.productListFragment), 0);
			assertEquals(RestaurantListActivity.class.getName(), nextIntent(tab).getComponent().getClassName());
		}
	}

	/** The restaurants of category 1 (Pizzas), opened from the "Todos" tab. */
	private static RestaurantListActivity pizzas() throws Exception {
		// Row 0 of tab 0 is Pizzas, category 1; leave closes the categories screen and stops its
		// banner after the intent is captured and before the list screen is built.
		Activity all = tab((TabHost) categories().findViewById(android.R.id.tabhost), 0);
		clickRow(rows(all, R.id.productListFragment), 0);
		Intent restaurants = nextIntent(all);
		leave();
		return Robolectric.buildActivity(RestaurantListActivity.class, restaurants).setup().get();
	}

	@Test
	public void aCategoryListsItsRestaurantsWithAnAdRow() throws Exception {
		RestaurantListActivity activity = pizzas();
		// The title counts only restaurants, 1 here, although the list below has a second row for
		// an ad.
		assertEquals("1 Restaurantes", shown(activity, R.id.txtTitleRestaurantList));
		ListView list = rows(activity, R.id.restaurantListFragment);
		assertEquals(2, list.getAdapter().getCount());
		View restaurant = list.getAdapter().getView(0, null, list);
		assertEquals("Pizzería Illimani", shown(restaurant, R.id.txtRestaurantName));
		assertTrue(shown(restaurant, R.id.txtRestaurantMenuSummary).startsWith("5 productos de"));
		View ad = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.body).getVisibility());
		// Tapping the ad's picture opens a dialog whose image loads asynchronously, which is why
		// the test waits for its drawable.
		ad.findViewById(R.id.gallery_imageView).performClick();
		final ImageView picture = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image_add);
		waitUntil("the ad's picture shows", () -> picture.getDrawable() != null);
		// Row 0 of the list opens the detail screen for restaurant id 101.
		clickRow(list, 0);
		Intent detail = nextIntent(activity);
		assertEquals(RestaurantDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, detail.getIntExtra("ID_RESTAURANT_TO_SHOW", -1));
	}

	/** Restaurant 101 (Pizzería Illimani), opened from its category's list. */
	private static RestaurantDetailActivity illimani() throws Exception {
		RestaurantListActivity list = pizzas();
		clickRow(rows(list, R.id.restaurantListFragment), 0);
		return next(list, RestaurantDetailActivity.class);
	}

	private static int background(View view) {
		// Returns the drawable resource the background was created from, so tests can compare it
		// with constants such as R.drawable.state_open.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void aRestaurantShowsItsPicturesStateScheduleAndPhonesAndIsCounted() throws Exception {
		RestaurantDetailActivity activity = illimani();
		assertEquals("Pizzería Illimani", shown(activity, R.id.name_city_detail_restaurante));
		assertEquals("Av. 6 de Agosto 2150, Sopocachi", shown(activity, R.id.txtRestaurantAddress));
		assertEquals("00:00-23:59", shown(activity, R.id.lblRestaurantFirstSchedule));
		assertEquals("2441122", shown(activity, R.id.txtRestaurantPhones));
		assertEquals("70011122", shown(activity, R.id.txtRestaurantCellNumber));
		final ViewPager pictures = (ViewPager) activity.findViewById(R.id.image_slider);
		waitUntil("the pictures show", () -> pictures.getAdapter() != null);
		assertEquals(2, pictures.getAdapter().getCount());
		final View state = activity.findViewById(R.id.btonstate);
		// The open or closed state is set after a load, so the test polls until the background
		// comes from state_open.
		waitUntil("the state shows open", () -> background(state) == R.drawable.state_open);
		final StubData data = StubServer.data();
		// The server records the visit on its own thread; views is read under the data lock and
		// must be exactly 1 after this single visit.
		waitUntil("the view is counted", () -> { synchronized (data) { return data.restaurants.get(101).views == 1; } });
	}

	@Test
	public void callingARestaurantDialsItsPhoneOrItsCell() throws Exception {
		RestaurantDetailActivity activity = illimani();
		// Each button starts an ACTION_CALL with a tel: URI, first for the landline and then for
		// the cell number.
		activity.findViewById(R.id.callToPhoneNumber).performClick();
		Intent call = nextIntent(activity);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:2441122", call.getDataString());
		activity.findViewById(R.id.callToCellNumber).performClick();
		assertEquals("tel:70011122", nextIntent(activity).getDataString());
	}

	@Test
	public void aRestaurantNoListHoldsSaysSoAndCloses() {
		signedIn("1").commit();
		RestaurantCollection.getInstance().destroyCollection(); // the app restarted on this screen: no list is loaded
		FavoriteCollection.getInstance().destroyCollection();
		// With both collections emptied and the finder flag off, restaurant 101 cannot be
		// resolved, so the screen must toast invalid_restaurant and finish.
		Utils.setFinderRestaurant(false);
		RestaurantDetailActivity activity = Robolectric.buildActivity(RestaurantDetailActivity.class,
				new Intent().putExtra(RestaurantDetailActivity.ID_RESTAURANT_TO_SHOW, 101)).setup().get();
		assertEquals(activity.getString(R.string.invalid_restaurant), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** The menu of restaurant 101, opened from its detail screen. */
	private static ProductCategoriesActivity menu() throws Exception {
		RestaurantDetailActivity detail = illimani();
		assertTrue(tap(detail, R.string.ui_show_menu));
		return next(detail, ProductCategoriesActivity.class);
	}

	/** 50 more drinks (52 in all), "Jugo 600" to "Jugo 649": their list has a second page. */
	private static void addJuices() {
		// Each juice goes into product category 202 of restaurant 101 at price 10; with the two
		// drinks already there, the category reaches 52, two more than a page of 50 rows.
		StubData data = StubServer.data();
		synchronized (data) {
			for (int id = 600; id < 650; id++) {
				StubData.Product p = new StubData.Product();
				p.id = id;
				p.idProductCategory = 202;
				p.idRestaurant = 101;
				p.name = "Jugo " + id;
				p.price = 10;
				data.products.put(id, p);
			}
		}
	}

	@Test
	public void theMenuListsCategoriesThenProductsPageByPage() throws Exception {
		addJuices();
		ProductCategoriesActivity menu = menu();
		ListView categories = rows(menu, R.id.productCategoryListFragment);
		// 55 products are 52 drinks plus 3 in the other category.
		assertEquals("2 Categorías   |   55 Productos", shown(menu, R.id.txtTitleProductCategoryList));
		View drinks = categories.getAdapter().getView(1, null, categories);
		assertEquals("Bebidas", shown(drinks, R.id.txtProductCategoryName));
		assertEquals("52", shown(drinks, R.id.txtProductCategoryNumProducts));
		clickRow(categories, 1);
		ProductListActivity activity = next(menu, ProductListActivity.class);
		assertEquals("52 Productos", shown(activity, R.id.txtNumProducts));
		final ListView products = rows(activity, R.id.productListFragment);
		// The first page holds 50 of the 52 drinks.
		assertEquals(50, products.getAdapter().getCount());
		View first = products.getAdapter().getView(0, null, products);
		assertEquals("Limonada", shown(first, R.id.txtProductName));
		assertEquals("Bs. 8.00", shown(first, R.id.txtProductPrice));
		// Selecting row 49, the last loaded row, makes the list fetch the next page, which brings
		// the count to 52.
		products.setSelection(49);
		waitUntil("the next page shows", () -> products.getAdapter().getCount() == 52);
		// Row 51, the last one, must open product 649, the highest id added.
		clickRow(products, 51);
		assertEquals(649, nextIntent(activity).getIntExtra("ID_PRODUCT_TO_SHOW", -1));
	}

	@Test
	public void aPageTheServerFailedToSendLoadsOnRetry() throws Exception {
		addJuices();
		ProductCategoriesActivity menu = menu();
		clickRow(rows(menu, R.id.productCategoryListFragment), 1);
		ProductListActivity activity = next(menu, ProductListActivity.class);
		ListView products = rows(activity, R.id.productListFragment);
		StubData data = StubServer.data();
		synchronized (data) {
			data.products.put(0, null); // the server fails on the second page
		}
		products.setSelection(49);
		// The retry button is in the list fragment's own view, not in the activity's layout.
		View retry = activity.getFragmentManager().findFragmentById(R.id.productListFragment).getView().findViewById(R.id.btnRetry);
		waitUntil("the retry shows", () -> retry.getVisibility() == View.VISIBLE);
		synchronized (data) {
			// Removing key 0 again lets the server answer normally before retry is pressed.
			data.products.remove(0);
		}
		retry.performClick();
		// Once retry is clicked, the second page arrives and its last row appears.
		waitForRow(products, "Jugo 649");
	}

	@Test
	public void aProductFromTheMenuShowsPriceShippingAndPicturesAndIsCounted() throws Exception {
		ProductCategoriesActivity menu = menu();
		// Row 0 of the menu is the pizza category; its row 0 is product 501, and its row 2 has no
		// price.
		clickRow(rows(menu, R.id.productCategoryListFragment), 0);
		ProductListActivity pizzas = next(menu, ProductListActivity.class);
		ListView products = rows(pizzas, R.id.productListFragment);
		clickRow(products, 0);
		ProductDetailActivity activity = next(pizzas, ProductDetailActivity.class);
		assertEquals("Pizza Margarita", shown(activity, R.id.lblProductCityInfo));
		// Prices and shipping are shown as Bs. with two decimals.
		assertEquals("Bs. 45.50", shown(activity, R.id.txtProductPrice));
		assertEquals("Bs. 10.00", shown(activity, R.id.txtProductShippingInfo));
		assertTrue(activity.findViewById(R.id.btnProductAddToCart).isEnabled());
		final ViewPager pictures = (ViewPager) activity.findViewById(R.id.image_slider_product_resto);
		waitUntil("the pictures show", () -> pictures.getAdapter() != null);
		assertEquals(2, pictures.getAdapter().getCount());
		final StubData data = StubServer.data();
		waitUntil("the view is counted", () -> { synchronized (data) { return data.products.get(501).views == 1; } });

		clickRow(products, 2);
		activity = next(pizzas, ProductDetailActivity.class);
		// The product without a price shows price_not_available, and adding it to the cart opens
		// the price-not-available dialog instead of adding it.
		assertEquals(activity.getString(R.string.price_not_available), shown(activity, R.id.txtProductPrice));
		activity.findViewById(R.id.btnProductAddToCart).performClick();
		// idle lets the fragment transaction commit before the dialog is looked up by its tag.
		idle();
		assertTrue(activity.getFragmentManager().findFragmentByTag(ProductDetailActivity.PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT) != null);
	}

	/** The search screen, opened with the magnifier of the categories screen's top bar. */
	private static SearchForProductImprove search() {
		// The magnifier is the top bar's last child; leave closes the categories screen after its
		// intent is captured.
		RestaurantCategoriesActivity categories = categories();
		ViewGroup bar = (ViewGroup) categories.getFragmentManager().findFragmentById(R.id.topBarFragment).getView();
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		Intent search = nextIntent(categories);
		leave();
		return Robolectric.buildActivity(SearchForProductImprove.class, search).setup().get();
	}

	/** The row showing this name. */
	private static int row(ListView list, String name) {
		// Each row's name_item text is compared exactly, on a freshly built view; failing when no
		// row matches stops the test before a click on a wrong index.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(shown(row, R.id.name_item))) return i;
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void searchFindsProductsAndRestaurantsThatOpenTheirScreens() throws Exception {
		RestaurantCollection.getInstance().destroyCollection(); // no restaurant list seen since the app started
		Field restaurants = ItemCollection.class.getDeclaredField("sectionItemRestaurant"); // nor a search that found a restaurant
		restaurants.setAccessible(true);
		// Setting the private field to null through reflection clears the restaurant section that
		// the singleton remembered.
		restaurants.set(ItemCollection.getInstance(), null);
		SearchForProductImprove activity = search();
		// Input made only of spaces is refused with a toast.
		searchFor(activity, R.id.txtSearchBar, "  ");
		assertEquals("Debe introducir algun criterio de busqueda", ShadowToast.getTextOfLatestToast());
		searchFor(activity, R.id.txtSearchBar, "salteña"); // two products, no restaurant
		ListView found = rows(activity, R.id.productListFragment_improve);
		// rowOf finds the product section's header, and its counter shows 2 for the two salteña
		// products.
		View products = found.getAdapter().getView(rowOf(found, "Productos con su criterio de búsqueda:"), null, found);
		assertEquals("2", shown(products, R.id.couter_items));
		Field counter = ItemCollection.class.getDeclaredField("counter"); // as after searches that listed 500 rows in all:
		counter.setAccessible(true);
		counter.setInt(ItemCollection.getInstance(), 500); // the products' header takes the key of product 502
		searchFor(activity, R.id.txtSearchBar, "pizz");
		// waitForRow polls until the new results replace the earlier salteña rows.
		waitForRow(found, "Pizza Napolitana");
		clickRow(found, row(found, "Pizza Napolitana"));
		Intent product = nextIntent(activity);
		assertEquals(ProductDetailImprove.class.getName(), product.getComponent().getClassName());
		// The tap must still resolve to Pizza Napolitana's own Product, id 502, even though the
		// header now shares that key.
		assertEquals(502, ((Product) product.getSerializableExtra("objectProduct")).getProductID());
		clickRow(found, row(found, "Pizzería Illimani"));
		RestaurantDetailActivity restaurant = next(activity, RestaurantDetailActivity.class);
		assertEquals("Pizzería Illimani", shown(restaurant, R.id.name_city_detail_restaurante));
		// A restaurant opened from search must also support reservation and the locator, which are
		// checked with helpers from those test classes.
		ReservationTest.reserveAt(restaurant, "Salón principal");
		LocatorTest.showsOnlyThatRestaurant(restaurant, "Pizzería Illimani");
	}

	@Test
	public void aProductFromSearchShowsItsRestaurantStateAndPriceAndIsCounted() {
		SearchForProductImprove search = search();
		searchFor(search, R.id.txtSearchBar, "napolitana");
		ListView found = rows(search, R.id.productListFragment_improve);
		clickRow(found, row(found, "Pizza Napolitana"));
		ProductDetailImprove activity = next(search, ProductDetailImprove.class);
		assertEquals("Pizza Napolitana", shown(activity, R.id.lblnameProduct));
		assertEquals("Bs. 52.00", shown(activity, R.id.txtPrice));
		assertEquals("Pizzería Illimani", shown(activity, R.id.txt_restaurant));
		assertEquals("Av. 6 de Agosto 2150, Sopocachi", shown(activity, R.id.txt_description));
		assertEquals("2441122", shown(activity, R.id.txtRestaurantPhonesg));
		final TextView shipping = (TextView) activity.findViewById(R.id.shippinprice);
		// The shipping text is filled once the restaurant's state has loaded, so it serves as the
		// signal that the state is ready.
		waitUntil("the state shows", () -> shipping.getText().toString().equals("Bs. 10.00"));
		assertEquals(R.drawable.state_open, background(activity.findViewById(R.id.btnstate)));
		assertTrue(activity.findViewById(R.id.addToCar).isEnabled());
		final ViewPager pictures = (ViewPager) activity.findViewById(R.id.image_slider_product_finder);
		// This product has exactly one picture.
		waitUntil("the pictures show", () -> pictures.getAdapter() != null && pictures.getAdapter().getCount() == 1);
		final StubData data = StubServer.data();
		waitUntil("the view is counted", () -> { synchronized (data) { return data.products.get(502).views == 1; } });

		synchronized (data) {
			// Clearing every schedule slot makes restaurant 101 closed when the product is opened
			// next.
			Arrays.fill(data.restaurants.get(101).schedule, null);
		}
		clickRow(found, row(found, "Pizza Napolitana"));
		activity = next(search, ProductDetailImprove.class);
		final View cart = activity.findViewById(R.id.addToCar);
		// Once the closed state arrives, the cart control is disabled and its image switches to
		// the fuera drawable.
		waitUntil("the closed restaurant's product can't be bought", () -> !cart.isEnabled());
		assertEquals(R.drawable.fuera, shadowOf(((ImageView) cart).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theBannerPagesThroughTheCitysAdsAndATapShowsTheAd() {
		RestaurantCategoriesActivity activity = categories();
		final ViewPager banner = (ViewPager) activity.findViewById(R.id.image_slider_ads);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.picture_slider_container_ads).getVisibility());
		// The adapter repeats the city's 3 ads LOOPS times, so its count is 3 times LOOPS.
		assertEquals(3 * RestaurantCategoriesActivity.LOOPS, banner.getAdapter().getCount());
		File pictures = new File(activity.getCacheDir(), "picasso-cache"); // the pictures' cache, which every screen shares
		pictures.mkdirs();
		// Reaching page 2 shows that the timer advances the banner on its own.
		waitUntil("the banner moves on", () -> banner.getCurrentItem() >= 2);
		assertTrue(pictures.isDirectory()); // a page dropped, the others' files kept
		// Jumping back to page 1 without animation, then idling, lays out the pages around it; the
		// pager's children are copied to an array so the loop works on a fixed set.
		banner.setCurrentItem(1, false);
		idle();
		Set<String> kinds = new TreeSet<String>();
		View[] pages = new View[banner.getChildCount()];
		for (int i = 0; i < pages.length; i++) pages[i] = banner.getChildAt(i);
		for (View page : pages) {
			// Each ad's kind is told by its dialog's layout: a play button means a combo of
			// picture and video, an image alone means a picture ad, and neither means a video ad
			// whose path must start with the expected video address.
			page.findViewById(R.id.gallery_imageView_ad).performClick();
			Dialog ad = ShadowDialog.getLatestDialog();
			assertTrue(ad.isShowing());
			if (ad.findViewById(R.id.button_play_video) != null) {
				ad.findViewById(R.id.button_play_video).performClick();
				Dialog video = ShadowDialog.getLatestDialog();
				kinds.add("combo " + (video.findViewById(R.id.video_customize) != null));
				video.findViewById(R.id.close_button).performClick();
				ad.findViewById(R.id.image_add).performClick();
			} else if (ad.findViewById(R.id.image_add) != null) {
				final ImageView picture = (ImageView) ad.findViewById(R.id.image_add);
				waitUntil("the ad's picture shows", () -> picture.getDrawable() != null);
				kinds.add("image");
				picture.performClick();
			} else {
				kinds.add("video " + Utils.getPath_video().startsWith("http://www.dining-guide.example/admin/video/302.mp4?"));
				ad.findViewById(R.id.close_button).performClick();
			}
			idle();
			// Every branch must have closed its dialog by the time idle has run.
			assertFalse(ad.isShowing());
		}
		// The TreeSet sorts the kinds, so the string does not depend on page order, and all three
		// kinds must have been seen.
		assertEquals("[combo true, image, video true]", kinds.toString());
	}
}
