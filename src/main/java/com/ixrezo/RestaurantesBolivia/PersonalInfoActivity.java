/*
 * Lets the user view and edit their personal profile, kept in the SharedPreferences file named by
 * R.string.config_access_key. onCreate binds the views and starts InformationLoader on a worker
 * thread; it refreshes the city collection and syncs the user configuration, then hands a status
 * code to InformationDisplayer on the UI thread, which fills the form through displayInfo only
 * when the status is 0. Saving goes in order: tryToSaveInfo runs checkFields and shows a
 * confirmation dialog, and the doOnPersonalInfoSaved callback then calls saveChanges to write the
 * preferences. The date listener, setMale and setFemale, onResume, displayInfo, checkFields and
 * saveChanges share the date, gender and cityID fields.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.async.PersonalInfoSaver;
import com.ixrezo.RestaurantesBolivia.collections.CityCollection;
import com.ixrezo.RestaurantesBolivia.fragments.PersonalInfoSavedDialogFragment;
import com.ixrezo.RestaurantesBolivia.fragments.SavePersonalInfoConfirmationDialogFragment;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class PersonalInfoActivity extends Activity implements
		PersonalInfoSaver.PersonalInfoSavedListener, CityCollection.FinishedLoadCities {

	/**
	 * Profile values loaded from preferences by displayInfo; saveChanges writes the form's text
	 * instead, except for the shipping fields.
	 */
	private String fullName, address, invoiceName, nit, phone, email, password;

	/**
	 * "M", "F", or empty when no gender has been chosen; checkFields refuses the empty value.
	 */
	public String gender = "";
	
	/**
	 * day, month and year hold the date picker's value, while the Aux fields keep today's date
	 * with a 1-based month for the future-date check in onDateSet.
	 */
	private int day, month, year, dayAux, monthAux, yearAux;
	
	/**
	 * cityID is -1 when no city is known; the two position fields are indexes into
	 * CityCollection's list, set in displayInfo.
	 */
	public int cityID, selectedCityPos, selectedShippingCityPos;
	
	private RadioButton male, female;
	private Button birthday;
	public Button setPassword, btnCity;
	private String shippingAddress, shippingPhone, shippingObservation;
	private final int DATE_DIALOG_ID = 0;
	
	public TextView lbl_gender, lblpassword;
	
	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not read
	 * Utils.getCity.
	 */
	private boolean first;
	/**
	 * Either "year-month-day" without zero padding, "0000-00-00" after a future date was picked,
	 * or whatever displayInfo loads from BIRTHDAY_KEY.
	 */
	public String date="";

	public EditText txtFullName, txtAddress, txtInvoiceName, txtNIT, txtTelephone, txtEmail;

	public Toast toast;

	private StringBuilder message;

	/**
	 * JSON field names for the user configuration; this activity only defines them.
	 */
	public static final String USER_CONFIGURATION_OBJECT_JSON = "configuration";
	
	public static final String MOBILE_USER_OBJECT_JSON = "MobileUser";
	public static final String ID_MOBILE_USER_JSON = "idMobileUser";
	public static final String FULL_NAME_JSON = "fullName";
	public static final String ADDRESS_JSON = "address";
	public static final String CITY_ID_JSON = "idCity";
	public static final String INVOICE_NAME_JSON = "invoiceName";
	public static final String NIT_JSON = "nit";
	public static final String PHONE_JSON = "phone";
	public static final String BIRTHDAY_JSON = "birthday";
	public static final String GENDER_JSON = "gender";

	public static final String ID_SOCIAL_NETWORK_JSON = "idSocialNetwork";
	public static final String TYPE_SOCIAL_NETWORK_JSON = "typeSocialNetwork";
	public static final String SHIPPING_ADDRESS_JSON = "shippingAddress";
	public static final String SHIPPING_CITY_ID_JSON = "idShippingCity";
	public static final String SHIPPING_OBSERVATION_JSON = "shippingObservation";
	public static final String SHIPPING_PHONE_JSON = "shippingPhone";

	/**
	 * Keys into the config preferences file: displayInfo reads them and saveChanges writes them.
	 */
	public static final String FULL_NAME_MOBILE_USER_KEY = "FULL_NAME_MOBILE_USER_KEY";
	public static final String ADDRESS_MOBILE_USER_KEY = "ADDRESS_MOBILE_USER_KEY";
	public static final String INVOICE_NAME_MOBILE_USER_KEY = "INVOICE_NAME_MOBILE_USER_KEY";
	public static final String NIT_MOBILE_USER_KEY = "NIT_MOBILE_USER_KEY";
	public static final String PHONE_MOBILE_USER_KEY = "PHONE_MOBILE_USER_KEY";
	public static final String EMAIL_MOBILE_USER_KEY = "EMAIL_MOBILE_USER_KEY";

	public static final String TYPE_SOCIAL_NETWORK_KEY = "TYPE_SOCIAL_NETWORK_KEY";
	public static final String ID_SOCIAL_NETWORK_KEY = "ID_SOCIAL_NETWORK_KEY";
	
	public static final String USER_CITY_ID_KEY = "USER_CITY_ID_KEY";

	public static final String IS_LOGGED_WITH_FACEBOOK = "IS_LOGGED_WITH_FACEBOOK";
	public static final String IS_USER_CONFIGURED_YET = "IS_USER_CONFIGURED_YET";

	public static final String REGISTERED_MORE_DATA = "REGISTERED_MORE_DATA";

	public static final String USE_ACCOUNT_INFO_FOR_SHIPPING_KEY = "USE_ACCOUNT_INFO_FOR_SHIPPING_KEY";
	public static final String SHIPPING_ADDRESS_KEY = "SHIPPING_ADDRESS_KEY";
	public static final String SHIPPING_CITY_ID_KEY = "SHIPPING_CITY_ID_KEY";
	public static final String SHIPPING_PHONE_KEY = "SHIPPING_PHONE_KEY";
	public static final String SHIPPING_OBS_KEY = "SHIPPING_OBS_KEY";
	public static final String BIRTHDAY_KEY = "BIRTHDAY_KEY";
	public static final String GENDER_KEY = "GENDER_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_personal_info);
		

		male=(RadioButton)this.findViewById(R.id.male);
		female=(RadioButton)this.findViewById(R.id.female);

		birthday = (Button) this.findViewById(R.id.lbl_age);
		btnCity = (Button) this.findViewById(R.id.buttonCity);

		
		// Registers this activity for city-loading callbacks; both callbacks below are empty, so
		// loaded data reaches the screen only through InformationDisplayer.
		CityCollection.getInstance().setFinishedLoadCities(this);
		
		Calendar ahora = Calendar.getInstance();
		year = ahora.get(Calendar.YEAR);
		// Calendar months are 0-based, which is what DatePickerDialog expects for its starting
		// value.
		month = ahora.get(Calendar.MONTH);
		day = ahora.get(Calendar.DAY_OF_MONTH);
		date = "";

		yearAux = year;
		// Shifted to 1-based so it can be compared with the month that onDateSet stores after
		// adding one.
		monthAux = month +1;
		dayAux = day;

		txtFullName = (EditText) this.findViewById(R.id.txtFullName);
		txtAddress = (EditText) this.findViewById(R.id.txtAddress);
		txtInvoiceName = (EditText) this.findViewById(R.id.txtInvoiceName);
		txtNIT = (EditText) this.findViewById(R.id.txtNIT);
		txtTelephone = (EditText) this.findViewById(R.id.txtTelephone);
		txtEmail = (EditText) this.findViewById(R.id.txtEmail);
		setPassword = (Button) this.findViewById(R.id.setPassword);
		lbl_gender = (TextView) this.findViewById(R.id.lbl_gender);
		lblpassword = (TextView) this.findViewById(R.id.lblPassword);

		SharedPreferences config = getSharedPreferences(
				getString(R.string.config_access_key), Context.MODE_PRIVATE);

		boolean isLoggedIn = config.getBoolean(PersonalInfoActivity.IS_LOGGED_WITH_FACEBOOK, false);

		// HIDE THE PASSWORD BUTTON IN CASE LOGGED WITH FACEBOOK
		if (isLoggedIn) {
			setPassword.setVisibility(View.INVISIBLE);
		}

		// The email box stays disabled unless displayInfo finds no stored email or checkFields
		// rejects the address.
		txtEmail.setEnabled(false);
		// LOAD INFO
		toast = Toast.makeText(this, R.string.syncing_personal_info,
				Toast.LENGTH_SHORT);
		// In onCreate the layout has not been measured yet, so getBottom returns 0 and the toast
		// sits 50 pixels below the top.
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0,
				txtEmail.getBottom() + 50);

		toast.show();

		// Loading runs off the main thread; its result comes back through runOnUiThread in
		// InformationLoader.
		Thread loadInfo = new Thread(new InformationLoader());
		loadInfo.start();
	}
	
	@Override
	public void doWhenLoadCities(){
		
	}
	
	@Override
	public void doWhenFailedLoad(){
		
	}
	
	/**
	 * Managed dialogs are built once by onCreateDialog and then reused, so the picker's starting
	 * date is taken from year, month and day the first time it opens.
	 */
	public void showDatePicker(View v) {
		showDialog(DATE_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, datePickerListener, year, month,
					day);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth+1;
			day = selectedDay;
			// Each side folds its date into one number, 365 per year and 30 per month plus the
			// day, and a larger number for the picked date counts as the future. For example, a
			// picked year one above today's adds 365 and is rejected.
			if (((year*365)+(month*30)+day)>((yearAux*365)+(monthAux*30)+dayAux)) {
				Toast.makeText(getApplicationContext(), "La fecha no puede ser mayor a la actual" , Toast.LENGTH_LONG)
			     .show();
				// This sentinel is the only date value that checkFields refuses.
				date="0000-00-00";
				birthday.setText(R.string.when_does_your_born);
			} else{
				birthday.setText("fecha de nacimiento:  " + year + "-" + month
						+ "-" + day);

				date = ""+year + "-" + month+ "-" + day;
			}
		}
	};


	
	/**
	 * Called from the layout's click handler; it keeps the two radio buttons mutually exclusive by
	 * hand.
	 */
	public void setMale(View v){
		gender="M";
		male.setChecked(true);
		female.setChecked(false);
	}
	
	public void setFemale(View v){
		gender="F";
		male.setChecked(false);
		female.setChecked(true);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(Utils.appContext==null){
			Utils.appContext=getApplicationContext();
		}
		// On later resumes, such as a return from ListCitiesPersonalInfo, the city chosen there is
		// shown; any exception, including a missing city, falls back to -1 and the "Ciudad:"
		// prompt that checkFields treats as no city.
		if(first){
			try {
				btnCity.setText(Utils.getCity().getCityName());
				cityID=Utils.getCity().getCityID();
			} catch (Exception e) {
				cityID=-1;
				btnCity.setText("Ciudad:");
			}
		}else{
			first=true;
		}
	}

	public void setPassword(View v){
		Intent intent = new Intent(this, ResetMyPassword.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}


	/**
	 * Shows the confirmation dialog only when every field passes; gender is then taken from the
	 * male radio button, so any state other than male checked saves "F".
	 */
	public void tryToSaveInfo(){
		if(checkFields()){
			if (male.isChecked()){
				gender="M";
			}else{
				gender="F";
			}
			
			DialogFragment confirmSavePersonalInfoDialog = new SavePersonalInfoConfirmationDialogFragment();
			confirmSavePersonalInfoDialog.show(this.getFragmentManager(), "CONFIRM_PERSONAL_INFO_SAVE");
		}
	}
	
	/**
	 * PersonalInfoSaver listener callback; it is the point where the preferences are actually
	 * written.
	 */
	@Override
	public void doOnPersonalInfoSaved(){
		saveChanges();
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first failure, which gets a toast, focus and
	 * red text; it returns true only when all pass. Colours are reset to black first, so a field
	 * fixed since the last attempt loses its red mark.
	 */
	public boolean checkFields(){
		boolean correct=false;
		// Accepts digits, parentheses, hyphens, whitespace and plus signs in any order, e.g. "+591
		// (2) 123-4567".
		String validPhone="[0-9\\(\\)\\-\\s\\+]+";
		
		txtFullName.setTextColor(Color.BLACK);
		txtAddress.setTextColor(Color.BLACK);
		txtInvoiceName.setTextColor(Color.BLACK);
		txtNIT.setTextColor(Color.BLACK);
		txtTelephone.setTextColor(Color.BLACK);
		txtEmail.setTextColor(Color.BLACK);
		
		String fullName = txtFullName.getText().toString();
		if (fullName.isEmpty()) {
			Toast toast = Toast.makeText(this, R.string.empty_full_name, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
			toast.show();
			txtFullName.requestFocus();
			txtFullName.setTextColor(Color.RED);
		} else{ // nombre completo
			String address=txtAddress.getText().toString();
			if(address.isEmpty()){
				Toast toast = Toast.makeText(this, R.string.empty_address, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
				toast.show();
				txtAddress.requestFocus();
				txtAddress.setTextColor(Color.RED);
			}else{ //direccion
				String invoiceName=txtInvoiceName.getText().toString();
				if(invoiceName.isEmpty()){
					Toast toast = Toast.makeText(this, R.string.empty_invoice_name, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
					toast.show();
					txtInvoiceName.requestFocus();
					txtInvoiceName.setTextColor(Color.RED);
				}else{ //nombre de factura
					String nit=txtNIT.getText().toString();
					// Digits only: "12345" passes, "12-345" fails.
					if(nit.isEmpty() || !nit.matches("[0-9]+")){
						Toast toast = Toast.makeText(this, R.string.invalid_nit, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
						toast.show();
						txtNIT.requestFocus();
						txtNIT.setTextColor(Color.RED);
					}else{ //nit
						String phone=txtTelephone.getText().toString();
						if(phone.isEmpty() || !phone.matches(validPhone)){
							Toast toast = Toast.makeText(this, R.string.invalid_phone, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
							toast.show();
							txtTelephone.requestFocus();
							txtTelephone.setTextColor(Color.RED);
						}else{ //corroborar numero
							String email=txtEmail.getText().toString();
							if(email.isEmpty() || !email.matches("[^@]+@[^@]+\\.[^@]+")){
								Toast toast = Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
								toast.show();
								txtEmail.setEnabled(true);
								txtEmail.requestFocus();
								txtEmail.setTextColor(Color.RED);
							}else{ //email
								if(date.equals("0000-00-00")){
									Toast toast = Toast.makeText(this, "Por favor introduzca su fecha de nacimiento", Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, birthday.getBottom()+50);
									toast.show();
									birthday.requestFocus();
									birthday.setTextColor(Color.RED);
								}else{ //fecha de nacimiento
									if(gender.equals("")){
										Toast toast = Toast.makeText(this, "Por favor introduzca su genero", Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, lbl_gender.getBottom()+50);
										toast.show();
										lbl_gender.requestFocus();
										lbl_gender.setTextColor(Color.RED);
									}else{ //genero
										// The button text, not cityID, decides whether a city was
										// chosen; "Ciudad:" is the prompt set by onResume and
										// displayInfo.
										if(btnCity.getText().toString().equals("Ciudad:")){
											Toast toast = Toast.makeText(this, "Por favor seleccione una ciudad", Toast.LENGTH_SHORT);
											toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, btnCity.getBottom()+50);
											toast.show();
											btnCity.requestFocus();
											btnCity.setTextColor(Color.RED);
										}else{ //ciudad
											correct=true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return correct;
	}
	
	public void ShowCities(View v) {
		Log.w("COMES TO SHOW CITY","====");
		Intent intent = new Intent(this, ListCitiesPersonalInfo.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Fills the form from preferences, but only once the city collection has a list, because city
	 * IDs are turned into names through it.
	 */
	public void displayInfo() {
		if (CityCollection.getInstance().getList() == null) {
			Toast toast = Toast.makeText(this, R.string.personal_info_sync_failed, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
			toast.show();
		} else {
			SharedPreferences config = getSharedPreferences(
					getString(R.string.config_access_key), Context.MODE_PRIVATE);
			fullName = config.getString(FULL_NAME_MOBILE_USER_KEY, "");

			email = config.getString(EMAIL_MOBILE_USER_KEY, "");

			// The box is editable when no email is stored, including the literal text "null".
			if (email.isEmpty() || email.equals("") || email.equals("null")) {
				txtEmail.setEnabled(true);
			} else {
				txtEmail.setEnabled(false);
			}

			address = config.getString(ADDRESS_MOBILE_USER_KEY, "");

			int user_city_id = config.getInt(USER_CITY_ID_KEY, -1);
			String current_user_city;

			// -1 means no stored city ID. The current city (CURRENT_CITY_NAME and _ID) is used
			// instead, or the "Ciudad:" prompt that checkFields takes for no city.
			if (user_city_id == -1) {
				current_user_city = config.getString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "Ciudad:");
				user_city_id = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);
			} else {
				City current_city = CityCollection.getInstance().getCity(user_city_id);

				// An ID missing from the collection leaves the city button on the prompt.
				if (current_city == null) {
					current_user_city = "Ciudad:";
				} else {
					current_user_city = current_city.getCityName();
				}
			}

			// The ID behind the city shown. With the prompt shown, checkFields asks for a city.
			cityID = user_city_id;

			btnCity.setText(current_user_city);

			invoiceName = config.getString(INVOICE_NAME_MOBILE_USER_KEY, "");

			nit = config.getString(NIT_MOBILE_USER_KEY, "");

			phone = config.getString(PHONE_MOBILE_USER_KEY, "");

			config.getBoolean(USE_ACCOUNT_INFO_FOR_SHIPPING_KEY, false);

			shippingAddress = config.getString(SHIPPING_ADDRESS_KEY,
					"");

			int shipping_city_id = config.getInt(SHIPPING_CITY_ID_KEY, -1);
			String shipping_city;

			// With no stored shipping city it falls back to the current city's name, or to an
			// empty name that matches no city in the loop below.
			if (shipping_city_id == -1) {
				shipping_city = config.getString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME","");
			} else {
				City shipping_city_object = CityCollection.getInstance().getCity(shipping_city_id);
				if (shipping_city_object == null) {
					shipping_city = "";
				} else {
					shipping_city = shipping_city_object.getCityName();
				}
			}

			shippingPhone = config.getString(SHIPPING_PHONE_KEY, "");

			shippingObservation = config.getString(SHIPPING_OBS_KEY, "");
			
			date = config.getString(BIRTHDAY_KEY, "");
			gender = config.getString(GENDER_KEY, "");
			 
			
			// Anything other than "M" or "F", including the empty default, leaves both radio
			// buttons unchecked.
			if(gender.equals("M")){
				male.setChecked(true);
				female.setChecked(false);
			} else{
				if(gender.equals("F")){
					female.setChecked(true);
					male.setChecked(false);
				} else{
					male.setChecked(false);
					female.setChecked(false);
				}
			} 
			birthday.setText("Fecha de nacimiento: " + date);
			txtFullName.setText(fullName);
			txtAddress.setText(address);
			
			ArrayList<String> list = new ArrayList<String>();
			
			int i=0;
			
			// Records the index of the name that matches each city; when a name repeats, the last
			// match wins. For example, with the list [A, B, C] and current city "B",
			// selectedCityPos becomes 1, and with no match the earlier value stays.
			for(City c: CityCollection.getInstance().getList()){
				list.add(c.getCityName());
				
				if (c.getCityName().equals(current_user_city)) {
					selectedCityPos = i;
                }

                if (c.getCityName().equals(shipping_city)) {
                	selectedShippingCityPos = i;
                }
				i++;
			}
			
			
			txtInvoiceName.setText(invoiceName);
			txtNIT.setText(nit);
			txtTelephone.setText(phone);
			txtEmail.setText(email);
		}
	}

	public void toggleUseAccountAddressForShipping(View v) {
		((CheckBox) v).isChecked();
	}

	
	/**
	 * Does nothing without a loaded city list. The shipping address and phone are saved with the
	 * values displayInfo loaded, since this screen has no fields for them.
	 */
	public void saveChanges() {
		if (CityCollection.getInstance().getList() != null) {
			SharedPreferences config = getSharedPreferences(
					getString(R.string.config_access_key), Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = config.edit();
			String newFullName = txtFullName.getText().toString();
			String newAddress = txtAddress.getText().toString();
			String newInvoiceName = txtInvoiceName.getText().toString();
			String newNIT = txtNIT.getText().toString();
			String newTelephone = txtTelephone.getText().toString();
			String newEmail = txtEmail.getText().toString();

			editor.putString(FULL_NAME_MOBILE_USER_KEY, newFullName);
			editor.putString(ADDRESS_MOBILE_USER_KEY, newAddress);
			editor.putString(INVOICE_NAME_MOBILE_USER_KEY, newInvoiceName);
			editor.putString(NIT_MOBILE_USER_KEY, newNIT);
			editor.putString(PHONE_MOBILE_USER_KEY, newTelephone);
			editor.putString(EMAIL_MOBILE_USER_KEY, newEmail);
			editor.putString(SHIPPING_ADDRESS_KEY, shippingAddress);
			editor.putString(SHIPPING_PHONE_KEY, shippingPhone);
			editor.putString(GENDER_KEY, gender);
			editor.putString(BIRTHDAY_KEY, date);

			// Marks the profile as configured and clears REGISTERED_MORE_DATA each time it is
			// saved.
			editor.putBoolean(IS_USER_CONFIGURED_YET, true);
			editor.putBoolean(REGISTERED_MORE_DATA, false);

			
			// apply commits the in-memory preferences at once and writes them to disk in the
			// background, so the dialog below does not wait on storage.
			editor.apply();
			
			DialogFragment personalInfoSavedNotification = new PersonalInfoSavedDialogFragment();
			personalInfoSavedNotification.show(this.getFragmentManager(), "PERSONAL_INFO_SAVED");
		}
	}

	/**
	 * Both refresh calls block, so they run here on the worker thread; views may only be touched
	 * on the UI thread, so the result goes through runOnUiThread.
	 */
	public class InformationLoader implements Runnable {
		@Override
		public void run() {
			CityCollection.getInstance().refreshInfo();
			int refreshingStatus = Utils.syncUserConfiguration();
			runOnUiThread(new InformationDisplayer(refreshingStatus));
		}
	}

	public class InformationDisplayer implements Runnable {
		private int refreshingStatus;

		public InformationDisplayer(int refreshingStatus) {
			this.refreshingStatus = refreshingStatus;
		}

		@Override
		public void run() {
			// Dismisses the "syncing" toast shown in onCreate and hides the progress bar whatever
			// the status is.
			toast.cancel();
			ProgressBar animation = (ProgressBar) findViewById(R.id.loadingAnimation);
			animation.setVisibility(View.GONE);
			
			// Status -2 means the sync failed, 0 fills the form, and -1 reports a missing Facebook
			// ID and logs the user out; any other value only hides the progress bar.
			if (refreshingStatus == -2) {
				Toast toast = Toast.makeText(PersonalInfoActivity.this, R.string.personal_info_sync_failed, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
				toast.show();
			} else{
				if (refreshingStatus == 0) {
					PersonalInfoActivity.this.displayInfo();
				} else {					
					if(refreshingStatus == -1){
						Toast toast = Toast.makeText(PersonalInfoActivity.this, R.string.no_facebook_id_defined, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, txtEmail.getBottom()+50);
						toast.show();
						
						Utils.logout(PersonalInfoActivity.this);
					} 
				}
			}
		}
	}

}
