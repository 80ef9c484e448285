/*
 * Lists delivery restaurant categories and opens the restaurant list for the tapped one after
 * loading ads for it. The list fragment is bound in onCreate to the
 * RestaurantCategoryDeliveryCollection singleton. A tap records the position and starts
 * LoadAdsForResto on a worker thread, which configures and refreshes the AdsCollectionList
 * singleton. When the ads finish loading, finishedLoad reads the category at the stored position
 * and starts RestaurantListActivity in delivery mode.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixrezo.RestaurantesBolivia.adapters.RestaurantCategoryAdapter;
import com.ixrezo.RestaurantesBolivia.collections.AdsCollectionList;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryDeliveryCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class ShowDeliveryList extends Activity
								implements ListFragment.ItemClickListener,AdsCollectionList.DoWhenFinishedLoad	
{
	private ListFragment<RestaurantCategory> itemListFragment;
	private SharedPreferences config;
	/**
	 * Index of the last tapped category, written on tap and read by finishedLoad; a newer tap made
	 * before the ads finish replaces it.
	 */
	private int position;	
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.generic_list_tab );
		config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
		loadCategoriesInList();
	}
	
	
	public void loadCategoriesInList(){
		FragmentManager fragmentManager = getFragmentManager();

		if( fragmentManager != null ) 
		{
			itemListFragment =(ListFragment<RestaurantCategory> ) fragmentManager.findFragmentById( R.id.productListFragment );
			if( itemListFragment != null ) 
			{	
				RestaurantCategoryAdapter itemAdapter = 
						new RestaurantCategoryAdapter( this, R.layout.preview_item, new ArrayList<RestaurantCategory>() );
				// The adapter starts empty; the fragment fills it from the delivery category
				// collection and reports taps to onClick.
				itemListFragment.initialize( itemAdapter, RestaurantCategoryDeliveryCollection.getInstance(), this );
			}
		}
	
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(Utils.appContext==null){
			Utils.appContext= getApplicationContext();
		}

	}
	
	@Override
	public void finishedLoad() {
	runOnUiThread( new Runnable(){
		public void run(){
			Utils.setFinderRestaurant(false);
			// Uses the stored position, so the category opened is the one from the most recent
			// tap.
			RestaurantCategory selectedExistingRestaurantCategory = RestaurantCategoryDeliveryCollection.getInstance().getList().get( position );
			if( selectedExistingRestaurantCategory != null ) {					
				int idCategory = selectedExistingRestaurantCategory.getRestaurantCategoryID();
				Intent intent = new Intent(ShowDeliveryList.this, RestaurantListActivity.class);
				intent.putExtra( "ID_CATEGORY_TO_SHOW", idCategory );
				// Delivery mode with the category id tells the restaurant list which restaurants
				// to show.
				intent.putExtra( "SHOW_ALL_OR_DELIVERY", RestaurantListActivity.SHOW_DELIVERY );
				startActivity(intent);				
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
});
}
	@Override
	public void onClick(int position ) 
	{
        this.position = position;
        new Thread(new LoadAdsForResto(position)).start();		

	}
	
	public class LoadAdsForResto implements Runnable
	{
		int position;
		public LoadAdsForResto(int pos){
			position = pos;
		}
		public void run() {
			// Runs on the tap's worker thread. finishedLoad opens the list on the UI thread.
			// Integer division: 25 restaurants give 2 ads, and fewer than 10 give 0.
			int how_many = RestaurantCategoryDeliveryCollection.getInstance().getList().get( position ).getNumRestaurants()/10;
			// The city defaults to 0 when none is stored.
			int current_city = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 0 );	
			String idMobileUser = config.getString( "ID_MOBILE_USER_KEY", "-1");
			AdsCollectionList.getInstance().setCurrentCity( current_city );
			AdsCollectionList.getInstance().setHowMany(how_many);
			AdsCollectionList.getInstance().setFinishedLoading(ShowDeliveryList.this );  
			// Integer.valueOf needs a numeric id, so the default with no stored user is "-1".
			AdsCollectionList.getInstance().setIdMobileUser(Integer.valueOf(idMobileUser));
			AdsCollectionList.getInstance().refreshInfo();
		}
	}
}
