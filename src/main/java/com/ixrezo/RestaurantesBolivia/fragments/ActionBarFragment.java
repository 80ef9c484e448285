/*
 * Builds a bar of five navigation buttons, each starting an activity, and highlights the button
 * for the screen in use. The static buttonToColor is shared by every instance: a launch method
 * sets it before starting the next activity, and any instance of this fragment created afterwards
 * copies it in onCreateView into its own currentlyColoredButton. That per-instance value survives
 * recreation through onSaveInstanceState, and onResume copies it back into buttonToColor, so the
 * shared value follows the screen now in front. colorSelectedButton first resets all five buttons
 * to their plain look, then marks the one in currentlyColoredButton.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.ConfigActivity;
import com.ixrezo.RestaurantesBolivia.FavoritesActivity;
import com.ixrezo.RestaurantesBolivia.LocatorActivity;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.RestaurantCategoriesActivity;
import com.ixrezo.RestaurantesBolivia.ShoppingCartActivity;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * Fragment with the navigation buttons of the action bar.
 */
public class ActionBarFragment extends Fragment {
	
	/*
	 * ---------------------------------------------------------
	 * We will use constants to keep track of what was the last 
	 * colored button (activity visited).
	 * ---------------------------------------------------------
	 */
	public static final int RESTAURANTS_BUTTON_SELECTED = 1;
	/**
	 * The button codes run from 1 to 5; 0 is used by buttonToColor and currentlyColoredButton to
	 * mean that no button has been chosen yet.
	 */
	public static final int LOCATOR_BUTTON_SELECTED = 2;
	public static final int CART_BUTTON_SELECTED = 3;
	public static final int FAVORITES_BUTTON_SELECTED = 4;
	public static final int CONFIG_BUTTON_SELECTED = 5;
	
	/*
	 * --------------------------------------------------------
	 * The ActionBarFragment uses this static variable to know which button to color
	 * --------------------------------------------------------
	 */
	public static int buttonToColor = 0;

	/*
	 * --------------------------------------------------------
	 * ImageViews for buttons
	 * --------------------------------------------------------
	 */
	private ImageView restaurantsIcon;
	private ImageView locatorIcon;
	private ImageView cartIcon;
	private ImageView favoritesIcon;
	private ImageView configIcon;
	
	/*
	 * --------------------------------------------------------
	 * ---TextViews for buttons
	 * --------------------------------------------------------
	 */
	private TextView restaurantsText;
	private TextView locatorText;
	private TextView cartText;
	private TextView favoritesText;
	private TextView configText;
	
	/**
	 * Button marked by this instance, 0 until onCreateView fills it from the saved state or,
	 * failing that, from buttonToColor.
	 */
	private int currentlyColoredButton = 0;
	/**
	 * Key under which currentlyColoredButton is kept in the saved-state Bundle.
	 */
	private static String COLORED_BUTTON_KEY = "COLORED_BUTTON_KEY";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/*
		 * --------------------------------------------------------
		 * Inflate the layout of the Action Bar
		 * --------------------------------------------------------
		 */
		View actionBarView = inflater.inflate(R.layout.fragment_action_bar, container, false);

		/*
		 * --------------------------------------------------------
		 * These LinearLayouts act as the buttons of the Action Bar.
		 * --------------------------------------------------------
		 */
		LinearLayout restaurantsButton = (LinearLayout) actionBarView.findViewById(R.id.btnRestaurantsAction);
		// The five ids must exist in fragment_action_bar; a missing one gives null here and the
		// setOnClickListener call below would then throw.
		LinearLayout locatorButton = (LinearLayout) actionBarView.findViewById(R.id.btnLocatorAction);
		LinearLayout cartButton = (LinearLayout) actionBarView.findViewById(R.id.btnCartAction);
		LinearLayout favoritesButton = (LinearLayout) actionBarView.findViewById(R.id.btnFavoritesAction);
		LinearLayout configButton = (LinearLayout) actionBarView.findViewById(R.id.btnConfigAction);

		/*
		 * --------------------------------------------------------
		 * The ImageViews and TextViews
		 * --------------------------------------------------------
		 */
		restaurantsIcon = (ImageView) actionBarView.findViewById(R.id.imgRestaurantsAction);
		locatorIcon = (ImageView) actionBarView.findViewById(R.id.imgLocatorAction);
		cartIcon = (ImageView) actionBarView.findViewById(R.id.imgCartAction);
		favoritesIcon = (ImageView) actionBarView.findViewById(R.id.imgFavoritesAction);
		configIcon = (ImageView) actionBarView.findViewById(R.id.imgConfigAction);
		restaurantsText = (TextView) actionBarView.findViewById(R.id.txtRestaurantsAction);
		locatorText = (TextView) actionBarView.findViewById(R.id.txtLocatorAction);
		cartText = (TextView) actionBarView.findViewById(R.id.txtCartAction);
		favoritesText = (TextView) actionBarView.findViewById(R.id.txtFavoritesAction);
		configText = (TextView) actionBarView.findViewById(R.id.txtConfigAction);

		/*
		 * --------------------------------------------------------
		 * onClick listeners
		 * --------------------------------------------------------
		 */
		restaurantsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchRestaurantsActivity();
			}
		});
		locatorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchLocatorActivity();
			}
		});
		cartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchShoppingCartActivity();
			}
		});
		favoritesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchFavoritesActivity();
			}
		});
		configButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchConfigActivity();
			}
		});
		/*
		 * --------------------------------------------------------
		 * If the last action bar button to be pressed is 0, assign
		 * it to 1.
		 * --------------------------------------------------------
		 */
		
		if (buttonToColor == 0) {
			// buttonToColor is still 0 only before any launch method or onResume has set it, so
			// the first bar shown marks the restaurants button.
			buttonToColor = RESTAURANTS_BUTTON_SELECTED;
		}
		if (savedInstanceState != null) {
			// After recreation the saved value wins over the static one; the default argument
			// keeps the current value, 0, when the key is absent.
			this.currentlyColoredButton = savedInstanceState.getInt(COLORED_BUTTON_KEY, this.currentlyColoredButton);
		} 
		// Example: first creation after launchShoppingCartActivity set buttonToColor to 3 gives
		// currentlyColoredButton 3, so the cart is marked. If the saved state held 2, it stays 2
		// whatever buttonToColor holds.
		if (this.currentlyColoredButton == 0) {
			this.currentlyColoredButton = buttonToColor;
		}
		colorSelectedButton();
		return actionBarView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When an earlier screen comes back to the front, this puts its own button into the shared
		// value again, so a fragment created next without a launch method starts from the right
		// button. Redrawing here also picks up a change to the configured flag made while the
		// screen was hidden.
		buttonToColor = currentlyColoredButton;
		colorSelectedButton();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated fragment would take buttonToColor, which may belong to another
        // screen by then.
        outState.putInt(COLORED_BUTTON_KEY, this.currentlyColoredButton);
    }

	public void colorSelectedButton() {
		// Read on each call so the config icon follows the latest stored flag; when the flag has
		// never been stored, false gives the no_config icons.
		boolean isUserConfiguredYet 
		= getActivity().getSharedPreferences(this.getString(R.string.config_access_key), Context.MODE_PRIVATE).getBoolean("IS_USER_CONFIGURED_YET", false);
		
		// Every button is set to gray and its plain icon first, so after the branch below only one
		// button is red; without the reset a button marked earlier would stay red. A value outside
		// 1 to 5 leaves all five plain.
		restaurantsText.setTextColor(getResources().getColor(R.color.mid_gray));
		locatorText.setTextColor(getResources().getColor(R.color.mid_gray));
		cartText.setTextColor(getResources().getColor(R.color.mid_gray));
		favoritesText.setTextColor(getResources().getColor(R.color.mid_gray));
		configText.setTextColor(getResources().getColor(R.color.mid_gray));
		restaurantsIcon.setImageResource(R.drawable.restaurants_icon);
		locatorIcon.setImageResource(R.drawable.locator_icon);
		cartIcon.setImageResource(R.drawable.cart_icon);
		favoritesIcon.setImageResource(R.drawable.favorites_icon);
		if (isUserConfiguredYet) {
			configIcon.setImageResource(R.drawable.config_icon);
		} else {
			configIcon.setImageResource(R.drawable.no_config_icon);
		}

		/*
		 * --------------------------------------------------------
		 * Now, depending on the button currently set to be 
		 * colored, we make it red.
		 * --------------------------------------------------------
		 */
		if (currentlyColoredButton == RESTAURANTS_BUTTON_SELECTED) {
			restaurantsIcon.setImageResource(R.drawable.restaurants_icon_selected);
			restaurantsText.setTextColor(getResources().getColor(R.color.dark_red));
		}
		else if (currentlyColoredButton == LOCATOR_BUTTON_SELECTED) {
			locatorIcon.setImageResource(R.drawable.locator_icon_selected);
			locatorText.setTextColor(getResources().getColor(R.color.dark_red));
		}
		else if (currentlyColoredButton == CART_BUTTON_SELECTED) {
			cartIcon.setImageResource(R.drawable.cart_icon_selected);
			cartText.setTextColor(getResources().getColor(R.color.dark_red));
		}
		else if (currentlyColoredButton == FAVORITES_BUTTON_SELECTED) {
			favoritesIcon.setImageResource(R.drawable.favorites_icon_selected);
			favoritesText.setTextColor(getResources().getColor(R.color.dark_red));
		}
		else if (currentlyColoredButton == CONFIG_BUTTON_SELECTED) {
			// The marked config icon uses the same configured or not-configured variant chosen for
			// the plain icon above.
			configText.setTextColor(getResources().getColor(R.color.dark_red));
			if (isUserConfiguredYet) {
				configIcon.setImageResource(R.drawable.config_icon_selected);
			} else {
				configIcon.setImageResource(R.drawable.no_config_icon_selected);
			}
		}
	}

	public void launchRestaurantsActivity() {
		// flag indicates that we came from this button
		buttonToColor = RESTAURANTS_BUTTON_SELECTED;

		// Each launch method sets buttonToColor before startActivity, so the fragment in the
		// started screen reads the new value in onCreateView.
		final Intent restaurantsIntent;
		restaurantsIntent = new Intent(getActivity(), RestaurantCategoriesActivity.class);

		// With CLEAR_TOP and SINGLE_TOP, if the activity is already in the task, the activities
		// above it are finished and the existing instance gets the intent through onNewIntent
		// instead of being created again, so its fragment keeps its own currentlyColoredButton.
		restaurantsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(restaurantsIntent);
		// Called right after startActivity so the switch uses a fade instead of the default
		// animation.
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void launchLocatorActivity() {
		// flag indicates that we came from this button
		buttonToColor = LOCATOR_BUTTON_SELECTED;
		// set FilterByRestaurante flag to true
		Utils.setFilterByRestaurante(true);

		final Intent locatorIntent;
		locatorIntent = new Intent(getActivity(), LocatorActivity.class);

		locatorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(locatorIntent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void launchShoppingCartActivity() {
		// set Make_Buy flag to true
		Utils.setMake_buy(true);
		// The cart sets Make_buy to true and ComesFromConfiguration to false; launchConfigActivity
		// sets both flags the other way round.
		Utils.setComesFromConfiguration(false);

		// flag indicates that we came from this button
		buttonToColor = CART_BUTTON_SELECTED;

		final Intent shoppingCartIntent;
		shoppingCartIntent = new Intent(getActivity(), ShoppingCartActivity.class);

		shoppingCartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(shoppingCartIntent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void launchFavoritesActivity() {
		// flag indicates that we came from this button
		buttonToColor = FAVORITES_BUTTON_SELECTED;
		// The FinderRestaurant flag is cleared before the favorites screen starts; the other
		// launch methods leave it unchanged.
		Utils.setFinderRestaurant(false);

		final Intent favoritesIntent;
		favoritesIntent = new Intent(getActivity(), FavoritesActivity.class);

		favoritesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(favoritesIntent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void launchConfigActivity() {
		// flag indicates that we came from this button
		buttonToColor = CONFIG_BUTTON_SELECTED;
		// The opposite of launchShoppingCartActivity: Make_buy false and ComesFromConfiguration
		// true, set before the config screen starts.
		Utils.setMake_buy(false);
		Utils.setComesFromConfiguration(true);

		final Intent configIntent;
		configIntent = new Intent(getActivity(), ConfigActivity.class);

		configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(configIntent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
