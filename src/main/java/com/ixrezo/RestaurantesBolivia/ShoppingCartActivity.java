/*
 * Shows the user's shopping cart and drives checkout from it. A worker thread refreshes the cart
 * in the PurchaseOrderCollection singleton and posts it to the UI thread, which fills the totals
 * and binds the item list fragment. Pressing purchase checks stored preferences: unconfigured
 * users get a prompt, users flagged for more data get a gender-and-birthday dialog, and the rest
 * have their favourite shipping address loaded and are sent to preview it or to pick one from the
 * address list. Background tasks report back through the implemented listener methods, which move
 * work to the UI thread before touching views.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.adapters.OrderItemRestoAdapter;
import com.ixrezo.RestaurantesBolivia.async.AddForConfirmView;
import com.ixrezo.RestaurantesBolivia.async.GetFavoriteShippingAddress;
import com.ixrezo.RestaurantesBolivia.async.NeedMoreData;
import com.ixrezo.RestaurantesBolivia.async.RegisterGenderAndAge;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartPurchaser;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.EmptyShoppingCartDialog;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.fragments.SaveGenderAndBirthday;
import com.ixrezo.RestaurantesBolivia.fragments.UserInformationMustBeEnteredForPurchaseDialog;
import com.ixrezo.RestaurantesBolivia.models.OrderItemResto;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

public class ShoppingCartActivity extends Activity
		implements ListFragment.ItemClickListener,
				   ShoppingCartPurchaser.ShoppingCartPurchasedListener,
				   ListFragment.OnFinishedLoadingListener,
				   RegisterGenderAndAge.onFinishedLoading,
				   NeedMoreData.CheckMoreInformation,
				   AddForConfirmView.Get_for_confirm_view,
				   GetFavoriteShippingAddress.FinishedLoadUserData
{
	/**
	 * Written by the loader thread and read on the UI thread after runOnUiThread; null until the
	 * first load finishes, or when the refresh gives no cart.
	 */
	public PurchaseOrder 					shoppingCart;	
	private ListFragment<OrderItemResto> 	orderItemListFragment;
	/**
	 * Blocks repeated purchase presses: set on the first press and cleared only by onResume after
	 * the first resume, so a press made while a dialog or background task is pending does nothing.
	 */
	private boolean wasPressed;
	public Toast toast;
	private Dialog customDialog = null;
	/**
	 * year, month and day seed the date picker and then hold the chosen birth date; the Aux copies
	 * keep today's date, with a 1-based month, for the not-after-today check.
	 */
	private int day, month, year, yearAux, monthAux, dayAux;
	private RadioButton male, female;
	/**
	 * date stays empty until a valid birthday is picked, and saving requires it; gender is M until
	 * a radio button changes it.
	 */
	public String date = "", gender = "M";
	private Button when_is_your_birthday;	
	private final int DATE_DIALOG_ID      = 0;
	public  static final String REGISTERED_MORE_DATA = "REGISTERED_MORE_DATA";
	public  static final String CALL_TO_SERVICE      = "CALL_TO_SERVICE";
	private boolean creating;
	private boolean call_to_service;
	private boolean create;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_detail_purchase_order);
		Calendar cal = Calendar.getInstance();
		year  = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day   = cal.get(Calendar.DAY_OF_MONTH);		
		date="";
		yearAux=year;
		// Calendar.MONTH is 0-based, so 1 is added here to match the 1-based month that onDateSet
		// stores.
		monthAux=month+1;
		dayAux=day;
		//status to control that the information displays properly only once when adding
		creating = true;   
		called = false;
		
		// The cart refresh runs off the UI thread; the displayer it posts back fills the views.
		new Thread(new ShoppingCartLoader()).start();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();	
		// Clearing the flag lets the purchase confirmation dialog show again after coming back to
		// this screen.
		called = false;
		if(Utils.appContext==null){
			Utils.appContext= getApplicationContext();
		}
		// The first resume follows onCreate, which already started a load, so only later resumes
		// reload the cart and refresh the list; that first resume is what clears creating below.
		if( orderItemListFragment!=null && creating ==false){			
			wasPressed = false;
			new Thread(new ShoppingCartLoader()).start();
			orderItemListFragment.refresh();
		}
		if(creating==true){
			creating = false;
		}
	}

	
	/**
	 * Callback from RegisterGenderAndAge once gender and birthday are saved: closes the data
	 * dialog and shows a confirmation fragment. Requires showCustomDialog to have created
	 * customDialog first.
	 */
	public void finished() 
	{
		customDialog.dismiss();
		
		DialogFragment dataSavedDialog = new SaveGenderAndBirthday();
		dataSavedDialog.show(this.getFragmentManager(), "SHOPPING_CART_PURCHASED_SUCCESSFULLY");		
	}
	
	public void doWhenLoad()
	{
		
	}
	
	/**
	 * Refreshes the singleton's cart, keeps the result in shoppingCart, then posts
	 * ShoppingCartDisplayer to the UI thread.
	 */
	private class ShoppingCartLoader implements Runnable {
		public void run() {
			PurchaseOrderCollection purchaseOrderCollection = PurchaseOrderCollection.getInstance();
			purchaseOrderCollection.refreshShoppingCart();					
			
			shoppingCart = purchaseOrderCollection.getShoppingCart();
			
			// No cart is held when the first refresh fails; ShoppingCartDisplayer then reports the
			// connection error.
			if (shoppingCart != null) Log.w("FEO ID PURCHASE", shoppingCart.getPurchaseOrderID()+"");
			runOnUiThread(new ShoppingCartDisplayer());
		}
	}
	
	private class ShoppingCartDisplayer implements Runnable {
		public void run() {
			// With no cart there is nothing to show, so the error is reported and the screen
			// closes.
			if( shoppingCart == null ) {
				Toast.makeText(ShoppingCartActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				// An order that doesn't exist is treated as an empty cart: the dialog is shown and
				// the views are left unfilled. If showing it throws, the exception is swallowed
				// and the screen is filled as usual.
				if (!shoppingCart.exists()){
					try{
						DialogFragment emptyShoppingCartDialogFragment = new EmptyShoppingCartDialog();
						emptyShoppingCartDialogFragment.show(ShoppingCartActivity.this.getFragmentManager(), "EMPTY_SHOPPING_CART");
						return;
					}catch(Exception e){}
				}
				SharedPreferences  config = getSharedPreferences( getString(R.string.config_access_key), Context.MODE_PRIVATE );
				String userEmail = config.getString("EMAIL_MOBILE_USER_KEY", "+");
				// The "+" default marks a missing email, which is replaced by a localized
				// placeholder.
				if( userEmail.equals( "+" ) ) userEmail = getString( R.string.email_not_set );
				
				TextView txtUserEmail 		= (TextView) findViewById( R.id.txtUserEmail );
				TextView txtDate 			= (TextView) findViewById( R.id.txtDate );
				TextView txtSubtotal 		= (TextView) findViewById( R.id.txtSubtotal );
				TextView txtShippingCost 	= (TextView) findViewById( R.id.txtShippingCost );
				TextView txtTotalPrice 		= (TextView) findViewById( R.id.txtTotalPrice );
				
				txtUserEmail.setText		( userEmail );
				txtDate.setText				( shoppingCart.getDate() );
				// The subtotal and shipping texts append the product and restaurant counts
				// straight after the amounts. The total adds shipping and item subtotal; for
				// example, 10 shipping and 50 subtotal print as the currency form of 60.
				txtSubtotal.setText			( shoppingCart.getPrintableSubtotal()
											  + shoppingCart.getProductQuantity() );
				txtShippingCost.setText		( Utils.printAsCurrency( shoppingCart.getShippingSubtotal() )
											  + shoppingCart.getRestaurantsQuantity() );
				txtTotalPrice.setText		( Utils.printAsCurrency( shoppingCart.getShippingSubtotal()
						   					+ shoppingCart.getSubtotal() ) );
				
				FragmentManager fragmentManager = ShoppingCartActivity.this.getFragmentManager();
				
				if( fragmentManager != null ) {			
					orderItemListFragment = (ListFragment<OrderItemResto> ) fragmentManager.findFragmentById(R.id.restaurantListFragment);
		
					if( orderItemListFragment != null ) {
						// The adapter starts empty. initialize gives the fragment the cart as its
						// data source and this activity as click listener, and the
						// finished-loading listener lets onFinishedLoading check for an empty
						// list.
						OrderItemRestoAdapter shoppingCartAdapter = new OrderItemRestoAdapter(ShoppingCartActivity.this, R.layout.preview_product, new ArrayList<OrderItemResto>());
						
						orderItemListFragment.initialize(shoppingCartAdapter, shoppingCart, ShoppingCartActivity.this);
						orderItemListFragment.setFinishedLoadingListener(ShoppingCartActivity.this);
					}
				}
			}
		}
	}
	
	/**
	 * Purchase button handler. The checks run in order: user configured, extra data still
	 * required, cart not empty, then the favourite address lookup.
	 */
	public void purchaseShoppingCart( View view )
	{
		
		if( !wasPressed ) {			
			wasPressed = true;
			
			SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
			boolean moredata=config.getBoolean( REGISTERED_MORE_DATA, false );
			call_to_service = config.getBoolean(CALL_TO_SERVICE, false);
			
			// Users not yet configured are asked to enter their information; configured users
			// flagged with REGISTERED_MORE_DATA must first give gender and birthday.
			if( config.getBoolean( "IS_USER_CONFIGURED_YET", false )){ 
				if(moredata==true){
					showCustomDialog();
				}else
				{				
					// Reads the cart from the singleton rather than the field, so an empty cart
					// stops checkout before any address lookup.
					if( PurchaseOrderCollection.getInstance().getShoppingCart().getNumProducts() == 0)
					{
						DialogFragment emptyShoppingCartDialog = new EmptyShoppingCartDialog();
						emptyShoppingCartDialog.show(this.getFragmentManager(), "EMPTY_SHOPPING_CART");
					}
					else {
						
						// The "-1" default keeps Integer.valueOf from failing when no user id is
						// stored. The loader answers through doWhenLoadData or doWhenFailLoadData.
						String idMobileUser = config.getString("ID_MOBILE_USER_KEY", "-1");
						GetFavoriteShippingAddress favoriteAddressLoader = new GetFavoriteShippingAddress(ShoppingCartActivity.this, Integer.valueOf(idMobileUser));
						favoriteAddressLoader.setFinishedLoadUserData(this);
						new Thread(favoriteAddressLoader ).start();
					}
				}
			}
			else {
					DialogFragment userInformationMustBeEnteredDialog = new UserInformationMustBeEnteredForPurchaseDialog();
					userInformationMustBeEnteredDialog.show(getFragmentManager(), "PERSONAL_INFO_CONFIRMATION");
				}
		}
		else {
			wasPressed = true;
		}
	
	};
	
	
	/**
	 * Called from the address loader's thread, so the intent is built on the UI thread. The
	 * preview screen gets the address and the purchase order id as a string.
	 */
	public void doWhenLoadData(final ShippingAddress shippingAddress) 
	{
		runOnUiThread( new Runnable(){
			public void run(){				
				
				Intent intent = new Intent(ShoppingCartActivity.this, PreviewShippingAddress.class);
				intent.putExtra("shippingAddress", shippingAddress);
				intent.putExtra("idPurchase", String.valueOf(shoppingCart.getPurchaseOrderID()));
				startActivity(intent);	
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
			}
		});
	}
	
	
	/**
	 * With no favourite address, the address already chosen in the address list is previewed;
	 * without one, the user picks one from that list. The flags are set before that screen starts.
	 */
	public void doWhenFailLoadData() 
	{
		if (Utils.getShippingAddress() != null) {
			doWhenLoadData(Utils.getShippingAddress());
			return;
		}
		runOnUiThread( new Runnable(){
			public void run(){
				Utils.setComesFromConfiguration(false);
				Intent intent = new Intent(ShoppingCartActivity.this, ListShippingAddress.class);
				Utils.setEnableButton(true);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				
			}
		});
		
	}

	/**
	 * Called when the list fragment finishes loading. A cart whose list exists but holds no items
	 * shows the empty-cart dialog; a null list shows nothing.
	 */
	public void onFinishedLoading() 
	{
		if( shoppingCart.getList() != null ) 
		{
			if( shoppingCart.getList().size() == 0 )
			{
				DialogFragment emptyShoppingCartDialogFragment = new EmptyShoppingCartDialog();
				emptyShoppingCartDialogFragment.show(this.getFragmentManager(), "EMPTY_SHOPPING_CART");
			}
		}
	}
	
	
	/**
	 * Opens the item editor for a tapped row, passing only its position within the order. A
	 * missing or nonexistent cart closes the screen instead.
	 */
	public void onClick(int position ) {	
		if( shoppingCart == null ) {
			finish();
		}
		else {
			if( !shoppingCart.exists() ) {
				finish();
			}
			else {
				ArrayList<OrderItemResto> itemRestoList = shoppingCart.getList();
				
				if( itemRestoList != null ) {
					OrderItemResto selectedOrderItem = itemRestoList.get( position );
					if( selectedOrderItem != null ) {					
						Intent intent = new Intent(this, OrderItemDetailEditActivity.class );				
						intent.putExtra( "POSITION_WITHIN_ORDER", position );						
						startActivity( intent );
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			}
		}	
	}
	
	/**
	 * Activity-managed dialog for DATE_DIALOG_ID, seeded with year, month and day; any other id
	 * gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch(id) {
		case DATE_DIALOG_ID:
		 
		// set date picker as current date
		     dialog = new DatePickerDialog(this, datePickerListener, year, month, day);
		break;
		}
		return dialog;
	}
	 
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener(){
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year  = selectedYear;
		    // month is stored 1-based from here on, unlike the 0-based value taken from Calendar
		    // in onCreate.
		    month = selectedMonth+1;
		    day   = selectedDay;
		    
			// Approximate comparison with 365-day years and 30-day months against today: a later
			// month with day 1, against today's day 28, scores 30+1-28 = 3 higher and is rejected.
			// A rejected pick clears date, so saving is refused until a valid date is chosen.
			if(year*365+month*30+day>yearAux*365+monthAux*30+dayAux){
				Toast.makeText(getApplicationContext(),"La fecha no puede ser mayor a la actual",Toast.LENGTH_LONG ).show();
				date="";
			}else
		    {
		    	when_is_your_birthday.setText("fecha de nacimiento: "+" "+year+"-"+month+"-"+day);	        	
		    	date = year+"-"+month+"-"+day;
		    }		
		}
	};
	
	/**
	 * Guards doWhenLoad(String) so the confirmation dialog is built once; cleared in onCreate and
	 * onResume.
	 */
	private boolean called = false;
	/**
	 * Builds a new gender-and-birthday dialog on the UI thread on each call and wires its close,
	 * date, save and gender buttons to the activity fields.
	 */
	public void showCustomDialog()
	{
		ShoppingCartActivity.this.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        create = true;
			customDialog = new Dialog(ShoppingCartActivity.this, R.style.CustomDialogTheme);
			customDialog.setContentView(R.layout.custom_dialog);
			customDialog.show();					
			
			//------------------------CLOSES THIS ------------//
			ImageButton close_btn=(ImageButton) customDialog.findViewById(R.id.close);
			close_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});	
			when_is_your_birthday = (Button) customDialog.findViewById(R.id.when_you_borned);
			when_is_your_birthday.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the activity-managed date picker, whose listener writes date and the
					// button text.
					showDialog(DATE_DIALOG_ID);
				}
			});	
			//--------------------------SENDING VALUES----------------	
			Button save_information = (Button) customDialog.findViewById(R.id.send_information);
			save_information.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a date that passed the check in onDateSet is sent. RegisterGenderAndAge
					// runs on its own thread and calls finished when done.
					if(!date.equals("")){
						RegisterGenderAndAge registerGenderAndAge = new RegisterGenderAndAge(ShoppingCartActivity.this, date, gender);
						registerGenderAndAge.setOnFinishedLoading(ShoppingCartActivity.this);
						new Thread(registerGenderAndAge).start();
						
					}else{
						Toast.makeText(ShoppingCartActivity.this.getApplication(),"debe seleccionar una fecha de nacimiento",Toast.LENGTH_LONG ).show();
					}	
				}
			});	
			//-----------------------MALE--------------****************
			male = (RadioButton) customDialog.findViewById(R.id.male);
	        male.setOnClickListener(new View.OnClickListener() {	             
	            @Override
	            public void onClick(View v) {
	            	// The two radio buttons are kept exclusive by hand, and gender follows the
	            	// last one tapped.
	            	female.setChecked(false);
	            	male.setChecked(true);
	                gender="M";
	            }
	        });

			female = (RadioButton) customDialog.findViewById(R.id.female);
	        female.setOnClickListener(new View.OnClickListener() {	             
	            @Override
	            public void onClick(View v) {
	            	female.setChecked(true);
	             	male.setChecked(false);
	                gender="F";
	            }
	        });			
			}
		});
	}
		//------------------------FINISH FUNCTIONALITY DIALOG ------------//
	
	
	public void doWhenLoad(final String imagePath) {
		
		// Builds the purchase confirmation dialog with the given image path on the UI thread,
		// unless one has been built since the last resume.
		if(!called){
			runOnUiThread(new Runnable() {
				public void run() {
					final Dialog dialog = new Dialog(ShoppingCartActivity.this ,R.style.CustomDialogTheme);
					dialog.setContentView(R.layout.cofirm_view_confirmation);
					final ImageView imageView = (ImageView) dialog.findViewById(R.id.img_add);
					Button bt = (Button) dialog.findViewById(R.id.button_ok);
					bt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// Dismissing the confirmation also closes the cart screen.
							finish();
						}
					});
					// An empty path loads the bundled default image instead. In both cases the
					// dialog appears only once Picasso has put the image into the view, so a load
					// error leaves it hidden.
					if(!imagePath.equals("")){
					Picasso.with(ShoppingCartActivity.this)
					.load("http://www.food-portal.example/admin"+imagePath)
					.into(imageView, new Callback() {
						@Override
						public void onSuccess() {
							dialog.show();
						}
						
						@Override
						public void onError() {
						}
					});
					}else{
						Picasso.with(ShoppingCartActivity.this)
						.load(R.drawable.defaultconfirmview)
						.into(imageView, new Callback() {
							@Override
							public void onSuccess() {
								dialog.show();
							}
							
							@Override
							public void onError() {
							}
						});
						
					}
				}
				
			});					
			// Set on the calling thread right after posting, so later calls skip the dialog until
			// onResume clears the flag.
			called = true;
		}
		
	}

	/**
	 * Called after the cart is purchased. It cancels the shown toast and starts AddForConfirmView
	 * for the stored user and city, with this activity as listener. When nothing is stored, it
	 * passes the string "null" and city -1.
	 */
	public void doWhenShoppingCartPurchased() 
	{
		toast.cancel();
		SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
		String idMobileUser = config.getString("ID_MOBILE_USER_KEY", "null");
		int cityid = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);

		AddForConfirmView addForConfirmView = new AddForConfirmView(idMobileUser, cityid);
		addForConfirmView.setListener(this);
		new Thread(addForConfirmView).start();
	}
}
