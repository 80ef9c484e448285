/*
 * Shows the list of open restaurant categories and, on a tap, loads ads for the chosen category
 * before opening its restaurant list. onCreate gives the layout's ListFragment an empty adapter,
 * the RestaurantCategoryOpenCollection singleton and this activity as click listener. A tap saves
 * the position, and a background thread then configures the AdsCollectionList singleton and calls
 * refreshInfo. finishedLoad is registered as the completion callback. It switches to the UI thread
 * and starts RestaurantListActivity for the saved position.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.adapters.RestaurantCategoryAdapter;
import com.ixrezo.RestaurantesBolivia.collections.AdsCollectionList;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryOpenCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class ShowOpenList extends Activity implements ListFragment.ItemClickListener,AdsCollectionList.DoWhenFinishedLoad {

	private ListFragment<RestaurantCategory> itemListFragment;
	/**
	 * Last tapped row. onClick writes it and finishedLoad reads it later, so a newer tap before
	 * loading ends changes which category opens.
	 */
	private int position;
	private SharedPreferences config;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.generic_list_tab);
		
		// Only read in this class; it supplies the city and user ID to LoadAdsForResto.
		config = getSharedPreferences(getString(R.string.config_access_key), MODE_PRIVATE);

		loadCategoriesInList();
	}
	
	@SuppressWarnings("unchecked")
	public void loadCategoriesInList() {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			itemListFragment = (ListFragment<RestaurantCategory>) 
					fragmentManager.findFragmentById(R.id.productListFragment);

			if (itemListFragment != null) {
					RestaurantCategoryAdapter itemAdapter = new RestaurantCategoryAdapter(this,
							R.layout.preview_item,
							new ArrayList<RestaurantCategory>());
					itemListFragment.initialize(itemAdapter, RestaurantCategoryOpenCollection.getInstance(),this);

			}
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the shared static context only when it is unset, so a value already there stays in
		// place.
		if (Utils.appContext == null)
			Utils.appContext = getApplicationContext();
	}

	@Override
	public void finishedLoad() {

	 this.runOnUiThread(new Runnable(){
		 
		 public void run(){	
			Utils.setFinderRestaurant(false);
			// Reads the activity's position field, not the copy held by LoadAdsForResto.
			RestaurantCategory restaurantCategory = RestaurantCategoryOpenCollection.getInstance().getList().get(position);
	

			if (restaurantCategory != null) {
				int restaurantCategoryID = restaurantCategory.getRestaurantCategoryID();
				
				// Start the list on the next activity.
				Intent intent = new Intent(ShowOpenList.this, RestaurantListActivity.class);
				intent.putExtra("ID_CATEGORY_TO_SHOW", restaurantCategoryID);
				// The category ID and the SHOW_OPEN mode travel as extras under these keys.
				intent.putExtra("SHOW_ALL_OR_DELIVERY", RestaurantListActivity.SHOW_OPEN);
				startActivity(intent);	
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		 }
	 });
	}

	@Override
	public void onClick(int position) {
		this.position = position;
		// The ad loading runs off the UI thread, so this method returns at once.
		new Thread(new LoadAdsForResto(position)).start();

	}
	

	public class LoadAdsForResto implements Runnable {

		int position;
		public LoadAdsForResto(int position){
			this.position = position;
		}
		
		@Override
		public void run() {
			// Runs on the tap's worker thread. finishedLoad opens the list on the UI thread.
			// Get the restaurant category clicked
			RestaurantCategory  restaurantCategory =
					RestaurantCategoryOpenCollection.getInstance().getList().get(position);
			// The count becomes whole pages of ten through the truncating division below: 25
			// restaurants give 2 pages, 9 give 0.
			int howMany = restaurantCategory.getNumRestaurants();
			//Find how many pages of 10 restaurant each
			int pages = howMany / 10;
			
			// Defaults apply when nothing is saved: city 0, and user "-1", which the parse below
			// turns into -1.
			final int currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID",0);
			final String idMobileUser = config.getString("ID_MOBILE_USER_KEY","-1");
			
			AdsCollectionList.getInstance().setCurrentCity(currentCityID);
			AdsCollectionList.getInstance().setHowMany(pages);
			// Registers this activity for the callback to finishedLoad. All setters run before
			// refreshInfo, so the refresh sees this tap's values.
			AdsCollectionList.getInstance().setFinishedLoading(ShowOpenList.this);
			AdsCollectionList.getInstance().setIdMobileUser(Integer.valueOf(idMobileUser));
			AdsCollectionList.getInstance().refreshInfo();
		}
	}

}
