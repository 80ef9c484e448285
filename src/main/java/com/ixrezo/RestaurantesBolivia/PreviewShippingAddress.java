/*
 * Shows one shipping address so the user can confirm an order, and keeps the shown address in step
 * with choices made on other screens. onCreate fills the labels from the ShippingAddress passed in
 * the intent and reads the user and address ids from shared preferences. From the second onResume
 * on, the address from Utils.getShippingAddress() replaces it, and the screen closes when none is
 * left. Click handlers open the address list, the address editor or the purchase confirmation
 * dialog. LoadAdd starts AddForConfirmView on a new thread, which hands an image path back to
 * doWhenLoad; two Runnable inner classes load order details and reload the address.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.async.AddForConfirmView;
import com.ixrezo.RestaurantesBolivia.collections.Shipping_address_collection;
import com.ixrezo.RestaurantesBolivia.fragments.DialogBuyCartConfirmationFragment;
import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implementing AddForConfirmView.Get_for_confirm_view lets LoadAdd register this activity as the
 * listener that receives the loaded image path.
 */
public class PreviewShippingAddress extends Activity implements AddForConfirmView.Get_for_confirm_view{


	/**
	 * These labels are filled by onCreate, onResume and ShippingAddressLoader, always from the
	 * same address getters.
	 */
	private TextView name_address , street_address , number_address,
			zone_address, phone_address, city, additional_indications;
	/**
	 * False during the first onResume, which directly follows onCreate, so the address from the
	 * intent stays shown; later resumes reload the address.
	 */
	private boolean resumedOnce;
	/**
	 * idShippingAddress defaults to "-1" when no address id is stored; ShippingAddressLoader
	 * parses it with Integer.valueOf.
	 */
	private String idShippingAddress,idMobileUser;
	/**
	 * The address currently on screen, replaced by onResume and ShippingAddressLoader;
	 * purchaseOrder and ShowDetailShipping read it.
	 */
	public ShippingAddress shippingAddress;

	public static final String NUMBER_PRODUCTS = "NUMBER_PRODUCTS";
	/**
	 * Filled by LoadDetailPurchaseOrder from the fetched order; each later row overwrites the
	 * values of earlier ones.
	 */
	public String idPurchase="";
	private String date="";
	private String idShippingCity="";
	private String email="";
	private String numProducts="";
	private String numStores="";
	private String subtotal="";
	private String currency="";
	private String idShipping;

	/**
	 * Opened in onCreate; onResume reads it again on every resume.
	 */
	private SharedPreferences config;
	/**
	 * chosenShippingAddress comes from Utils in onResume; fallbackShippingAddress is used by
	 * ShippingAddressLoader when the stored id finds nothing in the collection.
	 */
	private ShippingAddress chosenShippingAddress;
	private ShippingAddress fallbackShippingAddress;
	/**
	 * Appended to the server base address and followed by the mobile user id to form the order
	 * request.
	 */
	private static final String PURCHASE_ORDER_JSON_URL = "/JsShoppingCart2/temporalPurchaseOrder/";

	private Dialog customDialog;
	@Override 
	public void onCreate(Bundle savedStateInstance) {
		super.onCreate(savedStateInstance);
		setContentView(R.layout.preview_shipping_address);
		
		// Any failure here, such as missing extras, is caught and printed, so the screen can stay
		// open with only some labels filled.
		try{
			name_address = (TextView)findViewById(R.id.lbl_home);
			street_address = (TextView)findViewById(R.id.lbl_name_address);
			number_address = (TextView)findViewById(R.id.lbl_number);
			zone_address = (TextView)findViewById(R.id.lbl_zone);
			phone_address = (TextView)findViewById(R.id.lbl_phone);
			city = (TextView)findViewById(R.id.lbl_city);

			// Defaults to "-1" when the intent carries no idPurchase.
			idPurchase   = getIntent().getExtras().getString("idPurchase", "-1");
			shippingAddress   = (ShippingAddress) getIntent().getExtras().getSerializable("shippingAddress");

			config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
			idShippingAddress = config.getString("ID_SHIPPING_ADDRESS", "-1");

			config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
			idMobileUser = config.getString("ID_MOBILE_USER_KEY", "-1");

			name_address.setText(shippingAddress.getName());
			street_address.setText(shippingAddress.getAddress());
			// Number and phone are turned into strings so the value is shown as text, whatever
			// numeric type the getters return.
			number_address.setText(String.valueOf(shippingAddress.getNumber()));                       
			zone_address.setText(shippingAddress.getZone());
			phone_address.setText(String.valueOf(shippingAddress.getPhone()));
			city.setText(shippingAddress.getCity());



		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Click handler that shows DialogBuyCartConfirmationFragment under the tag
	 * "PURCHASE_CONFIRMATION".
	 */
	public void purchaseOrder(View view){

		DialogFragment purchaseConfirmationDialogFragment = new DialogBuyCartConfirmationFragment();

		Bundle b = new Bundle();
		b.putInt("idShipping", shippingAddress.getIdShippingAddress());

		purchaseConfirmationDialogFragment.show(getFragmentManager(), "PURCHASE_CONFIRMATION");
	}

	/**
	 * Opens Detail_shipping_address in edit mode and passes the whole address object under the key
	 * "idShippingAddress".
	 */
	public void ShowDetailShipping(View view){
		Intent intent = new Intent(this, Detail_shipping_address.class);

		intent.putExtra("edit",true);
		intent.putExtra("idShippingAddress",shippingAddress);

		startActivity(intent);
	}
	
	/**
	 * Reads the user id (default "null") and the current city id (default -1), then runs
	 * AddForConfirmView on a new thread with this activity as its listener.
	 */
	public void LoadAdd(){
		SharedPreferences config;
		
		config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        String idMobileUser = config.getString("ID_MOBILE_USER_KEY", "null");
        int idCurrentCity = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);
		
		AddForConfirmView add = new AddForConfirmView(idMobileUser,idCurrentCity);
		add.setListener(this);
		new Thread(add).start();
	}
	
	@Override
	public void doWhenLoad(final String imgUrl) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
					final Dialog dialog = new Dialog(PreviewShippingAddress.this,R.style.CustomDialogTheme);
		            dialog.setContentView(R.layout.cofirm_view_confirmation);
		            
		            ImageView img = (ImageView) dialog.findViewById(R.id.img_add);
		            
		            Button ok = (Button) dialog.findViewById(R.id.button_ok);
		            
		            ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {

							// The OK button closes the dialog, marks the restaurants tab icon as
							// selected, and goes back to the categories screen.
							dialog.dismiss();
							
							
							ImageView restaurantAction = (ImageView) findViewById(R.id.imgRestaurantsAction);
							restaurantAction.setImageResource(R.drawable.restaurants_icon_selected);
							
							ImageView cartAction = (ImageView) findViewById(R.id.imgCartAction);
							cartAction.setImageResource(R.drawable.cart_icon);
							
							
							
							Intent i = new Intent(PreviewShippingAddress.this,RestaurantCategoriesActivity.class);
							// CLEAR_TOP with SINGLE_TOP reuses an existing
							// RestaurantCategoriesActivity and closes the activities above it,
							// this one included.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							
						} 
					});
		            
		            // An empty path loads the bundled default image; otherwise the path is
		            // appended to the server base address.
		            if(!imgUrl.equals("")){
		            	 
			            Picasso.with(PreviewShippingAddress.this).load("http://www.dining-portal.example/admin" + imgUrl).into(img, new Callback() {
							@Override
							public void onSuccess() {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
									}
								});
								
								
							}

							@Override 
							public void onError() {

							}
						});
		            	
		            }else{
		            	
		            	Picasso.with(PreviewShippingAddress.this).load(R.drawable.defaultconfirmview).into(img, new Callback() {
							@Override
							public void onSuccess() {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										
									}
								});
								
								
							}

							@Override 
							public void onError() {

							}
						});
		            }
		            
		            // A dialog shown on a finishing activity has no valid window, so it is
		            // skipped; any other failure from show() is swallowed.
		            if (!PreviewShippingAddress.this.isFinishing()){
		            	try{
		            		dialog.show();
		            	}catch(Exception e){
		            		
		            	}
		            	
		            }
		            
		            
			}
		});
	}
	
	
	


	@Override
	public void onResume(){
		super.onResume();

		idShippingAddress = config.getString("ID_SHIPPING_ADDRESS", "-1");
		// Gives Utils an application context if none has been set yet in this process.
		if(Utils.appContext==null)  {
			Utils.appContext=this.getApplicationContext();	
		}

		if(resumedOnce)
		{
		try{
				chosenShippingAddress = Utils.getShippingAddress();

					shippingAddress = chosenShippingAddress;

					// The screen closes if there is no chosen address or the user's address
					// collection is empty, leaving nothing valid to confirm.
					if (chosenShippingAddress != null)
					{
						if (Shipping_address_collection.getInstance().getList().size() > 0)
						{
							name_address.setText(chosenShippingAddress.getName());
							street_address.setText(chosenShippingAddress.getAddress());
							number_address.setText(""+chosenShippingAddress.getNumber());
							phone_address.setText(""+chosenShippingAddress.getPhone());
							zone_address.setText(chosenShippingAddress.getZone());
							city.setText(chosenShippingAddress.getCity());
						}
						else{
							finish();
						}
					}
					else{
						finish();
					}
				}catch(Exception e)
				{
					if (chosenShippingAddress != null)
					{
						name_address.setText(chosenShippingAddress.getName());
						street_address.setText(chosenShippingAddress.getAddress());
						number_address.setText(""+chosenShippingAddress.getNumber());
						phone_address.setText(""+chosenShippingAddress.getPhone());
						zone_address.setText(chosenShippingAddress.getZone());
						city.setText(chosenShippingAddress.getCity());
					}
					else
					{
						finish();
					}
				}
		}
		else{
			resumedOnce= true;
		}

	}


	/**
	 * Sets two Utils flags before opening ListShippingAddress, so they hold when that screen
	 * starts.
	 */
	public void showListShipping(View view){
		Utils.setComesFromConfiguration(false);

		Intent intent = new Intent(this, ListShippingAddress.class);



		Utils.setEnableButton(true);
		startActivity(intent);
	}
	
	/**
	 * Fetches the user's temporary purchase order as a JSON array; each element is itself an array
	 * whose first object holds the order fields.
	 */
	public class LoadDetailPurchaseOrder implements Runnable{

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					String json_url         	= "http://www.dining-portal.example/admin" + PURCHASE_ORDER_JSON_URL;
					
					JSONArray p = Utils.fetchJSONArrayFromWS(json_url + idMobileUser);

					if(p!=null)
					{
						try{
							for (int i= 0; i < p.length(); i++) { 
								JSONArray row = p.getJSONArray(i);
								// optString returns an empty string for a missing key, so absent
								// fields become "" instead of throwing; a JSONException keeps
								// whatever was copied before it.
								idPurchase=row.getJSONObject(0).optString("o__idPurchaseOrder");
								date=row.getJSONObject(0).optString("o__date");
								// This also overwrites idMobileUser with the value from the
								// response.
								idMobileUser=row.getJSONObject(0).optString("o__idMobileUser");
								email=row.getJSONObject(0).optString("o__email");
								numProducts=row.getJSONObject(0).optString("o__numProducts");
								numStores=row.getJSONObject(0).optString("numStores");
								subtotal=row.getJSONObject(0).optString("subtotal");
								currency=row.getJSONObject(0).optString("o__currency");
								idShippingCity=row.getJSONObject(0).optString("o__idShippingCity");
							
							}

							
						}catch(JSONException jsone){
							
						}

					}
					
				}
			});
			
			
		}
		
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Dismissing here keeps a shown dialog from outliving the paused window.
		if(customDialog!=null){
			customDialog.dismiss();
		}
	}



	/**
	 * Refreshes the user's address collection and shows the address whose id is stored in
	 * preferences, falling back to Utils.getShippingAddress().
	 */
	public class ShippingAddressLoader implements Runnable{

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					try{
						// permitAll lets the refresh below do disk or network work while running
						// on the main thread.
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
						
						//Obtengo las direcciones de envios registradas en este momento para un usuario.
						SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
						String idMobileUser = config.getString("ID_MOBILE_USER_KEY", "-1");
						
						// The user id must be set before refreshInfo so that refreshInfo loads
						// this user's addresses.
						Shipping_address_collection.getInstance().setIdMobileUser(idMobileUser);
						Shipping_address_collection.getInstance().refreshInfo();

						fallbackShippingAddress = Utils.getShippingAddress();
						// idShipping starts as the stored id and is replaced by the id of
						// whichever address ends up shown.
						idShipping = idShippingAddress;

						// The stored "-1" parses to -1; a non-numeric id throws and ends in the
						// outer catch.
						shippingAddress =Shipping_address_collection.getInstance().getAddress(Integer.valueOf(idShippingAddress));

						if (shippingAddress != null)
						{
							idShipping = String.valueOf(shippingAddress.getIdShippingAddress());
							name_address.setText(shippingAddress.getName());
							street_address.setText(shippingAddress.getAddress());
							number_address.setText(""+shippingAddress.getNumber());
							phone_address.setText(""+shippingAddress.getPhone());
							city.setText(shippingAddress.getCity());
							zone_address.setText(shippingAddress.getZone());

							try{
								additional_indications.setText(shippingAddress.getAditional());
							}catch(Exception e){
								
							}
						}
						
						else if (fallbackShippingAddress == null)
						{
							Utils.setEnterConfiguration(false);

							Intent intent = new Intent(PreviewShippingAddress.this, ListShippingAddress.class);
							startActivity(intent);
						}
						else{

							idShipping = String.valueOf(fallbackShippingAddress.getIdShippingAddress());
							name_address.setText(fallbackShippingAddress.getName());
							street_address.setText(fallbackShippingAddress.getAddress());
							number_address.setText(""+fallbackShippingAddress.getNumber());
							phone_address.setText(""+fallbackShippingAddress.getPhone());
							city.setText(fallbackShippingAddress.getCity());
							zone_address.setText(fallbackShippingAddress.getZone());

							try{
								additional_indications.setText(fallbackShippingAddress.getAditional());
							}catch(Exception e){
								
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});

		}
		
	}

}
