package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryAllCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class FavoritesTest extends AppTest {

	/** What e-mail sign-in and the choice of La Paz store for the user. */
	static void signIn(String idUser) {
		signedIn(idUser).putBoolean("IS_USER_CONFIGURED_YET", true)
				.putBoolean("IS_LOGGED_IN_KEY", true).putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 1)
				.putString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "La Paz").commit();
	}

	/** From the "Todos" tab, taps the category, then the restaurant, as the user would. */
	static <T extends Activity> T openFromList(Class<T> next, String category, String name) {
		RestaurantCategoryAllCollection.getInstance().setCurrentCityID(1); // as the categories screen does for its tab
		EveryList tab = Robolectric.buildActivity(EveryList.class).setup().get();
		RestaurantListActivity list = tapRow(tab, R.id.productListFragment, RestaurantListActivity.class, category);
		return tapRow(list, R.id.restaurantListFragment, next, name);
	}

	/** Waits for the row showing that text in the list fragment, taps it and opens the screen it starts. */
	static <T extends Activity> T tapRow(Activity list, int fragment, Class<T> next, String text) {
		// Finds the ListView inside the given fragment, taps the row and returns the screen of the
		// given class that the tap started.
		tapRow(listIn(list, fragment), text);
		return next(list, next);
	}

	static boolean favourite(int idUser, int idRestaurant) {
		// Holds the data lock while reading, since waitUntil calls this repeatedly while the app's
		// requests change the set.
		synchronized (StubServer.data()) {
			return StubServer.data().users.get(idUser).favorites.contains(idRestaurant);
		}
	}

	@Test
	public void addsARestaurantFromItsScreenOnceOnly() {
		signIn("1");
		// Salteñería El Prado is restaurant 102. The first tap toasts at once, while the server
		// and the icon update later, hence the two waits.
		RestaurantDetailActivity detail = openFromList(RestaurantDetailActivity.class, "Comida típica", "Salteñería El Prado");
		detail.findViewById(R.id.btnToggleFavorite).performClick();
		assertEquals(detail.getString(R.string.adding_to_favorites), ShadowToast.getTextOfLatestToast());
		waitUntil("the server holds the favourite", () -> favourite(1, 102));
		waitUntil("the icon turns pressed", () -> shadowOf(((android.widget.ImageButton) detail.findViewById(R.id.btnToggleFavorite))
				.getDrawable()).getCreatedFromResId() == R.drawable.add_to_favorite_pressed);
		// A second tap on a favourite only toasts, and 101, a favourite from the start, is
		// untouched.
		detail.findViewById(R.id.btnToggleFavorite).performClick();
		assertEquals(detail.getString(R.string.you_have_this_favorite), ShadowToast.getTextOfLatestToast());
		assertTrue(favourite(1, 101));
	}

	@Test
	public void listsTheCityFavouritesAndRemovesTheCheckedOnes() {
		// 102 is in La Paz and 103 in Santa Cruz, so with La Paz chosen the screen lists only 101
		// and 102.
		synchronized (StubServer.data()) {
			StubServer.data().users.get(1).favorites.add(102);
			StubServer.data().users.get(1).favorites.add(103); // in Santa Cruz
		}
		signIn("1");
		FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		ListView rows = listIn(screen, R.id.favoriteListFragment);
		waitUntil("both favourites", () -> rowOf(rows, "Pizzería Illimani") >= 0 && rowOf(rows, "Salteñería El Prado") >= 0);
		assertEquals(-1, rowOf(rows, "Churrasquería El Camba")); // only La Paz's
		Button edit = (Button) screen.findViewById(R.id.btnActionRight);
		edit.performClick();
		// getView with a null convertView builds a fresh row, so the remove icon reflects the
		// adapter's current edit state.
		View row = rows.getAdapter().getView(rowOf(rows, "Salteñería El Prado"), null, rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.favoriteRemove).getVisibility());
		screen.findViewById(R.id.button_cancel_edit).performClick(); // cancel leaves edit mode
		assertEquals("Editar", edit.getText().toString());
		assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.favoriteRemove).getVisibility());

		// The button toggles: the first tap enters edit mode and reads Eliminar, the remove icon
		// marks a row, and the second tap sends the removal.
		edit.performClick();
		assertEquals("Eliminar", edit.getText().toString());
		rows.getAdapter().getView(rowOf(rows, "Salteñería El Prado"), null, rows).findViewById(R.id.favoriteRemove).performClick();
		edit.performClick();
		// Only 102 leaves the server. The dialog reports the removal, and the list drops that row.
		waitUntil("the server drops it", () -> !favourite(1, 102));
		assertTrue(favourite(1, 101));
		assertEquals(screen.getString(R.string.lbl_favorite_removed),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_message)).getText().toString());
		waitUntil("the list keeps the other", () -> rowOf(rows, "Pizzería Illimani") >= 0 && rowOf(rows, "Salteñería El Prado") < 0);
	}

	@Test
	public void aFavouritesScreenReservesAndShowsTheRestaurantOnTheMap() {
		// The restaurant collection is emptied, so the detail screen opened from favourites must
		// serve the reservation and map checks without it.
		RestaurantCollection.getInstance().destroyCollection(); // no restaurant list seen since the app started
		signIn("1");
		FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		RestaurantDetailActivity detail = tapRow(screen, R.id.favoriteListFragment, RestaurantDetailActivity.class, "Pizzería Illimani");
		ReservationTest.reserveAt(detail, "Salón principal");
		LocatorTest.showsOnlyThatRestaurant(detail, "Pizzería Illimani");
	}

	@Test
	public void aFavouriteCanBeReadWhileTheListReloads() throws Exception {
		signIn("1");
		FavoritesActivity screen = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		waitForRow(listIn(screen, R.id.favoriteListFragment), "Pizzería Illimani");
		// True while some thread's stack holds both a FavoriteCollection frame and a fetchBytes
		// frame, which means the list's fetch is in flight.
		Callable<Boolean> reloading = () -> Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().endsWith(".FavoriteCollection")) && Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("fetchBytes")));
		synchronized (StubServer.data()) { // the server holds its answer back
			((ListFragment<?>) screen.getFragmentManager().findFragmentById(R.id.favoriteListFragment)).refresh();
			waitUntil("the list reloads", reloading);
			// Restaurant 101 must still give its name while that fetch waits.
			assertEquals("Pizzería Illimani", FavoriteCollection.getInstance().getRestaurant(101).getRestaurantName());
		}
		// Once the lock is released, the fetch finishes and no thread shows it any more.
		waitUntil("the reload ends", () -> !reloading.call());
	}

	@Test
	public void leavingBeforeTheListLoadsClosesTheScreen() {
		signIn("1");
		// The test passes if the screen reaches destroyed while its load is still pending.
		assertTrue(Robolectric.buildActivity(FavoritesActivity.class).create().start().resume() // another tab is tapped at once
				.pause().stop().destroy().get().isDestroyed());
	}

	@Test
	public void anEmptyListSaysSo() {
		signIn("4");
		FavoritesActivity empty = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		TextView message = (TextView) empty.getFragmentManager().findFragmentById(R.id.favoriteListFragment).getView().findViewById(R.id.txtListError);
		// User 4 has no favourites, so the fragment's error text shows empty_favorite_list and the
		// edit button stays invisible.
		waitUntil("the empty-list message", () -> message.getVisibility() == View.VISIBLE);
		assertEquals(empty.getString(R.string.empty_favorite_list), message.getText().toString());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.btnActionRight).getVisibility());
	}
}
