package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.async.ReservationPlacer;
import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantFinderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantsForLocatorCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ReservationAcceptTermsOfServiceDialog;
import com.ixrezo.RestaurantesBolivia.fragments.ReservationModifyNumberOfPeopleDialog;
import com.ixrezo.RestaurantesBolivia.fragments.ReservationModifyRestaurantAreaDialog;
import com.ixrezo.RestaurantesBolivia.fragments.ReservationPlacedDialog;
import com.ixrezo.RestaurantesBolivia.fragments.UserInformationMustBeEnteredForReservationDialog;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.models.RestaurantArea;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * @class MakeReservationActivity
 * @brief Activity where a user can enter the details necessary to place a reservation for a restaurant.
 * Here the user enters Number Of People, Reservation Date, Reservation Time, Restaurant Area, 
 * and accepts the restaurant's Terms Of Service.
 * 
 */
public class MakeReservationActivity extends Activity implements ReservationModifyNumberOfPeopleDialog.SaveClickListener, DatePickerDialog.OnDateSetListener,
																 TimePickerDialog.OnTimeSetListener, ReservationModifyRestaurantAreaDialog.SaveClickListener,
																 ReservationAcceptTermsOfServiceDialog.AcceptClickListener, ReservationPlacer.ReservationSuccessListener {
	
	/**
	 * The key to get the Restaurant ID passed into this Activity through the intent.
	 */
	public final static String ID_RESTAURANT_TO_RESERVE = "ID_RESTAURANT_TO_RESERVE";
	
	/**
	 * The Restaurant we are reserving a table for.
	 */
	private Restaurant restaurantWeReserveFor;
	
	/**
	 * The current Area of the Restaurant we are reserving for.
	 */
	private RestaurantArea currentArea;
		
	/**
	 * The number of people in our reservation.
	 */
	private int numPeople;
	private static final String MODIFY_NUMBER_OF_PEOPLE_DIALOG = "MODIFY_NUMBER_OF_PEOPLE_DIALOG";
	
	/**
	 * The Date and Time of our reservation.
	 */
	private Calendar reservationDateTime;
	
	/**
	 * Whether or not the user has accepted the Terms Of Service.
	 */
	private boolean termsAccepted;
	private static final String MODIFY_RESTAURANT_AREA_DIALOG = "MODIFY_RESTAURANT_AREA_DIALOG";
	private static final String ACCEPT_TERMS_OF_SERVICE_DIALOG = "ACCEPT_TERMS_OF_SERVICE_DIALOG";
	
	private static final String USER_INFO_CONFIGURE_DIALOG = "USER_INFO_CONFIGURE_DIALOG";
	
	private static final String RESERVATION_SUCCESSFUL_DIALOG = "RESERVATION_SUCCESSFUL_DIALOG";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_reservation);
        
        // A missing extra gives -1. The refresher below checks the looked-up restaurant for null
        // before using it.
        int restaurantID = getIntent().getIntExtra(ID_RESTAURANT_TO_RESERVE, -1);
        restaurantWeReserveFor = RestaurantCollection.getInstance().getRestaurant(restaurantID);
        // The map's, the favourites' and the search's restaurant screens pass a restaurant of their own collection.
        if (restaurantWeReserveFor == null)
            restaurantWeReserveFor = RestaurantsForLocatorCollection.getInstance().getRestaurant(restaurantID);
        if (restaurantWeReserveFor == null)
            restaurantWeReserveFor = FavoriteCollection.getInstance().getRestaurant(restaurantID);
        if (restaurantWeReserveFor == null)
            restaurantWeReserveFor = RestaurantFinderCollection.getInstance().getRestaurant(restaurantID);
        
        // Defaults are one person, terms not accepted, and one hour from now with seconds zeroed.
        // For example, 18:42:37 becomes 19:42:00.
        numPeople = 1;
        termsAccepted = false;
        reservationDateTime = Calendar.getInstance();
        // Calendar.HOUR adds a plain hour, which rolls into the next day if needed. For example,
        // 23:30 becomes 00:30 the next day.
        reservationDateTime.add(Calendar.HOUR, 1); // Set to 1 hour from now
        reservationDateTime.set(Calendar.SECOND, 0); // Set seconds to 0
        
        displayNumberOfPeople();
        // Areas load off the UI thread. Until this finishes, currentArea stays null and
        // placeReservation refuses with a toast.
        new Thread(new RestaurantAreaRefresher()).start();
        colorAcceptedButton();
        displayReservationDate();
        displayReservationTime();
    }
    
    /**
     * Sets the Number Of People display by this Activity to the number of people currently
     * in the reservation.
     */
    public void displayNumberOfPeople() {
    	TextView txtNumPeople = (TextView) findViewById(R.id.txtNumberOfPeople);
    	txtNumPeople.setText(Integer.toString(numPeople));
    }
    
    /**
     * Sets the Restaurant Area display by this Activity to the Area the user has chosen
     * for his or her reservation.
     */
    public void displayRestaurantArea() {
    	if (currentArea != null) {
    		TextView txtRestaurantArea = (TextView) findViewById(R.id.txtRestaurantArea);
    		txtRestaurantArea.setText(currentArea.getName());
    	}
    }
    
    /**
     * Sets the Date display by this Activity to the Date the user has chosen
     * for his or her reservation.
     */
    public void displayReservationDate() {
    	TextView txtDate = (TextView) findViewById(R.id.txtDate);
    	txtDate.setText(DateFormat.getDateInstance().format(reservationDateTime.getTime()));
    }
    
    /**
     * Sets the color of the Accept button depending on whether or not the user has
     * accepted the Terms Of Service.
     */
    public void colorAcceptedButton() {
    	Button btnTermsOfServiceAccepted = (Button) findViewById(R.id.btnTermsOfServiceAccepted);
    	// The null check lets this run with a layout that has no accept button.
    	if (btnTermsOfServiceAccepted != null) {
	    	if (termsAccepted) {
	    		btnTermsOfServiceAccepted.setTextColor(Color.WHITE);
	    		btnTermsOfServiceAccepted.setBackgroundResource(R.drawable.light_brown_selected_button);
	    	}
	    	else {	
	    		btnTermsOfServiceAccepted.setTextColor(getResources().getColor(R.color.light_brown));	    		
	    		btnTermsOfServiceAccepted.setBackgroundResource(R.drawable.light_brown_unselected_button);
	    	}
    	}
    }
    
    /**
     * Sets the Time display by this Activity to the Time the user has chosen
     * for his or her reservation.
     */
    public void displayReservationTime() {
    	TextView txtTime = (TextView) findViewById(R.id.txtTime);
    	
    	// HOUR_OF_DAY is 0-23, which matches the 24-hour picker opened in modifyTime.
    	int hour = reservationDateTime.get(Calendar.HOUR_OF_DAY);
    	int minute = reservationDateTime.get(Calendar.MINUTE);
    	
    	StringBuilder timeBuilder = new StringBuilder(5);
    	// Pads hour and minute to two digits, so 9:05 shows "09:05". The builder's capacity of 5
    	// fits "HH:mm".
    	timeBuilder.append((hour < 10) ? "0" : "").append(hour).append(":").append((minute < 10) ? "0" : "").append(minute);
    	txtTime.setText(timeBuilder.toString());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This sets the shared application context only if nothing set it earlier.
        if(Utils.appContext == null){
			Utils.appContext = this.getApplicationContext();
		}		
    }
    
    /**
     * Launch our dialog to modify the number of people in the reservation.
     * @param _view - The button that was clicked.
     */
    public void modifyNumberOfPeople(View _view) {
    	ReservationModifyNumberOfPeopleDialog dialog = new ReservationModifyNumberOfPeopleDialog();
    	dialog.show(getFragmentManager(), MODIFY_NUMBER_OF_PEOPLE_DIALOG);
    }
    
    /**
     * Change the number of people in the reservation to the chosen number of People.
     * @param _numPeople - The new number of people in the reservation.
     */
    @Override
    public void doWhenSaveClicked(int _numPeople) {
    	numPeople = _numPeople;
    	displayNumberOfPeople();
    }
    
    /**
     * Launch our dialog to modify the date of the reservation.
     * @param _view - The button that was clicked.
     */
    @SuppressWarnings("deprecation")
	public void modifyDate(View _view) {
    	int year = reservationDateTime.get(Calendar.YEAR);
    	// Calendar.MONTH is zero-based, and DatePickerDialog takes and returns the same zero-based
    	// month. That is why onDateSet stores it without adjustment.
    	int month = reservationDateTime.get(Calendar.MONTH);
    	int day = reservationDateTime.get(Calendar.DAY_OF_MONTH);
    	DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, day);
    	dialog.show();
    }
    
    /**
     * Change the date of our reservation to the chosen date.
     * @param view - The DatePicker that sent us our new date.
     * @param year - The new year (YYYY).
     * @param monthOfYear - The new month of the year (MM).
     * @param dayOfMonth - The new day of the month (DD).
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    	// Only the date fields change; the chosen hour and minute are kept.
    	reservationDateTime.set(Calendar.YEAR, year);
    	reservationDateTime.set(Calendar.MONTH, monthOfYear);
    	reservationDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    	displayReservationDate();
    }
    
    /**
     * Launch our dialog to modify the time of the reservation.
     * @param _view - The button that was clicked.
     */
    public void modifyTime(View _view) {
    	int hour = reservationDateTime.get(Calendar.HOUR_OF_DAY);
    	int minute = reservationDateTime.get(Calendar.MINUTE);
    	// The final argument selects the 24-hour view, matching displayReservationTime.
    	TimePickerDialog dialog = new TimePickerDialog(this, this, hour, minute, true);
    	dialog.show();
    }
    
    /**
     * Change the time of our reservation to the chosen time.
     * @param view - The TimePicker that sent us our new time.
     * @param hourOfDay - The hour of the reservation (HH).
     * @param minute - The minute of the reservation (MM).
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	// Only hour and minute change; seconds stay at the zero set in onCreate.
    	reservationDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
    	reservationDateTime.set(Calendar.MINUTE, minute);
    	displayReservationTime();
    }
    
    /**
     * Launch our dialog to modify the restaurant area of the reservation.
     * @param _view - The button that was clicked.
     */
    public void modifyArea(View _view) {
    	// A null or empty area list shows a toast instead of opening an empty picker.
    	if (restaurantWeReserveFor.getRestaurantAreas() != null &&
    		restaurantWeReserveFor.getRestaurantAreas().size() != 0) {
    		
	    	ReservationModifyRestaurantAreaDialog dialog = new ReservationModifyRestaurantAreaDialog();
	    	dialog.setRestaurant(restaurantWeReserveFor);
	    	dialog.show(getFragmentManager(), MODIFY_RESTAURANT_AREA_DIALOG);
    	}
    	else {
    		Toast toast = Toast.makeText(this, R.string.no_restaurant_areas_defined, Toast.LENGTH_SHORT);
    		toast.show();
    	}
    }
    
    /**
     * Change the restaurant area of our reservation to the chosen area.
     * @param _area - The RestaurantArea we are reserving in.
     */
    @Override
    public void doWhenAreaSelected(RestaurantArea _area) {
    	// A null selection is ignored and the previous area is kept.
    	if (_area != null) {
    		currentArea = _area;
    		displayRestaurantArea();
    	}
    }
    
    /**
     * Launch our dialog to show the information about the restaurant. 
     * The user must accept this information in order to place their reservation.
     * @param _view - The button that was clicked.
     */
    public void acceptTermsOfService(View _view) {
    	ReservationAcceptTermsOfServiceDialog dialog = new ReservationAcceptTermsOfServiceDialog();
    	dialog.setRestaurantToAccept(restaurantWeReserveFor);
    	
    	dialog.show(getFragmentManager(), ACCEPT_TERMS_OF_SERVICE_DIALOG);
    }
    
    /**
     * Change the Terms Of Service State to 'Accepted'.
     */
    @Override
    public void doWhenTermsAccepted() {
    	// Acceptance lasts for this activity instance; nothing shown here resets it.
    	termsAccepted = true;
    	colorAcceptedButton();
    }
    
    /**
     * Send this reservation to the server.
     * @param _view - The button that was clicked.
     */
    public void placeReservation(View _view) {
        // Checks run in a fixed order: user info first, then terms, then area. Only the first
        // failing check is reported.
        SharedPreferences sharedPref = getSharedPreferences(this.getString(R.string.config_access_key), Context.MODE_PRIVATE);
        boolean isInfoConfigured = sharedPref.getBoolean("IS_USER_CONFIGURED_YET", false);
        
        if (!isInfoConfigured) { // Ensure the user has configured their config info
	    	UserInformationMustBeEnteredForReservationDialog dialogFragment = 
	    			new UserInformationMustBeEnteredForReservationDialog();
	    	
	    	dialogFragment.show(getFragmentManager(), USER_INFO_CONFIGURE_DIALOG);
        }
        
        else if (!termsAccepted) { // Ensure the user has accepted the reservation terms
        	Toast toast = Toast.makeText(this, R.string.error_you_must_accept_terms_of_service, Toast.LENGTH_SHORT);
        	toast.show();
        }
        
        else if (currentArea == null) { // Ensure the user has selected an area
        	Toast toast = Toast.makeText(this, R.string.no_restaurant_area_selected, Toast.LENGTH_SHORT);
        	toast.show();
        }
        
        else { // We've passed all of our checks, attempt to place the reservation
        	int areaID = currentArea.getRestaurantAreaID();
    		// The placer runs on its own thread. This activity is passed as the listener for
    		// reservationPlacedSuccessfully.
    		new Thread(new ReservationPlacer(this, restaurantWeReserveFor.getRestaurantID(), 
    										 areaID, numPeople, reservationDateTime, this)).start();
        }
    }
    
    /**
     * Display our Reservation Placed dialog, informing the user that they have successfully 
     * placed a reservation for this restaurant.
     */
    @Override
    public void reservationPlacedSuccessfully() {
    	ReservationPlacedDialog dialog = new ReservationPlacedDialog();
    	dialog.show(getFragmentManager(), RESERVATION_SUCCESSFUL_DIALOG);
    }
    
    /**
     * Class for refreshing our Restaurant Areas in a separate thread.
     */
    private class RestaurantAreaRefresher implements Runnable {
		@Override
		public void run() {
			if (restaurantWeReserveFor != null) {
				restaurantWeReserveFor.refreshRestaurantAreas();
				// Area 0 becomes the default selection after a refresh. This field is written from
				// the background thread.
				currentArea = restaurantWeReserveFor.getRestaurantArea(0);
				
				// We must display the restaurant area on the UI thread
				runOnUiThread(new Runnable() { 
        			@Override 
        			public void run() { 
        				// Views may only be touched on the UI thread, so the display update is
        				// posted there.
        				displayRestaurantArea();
        			} 
        		});
			}
		}
    }
}
