/*
 * Shows one restaurant, looked up by ID in RestaurantsForLocatorCollection, with its name, phone
 * numbers, up to four opening-hour lines, address, descriptions, favorite state and reservation
 * availability, plus a map marker. onCreate fills the views, then calls mapSetup, which loads the
 * map and places the marker through showRestaurant. A one-shot layout listener then measures the
 * address bar and uses its height as the map's bottom padding. The call buttons dial the numbers
 * stored during onCreate. Adding a favorite and reporting the view each run on a separate thread,
 * and FavoriteAdder calls back doWhenFavoriteAdded to update the button.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrezo.RestaurantesBolivia.async.FavoriteAdder;
import com.ixrezo.RestaurantesBolivia.async.FavoriteRemover;
import com.ixrezo.RestaurantesBolivia.async.RestaurantViewedSender;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantsForLocatorCollection;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class RestaurantLocatorDetailActivity extends Activity implements FavoriteAdder.FavoriteAddedListener, FavoriteRemover.FavoriteRemovedListener {

    private Restaurant restaurantToShow;
    private GoogleMap mMap;
    /**
     * Stays false unless assigned elsewhere; while false, mapSetup loads the map.
     */
    private boolean showPhoto;
    /**
     * Set only by toggleFavorite; the favorite callbacks update the UI only when it is non-null,
     * that is, after toggleFavorite has run at least once.
     */
    private Toast toast;
    /**
     * Bottom map padding in pixels. It starts at 50 and is replaced by the measured address bar
     * height once layout completes.
     */
    private int mapPadding = 50;
    public static final String ID_RESTAURANT_TO_SHOW = "ID_RESTAURANT_TO_SHOW";
    /**
     * Zoom level passed to newLatLngZoom when the camera moves to the restaurant.
     */
    public static final float RESTAURANT_ZOOM = 14;
    private Button callPhone;
    private Button callCell;
    private TextView firstSchedule;
    private TextView secondSchedule;
    private TextView thirdSchedule;
    private TextView fourthSchedule;
    private TextView notAttention;
    private TextView restaurantName;
    private RelativeLayout bar_restaurante;
    private View firstSeparator;
    private View secondSeparator;
    private View thirdSeparator;
    private View thirdSeparatorA;
    private TextView phoneLbl;
    private TextView cellLbl;
    private TextView phoneTxt;
    private TextView cellTxt;
    private ImageView makereservation;
    private Button state;
    /**
     * Filled only when the restaurant has a non-empty phone number; callNumber builds its tel: URI
     * from it.
     */
    private String numberPhone;
    /**
     * Filled only when the restaurant has a non-empty cell number; callCell builds its tel: URI
     * from it.
     */
    private String numberCell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_restaurant_locator);

        restaurantName = (TextView) findViewById(R.id.name_city_detail_restaurante);
        bar_restaurante = (RelativeLayout) findViewById(R.id.barCity);
        firstSchedule = (TextView) findViewById(R.id.lblRestaurantFirstSchedule);
        secondSchedule = (TextView) findViewById(R.id.lblRestaurantSecondSchedule);
        thirdSchedule = (TextView) findViewById(R.id.lblRestaurantThirdSchedule);
        fourthSchedule = (TextView) findViewById(R.id.lblRestaurantFourthSchedule);
        notAttention = (TextView)findViewById(R.id.notAttention);
        firstSeparator = findViewById(R.id.firstSeparatorVertical);
        secondSeparator = findViewById(R.id.SecondSeparatorVertical);
        thirdSeparator = findViewById(R.id.ThirdSeparatorVertical);
        thirdSeparatorA = findViewById(R.id.SecondSeparatorVerticalPhonesA);
        callPhone = (Button) findViewById(R.id.callToPhoneNumberL);
        callCell = (Button) findViewById(R.id.callToCellNumberL);
        phoneLbl = (TextView)findViewById(R.id.lblRestaurantPhoneNumber);
        cellLbl = (TextView)findViewById(R.id.lblRestaurantCellNumber);
        phoneTxt = (TextView)findViewById(R.id.txtRestaurantPhones);
        cellTxt = (TextView)findViewById(R.id.txtRestaurantCellNumber);
        state = (Button)findViewById(R.id.btonstate);

        // Picks the open or closed badge from the shared Utils open state, not from this
        // restaurant's own data.
        if(Utils.getOpen()==true) {
            state.setBackgroundResource(R.drawable.state_open);
        }else{
            state.setBackgroundResource(R.drawable.state_close);
        }

        // A missing ID extra yields -1; an ID the collection does not know gives null, and the
        // screen closes.
        restaurantToShow = RestaurantsForLocatorCollection.getInstance().getRestaurant(getIntent().getIntExtra(ID_RESTAURANT_TO_SHOW, -1));

        if (restaurantToShow == null) {
            finish();
        } else {
            // Alpha 128 of 255 makes the name bar's background roughly half transparent.
            bar_restaurante.getBackground().setAlpha(128);

            int tRestaurantID = getIntent().getIntExtra(ID_RESTAURANT_TO_SHOW, -1);
            // Looks up the same ID again, so tRestaurant and restaurantToShow come from the same
            // collection lookup.
            Restaurant tRestaurant = RestaurantsForLocatorCollection.getInstance().getRestaurant(tRestaurantID);
            if(tRestaurant != null) {
                restaurantName.setText(tRestaurant.getRestaurantName());
            }

            // Four cases follow: both numbers, only the phone, only the cell, or neither, each
            // deciding which call views stay visible.
            if (!tRestaurant.getPhone().equals("") && !tRestaurant.getCell().equals("")) {
                numberPhone = tRestaurant.getPhone();
                numberCell = tRestaurant.getCell();
                phoneTxt.setText(tRestaurant.getPhone());
                cellTxt.setText(tRestaurant.getCell());
            }else{
                // With only a phone number, the cell views become INVISIBLE, so they keep their
                // layout space and the phone views stay in place.
                if (!tRestaurant.getPhone().equals("") && tRestaurant.getCell().equals("")) {
                    phoneTxt.setText(tRestaurant.getPhone());
                    numberPhone = tRestaurant.getPhone();
                    callCell.setVisibility(View.INVISIBLE);
                    cellTxt.setVisibility(View.INVISIBLE);
                    cellLbl.setVisibility(View.INVISIBLE);
                    thirdSeparatorA.setVisibility(View.INVISIBLE);
                } else {
                    // With only a cell number, the phone views are GONE and the cell views are
                    // re-anchored to the right of the separators so they take the freed position.
                    if(tRestaurant.getPhone().equals("") && !tRestaurant.getCell().equals("")) {
                        RelativeLayout.LayoutParams cellnumberTxtParam = (RelativeLayout.LayoutParams) cellTxt.getLayoutParams();
                        RelativeLayout.LayoutParams cellnumberLblParam = (RelativeLayout.LayoutParams) cellLbl.getLayoutParams();
                        RelativeLayout.LayoutParams cellnumberBtnParam = (RelativeLayout.LayoutParams) callCell.getLayoutParams();

                        cellnumberTxtParam.addRule(RelativeLayout.RIGHT_OF,R.id.SecondSeparatorVerticalPhones);
                        cellnumberLblParam.addRule(RelativeLayout.RIGHT_OF,R.id.SecondSeparatorVerticalPhones);
                        cellnumberBtnParam.addRule(RelativeLayout.RIGHT_OF,R.id.SecondSeparatorVerticalPhonesA);
                        callPhone.setVisibility(View.GONE);
                        phoneTxt.setVisibility(View.GONE);
                        phoneLbl.setVisibility(View.GONE);
                        numberCell = tRestaurant.getCell();
                        cellTxt.setText(tRestaurant.getCell());
                    } else {
                        // With no numbers, every call view is hidden but keeps its space, and both
                        // stored numbers stay unset.
                        callCell.setVisibility(View.INVISIBLE);
                        callPhone.setVisibility(View.INVISIBLE);
                        phoneLbl.setVisibility(View.INVISIBLE);
                        phoneTxt.setVisibility(View.INVISIBLE);
                        cellLbl.setVisibility(View.INVISIBLE);
                        cellTxt.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Shows up to four schedule lines, hiding unused lines and the separators after them.
            // For example, with 2 entries the third and fourth lines and the second and third
            // separators are GONE. With more than four entries the first four are shown. With
            // none, the no-hours label is shown instead.
            if (!tRestaurant.getHourAttention().isEmpty()) {
                if (tRestaurant.getHourAttention().size() == 1) {
                    firstSchedule.setText(tRestaurant.getHourAttention().get(0));
                    secondSchedule.setVisibility(View.GONE);
                    thirdSchedule.setVisibility(View.GONE);
                    fourthSchedule.setVisibility(View.GONE);
                    firstSeparator.setVisibility(View.GONE);
                    secondSeparator.setVisibility(View.GONE);
                    thirdSeparator.setVisibility(View.GONE);
                } else {
                    if (tRestaurant.getHourAttention().size() == 2) {
                        firstSchedule.setText(tRestaurant.getHourAttention().get(0));
                        secondSchedule.setText(tRestaurant.getHourAttention().get(1));
                        thirdSchedule.setVisibility(View.GONE);
                        fourthSchedule.setVisibility(View.GONE);
                        secondSeparator.setVisibility(View.GONE);
                        thirdSeparator.setVisibility(View.GONE);
                    } else {
                        if (tRestaurant.getHourAttention().size() == 3) {
                            firstSchedule.setText(tRestaurant.getHourAttention().get(0));
                            secondSchedule.setText(tRestaurant.getHourAttention().get(1));
                            thirdSchedule.setText(tRestaurant.getHourAttention().get(2));
                            fourthSchedule.setVisibility(View.GONE);
                            thirdSeparator.setVisibility(View.GONE);
                        } else {
                            if (tRestaurant.getHourAttention().size() >= 4) {
                                firstSchedule.setText(tRestaurant.getHourAttention().get(0));
                                secondSchedule.setText(tRestaurant.getHourAttention().get(1));
                                thirdSchedule.setText(tRestaurant.getHourAttention().get(2));
                                fourthSchedule.setText(tRestaurant.getHourAttention().get(3));
                            }
                        }
                    }
                }
            } else {
                // With no hours at all, the no-attention label replaces every schedule line and
                // separator.
                notAttention.setVisibility(View.VISIBLE);
                firstSchedule.setVisibility(View.GONE);
                secondSchedule.setVisibility(View.GONE);
                thirdSchedule.setVisibility(View.GONE);
                fourthSchedule.setVisibility(View.GONE);
                firstSeparator.setVisibility(View.GONE);
                secondSeparator.setVisibility(View.GONE);
                thirdSeparator.setVisibility(View.GONE);
            }

            // Heights read before layout are zero, so the measurement waits for the first global
            // layout pass of the information container.
            ViewTreeObserver vto = findViewById(R.id.restaurant_information_container).getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //Obtenemos el alto de la barra inferior
                    int restaurantAddressBar = findViewById(R.id.restaurantAddressBar).getHeight();
                    int restaurantPhotoContainer = findViewById(R.id.restaurant_information_container).getHeight();
                    int topBarFragment = findViewById(R.id.topBarFragment).getHeight();
                    int actionBarFragment = findViewById(R.id.actionBarFragment).getHeight();
                    //Obtenemos el alto de la status bar
                    int statusBarHeight = 0;
                    // Looks up the platform's status bar dimension by name; when it is not found,
                    // the height stays 0.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    int alto = metrics.heightPixels;
                    int ancho = metrics.widthPixels;

                    // mapSetup has already run by the time layout completes, so a loaded map gets
                    // its padding replaced directly here.
                    if(mMap != null) {
                        // Bottom padding equal to the address bar height keeps the map's centre
                        // and controls above that bar.
                        mMap.setPadding(0, 0, 0, restaurantAddressBar);
                    }

                    // Stored so that a map created later by mapSetup uses the measured height
                    // instead of the initial 50.
                    mapPadding = restaurantAddressBar;

                    ViewTreeObserver obs = findViewById(R.id.restaurant_information_container).getViewTreeObserver();
                    // Removing the listener makes the measurement run once instead of on every
                    // layout pass.
                    obs.removeGlobalOnLayoutListener(this);
                }
            });


            String tCurrentCityName = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE).getString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "");


            // Runs before the layout listener fires, so a map loaded here starts with the default
            // padding of 50.
            mapSetup();

            TextView restaurantAddressTextView = (TextView) findViewById(R.id.txtRestaurantAddress);
            TextView restaurantWhoWeAreTextView = (TextView) findViewById(R.id.txtWhoWeAre);
            TextView restaurantDescriptionTextView = (TextView) findViewById(R.id.txtLongRestaurantDescription);
            ImageButton toggleFavoriteImageButton = (ImageButton) findViewById(R.id.btnToggleFavorite);

            // Show the restaurant address, who we are and description on the corresponding controls.
            restaurantAddressTextView.setText(restaurantToShow.getAddress());
            restaurantWhoWeAreTextView.setText(restaurantToShow.getWhoWeAre());
            restaurantDescriptionTextView.setText(restaurantToShow.getDescription());

            // Check first if this restaurant is a favorite or not.
            if (restaurantToShow.isFavorite()) {
                toggleFavoriteImageButton.setImageResource(R.drawable.add_to_favorite_pressed);
            } else {
                toggleFavoriteImageButton.setImageResource(R.drawable.add_to_favorite_unpressed);
            }

            // The user has to be able to reserve in this restaurant to use the button.
            if (!restaurantToShow.supportsReservations()) {
                // Only restaurants without reservation support change this view; its image
                // switches to the unpressed reservation drawable and it stops responding.
                makereservation = (ImageView) findViewById(R.id.imgMapMarkerIcon);
                makereservation.setImageResource(R.drawable.make_reservation_unpressed);
                makereservation.setEnabled(false);
            }

            // Notify that this restaurant has been viewed.
            Thread tHTTPThread = new Thread(new RestaurantViewedSender(this, restaurantToShow.getRestaurantID()));

            // Start the thread.
            tHTTPThread.start();
        }
    }

    public void callNumber(View view){
        // ACTION_CALL places the call directly instead of opening the dialer.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+numberPhone));
        startActivity(callIntent);
    }

    public void callCell(View view){
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+numberCell));
        startActivity(callIntent);
    }

    /**
     * Opens the reservation screen for this restaurant, passing its ID under the reservation key.
     */
    public void makeReservation(View pView) {
        Intent reservationIntent = new Intent(this, MakeReservationActivity.class);
        reservationIntent.putExtra("ID_RESTAURANT_TO_RESERVE", restaurantToShow.getRestaurantID());
        startActivity(reservationIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Only adds favorites: when the restaurant is already a favorite, it shows a notice and starts
     * no thread.
     */
    public void toggleFavorite(View pView) {

        if (restaurantToShow != null) {
            if (!restaurantToShow.isFavorite()) {
                // This activity is both the context and the listener, so FavoriteAdder reports
                // back through doWhenFavoriteAdded.
                new Thread(new FavoriteAdder(this, restaurantToShow.getRestaurantID(), this)).start();
                toast = Toast.makeText(this, getString(R.string.adding_to_favorites), Toast.LENGTH_LONG);
                toast.show();

            } else {
                toast = Toast.makeText(this, getString(R.string.you_have_this_favorite), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public void doWhenFavoriteAdded() {
        // A non-null toast means toggleFavorite has run; only then is the favorite state changed
        // and the button switched to pressed.
        if (toast != null) {
            if (restaurantToShow != null) {
                restaurantToShow.setFavorite(true);
                // Change the image of the button to a pressed image.
                ImageButton addToFavoriteButton = (ImageButton) findViewById(R.id.btnToggleFavorite);

                if (addToFavoriteButton != null) {
                    addToFavoriteButton.setImageResource(R.drawable.add_to_favorite_pressed);
                }
            }
        }
    }

    @Override
    public void doWhenFavoriteRemoved() {
        // Mirrors the added case: it sets the favorite flag to false and restores the unpressed
        // image, but only after toggleFavorite has run.
        if (toast != null) {
            if (restaurantToShow != null) {
                restaurantToShow.setFavorite(false);
                // Change the image of the button to an unpressed image.
                ImageButton addToFavoriteButton = (ImageButton) findViewById(R.id.btnToggleFavorite);

                if (addToFavoriteButton != null) {
                    addToFavoriteButton.setImageResource(R.drawable.add_to_favorite_unpressed);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }
    }

    /**
     * Loads the map only once, while mMap is null; when getMap returns null, no padding or marker
     * is applied.
     */
    public void mapSetup(){
        if(!showPhoto){
            if (mMap == null) {

                MapFragment fm = ((MapFragment)getFragmentManager().findFragmentById(R.id.mapRestaurant));
                mMap = fm.getMap();

                if(mMap != null){
                    mMap.setPadding(0, 0, 0, mapPadding);

                    showRestaurant();
                }
            }
        }
    }

    /**
     * Callers must supply a non-null map; mapSetup calls this only after getMap succeeds.
     */
    public void showRestaurant(){
        if(restaurantToShow != null){

            // Move the camera to the restaurant.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(restaurantToShow.getLatLng(), RESTAURANT_ZOOM));

            // Add marker for the map.
            MarkerOptions tMarker = new MarkerOptions().position(restaurantToShow.getLatLng());

            mMap.addMarker(tMarker);
        }
    }

    /**
     * Shows the restaurant's product categories on display.
     *
     * @param pView View that originated the call.
     */
    public void showProductCategoryList(View pView) {

        // Passes the restaurant ID under the same key name that this screen reads, so the
        // categories screen knows which restaurant to show.
        Intent productCategoriesIntent = new Intent(this, ProductCategoriesActivity.class);
        productCategoriesIntent.putExtra("ID_RESTAURANT_TO_SHOW", restaurantToShow.getRestaurantID());
        startActivity(productCategoriesIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
