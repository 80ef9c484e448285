/*
 * Android screen that shows restaurant categories in three tabs under an advertising banner that
 * rotates by itself, and that can ask the user for gender and birthday. onCreate reads the current
 * city from shared preferences and finishes at once if the city is unknown. Otherwise buildList
 * loads the city's ads synchronously and hands them to finishedLoad, which fills the banner pager
 * and starts a Timer whose Swapper task advances it every three seconds. When the user is already
 * configured, a NeedMoreData thread is started, and doWhenLoad can open the profile dialog, whose
 * save button starts a RegisterGenderAndAge thread. onResume rebuilds the banner on every resume
 * except the first, and onPause and onDestroy cancel the timer and dismiss the dialog.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.adapters.AddPageAdapter;
import com.ixrezo.RestaurantesBolivia.async.Decrease_Advertising;
import com.ixrezo.RestaurantesBolivia.async.NeedMoreData;
import com.ixrezo.RestaurantesBolivia.async.RegisterGenderAndAge;
import com.ixrezo.RestaurantesBolivia.collections.AddsCollection;
import com.ixrezo.RestaurantesBolivia.collections.CityCollectionLogin;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryAllCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryDeliveryCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryOpenCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.fragments.SaveGenderAndBirthday;
import com.ixrezo.RestaurantesBolivia.models.Add;
import com.ixrezo.RestaurantesBolivia.models.AddCombo;
import com.ixrezo.RestaurantesBolivia.models.AddImage;
import com.ixrezo.RestaurantesBolivia.models.AddVideo;
import com.ixrezo.RestaurantesBolivia.models.City;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.ixrezo.RestaurantesBolivia.widget.MyPagerAdapter;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RestaurantCategoriesActivity extends FragmentActivity implements
		NeedMoreData.CheckMoreInformation, RegisterGenderAndAge.onFinishedLoading,
		Decrease_Advertising.ExecutorScroll, AddsCollection.DoWhenFinishedLoad {
	
	public static final float SMALL_SCALE = 0.7f;
	public static final float BIG_SCALE = 1.0f;
	/**
	 * Scale factors and their difference, which is about 0.3 because floats are inexact; nothing
	 * in this class reads them.
	 */
	public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
	public static int SIZE_PAGE = 0;
	/**
	 * buildList overwrites this with the number of loaded ads, so after the first load it is not
	 * 5.
	 */
	public static int PAGES = 5;
	public static int LOOPS = 100000;
	public static final String ALL_CATEGORIES_TAG = "ALL_CATEGORIES_TAG";
	public static final String DELIVERY_CATEGORIES_TAG = "DELIVERY_CATEGORIES_TAG";
	public static final String IS_USER_CONFIGURED_YET = "IS_USER_CONFIGURED_YET";
	/**
	 * Fixed when the class is initialised, from the starting values: 5 * 100000 / 2 = 250000.
	 * Later writes to PAGES in buildList don't change it.
	 */
	public static final int FIRST_PAGE = PAGES * LOOPS / 2;
	/**
	 * One of these three codes is sent as the "SHOW_ALL_OR_DELIVERY" extra by the matching
	 * start...RestaurantListActivity method.
	 */
	public static final int OPEN_SHOWING = 3;
	public static final int DELIVERY_SHOWING = 2;
	public static final int ALL_SHOWING = 1;
	public static final String CALL_TO_SERVICE = "CALL_TO_SERVICE";
	public static final String REGISTERED_MORE_DATA = "REGISTERED_MORE_DATA";
	private int selectedSegment;
	/**
	 * Each tag is both the TabSpec tag and the visible label of its tab.
	 */
	private static final String OPEN_SPEC = "Abiertos";
	private static final String DELIVERY_SPEC = "Realizan Envios";
	private static final String ALL_SPEC = "Todos";
	TabHost mTabHost;
	private ActionBar.Tab tab;
	/**
	 * True while the profile dialog built by showCustomDialog exists. It stops a second dialog
	 * from being built and tells onPause and onDestroy that there is one to dismiss.
	 */
	private boolean create;
	/**
	 * Lets the banner listener in addsRefresh count the first ad only once while the current page
	 * hasn't changed.
	 */
	private boolean firstTime;
	private ListFragment<RestaurantCategory> itemListFragment;
	private ListFragment<RestaurantCategory> allListFragment;
	private ListFragment<RestaurantCategory> deliveryListFragment;
	private ListFragment<RestaurantCategory> openListFragment;
	private SharedPreferences config;
	private int currentCityID;
	private boolean call_to_service;
	private boolean configured;
	ViewPager image_slider;
	/**
	 * Banner page seen on the previous onPageScrolled call, so an ad is counted once per page
	 * change and not on every scroll frame.
	 */
	private int lastItem;
	public ViewPager pager;
	Timer timer;
	public MyPagerAdapter adapter;
	private RadioButton male;
	private RadioButton female;
	private Button when_is_your_birthday;
	/**
	 * Picker state. It starts at today with a 0-based month, and onDateSet stores the picked date
	 * in it with a 1-based month.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Today with a 1-based month, used as the upper limit in onDateSet.
	 */
	private int yearAux;
	private int monthAux;
	private int dayAux;
	/**
	 * Filled only by a valid pick, as unpadded year-month-day, so month 3 and day 7 end in "-3-7".
	 * Empty means no birthday yet, and the save button refuses to register.
	 */
	public String date = "";
	public String gender = "";
	private final int DATE_DIALOG_ID = 0;
	/**
	 * Marks the first onResume, which comes right after onCreate has already built the banner, so
	 * that pass is skipped.
	 */
	private boolean first = true;
	private boolean start = false;
	private boolean scrolled;
	private Dialog customDialog = null;
	public int   counter = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_restaurant_category);
		Utils.setFragmentManager(getFragmentManager());
		// A round trip through pxToDp and dpToPx gives roughly 210 px back, with rounding error.
		// With xdpi 320 the ratio is 2.0, so 210 becomes 105 and then 210. With xdpi 450 the ratio
		// is 2.8125, so 210 becomes 75 and then 211.
		int dps = pxToDp(210);
		int pixels = dpToPx(dps);
		ImageView imageview = (ImageView)findViewById(R.id.default_image);
		imageview.getLayoutParams().height=pixels;
		imageview.requestLayout();
		pager = (ViewPager) findViewById(R.id.image_slider_ads);
		ViewTreeObserver vto = findViewById(R.id.top_header).getViewTreeObserver(); 
		// The banner container's height can only be set once the header has been laid out. The
		// listener removes itself after its first call, so it does not run again on each later
		// layout pass.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
				int dps = pxToDp(210);
				int pixels = dpToPx(dps);
				findViewById(R.id.picture_slider_container_ads).getLayoutParams().height=pixels;
				findViewById(R.id.image_slider_ads).getLayoutParams().height=pixels;
				ViewTreeObserver obs = findViewById(R.id.top_header).getViewTreeObserver(); 
				obs.removeGlobalOnLayoutListener(this); }  } ); 
		selectedSegment = 0;
		create = false;
		firstTime = false;
		Calendar calendar_ = Calendar.getInstance();
		year = calendar_.get(Calendar.YEAR);
		month = calendar_.get(Calendar.MONTH);
		day = calendar_.get(Calendar.DAY_OF_MONTH);
		date = "";
		yearAux = year;
		monthAux = month + 1;
		dayAux = day;
		config = getSharedPreferences(getString(R.string.config_access_key),
				MODE_PRIVATE);
		// Unknown or missing ids give a null city here, and the screen closes without building
		// anything.
		currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);
		City currentCity = CityCollectionLogin.getInstance().getCity(
				currentCityID);
		if (currentCity == null) {
			finish();
		} else {
			buildList();
			RestaurantCategoryAllCollection.getInstance().setCurrentCityID(
					currentCity.getCityID());
			RestaurantCategoryDeliveryCollection.getInstance()
					.setCurrentCityID(currentCity.getCityID());
			RestaurantCategoryOpenCollection.getInstance().setCurrentCityID(
					currentCity.getCityID());
			RestaurantCollection.getInstance().setCityID(
					currentCity.getCityID());
			call_to_service = config.getBoolean("CALL_TO_SERVICE", false);
			configured = config.getBoolean(IS_USER_CONFIGURED_YET, false);
			if (configured) {
				NeedMoreData checkInfo = new NeedMoreData(this);
				checkInfo.setListener(this);
				// The check runs on its own thread; its result comes back through the listener set
				// just above.
				new Thread(checkInfo).start();
			}
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			// LocalActivityManager must receive dispatchCreate before tabHost.setup, because each
			// tab's content is a separate activity started from an Intent.
			LocalActivityManager mLocalActivityManager = new LocalActivityManager(
					this, false);
			mLocalActivityManager.dispatchCreate(savedInstanceState);
			tabHost.setup(mLocalActivityManager);
			// Create the tab bar
			TabHost.TabSpec showOpen = tabHost.newTabSpec(OPEN_SPEC);
			showOpen.setIndicator(OPEN_SPEC, getResources().getDrawable(
					R.drawable.icon));
			Intent openIntent = new Intent(this, ShowOpenList.class);
			showOpen.setContent(openIntent);

			TabHost.TabSpec showDelivery = tabHost.newTabSpec(DELIVERY_SPEC);
			showDelivery.setIndicator(DELIVERY_SPEC, getResources().getDrawable(
					R.drawable.icon));
			Intent deliveryIntent = new Intent(this, ShowDeliveryList.class);
			showDelivery.setContent(deliveryIntent);

			TabHost.TabSpec showAll = tabHost.newTabSpec(ALL_SPEC);
			showAll.setIndicator(ALL_SPEC, getResources().getDrawable(
					R.drawable.icon));
			Intent allIntent = new Intent(this, EveryList.class);
			showAll.setContent(allIntent);

			// Add the Views to the TabHost
			tabHost.addTab(showAll);
			tabHost.addTab(showDelivery);
			tabHost.addTab(showOpen);
		}

	}
	
	public int pxToDp(int px) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Uses the physical horizontal dpi (xdpi) divided by DENSITY_DEFAULT (160), not the
	    // display's density bucket, so results follow the real screen.
	    int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return dp;
	}

	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	
	public void buildList() {
		// Relaxes StrictMode on the calling thread, which here is the main thread, so the
		// synchronous refreshInfo below is not blocked by its policy.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		int cityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", 0);
		AddsCollection.getInstance().setCurrentCity(cityID);

		String idMobileUser = config
				.getString("ID_MOBILE_USER_KEY", "-1");
		AddsCollection.getInstance().setFinishedLoading(this);
		AddsCollection.getInstance().setIdMobileUser(
				Integer.valueOf(idMobileUser));
		AddsCollection.getInstance().refreshInfo();
		PAGES = AddsCollection.getInstance().getList().size();
		// The load is synchronous, so the list is complete here. This call reaches the listener
		// that setFinishedLoading was just given, which is this activity's finishedLoad.
		AddsCollection.getInstance().finishedLoading.finishedLoad();
	}
	
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth + 1;
			day = selectedDay;

			// Compares approximate day counts (365-day years, 30-day months) rather than real
			// dates. For example, a pick one day after today in the same month scores exactly 1
			// more and is rejected.
			if ((year * 365 + month * 30 + day) > (yearAux * 365 + monthAux
					* 30 + dayAux)) {
				Toast.makeText(getApplicationContext(),
						"La fecha no puede ser mayor a la actual",
						Toast.LENGTH_LONG).show();

				// A rejected pick clears any earlier valid date, so saving is blocked until a
				// valid date is chosen.
				date = "";

				when_is_your_birthday.setText(R.string.when_does_your_born);

			} else {

				when_is_your_birthday.setText("fecha de nacimiento:  " + year
						+ "-" + month + "-" + day);
				date = year + "-" + month + "-" + day;
			}
		}
	};
	
	@Override
	public void finished() {
		// Dismisses the profile dialog before showing the confirmation, which requires
		// showCustomDialog to have built it already.
		customDialog.dismiss();
		DialogFragment genderAndBirthdaySavedDialog = new SaveGenderAndBirthday();
		genderAndBirthdaySavedDialog.show(getFragmentManager(),
				"SHOPPING_CART_PURCHASED_SUCCESSFULLY");
	}
	
	@Override
	public void doWhenLoad() {
		showCustomDialog();
	}
	public void showDatePicker(View v) {
		showDialog(DATE_DIALOG_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than DATE_DIALOG_ID return null, so no dialog is created for them.
		Dialog dialog = null;

		switch (id) {

		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, datePickerListener, year, month,
					day);
			break;

		}

		return dialog;
	}
	public void showCustomDialog() {

		// Posted to the UI thread because this can be called from a background callback, and views
		// can only be built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped when the activity is finishing, so no window is attached to a closing
				// activity. The create flag ensures one dialog at a time.
				if (!isFinishing() && !create) {
					create = true;
					customDialog = new Dialog(
							RestaurantCategoriesActivity.this,
							R.style.CustomDialogTheme);
					customDialog.setContentView(R.layout.custom_dialog);
					customDialog.show();

					ImageButton close_btn = (ImageButton) customDialog
							.findViewById(R.id.close);

					close_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							customDialog.dismiss();
						}
					});

					when_is_your_birthday = (Button) customDialog
							.findViewById(R.id.when_you_borned);

					
					when_is_your_birthday.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDialog(DATE_DIALOG_ID);
						}
					});

					Button save_information = (Button) customDialog
							.findViewById(R.id.send_information);

					save_information.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Both a valid birthday and a gender are required, and each missing
							// one shows its own toast. Registration runs on a new thread and
							// reports back through setOnFinishedLoading.
							if (!date.equals("")) {
								if (!gender.equals("")) {
									RegisterGenderAndAge register = new RegisterGenderAndAge(
											RestaurantCategoriesActivity.this,
											date, gender);
									register.setOnFinishedLoading(RestaurantCategoriesActivity.this);
									new Thread(register).start();
								} else {
									Toast.makeText(getApplication(),
											"debe seleccionar un género",
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplication(),
										"debe seleccionar una fecha de nacimiento", Toast.LENGTH_LONG)
										.show();
							}
						}
					});

					male = (RadioButton) customDialog.findViewById(R.id.male);

					// The radio buttons are toggled by hand, so exactly one stays checked and
					// gender is "M" or "F".
					male.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							female.setChecked(false);
							male.setChecked(true);
							gender = "M";
						}
					});

					female = (RadioButton) customDialog
							.findViewById(R.id.female);

					female.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							female.setChecked(true);
							male.setChecked(false);
							gender = "F";
						}
					});
				}
			}

		});
	}
	public void showRestaurants(View v) {
		Intent intent = new Intent(this, SearchForProductImprove.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fills the shared application context if nothing has set it yet.
		if (Utils.appContext == null) {
			Utils.appContext = getApplicationContext();
		}
		if(!first){
			// The ad collections are dropped and reloaded from scratch, which also creates a new
			// adapter and a new timer through finishedLoad.
			AddsCollection.getInstance().destroyCollections();
			buildList(); 
			if (configured) {
				NeedMoreData checkInfo = new NeedMoreData(this);
				checkInfo.setListener(this);
				new Thread(checkInfo).start();
			}		
		} else{
			first = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The timer is cancelled and the pager state dropped, so no Swapper tick touches this pager
		// again.
		if (timer != null) {
		timer.cancel();
		pager = null;
			adapter = null;
			counter = 0;
		}
		// Dismisses the dialog so it does not outlive the paused window. Resetting create lets a
		// later doWhenLoad build a new one.
		if(create){
			customDialog.dismiss();
		}
		create = false;		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
		timer.cancel();
		pager = null;
			adapter = null;
			counter = 0;
		}
		if(create){
			customDialog.dismiss();
		}
		create = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returns true for every key, so no key reaches the default handling; only Back does
		// anything, and it finishes the activity.
		return true;
	}

	
	@Override
	public void doWhenScroll() {
		scrolled = false;
	}

	public void startAllRestaurantListActivity(int position) {
		// Clears the finder flag in Utils before opening the list, just as the other two start
		// methods do.
		Utils.setFinderRestaurant(false);
		// get throws if position is outside the list, while a null entry is skipped silently. The
		// two methods below follow the same pattern with their own collections and codes.
		RestaurantCategory restaurantCategory = RestaurantCategoryAllCollection
				.getInstance().getList().get(position);
		if (restaurantCategory != null) {
			int idRestaurantCategory = restaurantCategory
					.getRestaurantCategoryID();
			Intent intent = new Intent(this, RestaurantListActivity.class);
			intent.putExtra("ID_CATEGORY_TO_SHOW", idRestaurantCategory);
			intent.putExtra("SHOW_ALL_OR_DELIVERY", ALL_SHOWING);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	public void startDeliveryRestaurantListActivity(int position) {
		Utils.setFinderRestaurant(false);
		RestaurantCategory restaurantCategory = RestaurantCategoryDeliveryCollection
				.getInstance().getList().get(position);
		if (restaurantCategory != null) {
			int idRestaurantCategory = restaurantCategory
					.getRestaurantCategoryID();
			Intent intent = new Intent(this, RestaurantListActivity.class);
			intent.putExtra("ID_CATEGORY_TO_SHOW", idRestaurantCategory);
			intent.putExtra("SHOW_ALL_OR_DELIVERY", DELIVERY_SHOWING);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	public void startOpenRestaurantListActivity(int position) {
		Utils.setFinderRestaurant(false);
		RestaurantCategory restaurantCategory = RestaurantCategoryOpenCollection
				.getInstance().getList().get(position);
		if (restaurantCategory != null) {
			int idRestaurantCategory = restaurantCategory
					.getRestaurantCategoryID();
			Intent intent = new Intent(this, RestaurantListActivity.class);
			intent.putExtra("ID_CATEGORY_TO_SHOW", idRestaurantCategory);
			intent.putExtra("SHOW_ALL_OR_DELIVERY", OPEN_SHOWING);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}
	/**
	 * Alternative banner loader that fills the image_slider pager with an AddPageAdapter and
	 * counts each ad as it comes into view.
	 */
	private class addsRefresh implements Runnable {
		public addsRefresh(){
		}
			@Override
			public void run() {
				 runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FrameLayout pictureSlider = (FrameLayout)findViewById(R.id.picture_slider_container);
							pictureSlider.setVisibility(View.VISIBLE);
							ImageView defaultImage = (ImageView)findViewById(R.id.default_image);
							defaultImage.setVisibility(View.GONE);
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
									.permitAll().build();
							// Loads the ads synchronously on the UI thread, which needs the same
							// relaxed StrictMode policy as buildList.
							StrictMode.setThreadPolicy(policy);
							String idMobileUser = config
									.getString("ID_MOBILE_USER_KEY", "null");
							AddsCollection.getInstance().setCurrentCity(
									currentCityID);
							// The "null" default means no user id is stored, and then no user id
							// is passed to the collection.
							if (!idMobileUser.equals("null")) {
								AddsCollection.getInstance().setIdMobileUser(
										Integer.valueOf(idMobileUser));
							}
							AddsCollection.getInstance().refreshInfo();
							final ArrayList<Add> adds = AddsCollection
									.getInstance().getList();

							image_slider = (ViewPager) findViewById(R.id.image_slider);
							image_slider.setAdapter(new AddPageAdapter(
									RestaurantCategoriesActivity.this, adds));
							image_slider.setCurrentItem(0, true);
							// With no ads, the fallback banner is loaded into the default image
							// and the slider stays hidden.
							if(adds.size()==0){
								defaultImage.setVisibility(View.VISIBLE);
								pictureSlider.setVisibility(View.GONE);
								Picasso.with(RestaurantCategoriesActivity.this)
										.load(R.drawable.defaultbanner).fit()
										.centerCrop().into(defaultImage);														
							}
							CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.image_progress_indicator);
							mIndicator.setFillColor(Color.RED);
							mIndicator
									.setViewPager(image_slider);

							mIndicator.setSnap(true);
							mIndicator
									.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

										@Override
										public void onPageScrolled(
												int position,
												float positionOffset,
												int positionOffsetPixels) {
											int pos = image_slider
													.getCurrentItem();
											// onPageScrolled fires on every scroll frame.
											// Comparing with lastItem starts a
											// Decrease_Advertising thread only when the current
											// page differs from the previous call, for video,
											// image and combo ads alike.
											if (pos != lastItem) {
												if (adds.get(pos) != null
														&& adds.get(pos) instanceof AddVideo) {
													Decrease_Advertising decrease_advertising = new Decrease_Advertising(
															((AddVideo) adds
																	.get(pos))
																	.getId());
													decrease_advertising.setListener(RestaurantCategoriesActivity.this);
													new Thread(
															decrease_advertising)
															.start();

												} else if (adds.get(pos) != null
														&& adds.get(pos) instanceof AddImage) {
													Decrease_Advertising decrease_advertising = new Decrease_Advertising(
															((AddImage) adds
																	.get(pos))
																	.getId());
													decrease_advertising.setListener(RestaurantCategoriesActivity.this);
													new Thread(
															decrease_advertising)
															.start();

												} else if (adds.get(pos) != null
														&& adds.get(pos) instanceof AddCombo) {
													Decrease_Advertising decrease_advertising = new Decrease_Advertising(
															((AddCombo) adds
																	.get(pos))
																	.getId());
													decrease_advertising.setListener(RestaurantCategoriesActivity.this);
													new Thread(
															decrease_advertising)
															.start();

												}
											} else {
												// When the page has not changed, firstTime lets the
												// first displayed ad be counted once as well.
												if (!firstTime
														&& adds.get(pos) instanceof AddVideo) {
													firstTime = true;
													Decrease_Advertising decrease_advertising = new Decrease_Advertising(
															((AddVideo) adds
																	.get(pos))
																	.getId());
													decrease_advertising.setListener(RestaurantCategoriesActivity.this);
													new Thread(
															decrease_advertising)
															.start();

												} else if (!firstTime
														&& adds.get(pos) instanceof AddImage) {
													firstTime = true;
													Decrease_Advertising decrease_advertising = new Decrease_Advertising(
															((AddImage) adds
																	.get(pos))
																	.getId());
													decrease_advertising.setListener(RestaurantCategoriesActivity.this);
													new Thread(
															decrease_advertising)
															.start();

												} else if (!firstTime
														&& adds.get(pos) instanceof AddCombo) {
													firstTime = true;
													Decrease_Advertising decrease_advertising = new Decrease_Advertising(
															((AddCombo) adds
																	.get(pos))
																	.getId());
													decrease_advertising.setListener(RestaurantCategoriesActivity.this);
													new Thread(
															decrease_advertising)
															.start();

												}
											}
											lastItem = image_slider
													.getCurrentItem();
										}

										@Override
										public void onPageScrollStateChanged(
												int state) {						
										}

										@Override
										public void onPageSelected(int position) {
										}
									});
						}
					});
			}
		}

	@Override
	public void finishedLoad() {
		// Reached from buildList, which runs on the main thread, so these views are changed
		// directly before the posted work.
		final FrameLayout pictureSlider = (FrameLayout) findViewById(R.id.picture_slider_container_ads);
		pictureSlider.setVisibility(View.VISIBLE);
		final ImageView defaultImage = (ImageView) findViewById(R.id.default_image);
		pager = (ViewPager) findViewById(R.id.image_slider_ads);
		defaultImage.setVisibility(View.GONE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty list shows the fallback banner and starts no timer.
					if (AddsCollection.getInstance() != null && AddsCollection.getInstance().getList().size()>0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs as a second post to the UI queue, so the adapter is
								// attached after this outer runnable returns, while the timer
								// below is already scheduled.
								adapter = new MyPagerAdapter(
										RestaurantCategoriesActivity.this,
										AddsCollection.getInstance().getList());
								if(adapter==null){
									
								}
								if(pager==null){
									
								}
								pager.setAdapter(adapter);
								// Keeps one page on each side of the current one in memory.
								pager.setOffscreenPageLimit(1);
							}
						});
						timer = new Timer();
						// Swapper fires immediately (0 ms delay) and then every 3000 ms. Each tick
						// moves the pager one page further, so after 10 ticks it is asked for page
						// 10.
						timer.scheduleAtFixedRate(new Swapper(),
								0L,
								3000L);
					} else {
						defaultImage.setVisibility(View.VISIBLE);
						pictureSlider.setVisibility(View.GONE);
						Picasso.with(RestaurantCategoriesActivity.this)
								.load(R.drawable.defaultbanner).fit().centerCrop()
								.into(defaultImage);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Timer task that runs on the Timer's background thread and posts each page change to the UI
	 * thread, because the pager may only be changed there.
	 */
	public class Swapper extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					try{
						// counter only grows here. It goes back to 0 only in onPause or onDestroy,
						// when a timer exists.
						counter++;
						// Any exception thrown here, for example when the pager is no longer set,
						// is caught, and the catch closes the screen.
						pager.setCurrentItem(counter);
					} catch(Exception e){
						finish();
					}
				}
			});
		}
	}
}
