/*
 * Settings tab screen: each button in activity_config calls one public handler, which either opens
 * a screen through startScreen or ends the session through Utils.logout. onResume sets three
 * static flags in Utils every time the screen comes to the front. The screens opened from here
 * read those flags, so the flags must already be set when a handler runs.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixrezo.RestaurantesBolivia.utils.Utils;

/**
 * The "Config" tab of the action bar. It leads to the personal information, the user's orders,
 * the shipping addresses (in configuration mode) and the terms of use, and logs the user out.
 * Each entry is a button wired from activity_config.
 */
public class ConfigActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fills the shared static context only when it is empty, for example after the process was
		// re-created, and keeps any context that is already set.
		if (Utils.appContext == null) {
			Utils.appContext = getApplicationContext();
		}
		// The cart and detail screens reset these flags, so they are set again each time the
		// user comes back here: addresses open in configuration mode and orders hide "buy".
		Utils.setComesFromConfiguration(true);
		Utils.setMake_buy(false);
		Utils.setEnterConfiguration(true);
	}

	/**
	 * Opens the personal information screen.
	 */
	public void showPersonalInfo(View view) {
		startScreen(PersonalInfoActivity.class);
	}

	/**
	 * Opens the list of the user's orders.
	 */
	public void showPurchaseOrders(View view) {
		startScreen(PurchaseOrderListActivity.class);
	}

	/**
	 * Opens the shipping addresses; the flag set in onResume makes that list edit them.
	 */
	public void showShippingAddresses(View view) {
		startScreen(ListShippingAddress.class);
	}

	/**
	 * Opens the terms of use and privacy policy.
	 */
	public void showTermsOfUse(View view) {
		startScreen(PrivacyPolicyActivity.class);
	}

	/**
	 * Ends the session and goes back to the start screen.
	 */
	public void logout(View view) {
		Utils.logout(this);
	}

	/**
	 * All entries open their screen through this method, so every entry uses the same
	 * right-to-left slide. overridePendingTransition has to follow startActivity to apply to that
	 * launch.
	 */
	private void startScreen(Class<? extends Activity> screen) {
		startActivity(new Intent(this, screen));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
