/*
 * Shows restaurants on a Google map in one of two modes, chosen in onCreate by
 * Utils.getFilterByRestaurante. City mode loads the current city's restaurants on a worker thread
 * and draws one marker per restaurant, and adds a name search, a user-location button and a
 * near-me toggle. Single-restaurant mode draws the one restaurant whose id arrives in the intent
 * extras. Both modes get the map from the fragment, install an info-window adapter that loads
 * pictures with Picasso, and draw markers on the UI thread; if the fragment has no map yet, a
 * polling thread retries. restaurantMarkerList and restaurantList are kept index-aligned, so a
 * marker's index names its restaurant, and an info-window click in city mode runs an open check
 * before opening the detail screen.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrezo.RestaurantesBolivia.async.CheckOpen;
import com.ixrezo.RestaurantesBolivia.collections.FavoriteCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantFinderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantsForLocatorCollection;
import com.ixrezo.RestaurantesBolivia.fragments.NotRestaurantFoundNear;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.MyLocation;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The activity is its own listener for info-window clicks, for the search bar's editor action, for
 * the reset button's clicks and for the CheckOpen completion callback.
 */
public class LocatorActivity extends Activity implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, TextView.OnEditorActionListener,View.OnClickListener,CheckOpen.CheckerOpenListener{

    /**
     * Padding in pixels that newLatLngBounds leaves between the framed markers and the map edges.
     */
    private static final int VIEW_WINDOW_PADDING = 70;
    private GoogleMap mMap = null; private Marker userLocationMarker;
    /**
     * Index i of this list is the marker for restaurantList index i. The info-window adapter and
     * onInfoWindowClick rely on this through indexOf.
     */
    private ArrayList<Marker> restaurantMarkerList;
    private ArrayList<Restaurant> restaurantList;
    private MyLocation myLocation;
    /**
     * Polling thread started by mapSetup when the fragment has no map yet; onStop interrupts it.
     */
    private Thread mapLoadWaiter;
    /**
     * Set by showObjects in single-restaurant mode and by onInfoWindowClick in city mode, then
     * read by doWhenLoad.
     */
    private Restaurant selectedRestaurant;
    /**
     * showInMap is true in city mode and false in single-restaurant mode, and it gates info-window
     * clicks and the waiter's choice of setup.
     */
    private boolean showingNearRestaurants,showInMap;
    private Bundle bundle;
    private int idRestaurante;
    private Button nearToMe,volver;
    private Fragment actionBarFragment;
    private EditText searchBar,txtSearchBar;
    private ImageButton myLocationButton,resetSearchBar;
    private LocationManager locationManager;
    /**
     * Keeps the near-me "not found" dialog to one showing per button press, because two location
     * sources can each report a fix.
     */
    private boolean notFoundDialogShown = false;
    /**
     * -1 when no city has been stored, which sends the loader to the city selection screen.
     */
    private int currentCityID;
    public final static String ID_CATEGORY_TO_SHOW = "ID_CATEGORY_TO_SHOW";

    //Maneja el comportamiento de la actividad al Iniciarse
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locator);
        Utils.setComesFromLocator(true);
        this.mapLoadWaiter = null; this.userLocationMarker = null;this.showingNearRestaurants = false;
        // The action bar fragment is looked up here so that single-restaurant mode can hide its
        // view.
        this.actionBarFragment = getFragmentManager().findFragmentById(R.id.actionBarFragment_maps);
        this.myLocationButton = (ImageButton)findViewById(R.id.btnAccessMyLocation);
        this.bundle = getIntent().getExtras();
        this.nearToMe = (Button) findViewById(R.id.btnRestaurantsNearMe);
        // searchBar and txtSearchBar are found by the same id, so both fields hold the same
        // EditText.
        this.searchBar = (EditText) findViewById(R.id.txtLocatorSearchBar);
        this.volver = (Button) findViewById(R.id.back);
        SharedPreferences config = this.getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // Both values come from the private preferences file named by config_access_key, and they
        // give the city to load and the search hint text.
        this.currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);
        String currentCityName = config.getString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "");
        this.showInMap = true;
        StringBuilder searchBarHintBuilder = new StringBuilder();
        searchBarHintBuilder.append(getString(R.string.label_search_in)).append(" ").append(currentCityName);
        this.txtSearchBar = (EditText)findViewById(R.id.txtLocatorSearchBar);
        this.txtSearchBar.setTextColor(getResources().getColor(R.color.mid_gray));
        this.txtSearchBar.setHintTextColor(getResources().getColor(R.color.normal_separator_color));
        this.txtSearchBar.setHint(searchBarHintBuilder.toString());
        this.txtSearchBar.setOnEditorActionListener(this);
        // Shows the reset button only while the bar holds text. resetSearchBar is assigned just
        // below, which is fine because the watcher first runs on a later edit.
        this.txtSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0)
                    LocatorActivity.this.resetSearchBar.setVisibility(View.INVISIBLE);
                else
                    LocatorActivity.this.resetSearchBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.resetSearchBar = (ImageButton)findViewById(R.id.imgResetSearchBar);
        this.resetSearchBar.setOnClickListener(this);
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A true flag selects city mode. Otherwise the intent must carry "idRestaurante", and the
        // city-only controls are hidden.
        if (Utils.getFilterByRestaurante()){
            this.mapSetup();
        }else{
            this.idRestaurante = this.bundle.getInt("idRestaurante");
            this.volver.setVisibility(View.VISIBLE);
            this.volver.setBackgroundColor(getResources().getColor(R.color.transparent));
            this.volver.setTextSize(13);
            this.showInMap = false;
            this.volver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocatorActivity.this.finish();
                }
            });
            // The back button finishes the activity, and the search bar, location button and
            // near-me button are hidden because they only act on the city list.
            this.actionBarFragment.getView().setVisibility(View.GONE);
            this.myLocationButton.setVisibility(View.GONE);this.searchBar.setVisibility(View.GONE);this.nearToMe.setVisibility(View.GONE);
            this.showObjectInsideMap();
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        Utils.setComesFromLocator(true);
        // Sets the filter back to city mode for the next LocatorActivity that gets created.
        // mapSetup does nothing once mMap is set, so a map already set up by single-restaurant
        // mode is left as it is.
        Utils.setFilterByRestaurante(true);
        if (Utils.appContext == null){
            Utils.appContext = getApplicationContext();
        }
        this.mapSetup();
    }

    /*
        Setup the GoogleMaps API and the Loading Restaurants Thread
     */
    public void mapSetup(){
        if (this.mMap == null){
            // getMap returns null while the fragment's map is not ready yet, and the else branch
            // below handles that case.
            this.mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapLocator)).getMap();
            if (this.mMap != null){ //Map has been successfully loaded
                //Set up the marker pop up adapter for the map markers
                this.mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    //Show the marker information window.
                    @Override
                    public View getInfoWindow(final Marker marker) {
                        // The whole window view is built here, and getInfoContents returns null,
                        // so this layout replaces the default frame.
                        View v = getLayoutInflater().inflate(R.layout.preview_restaurant_marker,null);
                        TextView tvTitle = ((TextView)v.findViewById(R.id.txtInfoWindowTitle));
                        tvTitle.setText(marker.getTitle());
                        TextView tvSnippet = ((TextView)v.findViewById(R.id.txtInfoWindowSnippet));
                        tvSnippet.setText(marker.getSnippet());
                        int restaurantPos;
                        // Markers outside restaurantMarkerList, such as the user's location
                        // marker, get only a title and snippet with no picture.
                        if((restaurantPos = LocatorActivity.this.restaurantMarkerList.indexOf(marker)) != -1){
                            final Restaurant restaurant = LocatorActivity.this.restaurantList.get(restaurantPos);
                            final ImageView imgInfoWindowPicture = (ImageView)v.findViewById(R.id.imgInfoWindowPicture);
                            // The map draws an info window as a snapshot, so a picture that
                            // arrives later is not seen. The first showing therefore reopens the
                            // window once Picasso succeeds. The reopened window calls this method
                            // again and takes this branch, which loads the image again, and on an
                            // error it tries once more without a callback.
                            if (restaurant.isMarkerAlreadyShown()){
                                Picasso.with(LocatorActivity.this).load(restaurant.getPictureURL()).into(imgInfoWindowPicture, new Callback() {
                                    @Override
                                    public void onSuccess() {}

                                    @Override
                                    public void onError() {
                                        Picasso.with(LocatorActivity.this).load(restaurant.getPictureURL()).into(imgInfoWindowPicture);
                                    }
                                });
                            }else{
                                restaurant.setMarkerAlreadyShown(true);
                                // InfoWindowRefresher calls showInfoWindow on success, so this
                                // branch triggers the second pass described above.
                                Picasso.with(LocatorActivity.this).load(restaurant.getPictureURL()).into(imgInfoWindowPicture, new InfoWindowRefresher(marker));
                            }

                        }
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
                this.mMap.setOnInfoWindowClickListener(this);
                // The city list is fetched off the UI thread, and the loader posts the drawing of
                // the markers back to it.
                new Thread(new RestaurantsFromCityLoader()).start();
            }else{
                // MapLoadWaiter leaves mMap null and calls mapSetup again on the UI thread once a
                // map is available.
                mapLoadWaiter = new Thread(new MapLoadWaiter());
                mapLoadWaiter.start();
            }
        }

    }

    public void showObjectInsideMap(){
        if (this.mMap == null){
            this.mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapLocator)).getMap();
            if (this.mMap != null){ //Map has been successfully loaded
                //Set up the marker pop up adapter for the map markers
                this.mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    //Show the marker information window.
                    @Override
                    public View getInfoWindow(final Marker marker) {
                        View v = getLayoutInflater().inflate(R.layout.preview_restaurant_marker, null);
                        TextView tvTitle = ((TextView) v.findViewById(R.id.txtInfoWindowTitle));
                        tvTitle.setText(marker.getTitle());
                        TextView tvSnippet = ((TextView) v.findViewById(R.id.txtInfoWindowSnippet));
                        tvSnippet.setText(marker.getSnippet());
                        // Only the single marker that showObjects adds is in the list, so any hit
                        // means selectedRestaurant.
                        if (LocatorActivity.this.restaurantMarkerList.indexOf(marker) != -1) {
                            // In single-restaurant mode restaurantList is never filled, so the
                            // restaurant is the one showObjects placed the marker for.
                            final Restaurant restaurant = LocatorActivity.this.selectedRestaurant;
                            final ImageView imgInfoWindowPicture = (ImageView) v.findViewById(R.id.imgInfoWindowPicture);
                            if (restaurant.isMarkerAlreadyShown()) {
                                Picasso.with(LocatorActivity.this).load(restaurant.getPictureURL()).into(imgInfoWindowPicture);
                            } else {
                                restaurant.setMarkerAlreadyShown(true);
                                Picasso.with(LocatorActivity.this).load(restaurant.getPictureURL()).into(imgInfoWindowPicture, new InfoWindowRefresher(marker));
                            }

                        }
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
                this.mMap.setOnInfoWindowClickListener(this);
                // The loader posts straight back to the UI thread, so showObjects runs after the
                // map listeners are installed.
                new Thread(new ObjectFromCityLoader()).start();
            }
        }
    }

    private void showObjects(){
        try
        {
            this.clearMapMarkers();
            // The old list is replaced rather than cleared, and it ends up holding only the marker
            // added below.
            this.restaurantMarkerList = new ArrayList<Marker>(1);
            this.findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
            // Lookup order: the main collection first, then favourites, then search results. The
            // first non-null result wins.
            Restaurant restaurant = RestaurantCollection.getInstance().getRestaurant(this.idRestaurante);
            // The favourites' and the search's restaurant screens show a restaurant of their own collection.
            if (restaurant == null)
                restaurant = FavoriteCollection.getInstance().getRestaurant(this.idRestaurante);
            if (restaurant == null)
                restaurant = RestaurantFinderCollection.getInstance().getRestaurant(this.idRestaurante);
            this.selectedRestaurant = restaurant;
            if (restaurant == null)
                this.findViewById(R.id.txtError).setVisibility(View.VISIBLE);
            else
                this.findViewById(R.id.txtError).setVisibility(View.INVISIBLE);
            // The bounds hold a single point. The camera move waits for onMapLoaded because
            // newLatLngBounds with padding needs a map that has already been laid out.
            final LatLngBounds cityViewWindow = new LatLngBounds.Builder().include(new LatLng(restaurant.getLatitude(), restaurant.getLongitude())).build();

            CameraPosition camPos = new CameraPosition.Builder().target(restaurant.getLatLng()).zoom(12).tilt(70).build();
            CameraUpdateFactory.newCameraPosition(camPos);
            this.mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
            {
                @Override
                public void onMapLoaded()
                {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(cityViewWindow, VIEW_WINDOW_PADDING));
                }
            });
            Marker restaurantMarker = this.mMap.addMarker(new MarkerOptions()
                    .position(restaurant.getLatLng())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.locator_map_marker))
                    .infoWindowAnchor(0.5f, 0.45f)
                    .title(restaurant.getRestaurantName())
                    .snippet(restaurant.getStockSummary()));
            // Index 0 here is the marker for selectedRestaurant, which is what the adapter in
            // showObjectInsideMap expects.
            this.restaurantMarkerList.add(restaurantMarker);

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The interrupt lands in the waiter's sleep and makes it return without posting a setup.
        if (this.mapLoadWaiter != null)
            this.mapLoadWaiter.interrupt();
    }

    /*
        Fills the map with markers for each of the restaurants.

        If the resturant list is empty then show the error message
     */
    public void showRestaurants(){
        this.clearMapMarkers();
        this.findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
        // An empty list only shows the error text, while a null list never gets here because the
        // loader shows a connection toast instead.
        if (RestaurantsForLocatorCollection.getInstance().getList().isEmpty()) {
            this.findViewById(R.id.txtError).setVisibility(View.VISIBLE);
        }else{
            this.findViewById(R.id.txtError).setVisibility(View.INVISIBLE);
        }

        // A null window means no city has been selected, so no camera move and no markers follow.
        LatLngBounds cityViewWindow = RestaurantsForLocatorCollection.getInstance().currentCityViewWindow();
        if (cityViewWindow != null) { //Make sure a city has been selected
            this.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(cityViewWindow, VIEW_WINDOW_PADDING));
            ArrayList<LatLng> restaurantPositionList = RestaurantsForLocatorCollection.getInstance().getRestaurantPositions();
            this.restaurantList = RestaurantsForLocatorCollection.getInstance().getList();
            // A fresh list sized to the restaurant count, which drops the hidden markers of
            // earlier displays.
            this.restaurantMarkerList = new ArrayList<Marker>(this.restaurantList.size());
            if (restaurantPositionList != null && this.restaurantList != null){

                for (int i = 0 ; i < this.restaurantList.size() ; i++){
                    // The position list is read with the same index as restaurantList, so the two
                    // collections must stay aligned.
                    LatLng restaurantPosition = restaurantPositionList.get(i);
                    Restaurant restaurant = this.restaurantList.get(i);
                    Marker restaurantMarker = this.mMap.addMarker(new MarkerOptions()
                            .position(restaurantPosition)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.locator_map_marker))
                            .infoWindowAnchor(0.5f, 0.45f)
                            .title(restaurant.getRestaurantName())
                            .snippet(restaurant.getStockSummary()));
                    this.restaurantMarkerList.add(restaurantMarker);
                }
            }
        }

    }

    public void showMatchingRestaurants(ArrayList<Integer> matchingRestaurantPositions){
        LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
        ArrayList<LatLng> restaurantPositionList = RestaurantsForLocatorCollection.getInstance().getRestaurantPositions();
        this.restaurantList = RestaurantsForLocatorCollection.getInstance().getList();
        // clearMapMarkers hides but keeps the old markers in restaurantMarkerList, and the inserts
        // below add to that list.
        this.clearMapMarkers();
        if (restaurantPositionList != null && this.restaurantList != null){
            for(int restaurantPos : matchingRestaurantPositions){
                LatLng restaurantPosition = restaurantPositionList.get(restaurantPos);
                newViewWindow = newViewWindow.include(restaurantPosition);
                Restaurant restaurant = this.restaurantList.get(restaurantPos);
                // Inserting at restaurantPos keeps indexOf of each new marker equal to its
                // restaurant index, because positions arrive in ascending order. Example: with old
                // markers [m0,m1,m2] and matches [1,2], add(1,n1) gives [m0,n1,m1,m2] and
                // add(2,n2) gives [m0,n1,n2,m1,m2], so n1 sits at 1 and n2 at 2.
                this.restaurantMarkerList.add(restaurantPos,this.mMap.addMarker(new MarkerOptions()
                        .position(restaurantPosition)
                        .title(restaurant.getRestaurantName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.locator_map_marker))
                        .infoWindowAnchor(0.5f, 0.45f)
                        .snippet(restaurant.getStockSummary())));
            }

        }
        // The caller only calls this with at least one match, so the builder has a point and build
        // does not throw.
        this.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), VIEW_WINDOW_PADDING));

    }

    /**
     * Asks for a fine-accuracy provider with no altitude, bearing, cost or power demands, which
     * getBestProvider uses to choose among the enabled providers.
     */
    public Criteria locationCriteria(){
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationCriteria.setAltitudeRequired(false);
        locationCriteria.setBearingRequired(false);
        locationCriteria.setCostAllowed(false);
        locationCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        return locationCriteria;
    }

    /*
        Notify the user that he/she must enable
        Location services for this application
     */
    public void promptUserToEnableLocation(){
        // After the message, this opens the system location settings screen so the user can turn a
        // provider on.
        Toast.makeText(LocatorActivity.this, R.string.locator_disabled_error, 2).show();
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(myIntent);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Stops the MyLocation timer so a pending lookup does not report after the activity leaves
        // the foreground.
        if (this.myLocation != null)
            this.myLocation.cancelTimer();
    }

    public void showUserLocationOnMap(View v){
        Criteria locationCriteria = this.locationCriteria();
        String providerName = this.locationManager.getBestProvider(locationCriteria, true);
        // No provider, a disabled one, or only the passive provider all count as location being
        // off.
        if (providerName == null || !this.locationManager.isProviderEnabled(providerName) || providerName.equals("passive") ) //Passive provider is if the location provider has been disabled
            this.promptUserToEnableLocation();
        else{
            this.myLocation = new MyLocation();
            // Both MyLocation and the single update below may report a fix. showUserLocation
            // removes the previous user marker first, so two reports still leave one marker.
            this.myLocation.getLocation(this, new MyLocation.LocationResult()
            {
                @Override
                public void gotLocation(Location location)
                {
                    showUserLocation(location);
                }
            });
            // A null looper delivers the callback on the calling thread, which here is the UI
            // thread.
            this.locationManager.requestSingleUpdate(locationCriteria, new LocationListener()
            {

                @Override
                public void onLocationChanged(Location location)
                {
                    showUserLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onProviderDisabled(String provider) {

                    Toast.makeText(LocatorActivity.this, R.string.location_service_disabled, Toast.LENGTH_LONG).show();

                }
            }, null);
        }
    }

    public void showUserLocation(Location location){
        if (location != null){
            if (this.userLocationMarker != null)
                this.userLocationMarker.remove();
            LatLng userLatLng = new LatLng(location.getLatitude(),location.getLongitude());
            // This marker is kept outside restaurantMarkerList, so it gets no picture and opens no
            // detail screen.
            this.userLocationMarker = this.mMap.addMarker(new MarkerOptions()
                    .position(userLatLng));
            LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
            // Only visible markers, the ones added since the last clear, set the view. With none,
            // or before any restaurant is shown, the window shrinks to the user's point alone.
            if (this.restaurantMarkerList != null)
                for (Marker restaurantMarker : this.restaurantMarkerList)
                    if (restaurantMarker.isVisible())
                        newViewWindow.include(restaurantMarker.getPosition());

            newViewWindow.include(userLatLng);
            this.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), VIEW_WINDOW_PADDING));
        }else{
            // A null fix leaves the map as it is and only shows the message.
            Toast.makeText(LocatorActivity.this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void showNearRestaurants(Location location){
        this.findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
        if (location != null){
            // The near test runs over the whole city list, not over the current search matches.
            ArrayList<Restaurant> restaurants = RestaurantsForLocatorCollection.getInstance().getList();
            LatLng userLatLng = new LatLng(location.getLatitude(),location.getLongitude());
            LatLngBounds.Builder newViewWindow = new LatLngBounds.Builder();
            // This also removes the previous user marker from the map, which is then drawn again
            // below.
            this.clearMapMarkers();
            boolean foundNearStore = false;
            // Before the restaurants are shown there are no markers to add to, and none is near.
            for (int i = 0 ; this.restaurantMarkerList != null && i < restaurants.size() ; i++){
                Restaurant restaurant = restaurants.get(i);
                // Only restaurants at most 1000 from the user, as measured by Utils.distance, get
                // a marker.
                if ((Utils.distance(restaurant.getLatLng(), userLatLng)) > 1000)
                    continue;
                // Using add(i) with an ascending i keeps each new marker's index equal to its
                // restaurant's index, as in showMatchingRestaurants.
                this.restaurantMarkerList.add(i,this.mMap.addMarker(new MarkerOptions()
                        .position(restaurant.getLatLng())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.locator_map_marker))
                        .infoWindowAnchor(0.5f, 0.45f)
                        .title(restaurant.getRestaurantName())
                        .snippet(restaurant.getStockSummary())));
                newViewWindow.include(restaurant.getLatLng());
                foundNearStore = true;
            }
            // The flag is reset only in showRestaurantsNearUser, so the second of the two location
            // reports does not open the dialog again.
            if(!foundNearStore && !this.notFoundDialogShown){
                this.notFoundDialogShown = true;
                DialogFragment notFoundDialog = new NotRestaurantFoundNear();
                notFoundDialog.show(getFragmentManager() , "Not_Found_Store");
            }
            if (this.userLocationMarker != null)
                this.userLocationMarker.remove();
            this.userLocationMarker = this.mMap.addMarker(new MarkerOptions()
                    .position(userLatLng));
            // The user's point is always in the bounds, so build has a point even when no
            // restaurant is near.
            newViewWindow.include(userLatLng);
            this.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(newViewWindow.build(), VIEW_WINDOW_PADDING));
        }else{
            Toast.makeText(LocatorActivity.this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public  void showRestaurantsNearUser(View v){
        // Reset on every press so that each new near-me search may show the not-found dialog once.
        this.notFoundDialogShown = false;
        Button btnRestaurantsNearMe = (Button)findViewById(R.id.btnRestaurantsNearMe);
        // The button toggles: while near restaurants are shown, a press goes back to the full city
        // list and restores the label.
        if (this.showingNearRestaurants){
            this.showingNearRestaurants = false;
            btnRestaurantsNearMe.setText(R.string.button_restaurants_near_me);
            this.showRestaurants();
        }else{
            btnRestaurantsNearMe.setText(R.string.button_all_restaurants);
            this.showingNearRestaurants = true;
            this.findViewById(R.id.loadingAnimation).setVisibility(View.VISIBLE);
            Criteria locationCriteria = this.locationCriteria();
            String providerName = this.locationManager.getBestProvider(locationCriteria, true);
            // When location is off, the toggle and its label have already flipped and the loading
            // animation stays visible, so the next press returns to all restaurants through
            // showRestaurants.
            if (providerName == null || !this.locationManager.isProviderEnabled(providerName) || providerName.equals("passive") ) //Passive provider is if the location provider has been disabled
                this.promptUserToEnableLocation();
            else{
                this.myLocation = new MyLocation();
                this.myLocation.getLocation(this, new MyLocation.LocationResult()
                {
                    @Override
                    public void gotLocation(Location location)
                    {
                        // Both this callback and the single update below lead to
                        // showNearRestaurants, which redraws from scratch each time.
                        showNearRestaurants(location);
                    }
                });
            this.locationManager.requestSingleUpdate(locationCriteria,new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            showNearRestaurants(location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }
                    , null );
            }
        }
    }

    public void clearMapMarkers(){
        // clear removes every marker from the map, including the user marker. The
        // setVisible(false) calls flag the old restaurant markers so showUserLocation leaves them
        // out of the view window.
        this.mMap.clear();
        if(this.restaurantMarkerList != null){
            for (Marker marker : this.restaurantMarkerList)
                marker.setVisible(false);
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        int restaurantPos;
        // Only markers in the index-aligned list lead anywhere, and only in city mode, where
        // restaurantList is filled.
        if((restaurantPos = this.restaurantMarkerList.indexOf(marker)) != -1){
            if(this.showInMap){
                this.selectedRestaurant = this.restaurantList.get(restaurantPos);
                // CheckOpen gets the restaurant id as a string, and it runs on its own thread so
                // the UI does not wait on it.
                CheckOpen checkOpen = new CheckOpen(String.valueOf(this.restaurantList.get(restaurantPos).getRestaurantID()));
                checkOpen.setListener(this);
                (new Thread(checkOpen)).start();
            }

        }
    }
    @Override
    public void doWhenLoad(){
        // CheckOpen works on a worker thread, so the detail screen is started through the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocatorActivity.this.startRestaurantDetailActivity(LocatorActivity.this.selectedRestaurant);

            }
        });
    }
    public void startRestaurantDetailActivity(final Restaurant restaurant){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs the code at once when it is already on the UI thread, so the
                // nested post from doWhenLoad adds no extra delay.
                Intent intent = new Intent(LocatorActivity.this, RestaurantLocatorDetailActivity.class);
                // The detail activity receives only the id under this key, not the Restaurant
                // object.
                intent.putExtra("ID_RESTAURANT_TO_SHOW", restaurant.getRestaurantID());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    /*
        Manage the action the user wants to perform when attempting
        to perform a search by pressing the magnifying glass button on the keyboard

        @param textView The edit text where the search string is found
        @param actionId The ID of the action that is being searched
        @keyEvent The key event that ocurred
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard is hidden first, so the map is fully visible when the result is drawn. Any
        // editor action id triggers the search.
        this.txtSearchBar.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.txtSearchBar.getWindowToken(), 0);
        String searchQuery = textView.getText().toString();

        ArrayList<Integer> matchingRestaurantPositions = new ArrayList<Integer>();
        // Case-insensitive substring match on the name. An empty query matches every restaurant;
        // before any restaurant is shown (none loaded yet, or none in the city) nothing matches.
        for(int restaurantPos = 0 ; this.restaurantList != null && restaurantPos < this.restaurantList.size() ; restaurantPos++){
            Restaurant tmpRestaurant = this.restaurantList.get(restaurantPos);
            String restaurantName = tmpRestaurant.getRestaurantName().toLowerCase();
            if(restaurantName.contains(searchQuery.toLowerCase()))
                matchingRestaurantPositions.add(restaurantPos);
       }

        if (matchingRestaurantPositions.isEmpty()){ //No matching restaurants
            //Show Toast
            Toast toast = Toast.makeText(LocatorActivity.this, R.string.error_no_matching_restaurants, Toast.LENGTH_SHORT);
            // Shown near the top of the screen, 150 pixels down, so the keyboard area does not
            // cover it.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,150);
            toast.show();
        }else{ //One or more matching restaurants
            this.showMatchingRestaurants(matchingRestaurantPositions);
        }
        // Returning true consumes the action, so the keyboard's default handling does not run.
        return true;
    }


    /*
        Clears the text on the search bar
        @param v The view the user pressed
     */
    @Override
    public void onClick(View v) {
        // Clearing the text also fires the watcher, which hides this reset button. The full city
        // list is then redrawn if a map exists.
        this.txtSearchBar.setText("");
        if(this.mMap != null)
            this.showRestaurants();
    }

    /**
     * Picasso callback that reopens a marker's info window once its picture has loaded, so that
     * the map redraws the window snapshot with the image.
     */
    private class InfoWindowRefresher implements Callback{

        private Marker markerToRefresh;
        private InfoWindowRefresher(Marker markerToRefresh){
            this.markerToRefresh = markerToRefresh;
        }

        @Override
        public void onSuccess() {
            this.markerToRefresh.showInfoWindow();
        }

        @Override
        public void onError() {

        }
    }

    /**
     * Posted to the UI thread when the city list could not be fetched, that is when the
     * collection's list is null.
     */
    private class ErrorFetchingRestaurantsNotifier implements  Runnable{

        @Override
        public void run() {
            //Show Toast
            Toast toast = Toast.makeText(LocatorActivity.this, R.string.connection_error, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 150);
            toast.show();
        }
    }

    /**
     * Started only from mapSetup, and at the end it calls mapSetup or showObjectInsideMap
     * depending on the mode.
     */
    private class MapLoadWaiter implements Runnable{
        @Override
        public void run() {
            // Polls the map fragment every 250 ms until it hands back a map, and leaves mMap null
            // so that the setup posted below takes the map and sets it up. An interrupt from
            // onStop ends the loop through the sleep and returns without posting anything to the
            // UI thread.
            GoogleMap map = null;
            while (map == null){
                try
                {
                    map = ((MapFragment)getFragmentManager().findFragmentById(R.id.mapLocator)).getMap();
                    Thread.sleep(250);
                }catch (InterruptedException ex){
                    return;
                }
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (LocatorActivity.this.showInMap)
                        LocatorActivity.this.mapSetup();
                    else
                        LocatorActivity.this.showObjectInsideMap();
                }
            });
        }
    }
    private class RestaurantsDisplayer implements Runnable{
        @Override
        public void run() {
            LocatorActivity.this.showRestaurants();
        }
    }
    private class RestaurantsFromCityLoader implements Runnable{
        @Override
        public void run() {
            // With no stored city, this opens the city selection screen with CLEAR_TOP, and the
            // load below still runs with the id -1.
            if (LocatorActivity.this.currentCityID == -1){
                Intent intent = new Intent(LocatorActivity.this,CitySelectActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            RestaurantsForLocatorCollection restaurantCollection = RestaurantsForLocatorCollection.getInstance();
            restaurantCollection.setFilter(RestaurantsForLocatorCollection.FILTER_BY_CITY);
            restaurantCollection.setCityID(LocatorActivity.this.currentCityID);
            // refreshInfo runs on this worker thread. A null list afterwards counts as a failed
            // fetch, while an empty list is still displayed.
            restaurantCollection.refreshInfo();
            if (restaurantCollection.getList() != null)
                LocatorActivity.this.runOnUiThread(new RestaurantsDisplayer());
           else
                LocatorActivity.this.runOnUiThread(new ErrorFetchingRestaurantsNotifier());
        }
    }
    private class ObjectDisplayer implements Runnable{
        @Override
        public void run() {
            LocatorActivity.this.showObjects();
        }
    }
    private class ObjectFromCityLoader implements Runnable{
        @Override
        public void run() {
            // No data is fetched in this mode: the thread only posts showObjects, which reads the
            // in-memory collections on the UI thread.
            runOnUiThread(new ObjectDisplayer());
        }
    }

}
