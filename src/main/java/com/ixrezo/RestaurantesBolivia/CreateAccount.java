/*
 * Runs a sign-up form: the city list is fetched on a background thread, then handed to the UI
 * thread to fill the spinner, and picking a city sets idCity. The date picker sets date and the
 * radio handlers set gender. saveInformation checks connectivity and validates the fields in a
 * fixed order. It then Base64-encodes the free-text fields and starts a CreateAccountSaver thread,
 * which reports back through onFinishedLoading to undo the busy state.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.async.CreateAccountSaver;
import com.ixrezo.RestaurantesBolivia.collections.CityCollection;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.utils.ConnectionDetector;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccount extends Activity implements CreateAccountSaver.onFinishedLoadingListener{

	private EditText fullName;
	private EditText address;
	private EditText invoiceName;
	private EditText nit;
	private EditText phone;
	private EditText email;
	private EditText password;
	private Button   save;
	private Button   age;
	private RadioButton male;
	private RadioButton female;
	private ProgressBar loadingAnim; 
	public Spinner listCity;
	private String nameTxt;
	private String addressTxt;
	private String invoiceNameTxt;
	private String nitTxt;
	private String phoneTxt;
	private String emailTxt;
	private String idCity;
	private String passwordTxt;
	private StringBuilder message;
	public int selectedCityPos;
	private int year;
	private int month;
    private int day;
    private int yearAux;
	private int monthAux;
    private int dayAux;
    /**
     * Shared by showDatePicker and onCreateDialog so that showDialog builds the date picker.
     */
    private final int DATE_DIALOG_ID = 0;
    /**
     * An empty string means no accepted birth date yet; validateFieldsEmpty rejects the form while
     * it stays empty.
     */
    public String date 				 = "";
	/**
	 * Starts as "M" until setFemale runs, so an untouched form submits "M".
	 */
	private String gender="M";
	private static final String PATTERN_EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        
        loadingAnim = (ProgressBar)findViewById(R.id.loadingAnimation);
        loadingAnim.setVisibility(View.GONE);
		save =(Button) findViewById(R.id.btnActionRight);
		age= (Button)findViewById(R.id.lbl_age);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		final Calendar c = Calendar.getInstance();
	    // Calendar months are zero-based, so month is kept that way for the DatePickerDialog,
	    // while monthAux adds one to match the one-based month stored by onDateSet.
	    year = c.get(Calendar.YEAR);
	    month = c.get(Calendar.MONTH);
	    day = c.get(Calendar.DAY_OF_MONTH); 
	    date = "";
	    yearAux = year;
	    monthAux = month+1;
	    dayAux = day;
		fullName = (EditText) findViewById(R.id.txtFullName);
		address = (EditText) findViewById(R.id.txtAddress);
		listCity = (Spinner)findViewById(R.id.listCity);
		invoiceName = (EditText) findViewById(R.id.txtInvoiceName);
		nit = (EditText) findViewById(R.id.txtNIT);
		phone = (EditText) findViewById(R.id.txtTelephone);
		email = (EditText) findViewById(R.id.txtEmail);
		password = (EditText) findViewById(R.id.txtPassword);
		
		// Loads cities off the UI thread; InformationLoader hands the list to the UI thread when
		// done.
		new Thread(new InformationLoader()).start();
	}
	
	public String getGender(){
		
		return gender;
	}
	
	
	/**
	 * Both radio buttons are set by hand so only one shows as checked.
	 */
	public void setMale(View view){
		gender= "M";
		male.setChecked(true);
		female.setChecked(false);
		
	}
	
	public void setFemale(View view){
		gender= "F";
		male.setChecked(false);
		female.setChecked(true);
	}
	
	public void showDatePicker(View view){
		showDialog(DATE_DIALOG_ID);
	}
	/**
	 * Called by showDialog; any id other than DATE_DIALOG_ID gets no dialog.
	 */
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DATE_DIALOG_ID: 
	        return new DatePickerDialog(this, datePickerListener, year, month, day);
	    }
	    return null;
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear,
                int selectedMonth, int selectedDay) {
            year = selectedYear;
            // From here month is one-based, matching monthAux in the comparison and the stored
            // date text.
            month = selectedMonth+1;
            day = selectedDay;
         // set selected date into textview, rejecting dates after today
            if (((year*365)+(month*30)+day)> ((yearAux*365))+(monthAux*30)+(dayAux)) {
            	Toast.makeText( getApplicationContext(), "La fecha no puede ser "
                        + "mayor a la actual", Toast.LENGTH_LONG).show();            	
            	date = "";
            	age.setText(R.string.when_does_your_born);
            }else{            
            	age.setText("fecha de nacimiento:  "+(year)+
            			"-" + (month) + "-"+ (day));
            	// Stored as year-month-day with no zero padding, such as "1990-7-5".
            	date = year+"-"+month+"-"+day;           	

           }         
        }
    };
	
	 @Override
	    protected void onResume() { 
	        super.onResume();
	        
	        // Supplies the shared application context to Utils if no other screen has set it yet.
	        if (Utils.appContext == null) {
	            Utils.appContext = getApplicationContext();
	        }    
	        
	        
	   }
	
	public static boolean validateEmail(String email) {
		// Compiles the ReGex
		Pattern pattern = Pattern.compile(PATTERN_EMAIL);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	
	 /**
	  * Shows the progress bar first. Each failed check below hides it again and shows a toast, so
	  * only the path that starts CreateAccountSaver leaves it visible.
	  */
	 public void saveInformation(){
		 loadingAnim.setVisibility(View.VISIBLE);
		 ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		 String[] nitTxtSplit,phoneNumberSplit;
		 if(cd.isConnectingToInternet()){
			 // Trims the text and drops inner whitespace runs, so "7 123" becomes "7123". The
			 // digit checks that follow still test the raw field text.
			 nitTxtSplit = nit.getText().toString().trim().split("\\s");
			 String nitNumber = assemblyNumber(nitTxtSplit);
			 phoneNumberSplit = phone.getText().toString().trim().split("\\s");
			 String phoneNumber = assemblyNumber(phoneNumberSplit);
			 
			 try {
				// Checks run in order: empty fields, then email format, then NIT digits, then
				// phone digits. Only the first failure is reported.
				if (validateFieldsEmpty()) {
					if(CreateAccount.validateEmail(email.getText().toString())){
						if(nit.getText().toString().matches("[0-9]+")){
							if(phone.getText().toString().matches("[0-9]+")){
								// Disabled until onFinishedLoading, so repeated taps cannot start
								// a second save while one is running.
								save.setEnabled(false);
								
									// URL_SAFE uses '-' and '_' instead of '+' and '/', and
									// NO_WRAP adds no line breaks. NIT, phone, city id, date and
									// gender are passed without encoding.
									nameTxt = Base64.encodeToString(
											fullName.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
									
									addressTxt = Base64.encodeToString(
											address.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
									
									invoiceNameTxt = Base64.encodeToString(
											invoiceName.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
									
									emailTxt = Base64.encodeToString(
											email.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
									
									passwordTxt = Base64.encodeToString(
											password.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);

									CreateAccountSaver accountSaver = new CreateAccountSaver(CreateAccount.this,
											nameTxt,addressTxt,invoiceNameTxt,nitNumber,phoneNumber,emailTxt,idCity,passwordTxt,date,gender);
									// The listener is registered before the thread starts, so the
									// saver can report back as soon as it finishes.
									accountSaver.setFinishedLoadingListener(CreateAccount.this);
									new Thread(accountSaver).start();
								
							}else{
								loadingAnim.setVisibility(View.GONE);
								Toast.makeText( getApplicationContext(), "Por favor introduzca su telefono \n "
		            					+ "valores numericos y sin espacios", Toast.LENGTH_LONG).show();	
							}
							
						}else{
							loadingAnim.setVisibility(View.GONE);
							Toast.makeText( getApplicationContext(), "Por favor introduzca su NIT \n "
        					+ "valores numericos y sin espacios", Toast.LENGTH_LONG).show();
					}
					
				}else{
					loadingAnim.setVisibility(View.GONE);
					Toast.makeText( getApplicationContext(), "Correo electrónico no válido", Toast.LENGTH_LONG).show();
				}
					
				}else{
					loadingAnim.setVisibility(View.GONE);
					Toast.makeText( getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {}
			 
		 }else{
			 Toast.makeText( getApplicationContext(), "No hay conexion a internet",
	            		Toast.LENGTH_LONG).show();
			 loadingAnim.setVisibility(View.GONE);
	       }

	 }
	 
	 
	 /**
	  * Joins the pieces in order, e.g. {"7","123"} gives "7123"; an empty array gives "".
	  */
	 private String assemblyNumber(String[] number){
		 String res="";
		 for (int i = 0; i < number.length; i++) {
			res +=number[i]; 
		}
		 return res;
	 }

	
	private boolean validateFieldsEmpty(){
		// The message is rebuilt on each call and read by saveInformation's toast when this
		// returns false.
		message=new StringBuilder();
		boolean validate=true;
		// The else-if chain stops at the first empty field, so the message names only one field.
		if(fullName.getText().toString().isEmpty()){
			message.append(("nombre"));
			validate=false;
		}else if(address.getText().toString().isEmpty()){
			message.append(("direcci\u00f3n"));
			validate=false;
		}else if(invoiceName.getText().toString().isEmpty()){
			message.append(("factura"));
			validate=false;
		}else if(nit.getText().toString().isEmpty()){
			message.append(("nit \n Valores numericos y sin espacios"));
			validate=false;
		}else if(phone.getText().toString().isEmpty()){
			message.append(("tel\u00e9fono \n Valores numericos y sin espacios "));
			validate=false;
		}else if(email.getText().toString().isEmpty()){
			message.append(("correo electr\u00f3nico"));
			validate=false;
		}else if(password.getText().toString().isEmpty()){
			message.append(("contrase\u00f1a"));
			validate=false;
		}else if(date.equals("")){
			message.append(("fecha de nacimiento"));
			validate=false;
		}
		
		// The prefix is inserted even when everything is filled in; it is only shown on failure.
		message.insert(0, "Por favor introduzca su ");
		
		return validate;
	}
	
	 @Override
	    public void onFinishedLoading() {
	            
		        // Undoes the busy state set by saveInformation: hides the progress bar and
		        // re-enables the save button.
		        loadingAnim.setVisibility(View.GONE);
				save.setEnabled(true);	        
	    }
	
	 //Class to load information asynchronously.
	public class InformationLoader implements Runnable {
		public void run() {
			// Fetches cities only if none are loaded yet, so a list already cached by
			// CityCollection is reused.
			if (CityCollection.getInstance().getList() == null) {
				CityCollection.getInstance().refreshInfo();
			}
			
			// Spinner views may only be changed on the UI thread, so the display step is posted
			// there.
			runOnUiThread(new InformationDisplayer()); 			
		}	
	}
	
	public class InformationDisplayer implements Runnable {
		@Override
		public void run() {
			ArrayList<String> citiesName = new ArrayList<String>();			
			try {
				// If the list is still null, the loop throws and the catch leaves the spinner with
				// an empty adapter.
				for(City city : CityCollection.getInstance().getList()) {
					citiesName.add(city.getCityName());
					// Reset to 0 on each pass, so the first city is the initial selection whenever
					// any cities exist.
					selectedCityPos=0;
				}					
			} catch (Exception e) {}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CreateAccount.this,
					android.R.layout.simple_spinner_item, citiesName);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			listCity.setAdapter(dataAdapter);
			listCity.setSelection(selectedCityPos);			
			listCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                
				@Override
                public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {                	
                    // idCity remains null until this runs with a loaded list; it holds the
                    // selected city's numeric id as text.
                    if (CityCollection.getInstance().getList() != null){
                    	selectedCityPos = position;
                    	idCity = String.valueOf(CityCollection.getInstance().getList().get(position).getCityID());                    	
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                	// Restores the last chosen position so a selection is always kept.
                	parent.setSelection(selectedCityPos);
                }								
            });
		}		
	}
}
