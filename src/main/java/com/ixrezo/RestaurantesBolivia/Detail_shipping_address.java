/*
 * Lets the user create, edit or delete a delivery address. The form holds text fields, a city
 * chosen on another screen, a star for the preferred address and a point picked on a map. The
 * "edit" extra shows the delete button and sends an edit request; otherwise an add request is
 * sent, and the "fromCart" extra makes a finished add lead on to the order preview. The latitude,
 * longitude and preferred fields are shared state: map taps, location fixes, the city saved in
 * preferences or the address being edited write them, and saving reads them. The add, edit and
 * remove tasks run on plain threads and call back into this activity, which switches to the UI
 * thread to show a dialog and, on some paths, stores the address id in shared preferences before
 * finishing or moving on.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrezo.RestaurantesBolivia.async.AddShippingAddress;
import com.ixrezo.RestaurantesBolivia.async.AddShippingAddress.FinishedAddShippingAddress;
import com.ixrezo.RestaurantesBolivia.async.EditShippingAddress;
import com.ixrezo.RestaurantesBolivia.async.EditShippingAddress.FinishedEditShippingAddress;
import com.ixrezo.RestaurantesBolivia.async.RemoveShippingAddress;
import com.ixrezo.RestaurantesBolivia.async.RemoveShippingAddress.FinishedRemoveShippingAddress;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.collections.Shipping_address_collection;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.models.ShippingAddress;
import com.ixrezo.RestaurantesBolivia.utils.MyLocation;
import com.ixrezo.RestaurantesBolivia.utils.MyLocation.LocationResult;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.ixrezo.RestaurantesBolivia.widget.WorkaroundMapFragment;

/**
 * Implements the map tap listener and the task callbacks so the add, edit and remove tasks report
 * back to this instance. The tasks run on threads started here, so every callback routes its UI
 * work through runOnUiThread.
 */
public class Detail_shipping_address extends FragmentActivity implements OnMapClickListener, FinishedAddShippingAddress, FinishedEditShippingAddress, FinishedRemoveShippingAddress {

	private EditText name_address;
	private EditText street_address;
	private EditText number_address;
	private EditText zone_address;
	private EditText phone_address;
	private EditText additional_indications;

	private LocationManager locationManager;
	private MyLocation myLocation;

	private GoogleMap mMap;
	private Marker userLocationMarker;
	/**
	 * Padding in pixels that newLatLngBounds keeps around a bounds holding one point.
	 */
	private static final int VIEW_WINDOW_PADDING = 70;
	private Button buttonCity;
	/**
	 * Coordinates sent with the address. They stay 0 until a map tap, a location fix, the settings
	 * read in onResume or the edited address sets them.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Rebuilt on each verifyEmptyFields call and read only when a check fails. It then holds the
	 * sentence for the first failed check.
	 */
	private StringBuilder message;
	private Button deleteShippingAddress;
	private ScrollView mScrollView;
	/**
	 * Address last loaded into the form or built locally for the edit and cart paths.
	 */
	private ShippingAddress shippingAddress;
	private String cityName;
	/**
	 * Address passed under the idShippingAddress extra. Its id goes into the edit and remove
	 * requests, so those paths rely on it being set.
	 */
	private ShippingAddress addressToEdit;//idShippingAddress
	/**
	 * False until the first onResume, which follows onCreate and skips the reload from settings.
	 * Later resumes redraw the map.
	 */
	private boolean resumedOnce;
	private boolean edit;
	private boolean fromCart;
	public PurchaseOrder shoppingCart;
	/**
	 * 1 when the address is starred as preferred, otherwise 0. MakeFavoriteShippingAddress toggles
	 * it, and it is sent unchanged with add and edit requests.
	 */
	private int preferred; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shipping_address);

		// getExtras() is null for an intent with no extras, which makes this line throw, so
		// launchers must pass a bundle. A missing boolean key reads as false, which means add
		// mode.
		edit = getIntent().getExtras().getBoolean("edit");
		fromCart = getIntent().getExtras().getBoolean("fromCart");
		try {
			// A missing extra leaves addressToEdit null, and an extra of another type throws
			// ClassCastException, which is caught below. Only a present address starts the form
			// fill.
			addressToEdit = (ShippingAddress) getIntent().getExtras().getSerializable("idShippingAddress");
			if(addressToEdit != null){
				// The filler posts its work back to the UI thread. That work runs after onCreate
				// returns, once the views below have been looked up and setupMap has set mMap.
				new Thread(new AddressFormFiller()).start();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		name_address=(EditText) findViewById(R.id.title_address);
		street_address=(EditText) findViewById(R.id.title_street);
		number_address=(EditText) findViewById(R.id.id_home);
		zone_address=(EditText) findViewById(R.id.zone);
		phone_address=(EditText) findViewById(R.id.phone_home);
		buttonCity=(Button) findViewById(R.id.button_name_city);
		additional_indications =(EditText) findViewById(R.id.aditional_information);
		deleteShippingAddress = (Button) findViewById(R.id.deleteShippingAddress);

		// Only an existing address can be removed, so add mode hides the button.
		if(!edit) {
			deleteShippingAddress.setVisibility(View.GONE);
		}

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mScrollView = (ScrollView) findViewById(R.id.scrool);
		preferred=0;

		setupMap();		
	}

	public void setupMap() {
		try {
			// Any failure here, including a missing fragment, is ignored and leaves mMap null for
			// every later map call.
			mMap = ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapLocator_detail_shipping_address)).getMap();
			mMap.setOnMapClickListener(this);
		} catch (Exception ignore) {}
		mScrollView = (ScrollView) findViewById(R.id.scrool);

		((WorkaroundMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapLocator_detail_shipping_address)).setListener(new WorkaroundMapFragment.OnTouchListener() {
					@Override
					public void onTouch() {
						// Stops the enclosing ScrollView from intercepting the current gesture, so
						// a drag on the map pans it instead of scrolling the form.
						mScrollView.requestDisallowInterceptTouchEvent(true);
					}
				});

		// AddressFormFiller reads addressToEdit, so in add mode this run changes nothing.
		new Thread(new AddressFormFiller()).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Utils keeps a static application context, which is set here only when no earlier screen
		// has set it.
		if(Utils.appContext == null) {
			Utils.appContext=getApplicationContext();
		}
		edit = getIntent().getExtras().getBoolean("edit");

		// Later resumes, for example after returning from the city list that ShowCities opens,
		// clear the map and rebuild it from the city stored in shared preferences.
		if(resumedOnce){

			try{
				mMap.clear();
				SharedPreferences config =  getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
				// A stored name other than the text "null" means a city has been chosen. The
				// default "null" covers a missing key.
				if(!(config.getString("name", "null").equals("null"))){
					buttonCity.setText(config.getString("name","null"));
					// Coordinates are stored as strings. A missing key gives 0.0, and text that
					// does not parse throws NumberFormatException, which lands in the catch below.
					latitude=Double.valueOf(config.getString("latitude", "0.00"));
					longitude=Double.valueOf(config.getString("longitude", "0.00"));

					CameraPosition camPos;
					LatLng userLatLng = new LatLng(latitude, longitude);
					userLocationMarker = mMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.client_icon)));

					// A bounds built from one point has that point as its centre, so the close-up
					// targets the stored city position.
					LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
					newViewWindow.include(userLatLng);
					camPos = new CameraPosition.Builder().target(newViewWindow.build().getCenter())
							.zoom(15)
							.bearing(45)
							.tilt(70)
							.build(); 
					CameraUpdate closeUpUpdate =
							CameraUpdateFactory.newCameraPosition(camPos);

					// Starting the second animateCamera cancels the first, so the view ends on the
					// close-up at zoom 15, bearing 45 and tilt 70.
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), 200, 200, VIEW_WINDOW_PADDING));
					mMap.animateCamera(closeUpUpdate);					
				} else {
					// "Ciudad" is the text verifyEmptyFields treats as no city, so saving stays
					// blocked until a city is picked.
					buttonCity.setText("Ciudad");
					latitude=Double.valueOf(config.getString("latitude", "0.00"));
					longitude=Double.valueOf(config.getString("longitude", "0.00"));

					LatLng userLatLng = new LatLng(latitude, longitude);
					userLocationMarker = mMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.client_icon)));

					LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
					newViewWindow.include(userLatLng);

					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), VIEW_WINDOW_PADDING));				
				}
			}catch(Exception e){
				// Any failure in the block above falls back to a marker at 0,0 and resets both
				// coordinates.
				e.printStackTrace();
				latitude = 0;
				longitude = 0;
				LatLng userLatLng = new LatLng(0, 0);
				userLocationMarker = mMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.client_icon)));

				LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
				newViewWindow.include(userLatLng);

				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), VIEW_WINDOW_PADDING));				
			}
		}else{
			resumedOnce=true;
		}
	}

	/**
	 * Bound to the delete button. It asks for confirmation, and only on accept does it start
	 * RemoveShippingAddress with the id of addressToEdit.
	 */
	public void deleteShippingAddress(View view) {
		final Dialog customDialog = new Dialog(this, R.style.CustomDialogTheme);
        customDialog.setContentView(R.layout.delete_shipping_address);
        
        LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.main_container);
        // 155 out of 255 leaves the dialog background about 61% opaque.
        ll.getBackground().setAlpha(155);
        
        TextView textView = (TextView) customDialog.findViewById(R.id.lbl_message);
        textView.setText(R.string.lbl_shipping_address_delete);
        
        Button accept = (Button) customDialog.findViewById(R.id.button_accept);
        Button cancel = (Button) customDialog.findViewById(R.id.button_cancel);

        accept.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                RemoveShippingAddress removeShippingAddress = new RemoveShippingAddress(Detail_shipping_address.this, String.valueOf(addressToEdit.getIdShippingAddress()));
        		removeShippingAddress.setFinishedRemoveShippingAddress(Detail_shipping_address.this);
        		new Thread(removeShippingAddress).start();
            }
        });
        
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        
        customDialog.show();
	}

	/**
	 * Opens the city list. The chosen city comes back through shared preferences, read in
	 * onResume, not through an activity result.
	 */
	public void ShowCities(View view){
		Intent intent = new Intent(this, ListCitiesForShipping.class);
		startActivity(intent);
	}

	/**
	 * Flips preferred between 0 and 1 and swaps the star image, so two presses return to the
	 * starting state.
	 */
	public void MakeFavoriteShippingAddress(View view) {
		if(preferred == 0){
			preferred = 1;
			ImageView starImageView = (ImageView)findViewById(R.id.image_start);
			starImageView.setImageResource(R.drawable.button_click);
		}else{
			preferred = 0;
			ImageView starImageView = (ImageView)findViewById(R.id.image_start);
			starImageView.setImageResource(R.drawable.button_unclick);	
		}
	}

	@Override
	public void doWhenFinishedRemoveShippingAddress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the star state at callback time. A starred address clears the stored
				// default id to "-1", the same value this file reads as the default for a missing
				// id.
				if(preferred == 1) {
					SharedPreferences sharedPref = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
					Editor configEditor = sharedPref.edit();
					configEditor.putString("ID_SHIPPING_ADDRESS", "-1");
					configEditor.commit();
				}		
				
				final Dialog customDialog = new Dialog(Detail_shipping_address.this, R.style.CustomDialogTheme);
		        customDialog.setContentView(R.layout.stupid_message);
		        
		        LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.main_container);
		        ll.getBackground().setAlpha(155);
		        
		        TextView textView = (TextView) customDialog.findViewById(R.id.lbl_message);
		        textView.setText(R.string.lbl_shipping_address_deleted);
		        
		        Button accept = (Button) customDialog.findViewById(R.id.button_accept);

		        accept.setOnClickListener(new OnClickListener() {

		            @Override
		            public void onClick(View v) {
		                customDialog.dismiss();
						// The address is looked up by id in the shared collection and removed from
						// it before the screen closes.
						ShippingAddress shippingAddress = Shipping_address_collection.getInstance().getAddress(addressToEdit.getIdShippingAddress());
						Shipping_address_collection.getInstance().removeObject(shippingAddress);
						finish();
		            }
		            
		        });
		        
		        customDialog.show();
			}
		});
	}

	@Override
	public void existsShippingAddress() {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.message_exists, Toast.LENGTH_LONG).show();				
			}
		});
	}

	/**
	 * Bound to a location button. It picks the best enabled provider for locationCriteria and
	 * sends the user to the system settings when none is usable.
	 */
	public void showUserLocationOnMap(View view) {

		// clear map
		mMap.clear();

		// User's location
		Criteria locationCriteria = locationCriteria();
		String provider = locationManager.getBestProvider(locationCriteria, true);
		// The passive provider only receives fixes that other apps request, so here it counts as
		// unusable, like a null or disabled provider.
		if (provider == null ||
				!locationManager.isProviderEnabled(provider) ||
				(provider.equals(LocationManager.PASSIVE_PROVIDER))) {
			promptUserToEnableLocation();
		} else {
			// Two sources are asked for a fix: MyLocation and a single LocationManager update.
			// Both feed showUserLocation, which replaces the marker each time, so the later fix
			// sets the saved coordinates.
			myLocation = new MyLocation();
			myLocation.getLocation(this, new LocationResult(){
				@Override
				public void gotLocation(Location location){
					showUserLocation(location);
				}
			});
			// Also request a single update directly from the LocationManager
			locationManager.requestSingleUpdate(locationCriteria, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					showUserLocation(location);
				}
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}
				@Override
				public void onProviderEnabled(String provider) {

				}
				@Override
				public void onProviderDisabled(String provider) {
					Toast.makeText(Detail_shipping_address.this, R.string.location_service_disabled, Toast.LENGTH_LONG).show();
				}
			}, null);
		}
	}

	public void promptUserToEnableLocation() {
		Toast.makeText(this, R.string.locator_disabled_error, 2).show();
		// When the settings screen closes, onResume runs with resumedOnce set and redraws the
		// stored city. The user must press the location button again to get a fix.
		Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(myIntent);        
	}

	/**
	 * A null fix only shows a short toast. Otherwise the marker moves and the fix becomes the
	 * address coordinates.
	 */
	public void showUserLocation(Location location) {
		if(location != null) {

			// mMap.clear() already dropped the old marker. remove() matters when a second fix
			// arrives for the same request.
			if(userLocationMarker != null) userLocationMarker.remove();

			LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			userLocationMarker = mMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.client_icon)));

			LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
			newViewWindow.include(userLatLng);

			mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), VIEW_WINDOW_PADDING));

			latitude = location.getLatitude();
			longitude = location.getLongitude();

		} else {
			Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for fine accuracy with no cost allowed and no power limit. getBestProvider matches
	 * these against the enabled providers.
	 */
	public Criteria locationCriteria() {
		Criteria locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		locationCriteria.setAltitudeRequired(false);
		locationCriteria.setBearingRequired(false);
		locationCriteria.setCostAllowed(false);
		locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		return locationCriteria;
	}

	/**
	 * Bound to the save button. It reads the user and city ids from preferences, both "-1" when
	 * missing, validates the form, encodes the text fields and starts the add or edit task
	 * depending on edit.
	 */
	public void saveShippingAddress(View view) {
		SharedPreferences config =  getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
		String idMobileUser= config.getString("ID_MOBILE_USER_KEY","-1");
		String idCity= config.getString("ID_CURRENT_CITY","-1");

		if(verifyEmptyFields()){
			try {
				// URL_SAFE | NO_WRAP gives one line that uses - and _ instead of + and /, with
				// padding kept. For example, "Casa" becomes "Q2FzYQ==".
				String name =  Base64.encodeToString(name_address.getText().toString().trim().getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP);
				String street = Base64.encodeToString(street_address.getText().toString().trim().getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP);
				String number = Base64.encodeToString(number_address.getText().toString().trim().getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP);
				String zoneaddress = Base64.encodeToString(zone_address.getText().toString().trim().getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP);
				String additional = additional_indications.getText().toString();
				String additionalindications;
				
				// Only an empty field or a single space becomes the literal "null", which
				// AddressFormFiller turns back into an empty field. Any other input, including several
				// spaces, is trimmed and sent as typed.
				if(additional.equals("") || additional.equals(" ")) {
					additionalindications = Base64.encodeToString("null".trim().getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP);
				} else {
					additionalindications = Base64.encodeToString(additional_indications.getText().toString().trim().getBytes("UTF-8"),Base64.URL_SAFE | Base64.NO_WRAP);
				}
				
				// The phone is sent unencoded; verifyEmptyFields has already limited it to digits.
				String phone = phone_address.getText().toString();	
				
				// Add mode sends no address id, while the edit request carries the id of
				// addressToEdit.
				if(!edit) {
					AddShippingAddress addShippingAddress=
							new AddShippingAddress(
									this, 
									idMobileUser,
									name,
									street,
									number,
									phone,
									additionalindications,
									idCity,
									String.valueOf(latitude),
									String.valueOf(longitude),
									preferred,
									zoneaddress
									);
					addShippingAddress.setFinishedShippingAdd(this);
					new Thread(addShippingAddress).start();
				}else{
					EditShippingAddress editShippingAddress=
							new EditShippingAddress(
									this,
									"" + addressToEdit.getIdShippingAddress(),
									idMobileUser,
									name,
									street,
									number,
									phone,
									additionalindications,
									idCity,
									String.valueOf(latitude),
									String.valueOf(longitude),
									preferred,
									zoneaddress
			);
					// Builds the local address from the raw text before the request starts. The
					// house number parses as an int because verifyEmptyFields allows at most nine
					// digits.
					shippingAddress = new ShippingAddress(addressToEdit.getIdShippingAddress(), name_address.getText().toString(), street_address.getText().toString(),
							buttonCity.getText().toString(), Integer.valueOf(number_address.getText().toString()), phone_address.getText().toString(), Double.valueOf(latitude), Double.valueOf(longitude), additional , zone_address.getText().toString(), preferred);
					Utils.setShippingAddress(shippingAddress);
					editShippingAddress.setFinishedEditShippingAddress(this);
					new Thread(editShippingAddress).start();
				}
			} catch(Exception e) {
				// Exceptions are only logged, so a failure before the thread starts leaves the
				// form open with no message.
				e.printStackTrace();
			}
		} else {
			// message holds the text for the first failed check.
			Toast.makeText(this,message.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void doWhenFinishedShippingAddress(final String response) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(fromCart) {					
					// The cart is read now, and its order id is passed to the preview when the
					// user accepts.
					shoppingCart = PurchaseOrderCollection.getInstance().getShoppingCart();
					
					// The two cart branches differ only on accept: this one keeps the form under
					// the preview, while the other shows a toast and finishes.
					if(edit) {
						SharedPreferences config =  getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
						config.getString("ID_MOBILE_USER_KEY","-1");					
						config.getString("ID_CURRENT_CITY","-1");

						// The local address takes its id from the response and its text from the
						// unencoded fields, so the preview shows what the user typed.
						shippingAddress = new ShippingAddress(Integer.valueOf(response), name_address.getText().toString(), street_address.getText().toString()
								, buttonCity.getText().toString(), Integer.valueOf(number_address.getText().toString()), phone_address.getText().toString(), Double.valueOf(latitude), Double.valueOf(longitude), additional_indications.getText().toString(), zone_address.getText().toString()
								, preferred);
						
						Utils.setShippingAddress(shippingAddress);
						
						final Dialog customDialog = new Dialog(Detail_shipping_address.this, R.style.CustomDialogTheme);
				        customDialog.setContentView(R.layout.stupid_message);
				        
				        LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.main_container);
				        ll.getBackground().setAlpha(155);
				        
				        TextView textView = (TextView) customDialog.findViewById(R.id.lbl_message);
				        textView.setText(R.string.lbl_shipping_address_created);
				        
				        Button accept = (Button) customDialog.findViewById(R.id.button_accept);

				        accept.setOnClickListener(new OnClickListener() {

						            @Override
						            public void onClick(View v) {
						                customDialog.dismiss();
						                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
										Editor configEditor = sharedPref.edit();
										// The new id becomes the stored ID_SHIPPING_ADDRESS, the
										// same key the edit and remove callbacks write.
										configEditor.putString("ID_SHIPPING_ADDRESS", response);	
										configEditor.commit();

										Intent intent = new Intent(Detail_shipping_address.this, PreviewShippingAddress.class);
										Log.w("idPurchase QUE ENVIA", shoppingCart.getPurchaseOrderID() + "");
										intent.putExtra("idPurchase", String.valueOf(shoppingCart.getPurchaseOrderID()));
										// ShippingAddress travels as a Serializable extra, the
										// same way it arrives under idShippingAddress.
										intent.putExtra("shippingAddress", Utils.getShippingAddress());
										startActivity(intent);
						            }
						        });
				        
				        customDialog.show();
					} else {
						SharedPreferences config =  getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
						config.getString("ID_MOBILE_USER_KEY","-1");					
						config.getString("ID_CURRENT_CITY","-1");

						shippingAddress = new ShippingAddress(Integer.valueOf(response), name_address.getText().toString(), street_address.getText().toString()
								, buttonCity.getText().toString(), Integer.valueOf(number_address.getText().toString()), phone_address.getText().toString(), Double.valueOf(latitude), Double.valueOf(longitude), additional_indications.getText().toString(), zone_address.getText().toString()
								, preferred);
						
						Utils.setShippingAddress(shippingAddress);
						
						final Dialog customDialog = new Dialog(Detail_shipping_address.this, R.style.CustomDialogTheme);
				        customDialog.setContentView(R.layout.stupid_message);
				        
				        LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.main_container);
				        ll.getBackground().setAlpha(155);
				        
				        TextView textView = (TextView) customDialog.findViewById(R.id.lbl_message);
				        textView.setText(R.string.lbl_shipping_address_created);
				        
				        Button accept = (Button) customDialog.findViewById(R.id.button_accept);

				        accept.setOnClickListener(new OnClickListener() {

				            @Override
				            public void onClick(View v) {
				                customDialog.dismiss();
				                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
								Editor configEditor = sharedPref.edit();
								configEditor.putString("ID_SHIPPING_ADDRESS", response);	
								configEditor.commit();

								Toast.makeText(getApplicationContext(), "Direccion guardada exitosamente", Toast.LENGTH_LONG).show();
								Intent intent = new Intent(Detail_shipping_address.this, PreviewShippingAddress.class);
								intent.putExtra("idPurchase", String.valueOf(shoppingCart.getPurchaseOrderID()));
								intent.putExtra("shippingAddress",Utils.getShippingAddress());
				        		startActivity(intent);
								// Finishing after startActivity takes this form off the back
								// stack, so pressing back in the preview skips it.
								finish();
				            }
				        });
				        
				        customDialog.show();
					}
				} else {
					// Outside the cart only a confirmation is shown, the new id is not stored, and
					// the screen closes on accept.
					final Dialog customDialog = new Dialog(Detail_shipping_address.this, R.style.CustomDialogTheme);
			        customDialog.setContentView(R.layout.stupid_message);
			        
			        LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.main_container);
			        ll.getBackground().setAlpha(155);
			        
			        TextView textView = (TextView) customDialog.findViewById(R.id.lbl_message);
			        textView.setText(R.string.lbl_shipping_address_created);
			        
			        Button accept = (Button) customDialog.findViewById(R.id.button_accept);

			        accept.setOnClickListener(new OnClickListener() {

			            @Override
			            public void onClick(View v) {
			                customDialog.dismiss();
							finish();
			            }
			        });
			        
			        customDialog.show();
				}
			}
		});
	}

	@Override
	public void doWhenFinishedEditShippingAddress(final String response) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Skips the dialog when the activity is already closing.
				if(!isFinishing()){

					final Dialog customDialog = new Dialog(Detail_shipping_address.this, R.style.CustomDialogTheme);
			        customDialog.setContentView(R.layout.stupid_message);
			        
			        LinearLayout ll = (LinearLayout) customDialog.findViewById(R.id.main_container);
			        ll.getBackground().setAlpha(155);
			        
			        TextView textView = (TextView) customDialog.findViewById(R.id.lbl_message);
			        textView.setText(R.string.lbl_shipping_address_edited);
			        
			        Button accept = (Button) customDialog.findViewById(R.id.button_accept);

			        accept.setOnClickListener(new OnClickListener() {

			            @Override
			            public void onClick(View v) {
			                customDialog.dismiss();
			                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
							Editor configEditor = sharedPref.edit();
							// The response is stored unparsed as the default address id before the
							// screen closes.
							configEditor.putString("ID_SHIPPING_ADDRESS", response);	
							configEditor.commit();
							finish();
			            }
			        });
			        
			        customDialog.show();
				}
			}
		});
	}

	@Override
	public void doWhenExistEditShipping() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.exist_edit_shipping, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onMapClick(LatLng latLng) {
		mMap.clear();
		mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.client_icon)));
		latitude = latLng.latitude;
		longitude = latLng.longitude;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so only that field's hint turns
	 * red. matches("") holds only for empty text, so a field of spaces passes the empty checks.
	 */
	private boolean verifyEmptyFields() {
		boolean validate=true;
		message= new StringBuilder();
		if(name_address.getText().toString().matches("")){
			message.append("por favor introduzca el titulo de su direecion");
			name_address.setFocusable(true);
			name_address.setHintTextColor(getResources().getColor(R.color.red));
			validate=false;
		} else if(street_address.getText().toString().matches("")){
			message.append("por favor introduzca el nombre de su calle");
			street_address.setFocusable(true);
			street_address.setHintTextColor(getResources().getColor(R.color.red));
			validate=false;
		} else if(number_address.getText().toString().matches("")){
			message.append("por favor introduzca el numero de su casa");
			number_address.setFocusable(true);
			number_address.setHintTextColor(getResources().getColor(R.color.red));
			validate=false;
		} else if(number_address.getText().toString().matches(".*[^0-9].*|[0-9]{10,}")){ // from ten digits on it may not fit the int the address keeps
			message.append("por favor introduzca un numero de casa valido");
			number_address.setFocusable(true);
			number_address.setHintTextColor(getResources().getColor(R.color.red));
			validate=false;
		} else if(zone_address.getText().toString().matches("")){
			message.append("por favor introduzca la zona donde vive");
			zone_address.setFocusable(true);
			zone_address.setHintTextColor(getResources().getColor(R.color.red));
			validate=false;
		} else if(phone_address.getText().toString().matches("")){
			message.append("por favor introduzca el telefono de su domicilio");
			phone_address.setFocusable(true);
			phone_address.setHintTextColor(getResources().getColor(R.color.red));
			validate=false;
		}else if(phone_address.getText().toString().matches(".*[^0-9].*")){
			message.append("por favor introduzca un numero de teléfono valido");
			phone_address.setFocusable(true);
			phone_address.setHintTextColor(getResources().getColor(R.color.red));
			validate=false;
		}else if(buttonCity.getText().equals("Ciudad")){
			message.append("por favor seleccione ciudad");
			buttonCity.setFocusable(true);
			buttonCity.setTextColor(getResources().getColor(R.color.red));
			validate=false;
		}
		return validate;
	}

	/**
	 * Copies addressToEdit into the form and centres the map on its coordinates. It does nothing when
	 * addressToEdit is null.
	 */
	public class AddressFormFiller implements Runnable {
		@Override
		public void run() {

			// The background thread only posts here, so all view and map access happens on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						shippingAddress = addressToEdit;
						if(shippingAddress != null) {

							name_address.setText(shippingAddress.getName());
							street_address.setText(shippingAddress.getAddress());
							number_address.setText(shippingAddress.getNumber()+"");
							phone_address.setText(shippingAddress.getPhone()+"");
							preferred=shippingAddress.getPreferred();
              				buttonCity.setText(shippingAddress.getCity());

              				if(!shippingAddress.getAditional().equals("null")) {
              					additional_indications.setText(shippingAddress.getAditional());                      				
              				}else {
              					additional_indications.setText("");
              				}

              				// Only a preferred value of 1 changes the star. For 0 the layout's own
              				// image stays.
              				if(shippingAddress.getPreferred()==1) 
              					((ImageView)findViewById(R.id.image_start)).setImageResource(R.drawable.image_market_start);

              				longitude = shippingAddress.getLongitude();
              				latitude = shippingAddress.getLatitude();

              				LatLng userLatLng = new LatLng(latitude, longitude);
            				userLocationMarker = mMap.addMarker(new MarkerOptions().position(userLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.client_icon)));

            				LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
            				newViewWindow.include(userLatLng);
            				
            				CameraPosition camPos = new CameraPosition.Builder().target(newViewWindow.build().getCenter())
            						.zoom(15)
            						.bearing(45)
            						.tilt(70)
            						.build();
                			CameraUpdate closeUpUpdate =
            						CameraUpdateFactory.newCameraPosition(camPos);
                			
            				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), 200, 200, VIEW_WINDOW_PADDING));
            				mMap.animateCamera(closeUpUpdate);

              				// The zone is set after the map calls, so a failure there, such as a
              				// null mMap, leaves the zone field empty.
              				zone_address.setText(shippingAddress.getZone());
						}
					}catch(Exception e) {
						// Failures are logged, and the fields set before the failure keep their
						// values.
						e.printStackTrace();
					}
				}
			});
		}
	}
}
