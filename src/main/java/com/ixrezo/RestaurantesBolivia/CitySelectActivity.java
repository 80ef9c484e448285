package com.ixrezo.RestaurantesBolivia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.adapters.CityAdapter;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartEmptier;
import com.ixrezo.RestaurantesBolivia.collections.CityCollectionLogin;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryAllCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryDeliveryCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ActionBarFragment;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.fragments.ShoppingCartWillBeLostDialog;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CitySelectActivity extends FragmentActivity implements ListFragment.ItemClickListener, ListFragment.OnFinishedLoadingListener, ShoppingCartEmptier.ShoppingCartEmptiedListener {

	/**
	 * Intent extra key. When true and a saved city is found once the list loads, the activity
	 * jumps straight to the categories screen one time.
	 */
	public static String SKIP_AHEAD_IF_CITY_SELECTED = "SKIP_AHEAD_IF_CITY_SELECTED";
	/**
	 * Indicates whether the activity should go directly to
	 * the RestaurantCategoriesActivity if a city is already
	 * selected (along with a value for the city ID).
	 */
	private boolean skipAheadIfCitySelected;


	private Thread shoppingCartChecker;
	/**
	 * Configures the activity and its children to their initial state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_city_select);

		// Defaults to false, so a launch without the extra always shows the city list.
		skipAheadIfCitySelected = getIntent().getBooleanExtra
			(SKIP_AHEAD_IF_CITY_SELECTED, false);
		
		shoppingCartChecker = null;

		Utils.setSupportFragmentManager(getSupportFragmentManager());

		android.app.FragmentManager fragmentManager = getFragmentManager();

		if (fragmentManager != null) {
			@SuppressWarnings("unchecked")
			ListFragment<City> cityListFragment = (ListFragment<City>)
				fragmentManager.findFragmentById(R.id.cityListFragment);

			if (cityListFragment != null) {
				CityAdapter cityAdapter = new CityAdapter(this, R.layout.preview_city,
					new ArrayList<City>());

				cityListFragment.initialize(cityAdapter, CityCollectionLogin.getInstance(), this);
				cityListFragment.setFinishedLoadingListener(this);


			}
		}

		// The currency fetch runs on its own thread so the network call does not block onCreate on
		// the UI thread.
		new Thread(new Runnable() {
			public void run() {
				Utils.fetchServerCurrency();
			}
		}).start();
	}

	/**
	 * Declares the application context for other objects
	 * in the package, sets the color of the action bar
	 * button to empty and resets the city selection.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (Utils.appContext == null) {
			Utils.appContext = getApplicationContext();
		}

		ActionBarFragment.buttonToColor = 0;

		// Cleared on every resume so a city can be chosen again after coming back.
		// saveClickedCityAndContinue only acts while this is false.
		citySelected = false;
	}
	
	

	/**
	 * Read the identifier of the last selected city
	 * and set the current city if it is valid. Also,
	 * store the name of that city in the shared
	 * preferences.
	 */
	@Override
	public void onFinishedLoading() {
		SharedPreferences config = getSharedPreferences(
			getString(R.string.config_access_key), Context.MODE_PRIVATE);

		// -1 means no city has been saved yet. In that case, or if the saved ID is no longer in
		// the list, getCity gives null and nothing is set.
		int currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);

		City currentCity = CityCollectionLogin.getInstance().getCity(currentCityID);

		// Sets the current city variables and resources
		// if actually found. Ignores the saved value
		// otherwise, and doesn't launch the activity.
		if (currentCity != null) {
			RestaurantCategoryAllCollection.getInstance().setCurrentCityID(currentCity.getCityID());
			RestaurantCollection.getInstance().setCityID(currentCity.getCityID());

			SharedPreferences.Editor configEditor = config.edit();
			configEditor.putString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", currentCity.getCityName());
			configEditor.commit();

			if (skipAheadIfCitySelected) {
				launchRestaurantCategoriesActivity();
				// Cleared so that later loads of the list do not jump ahead again.
				skipAheadIfCitySelected = false;
			}
		}
	}

	/**
	 * Creates a new intent to load the activity listing the
	 * different types of restaurants available in the app,
	 * at the current city.
	 */
	private void launchRestaurantCategoriesActivity() {
		Intent intent = new Intent(this, RestaurantCategoriesActivity.class);

		startActivity(intent);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	// Repeated fast taps on the cities could take the user
	// to the next activity several times. This lock makes
	// sure the clicks are handled one at a time.
	private final Lock cityClickLock = new ReentrantLock();

	// See the explanation of the cityClickLock.
	private final Lock citySaveLock = new ReentrantLock();

	/**
	 * The city where the user has clicked on.
	 */
	private City clickedCity;

	private boolean citySelected;

	/**
	 * The listener of clicks on the cities. Saves the clicked
	 * city and continues, or first checks whether a shopping
	 * cart would be lost when the city changes.
	 */
	@Override
	public void onClick(int clickedPosition) {
		// tryLock does not wait. A tap that arrives while another is being handled is dropped, not
		// queued.
		boolean lockStatus = cityClickLock.tryLock();

		if (lockStatus)	{
			try {
				clickedCity = CityCollectionLogin.getInstance().getList().get(clickedPosition);
				SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
				int currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);

				// No saved city yet, so continue without checking the shopping cart.
				if (currentCityID == -1) {
					saveClickedCityAndContinue();
				} else if (currentCityID != clickedCity.getCityID()) {
					// User has selected a different city than the one
					// he currently has. We'll need to check if he has
					// a shopping cart and confirm that he wishes to
					// overwrite it.

					if (shoppingCartChecker != null && shoppingCartChecker.isAlive()) {
						shoppingCartChecker.interrupt();
					}

					// The cart refresh runs off the UI thread. Its results come back through
					// runOnUiThread.
					shoppingCartChecker = new Thread(new ShoppingCartChecker());
					shoppingCartChecker.start();
				} else {
					// Same city as the saved one, so the cart is kept and no check is needed.
					saveClickedCityAndContinue();
				}
			} finally {
				cityClickLock.unlock();
			}
		}
	}

	/**
	 * Interrupt the background task refreshing the shopping cart if
	 * the user decides to exit the activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// A check that is still running is interrupted when the activity is no longer visible.
		if (shoppingCartChecker != null && shoppingCartChecker.isAlive()) {
			shoppingCartChecker.interrupt();
		}
	}

	/**
	 * Continues with the clicked city once the shopping cart
	 * has been emptied.
	 */
	@Override
	public void doWhenShoppingCartEmptied() {
		saveClickedCityAndContinue();
	}

	/**
	 * Background task for verifying if the user has a shopping
	 * cart that might be lost due to changing the user city.
	 *
	 * If such cart exists, it will display a message to the
	 * user and give the option of continuing or aborting.
	 * Otherwise, it will save the clicked city and continue.
	 */
	private class ShoppingCartChecker implements Runnable {

		@Override
		public void run() {
			PurchaseOrderCollection collection = PurchaseOrderCollection.getInstance();

			collection.refreshShoppingCart();

			// onStop interrupted the check: the screen is left, so nothing is shown or started.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			PurchaseOrder shoppingCart = collection.getShoppingCart();

			// A null cart after the refresh means the request failed. The saved city stays
			// unchanged and only a toast is shown.
			if (shoppingCart == null) { // Connection error
				runOnUiThread(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(CitySelectActivity.this,
							R.string.connection_error, Toast.LENGTH_SHORT);

						toast.show();
					}
				});
			} else {
				// The dialog lets the user keep or drop the cart. Continuing happens through
				// doWhenShoppingCartEmptied.
				if (shoppingCart.exists()) {
					runOnUiThread(new Runnable() {
						public void run() {
							ShoppingCartWillBeLostDialog shoppingCartWillBeLostDialog = new ShoppingCartWillBeLostDialog();

							shoppingCartWillBeLostDialog.show(getFragmentManager(), "SHOPPING_CART_WILL_BE_LOST");
							
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							saveClickedCityAndContinue();
						}
					});
				}
			}
		}
	}

	/**
	 * Proceeds with the logic to save the currently selected
	 * city to the shared preferences and launching the next
	 * activity.
	 */
	public void saveClickedCityAndContinue() {
		// Together, the lock and citySelected make sure only the first call between two resumes
		// saves the city and launches the next activity.
		boolean lockStatus = citySaveLock.tryLock();

		if (lockStatus) {
			try {
				if (!citySelected) {
					// This is set before the null check, so a null clickedCity also blocks further
					// saves until the next onResume.
					citySelected = true;

					if (clickedCity == null) {
						return;
					}

					SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
					SharedPreferences.Editor configEditor = config.edit();

					configEditor.putInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", clickedCity.getCityID());
					configEditor.putString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", clickedCity.getCityName());
					// commit writes synchronously, so the new ID and name are stored before the
					// next activity starts.
					configEditor.commit();

					RestaurantCategoryAllCollection.getInstance().setCurrentCityID(clickedCity.getCityID());
					RestaurantCategoryDeliveryCollection.getInstance().setCurrentCityID(clickedCity.getCityID());
					RestaurantCollection.getInstance().setCityID(clickedCity.getCityID());

					launchRestaurantCategoriesActivity();
				}
			} finally {
				citySaveLock.unlock();
			}
		}
	}

}
