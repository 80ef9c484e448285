/*
 * Collects the sign-up details for a new account, validates them and hands them to a background
 * CreateAccountSaver. onCreate binds the form views and records today's date, which serves as the
 * upper limit for the birth date. The date picker listener fills `date`, and onResume reads back
 * the city chosen in ListCitiesPersonalInfo. saveInformation checks connectivity and then the
 * fields in a fixed order, Base64-encodes the free-text fields and starts the saver on a new
 * thread. The saver calls onFinishedLoading, which hides the progress bar and re-enables the save
 * button.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.async.CreateAccountSaver;
import com.ixrezo.RestaurantesBolivia.utils.ConnectionDetector;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class New_create_account extends Activity implements CreateAccountSaver.onFinishedLoadingListener {

	private EditText fullName, address, invoiceName, nit, phone, email, password;
	private RadioButton male, female;
	private Button age, save, btnCity;
	/**
	 * year, month and day seed the picker (0-based month) and are then overwritten by each pick
	 * with a 1-based month; the Aux fields keep today's date with a 1-based month for comparison.
	 */
	private int year, month, day, yearAux, monthAux, dayAux;
	private final int DATE_DIALOG_ID = 0;
	public String date = "";
	private String gender = "";
	private ProgressBar loadingAnim;
	private int enterAnim=0, exitAnim=0;
	/**
	 * Starts false, so the onResume that follows onCreate only sets it; the city is read back only
	 * on later resumes, such as returning from the city list.
	 */
	private boolean first;

	private String
		nameTxt, 
		idCity, 
		addressTxt, 
		invoiceNameTxt, 
		nitTxt, 
		phoneTxt, 
		emailTxt, 
		passwordTxt;

	public int selectedCityPos;

	private StringBuilder message;

	private static final String PATTERN_EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_create_account);

		loadingAnim = (ProgressBar)findViewById(R.id.loadingAnimation);
		loadingAnim.setVisibility(View.GONE);

		save = (Button) findViewById(R.id.create_account);
		age = (Button) findViewById(R.id.birthday);
		btnCity = (Button) findViewById(R.id.btnCity);

		male = (RadioButton) findViewById(R.id.toggle_button_male);
		female = (RadioButton) findViewById(R.id.toggle_button_female);

		enterAnim=R.anim.slide_in_left;
		exitAnim=R.anim.slide_out_right;

		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		date = "";
		yearAux = year;
		// Stored 1-based so it compares directly with the month the date listener stores.
		monthAux = month+1;
		dayAux = day;

		fullName = (EditText) findViewById(R.id.lbl_name);
		address = (EditText) findViewById(R.id.lbl_address);
		invoiceName = (EditText) findViewById(R.id.lbl_invoice);
		nit = (EditText) findViewById(R.id.lbl_nit_or_ci);
		phone = (EditText) findViewById(R.id.lbl_phone_create_account);
		email = (EditText) findViewById(R.id.lbl_email);
		password = (EditText) findViewById(R.id.lbl_password);

	}


	/**
	 * Closes the form with a slide animation.
	 */
	public void back(View v){
		finish();
		overridePendingTransition(enterAnim, exitAnim);
	}

	public String getGender(){
		return gender;
	}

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

	public void ShowCities(View v){

		Intent i = new Intent(this,ListCitiesPersonalInfo.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * showDialog routes DATE_DIALOG_ID to onCreateDialog, which builds the DatePickerDialog from
	 * the current year, month and day.
	 */
	public void showDatePicker(View v){
		showDialog(DATE_DIALOG_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, datePickerListener, year, month, day); 
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

			year = selectedYear;
			month = selectedMonth+1;
			day = selectedDay;

			// Compares approximate day counts (365 per year, 30 per month). For example, the same
			// day one month ahead scores 30 more and is rejected, while an earlier day of the
			// current month passes.
			if(year*365+month*30+day > yearAux*365+monthAux*30+dayAux){

				Toast.makeText(getApplicationContext(), "La fecha no puede ser mayor a la actual", Toast.LENGTH_LONG).show();

				// Clearing date makes validateFieldsEmpty report the birth date as missing.
				date="";

				age.setText(R.string.when_does_your_born);

			}else {
				age.setText("fecha de nacimiento: " + " " +year+"-"+month+"-"+day);
				date = year +"-"+month+"-"+day;
			}
		}
	}; 

	@Override
	protected void onResume() {		
		super.onResume();
		if(Utils.appContext == null){
			Utils.appContext = this.getApplicationContext();
		}

		// If no city has been chosen or reading it throws, idCity becomes "-1", which
		// validateFieldsEmpty rejects.
		if(first){
			try{
				btnCity.setText(Utils.getCity().getCityName());
				idCity = String.valueOf(Utils.getCity().getCityID());
			}catch(Exception e){
				idCity="-1";
				btnCity.setText("Ciudad:");
			}
		}else first=true;

	}


	/**
	 * Compiles the pattern on each call and requires the whole string to match.
	 */
	public static boolean validateEmail(final String email) {
		Pattern pattern = Pattern.compile(PATTERN_EMAIL);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	public void saveInformation(View v){
		// The progress bar is shown at once. Each failing branch hides it again; on success it
		// stays until onFinishedLoading.
		loadingAnim.setVisibility(View.VISIBLE);
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

		if(!cd.isConnectingToInternet()){
			
			Toast.makeText(getApplicationContext(), "No hay conexion a internet", Toast.LENGTH_LONG).show();
			
			loadingAnim.setVisibility(View.GONE);
			
		}else{

			// Splits on single whitespace characters and joins the pieces, so "12 34" becomes
			// "1234".
			String nitNumber = assemblyNumber(nit.getText().toString().trim().split("\\s"));
			String phoneNumber = assemblyNumber(phone.getText().toString().trim().split("\\s"));

			try{	

				// Checks run in this order: empty fields, email format, NIT digits, phone digits.
				// The first failure shows its own toast and stops.
				if(validateFieldsEmpty()){

					if(validateEmail(email.getText().toString())){

						if(nit.getText().toString().matches("[0-9]+")){

							if(phone.getText().toString().matches("[0-9]+")){
								// Disabled so a second tap cannot start another save;
								// onFinishedLoading re-enables it.
								save.setEnabled(false);

								// getBytes("UTF-8") can throw a checked exception, caught below.
								// The flags make the output use '-' and '_' instead of '+' and
								// '/', with no line breaks.
								nameTxt = Base64.encodeToString(fullName.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
								addressTxt = Base64.encodeToString(address.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
								invoiceNameTxt = Base64.encodeToString(invoiceName.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
								emailTxt = Base64.encodeToString(email.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
								passwordTxt = Base64.encodeToString(password.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);

								
								// NIT and phone go as joined digits without encoding, the date as
								// unpadded "year-month-day", and gender as "M" or "F".
								CreateAccountSaver accountSaver = new CreateAccountSaver(this, 
										nameTxt, 
										addressTxt, 
										invoiceNameTxt, 
										nitNumber, 
										phoneNumber, 
										emailTxt, 
										idCity, 
										passwordTxt, 
										date, 
										gender);								
								// The listener is registered before the thread starts, so it is
								// already set when the saver reports completion.
								accountSaver.setFinishedLoadingListener(this);
								new Thread(accountSaver).start();

							}else{

								loadingAnim.setVisibility(View.GONE);
								Toast.makeText(getApplicationContext(), "Por favor introduzca su telefono \n valores numericos y sin espacios", Toast.LENGTH_LONG).show();

							}

						}else{

							loadingAnim.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "Por favor introduzca su NIT \n valores numericos y sin espacios", Toast.LENGTH_LONG).show();

						}

					}else{

						loadingAnim.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "Correo electrónico no válido", Toast.LENGTH_LONG).show();

					}

				}else{	

					loadingAnim.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}

			}catch (Exception e){

			}}

	}



	/**
	 * Concatenates the pieces in order; an empty array yields "".
	 */
	private String assemblyNumber(String[] number) {
		String res = "";
		for (int i = 0; i < number.length; i++) {
			res = res + number[i];
		}
		return res;
	}



	/**
	 * Checks fields in form order and stops at the first missing one, whose name is appended to
	 * message. The birth date also counts as missing when it equals the prompt text "Cuando
	 * naciste?".
	 */
	private boolean validateFieldsEmpty() {
		boolean validate = true;
		message = new StringBuilder();

		if (fullName.getText().toString().isEmpty()) {
			validate = false;
			message.append("nombre");

		}else if(date.equals("") || date.equals("Cuando naciste?")){
			validate = false;
			message.append("fecha de nacimiento");


		}else if (gender.equals("")) {
			validate = false;
			message.append("genero");


		}else if(address.getText().toString().isEmpty()) {
			validate = false;
			message.append("dirección");


		}else if (idCity == null || idCity.equals("-1")) {
			validate = false;
			message.append("ciudad");

		}else if (invoiceName.getText().toString().isEmpty()) {
			validate = false;
			message.append("factura");

		}else if (nit.getText().toString().isEmpty()) {
			validate = false;
			message.append("nit \n Valores numericos y sin espacios");

		}else if (phone.getText().toString().isEmpty()) {
			validate = false;
			message.append("teléfono \n Valores numericos y sin espacios ");


		} else if (email.getText().toString().isEmpty()) {
			validate = false;
			message.append("correo electrónico");

		}

		else if (password.getText().toString().isEmpty()) {
			validate = false;
			message.append("contraseña");

		}

		// The prefix is inserted even when all fields pass, so an empty name gives "Por favor
		// introduzca su nombre".
		message.insert(0, "Por favor introduzca su ");
		return validate;
	}



	/**
	 * Callback from CreateAccountSaver, registered in saveInformation, that restores the form for
	 * another attempt.
	 */
	@Override
	public void onFinishedLoading() {
		loadingAnim.setVisibility(View.GONE);
		save.setEnabled(true);
	}
}
