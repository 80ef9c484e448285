/*
 * Shows one restaurant's details. It looks the restaurant up by the ID in the launching intent, in
 * the search results or the main collection, and falls back to favorites. It then fills the name,
 * open state, phone and cell controls, up to four schedule rows, address and descriptions. It also
 * starts background work for the open check, the picture URL refresh that feeds the image slider,
 * and the viewed report. Button handlers dial numbers, add a favorite, and open the map, menu or
 * reservation screens. Facebook sharing runs from shareToSocialNetwork, which builds the caption,
 * to postToFacebook, which may first request publish permissions and resume in
 * onSessionStateChange, and then to onCompleted; lifecycle overrides forward to uiHelper.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ixrezo.RestaurantesBolivia.adapters.RestaurantImagePagerAdapter;
import com.ixrezo.RestaurantesBolivia.async.CheckOpen;
import com.ixrezo.RestaurantesBolivia.async.FavoriteAdder;
import com.ixrezo.RestaurantesBolivia.async.FavoriteRemover;
import com.ixrezo.RestaurantesBolivia.async.RestaurantViewedSender;
import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantFinderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.PostToFacebookConfirmationDialog;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Displays a detailed view of a single Restaurant
 * 
 * 
 */
public class RestaurantDetailActivity extends Activity implements
		FavoriteAdder.FavoriteAddedListener,
		FavoriteRemover.FavoriteRemovedListener, Request.Callback, PostToFacebookConfirmationDialog.FacebookPoster, CheckOpen.CheckerOpenListener {
	/**
	 * Intent extra key for the restaurant ID; the non-search path and the favorites fallback in
	 * onCreate both read it, and showMenu passes it on to the categories screen.
	 */
	public static final String ID_RESTAURANT_TO_SHOW = "ID_RESTAURANT_TO_SHOW";
	/**
	 * Preference key read in onCreate; when it is false or absent, the share button is hidden.
	 */
	public static final String IS_LOGGED_WITH_FACEBOOK = "IS_LOGGED_WITH_FACEBOOK";
	/**
	 * Bundle key that carries pendingPublishReauthorization across recreation; onSaveInstanceState
	 * writes it and onCreate reads it back.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Set by postToFacebook when it has to ask for publish permissions; onSessionStateChange
	 * clears it and retries the post once the session reports an updated token.
	 */
	private boolean pendingPublishReauthorization = false;
	private ImageButton shareToFacebook;
	private TextView firstSchedule;
	private TextView secondSchedule;
	private TextView thirdSchedule;
	private TextView fourthSchedule;
	private TextView notAttention;
	private View firstSeparator;
	private View secondSeparator;
	private View thirdSeparator;
	private View thirdSeparatorA;
	private Button callPhone;
	private Button callCell;
	private TextView phoneLbl;
	private TextView cellLbl;
	private TextView phoneTxt;
	private TextView cellTxt;
	/**
	 * numberPhone is assigned again from getPhone near the end of onCreate, so for a loaded
	 * restaurant it holds an empty string rather than null when no phone is listed.
	 */
	private String numberPhone;
	private String numberCell;
	/**
	 * Built by shareToSocialNetwork and read later in onBitmapLoaded, so it must be set before
	 * postToFacebook uploads.
	 */
	private String facebookUploadMessage;
	private Target shareTarget; // Picasso holds its target weakly: kept here while the picture to share loads
	private RelativeLayout bar_restaurante;
	private Button state;
	private TextView restaurantName;
	/**
	 * Every entry must already be granted, as checked by isSubsetOf, before postToFacebook
	 * uploads; otherwise the whole list is requested.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList(
			"publish_actions", "publish_stream");
	/**
	 * Created in onCreate, so every lifecycle override that calls it depends on onCreate having
	 * run first.
	 */
	private UiLifecycleHelper uiHelper;
	private ImageButton makereservation;
	private int idRestaurant;
	private static final String POST_TO_FACEBOOK_CONFIRMATION_DIALOG = "POST_TO_FACEBOOK_CONFIRMATION_DIALOG";
	/**
	 * Passed to uiHelper, which reports session changes here; each change goes to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Gets displayed when the user taps on the add to favorite button
	 */
	private Toast toast;
	/**
	 * Used by the favorite callbacks, makeReservation and sharing, while restaurantOnDisplay
	 * drives the displayed fields, menu and calls; onCreate may load the two from different
	 * collections.
	 */
	private Restaurant restaurantToShow;
    /**
     * Package-private and read from the inner Runnables, which run after onCreate has assigned it.
     */
    Restaurant restaurantOnDisplay;

	/**
	 * The order matters: views are bound, the restaurant is chosen, fields are filled and uiHelper
	 * is created, and only then is an unknown ID handled by finish. That way every null-guarded
	 * step has already run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.detail_restaurant_improve);
			
			bar_restaurante = (RelativeLayout) findViewById(R.id.barCity);
			shareToFacebook = (ImageButton) findViewById(R.id.shareToFacebook);
			firstSchedule = (TextView) findViewById(R.id.lblRestaurantFirstSchedule);
	        secondSchedule = (TextView) findViewById(R.id.lblRestaurantSecondSchedule);
	        thirdSchedule = (TextView) findViewById(R.id.lblRestaurantThirdSchedule);
	        fourthSchedule = (TextView) findViewById(R.id.lblRestaurantFourthSchedule);
	        notAttention = (TextView) findViewById(R.id.notAttention);
	        firstSeparator = findViewById(R.id.firstSeparatorVertical);
			secondSeparator = findViewById(R.id.SecondSeparatorVertical);
			thirdSeparator = findViewById(R.id.ThirdSeparatorVertical);
			thirdSeparatorA = findViewById(R.id.SecondSeparatorVerticalPhonesA);
			callPhone = (Button) findViewById(R.id.callToPhoneNumber);
			callCell = (Button) findViewById(R.id.callToCellNumber);
			phoneLbl = (TextView) findViewById(R.id.lblRestaurantPhoneNumber);
			cellLbl = (TextView) findViewById(R.id.lblRestaurantCellNumber);
			phoneTxt = (TextView) findViewById(R.id.txtRestaurantPhones);
			cellTxt = (TextView) findViewById(R.id.txtRestaurantCellNumber);
			state = (Button) findViewById(R.id.btonstate);
			
			/**
			 * ESCONDER BOTON SI NO SE INICIO SESION CON FACEBOOK
			 */
			SharedPreferences configf = getSharedPreferences(
	    			getString(R.string.config_access_key),
	    			Context.MODE_PRIVATE);
			boolean isLoggedIn = configf.getBoolean(IS_LOGGED_WITH_FACEBOOK, false);
			
			// The share button stays visible only when both the Utils login flag and the stored
			// preference are true.
			if((Utils.getLoginWithFacebook())==false){
				shareToFacebook.setVisibility(View.GONE);
			}
			
			if (isLoggedIn==false) {
				shareToFacebook.setVisibility(View.GONE);
			}
		    
			// An alpha of 128 out of 255 draws the bar background at about half opacity.
			bar_restaurante.getBackground().setAlpha(128);
			
	        restaurantName = (TextView) findViewById(R.id.name_city_detail_restaurante);
	        
	        // Search results are keyed by the "ID_PRODUCT_TO_SHOW" extra and everything else by
	        // ID_RESTAURANT_TO_SHOW; a missing extra yields -1.
	        if(Utils.finderRestaurant) {
	        	
	        	this.idRestaurant = getIntent().getIntExtra(
	        			"ID_PRODUCT_TO_SHOW", -1);
	        	
	        	restaurantOnDisplay =
	        			RestaurantFinderCollection.getInstance().getRestaurant(idRestaurant);
	        	
	        }else {
	        	
	        	this.idRestaurant = getIntent().getIntExtra(
	        			RestaurantDetailActivity.ID_RESTAURANT_TO_SHOW, -1);
	        	
	        	restaurantOnDisplay =
	        			RestaurantCollection.getInstance().getRestaurant(idRestaurant);
	        	
	        }
	        
	        // This fallback always rereads ID_RESTAURANT_TO_SHOW and overwrites idRestaurant,
	        // which showInMap sends later.
	        if(restaurantOnDisplay==null) {
        		
	        	this.idRestaurant = getIntent().getIntExtra(
	        			RestaurantDetailActivity.ID_RESTAURANT_TO_SHOW, -1);
	        	
	        	restaurantOnDisplay =
	        			FavoriteCollection.getInstance().getRestaurant(idRestaurant);
	        	
        	}
	        
	        this.restaurantToShow =   restaurantOnDisplay;
			
		    // CheckOpen runs on its own thread and reports back through doWhenLoad. That later
		    // replaces the open/closed state set just below. An unknown ID leaves restaurantOnDisplay
		    // null; each use below is guarded until the check that shows the invalid-restaurant message.
		    if (restaurantOnDisplay!=null) {
			CheckOpen check = new CheckOpen(String.valueOf(restaurantOnDisplay.getRestaurantID()));
			check.setListener(this);
			(new Thread(check)).start();
		    }
		    
		    if (restaurantOnDisplay!=null) {
			restaurantName.setText(restaurantOnDisplay.getRestaurantName());
		    }
		    
		    // This first image comes from the restaurant's own getOpen; a null restaurant shows
		    // closed.
		    if (restaurantOnDisplay!=null && restaurantOnDisplay.getOpen("" + restaurantOnDisplay.getRestaurantID())==true) {
				state.setBackgroundResource(R.drawable.state_open);
				
			}
			else{
				state.setBackgroundResource(R.drawable.state_close);
			}
		    
		    // There are four layouts depending on which of phone and cell are empty strings. With
		    // both set, both rows show. With only a phone, the cell row becomes INVISIBLE and
		    // keeps its space. With only a cell, the cell views move into the phone column and the
		    // phone views become GONE. With neither, all six views are hidden. getPhone and
		    // getCell must be non-null because equals is called on them.
		    if (restaurantOnDisplay!=null && !restaurantOnDisplay.getPhone().equals("") && !restaurantOnDisplay.getCell().equals("")) {
		    	this.numberPhone = restaurantOnDisplay.getPhone();
		    	this.numberCell = restaurantOnDisplay.getCell();
			     phoneTxt.setText(restaurantOnDisplay.getPhone());
			     cellTxt.setText(restaurantOnDisplay.getCell());
			
			}else if(restaurantOnDisplay!=null && !restaurantOnDisplay.getPhone().equals("") && restaurantOnDisplay.getCell().equals("")) {
				
				phoneTxt.setText(restaurantOnDisplay.getPhone());
				this.numberPhone = restaurantOnDisplay.getPhone();
				callCell.setVisibility(View.INVISIBLE);
				cellTxt.setVisibility(View.INVISIBLE);
				cellLbl.setVisibility(View.INVISIBLE);
				thirdSeparatorA.setVisibility(View.INVISIBLE);
		    
			}else if (restaurantOnDisplay!=null && restaurantOnDisplay.getPhone().equals("") && !restaurantOnDisplay.getCell().equals("")) {
				
				// The cell label, text and button are re-anchored RIGHT_OF the phone-column
				// separators so they take the place left when the phone views go GONE below.
				RelativeLayout.LayoutParams paramsCell = (RelativeLayout.LayoutParams) cellTxt.getLayoutParams();
				paramsCell.addRule(RelativeLayout.RIGHT_OF, R.id.SecondSeparatorVerticalPhones);
				
				RelativeLayout.LayoutParams paramsCellLbl = (RelativeLayout.LayoutParams) cellLbl.getLayoutParams();
				paramsCellLbl.addRule(RelativeLayout.RIGHT_OF, R.id.SecondSeparatorVerticalPhones);
				
				RelativeLayout.LayoutParams paramsCellPhone = (RelativeLayout.LayoutParams) callCell.getLayoutParams();
				paramsCellPhone.addRule(RelativeLayout.RIGHT_OF, R.id.SecondSeparatorVerticalPhonesA);
				callPhone.setVisibility(View.GONE);
				phoneTxt.setVisibility(View.GONE);
				phoneLbl.setVisibility(View.GONE);
				this.numberCell = restaurantOnDisplay.getCell();
				cellTxt.setText(numberCell);
				
			}else {
				callCell.setVisibility(View.INVISIBLE);
				callPhone.setVisibility(View.INVISIBLE);
				phoneLbl.setVisibility(View.INVISIBLE);
				phoneTxt.setVisibility(View.INVISIBLE);
				cellLbl.setVisibility(View.INVISIBLE);
				cellTxt.setVisibility(View.INVISIBLE);
		    }
			
			
			// Up to four schedule entries are shown; with more, the first four fill the four views.
			if(restaurantOnDisplay!=null && !restaurantOnDisplay.getHourAttention().isEmpty()){
				
				if(restaurantOnDisplay.getHourAttention().size() == 1){
					firstSchedule.setText(restaurantOnDisplay.getHourAttention().get(0));
					secondSchedule.setVisibility(View.GONE);
					thirdSchedule.setVisibility(View.GONE);
					fourthSchedule.setVisibility(View.GONE);
					firstSeparator.setVisibility(View.GONE);
					secondSeparator.setVisibility(View.GONE);
					thirdSeparator.setVisibility(View.GONE);
				}else if(restaurantOnDisplay.getHourAttention().size() == 2){
					firstSchedule.setText(restaurantOnDisplay.getHourAttention().get(0));
					secondSchedule.setText(restaurantOnDisplay.getHourAttention().get(1));
					thirdSchedule.setVisibility(View.GONE);
					fourthSchedule.setVisibility(View.GONE);
					secondSeparator.setVisibility(View.GONE);
					thirdSeparator.setVisibility(View.GONE);
				}else if(restaurantOnDisplay.getHourAttention().size() == 3){
					firstSchedule.setText(restaurantOnDisplay.getHourAttention().get(0));
					secondSchedule.setText(restaurantOnDisplay.getHourAttention().get(1));
					thirdSchedule.setText(restaurantOnDisplay.getHourAttention().get(2));
					thirdSeparator.setVisibility(View.GONE);
					fourthSchedule.setVisibility(View.GONE);
				}else if(restaurantOnDisplay.getHourAttention().size() >= 4){
					firstSchedule.setText(restaurantOnDisplay.getHourAttention().get(0));
					secondSchedule.setText(restaurantOnDisplay.getHourAttention().get(1));
					thirdSchedule.setText(restaurantOnDisplay.getHourAttention().get(2));
					fourthSchedule.setText(restaurantOnDisplay.getHourAttention().get(3));
				}
				
			}else{
				notAttention.setVisibility(View.VISIBLE);
				firstSchedule.setVisibility(View.GONE);
				secondSchedule.setVisibility(View.GONE);
				thirdSchedule.setVisibility(View.GONE);
				fourthSchedule.setVisibility(View.GONE);
				firstSeparator.setVisibility(View.GONE);
				secondSeparator.setVisibility(View.GONE);
				thirdSeparator.setVisibility(View.GONE);
			}
			
			/**
			 * AJUSTAR EL ALTO DEL IMAGE_SLIDER A 48/64 DEL ANCHO DE PANTALLA
			 */
			ViewTreeObserver vto = findViewById(R.id.restaurantBar).getViewTreeObserver();
			// The listener runs after the first layout pass, when the window metrics are usable,
			// and removes itself so it sizes the slider only once.
			vto.addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
						
							findViewById(R.id.restaurantBar).getHeight();
							
							DisplayMetrics metrics = new DisplayMetrics();
							getWindowManager().getDefaultDisplay().getMetrics(metrics);
							
							int fullWidth = metrics.widthPixels;

							// Multiplying before dividing keeps integer precision: a width of 1080
							// px gives 1080*48 = 51840, and 51840/64 = 810 px, whereas 48/64 alone
							// would evaluate to 0.
							findViewById(R.id.picture_slider_container).getLayoutParams().height   = 
									fullWidth*48/64;
							ViewTreeObserver obs = findViewById(R.id.restaurantBar).getViewTreeObserver();
							
							obs.removeGlobalOnLayoutListener(this);
							
						}
					});
		// Restoring the flag lets a permission request that was in flight when the activity was
		// recreated still lead to the post once the token updates.
		if (savedInstanceState != null) {
			 pendingPublishReauthorization =
			 savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		}

		// The helper receives the saved state so the Facebook session state survives recreation
		// along with the flag above.
		uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
        // This overwrites the value set from restaurantOnDisplay; when only favorites held the
        // restaurant, it falls back to that one.
        if(Utils.finderRestaurant){
        	restaurantToShow = RestaurantFinderCollection.getInstance().getRestaurant(
        			idRestaurant);
        }else if(!Utils.finderRestaurant) {
        	restaurantToShow = RestaurantCollection.getInstance().getRestaurant(
    				getIntent().getIntExtra(ID_RESTAURANT_TO_SHOW, -1));
        }
        if(restaurantToShow == null) {
        	restaurantToShow = restaurantOnDisplay;
        }
        
		if (restaurantOnDisplay!=null) numberPhone = restaurantOnDisplay.getPhone();

		// finish does not stop onCreate, so the else branch is what keeps the rest of the setup
		// from dereferencing a null restaurant; CheckOpen was also skipped for that case.
		if (restaurantOnDisplay == null) {
			// Restaurant ID is invalid
			Toast.makeText(this, R.string.invalid_restaurant, Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {
			
		/**
		 * ACTUALIZAR URL'S DE LAS IMAGENES
		 */
		(new Thread(new RestaurantPictureURLRefresher())).start();
		
		/**
		 * MOSTRAR INFORMACION EN OBJETOS DE LA VISTA
		 */
		  TextView txtRestaurantAddress = (TextView) findViewById(R.id.txtRestaurantAddress);
          // The refresher above runs on its own thread while these fields are filled.
          TextView txtLongRestaurantDescription = (TextView) findViewById(R.id.txtLongRestaurantDescription);
          TextView txtWhoWeAre = (TextView) findViewById(R.id.txtWhoWeAre);
          ImageButton btnToggleFavorite = (ImageButton) findViewById(R.id.btnToggleFavorite);
          SharedPreferences config = getSharedPreferences(
					this.getString(R.string.config_access_key),
					Context.MODE_PRIVATE);
		 config.getString(
				 "com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "");
          
          
          
          // The reservation button is looked up and disabled only when reservations are
          // unsupported; otherwise makereservation stays null.
          if (restaurantOnDisplay.supportsReservations() == false) {
        		makereservation = (ImageButton) findViewById(R.id.btMakeReservation);
        		makereservation.setImageResource(R.drawable.make_reservation_unpressed);
        		makereservation.setEnabled(false);
        	}
          
          // The icon mirrors the stored flag; doWhenFavoriteAdded switches it to pressed after a
          // successful add.
          if (restaurantOnDisplay.isFavorite() == true) {
        		btnToggleFavorite.setImageResource(R.drawable.add_to_favorite_pressed);
        	} else {
        		btnToggleFavorite.setImageResource(R.drawable.add_to_favorite_unpressed);
        	}
          
          txtRestaurantAddress.setText(restaurantOnDisplay.getAddress());
          txtLongRestaurantDescription.setText(restaurantOnDisplay.getDescription());
          txtWhoWeAre.setText(restaurantOnDisplay.getWhoWeAre());
          
          // This runs once per onCreate, so a recreated activity sends another view report.
          new Thread(new RestaurantViewedSender(this, restaurantOnDisplay.getRestaurantID())).start();
          
      } 
		
	}
	
	/**
	 * This may be called from CheckOpen's worker thread. ShowButton posts the view change to the
	 * UI thread.
	 */
	@Override
	public void doWhenLoad() {
		// The extra thread only posts to the UI thread, so ShowButton's view change works
		// whichever thread CheckOpen calls from.
		new Thread(new ShowButton()).start();	
	}

	/**
	 * ACTION_CALL places the call straight away and needs the CALL_PHONE permission; for example,
	 * a numberPhone of 4441234 becomes the URI tel:4441234.
	 */
	public void callNumber(View view){
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:"+numberPhone));
		startActivity(callIntent);
	}
	/**
	 * Dials numberCell, which onCreate sets only when the restaurant lists a cell number.
	 */
	public void callCell(View view){
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:"+numberCell));
		startActivity(callIntent);
		
	}
	
	/**
	 * Adds the current restaurant to the user's favorites. Gets
	 * called when the user taps on the add to favorite button.
	 * 
	 * @param view
	 */
	public void toggleFavorite(View view) {
		// This only ever adds: when the restaurant is already a favorite it just shows a message.
		// Storing the toast in the field is what lets the later callbacks act, since they require
		// it to be non-null.
		if (restaurantOnDisplay != null) {
			if (restaurantOnDisplay.isFavorite() == false) {

				toast = Toast.makeText(this,
						this.getString(R.string.adding_to_favorites),
						Toast.LENGTH_LONG);
				toast.show();

				// FavoriteAdder runs on its own thread and reports success through
				// doWhenFavoriteAdded, which this activity implements.
				new Thread(new FavoriteAdder(this,
						restaurantOnDisplay.getRestaurantID(), this)).start();

			} else {
				toast = Toast.makeText(this,
						this.getString(R.string.you_have_this_favorite),
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	/**
	 * Opens the LocatorActivity for the current restaurant. Gets called
	 * when the user taps on the show in map button
	 * 
	 * @param view
	 */
	public void showInMap(View view) {
		
		// The filter flag is cleared first, and then idRestaurant is passed under the
		// "idRestaurante" key.
		Utils.setFilterByRestaurante(false);
		
		Intent intent = new Intent(this, LocatorActivity.class);
		intent.putExtra("idRestaurante", idRestaurant);
		startActivity(intent);
	}

	
	/**
	 * Gets called when the restaurant was successfully added to favorites.
	 */
	@Override
	public void doWhenFavoriteAdded() {
		// Setting the model flag makes a later tap report that the restaurant is already a
		// favorite; the null checks cover a callback arriving without toggleFavorite having run or
		// with no restaurant loaded.
		if (toast != null && restaurantToShow != null) {
			restaurantToShow.setFavorite(true);
			ImageButton favoriteButton = (ImageButton) findViewById(R.id.btnToggleFavorite);
			if (favoriteButton != null) {
				favoriteButton
						.setImageResource(R.drawable.add_to_favorite_pressed);
			}
		}
	}

	/**
	 * Gets called when the restaurant was successfully removed from favorites
	 */
	@Override
	public void doWhenFavoriteRemoved() {
		// Mirrors the add callback: it clears the model flag and restores the unpressed icon.
		if (toast != null && restaurantToShow != null) {
			restaurantToShow.setFavorite(false);
			ImageButton favoriteButton = (ImageButton) findViewById(R.id.btnToggleFavorite);
			if (favoriteButton != null) {
				favoriteButton
						.setImageResource(R.drawable.add_to_favorite_unpressed);
			}
		}
	}

	/**
	 * Shows a list of all the products associated with the current restaurant.
	 * 
	 * @param view
	 */
	public void showMenu(View view) {
		// Clears the configuration flag before opening the categories screen, which gets the
		// restaurant ID under ID_RESTAURANT_TO_SHOW.
		Utils.setComesFromConfiguration(false);
		Intent intent = new Intent(this, ProductCategoriesActivity.class);
		intent.putExtra(ID_RESTAURANT_TO_SHOW,
				restaurantOnDisplay.getRestaurantID());
		this.startActivity(intent);
		/*
		 * Light animation for when the menu shows up
		 */
		this.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/**
	 * Sends restaurantToShow's ID under "ID_RESTAURANT_TO_RESERVE"; onCreate disables this button
	 * when reservations are unsupported.
	 */
	public void makeReservation(View view) {
		Intent intent = new Intent(this, MakeReservationActivity.class);

		intent.putExtra("ID_RESTAURANT_TO_RESERVE",
				restaurantToShow.getRestaurantID());

		startActivity(intent);

		/*
		 * Light animation for when the reservation screen shows up
		 */
		this.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	public void shareToSocialNetwork(View view) {
		
		// When no cached session can be opened, the user sees a message and is logged out instead
		// of getting the dialog.
		Session session = Session.openActiveSessionFromCache(getApplicationContext());
		
		if(session==null) {
			Toast.makeText(RestaurantDetailActivity.this,
					R.string.invalid_facebook_session, Toast.LENGTH_SHORT).show();
			
			Utils.logout(RestaurantDetailActivity.this);
		}else {

		SharedPreferences config = getSharedPreferences(
				this.getString(R.string.config_access_key),
				Context.MODE_PRIVATE);
		StringBuilder facebookShareMessageBuilder = new StringBuilder();
		// The caption reads: full name, the shared text, the quoted restaurant name, the via text,
		// the quoted app title and app words, and then the base URL. When the name preference is
		// missing, the caption starts with a space.
		facebookShareMessageBuilder.append(config.getString("FULL_NAME_MOBILE_USER_KEY", ""))
        .append(" ")
        .append(this.getString(R.string.shared))
        .append(" \"")
        .append(restaurantToShow.getRestaurantName())
        .append("\" ")
        .append(this.getString(R.string.via))
        .append(" \"")
        .append(this.getString(R.string.app_title))
        .append(" ")
        .append(this.getString(R.string.app))
        .append("\" ")
        .append(this.getString(R.string.base_url_to_display));
		facebookUploadMessage = facebookShareMessageBuilder.toString();
		// The dialog shows the caption; confirming it leads to postToFacebook, the FacebookPoster
		// method this activity implements.
		PostToFacebookConfirmationDialog dialog = new PostToFacebookConfirmationDialog(facebookUploadMessage);
		dialog.show(getFragmentManager(), POST_TO_FACEBOOK_CONFIRMATION_DIALOG);
		}
	}

	
	@Override
	public void postToFacebook() {
		// Uses the session that is already active; when there is none, the method does nothing.
		Session session = Session.getActiveSession();

		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// For example, with only publish_actions granted, publish_stream is missing, so the
			// flag is set and permissions are requested; the post then resumes in
			// onSessionStateChange.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
			}else {

				Toast.makeText(this, R.string.sharing_to_facebook, 
						Toast.LENGTH_SHORT).show();

				// The picture shared is the slider page on screen: getCurrentItem selects which
				// picture URL Picasso loads.
				ViewPager image_slider = (ViewPager) findViewById(R.id.image_slider);

				if (image_slider != null) {
					Picasso.with(this)
							.load(restaurantToShow.getPictureURL(image_slider
									.getCurrentItem()))
							.into(shareTarget = new Target() {

								@Override
								public void onBitmapFailed(
										Drawable drawable) {
									Toast.makeText(RestaurantDetailActivity.this
											,R.string.facebook_post_error, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onBitmapLoaded(Bitmap bm,
										Picasso.LoadedFrom loadedFrom) {
									// The upload uses the active session and reports to
									// onCompleted; the caption is added to the request's parameter
									// bundle before executeAsync sends it.
									Request imageShareReq = Request.newUploadPhotoRequest(
											Session.getActiveSession(), bm,
											RestaurantDetailActivity.this);
									Bundle bundle = imageShareReq.getParameters();
									bundle.putString("caption",
											facebookUploadMessage);
									imageShareReq.setParameters(bundle);			

									imageShareReq.executeAsync();
								}

								@Override
								public void onPrepareLoad(Drawable drawable) {

								}

							});
				}
			}
			
		}
	}

	/**
	 * Returns false at the first element of subset that superset lacks, and true otherwise, so an
	 * empty subset is always contained. For example, the pair publish_actions and publish_stream
	 * against a superset holding only publish_actions gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only an OPENED_TOKEN_UPDATED change with a post pending triggers a retry. The flag is
	 * cleared before postToFacebook runs, so if permissions are still missing the call sets it
	 * again and re-requests. A closed state is ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			if (pendingPublishReauthorization
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				postToFacebook();
			}
		} else if (state.isClosed()) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	/**
	 * Forwarding the result lets the Facebook SDK complete login and permission requests that
	 * return to this activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	/**
	 * Saves the pending flag beside the helper's own state so onCreate can restore both.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY,
				pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Receives the photo upload result: an error gives the error toast, and anything else the
	 * success message.
	 */
	@Override
	public void onCompleted(Response response) {
		FacebookRequestError error = response.getError();
		if (error!=null) {
			Toast.makeText(this, R.string.facebook_post_error, 
                    Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(
                    this, 
                    this.getString(R.string.shared_on_facebook), 
                    Toast.LENGTH_LONG).show();
		}
	}
	
	//CLASE PARA ACTUALIZAR LAS URL'S Y MOSTRAR LAS IMAGENES EN EL SLIDER
	private class RestaurantPictureURLRefresher implements Runnable {
		@Override
		public void run() {
			// The refresh runs on the background thread; the adapter is built afterwards on the UI
			// thread, so the slider pages use the refreshed URLs and the views are touched only on
			// that thread.
			restaurantOnDisplay.refreshPictureURLs();
			RestaurantDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewPager image_slider = (ViewPager) findViewById(R.id.image_slider);
		
		
					image_slider.setAdapter(new RestaurantImagePagerAdapter(
							RestaurantDetailActivity.this,
							restaurantOnDisplay));
		
					image_slider.setCurrentItem(0, true);
		
					// Keeps two pages on each side of the current page loaded, so nearby pictures
					// are ready when swiping.
					image_slider.setOffscreenPageLimit(2);
		
		
					CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.image_progress_indicator);
		      		mIndicator.setFillColor(Color.RED);
					
					// The indicator follows the slider's pages, drawn with a red fill and snapping
					// between dots.
					mIndicator.setViewPager(image_slider);
					mIndicator.setSnap(true);
				}
			});
		}
	}
	
	
	/**
	 * Shows the shared open flag held in Utils rather than the restaurant's own getOpen, replacing
	 * the image set in onCreate, and makes the state button visible.
	 */
	public class ShowButton implements Runnable {
		@Override
		public void run() {
			RestaurantDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Button button = (Button) findViewById(R.id.btonstate);
					
					if(Utils.getOpen()==true){
						button.setBackgroundResource(R.drawable.state_open);
					}
					else{
						button.setBackgroundResource(R.drawable.state_close);
					}
					button.setVisibility(View.VISIBLE);
				}
			});
		}
	}

}
