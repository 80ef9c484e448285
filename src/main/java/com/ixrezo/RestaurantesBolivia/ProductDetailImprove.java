/*
 * Shows one product passed in as a serialized Product extra, with its restaurant's name, address,
 * hours, phones, price and delivery terms, and lets the user add it to the cart, call the
 * restaurant, open it on the map or share it on Facebook. onCreate fills the views at once and
 * starts several background threads: a CheckOpen check whose answer arrives in doWhenLoad and is
 * applied on the UI thread by ShowButton, a city-filtered reload of the shared restaurant
 * collection, a picture-URL refresh that then builds the image slider, and a notice that the
 * product was viewed. Adding to the cart is guarded by a lock plus the isAdding flag, and the
 * ShoppingCartAdder callbacks clear that flag. Sharing starts in shareToSocialNetwork, which
 * builds the caption and shows a confirmation dialog; the dialog calls back into postToFacebook,
 * which may first ask for publish permissions and then resumes through onSessionStateChange once
 * the session token is updated.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.ixrezo.RestaurantesBolivia.adapters.ProductImagePagerAdapter;
import com.ixrezo.RestaurantesBolivia.async.CheckOpen;
import com.ixrezo.RestaurantesBolivia.async.ProductViewedSender;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartAdder;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.fragments.AddedToShoppingCartDialogFragment;
import com.ixrezo.RestaurantesBolivia.fragments.PostToFacebookConfirmationDialog;
import com.ixrezo.RestaurantesBolivia.fragments.PriceNotAvailableDialogFragment;
import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The details view for the selected product.
 */
public class ProductDetailImprove extends Activity implements ShoppingCartAdder.AddedToShoppingCartListener,
        ShoppingCartAdder.AddToCartFailedListener, Request.Callback, PostToFacebookConfirmationDialog.FacebookPoster, CheckOpen.CheckerOpenListener{
    public static final String ID_PRODUCT_TO_SHOW = "ID_PRODUCT_TO_SHOW";

    public static final String PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT = "PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT";
    /**
     * The product on display, read from the launching intent; nearly every method here
     * dereferences it.
     */
    Product product;
    /**
     * Shipping cost copied from the product in onCreate; ShowButton later compares it against 0.01
     * to choose between the free-shipping label and a currency amount.
     */
    double productShippingPrice;
    TextView shippingPrice;

    public static final String CAME_FROM_SEARCH_ACTIVITY = "CAME_FROM_SEARCH_ACTIVITY";

    // Permissions necessary for publishing on timeline.
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
    /**
     * Bundle key that keeps pendingPublishReauthorization across activity recreation, so a
     * permission request started before a rotation can still finish the post.
     */
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

    /**
     * Set when postToFacebook has to ask for publish permissions. onSessionStateChange clears it
     * and retries the post once the session reports an updated token.
     */
    private boolean pendingPublishReauthorization = false;
    private UiLifecycleHelper uiHelper;
    /**
     * Routes every Facebook session change reported through uiHelper to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private static final String POST_TO_FACEBOOK_CONFIRMATION_DIALOG = "POST_TO_FACEBOOK_CONFIRMATION_DIALOG";
    /**
     * True while a cart request is in flight. addToCart sets it; doWhenAddedToShoppingCart and
     * doWhenAddFails clear it, so taps made before the server answers are ignored.
     */
    private boolean isAdding;

    // messages with which to upload the message to Facebook
    private String facebookUploadMessage;
    private Target shareTarget; // Picasso holds its target weakly: kept here while the picture to share loads

    /**
     * Keeps two addToCart calls from testing and setting isAdding at the same moment. tryLock
     * makes a contended tap return at once instead of waiting.
     */
    private final Lock addToCartLock = new ReentrantLock();
    private Toast toast;
    private SharedPreferences config;
    private int idRestaurant;
    private Restaurant restaurantOnDisplay;
    private TextView nameProduct;
    private TextView txtSchedule;
    private ImageButton state;
    private TextView phoneLbl;
    private TextView cellLbl;
    private TextView phoneTxt;
    private TextView cellTxt;
    private ImageButton callPhone;
    private ImageButton callCell;
    private String numberPhone;
    private String numberCell;
    private View firstSeparator;
    private View secondSeparator;
    private View thirdSeparator;
    private View thirdSeparatorA;
    private Bundle bundle;
    private Restaurant restaurant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_product_from_finder);
        // Precondition: the intent must carry a Product under this key, because the CheckOpen
        // setup on the next line dereferences it straight away.
        product = (Product)getIntent().getSerializableExtra("objectProduct");

        CheckOpen checkOpen = new CheckOpen(String.valueOf(product.getRestaurantID()));
        checkOpen.setListener(this);
        // The open/closed check runs off the UI thread and reports back through doWhenLoad, which
        // then updates the state badge and the add-to-cart button.
        new Thread(checkOpen).start();

        nameProduct = (TextView) findViewById(R.id.lblnameProduct);
        txtSchedule = (TextView) findViewById(R.id.txt_schedule);
        state = (ImageButton) findViewById(R.id.btnstate);
        // Lifts StrictMode checks for the UI thread, so later network or disk work on this thread
        // is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // Defaults to -1 when no city has been stored yet.
        int currentCityID = config.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);

        // Points the shared restaurant collection at the current city and reloads it off the UI
        // thread.
        RestaurantCollection.getInstance().setFilter(RestaurantCollection.FILTER_BY_CITY);
        RestaurantCollection.getInstance().setCityID(currentCityID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                RestaurantCollection.getInstance().refreshInfo();
            }
        }).start();
        secondSeparator = findViewById(R.id.SecondSeparatorVerticalPhonesg);
        thirdSeparator = findViewById(R.id.SecondSeparatorVerticalPhonesAg);
        thirdSeparatorA = findViewById(R.id.SecondSeparatorVerticalPhonesAg);
        this.callPhone = (ImageButton) findViewById(R.id.callToPhoneNumberg);
        this.callCell = (ImageButton) findViewById(R.id.callToCellNumberg);
        this.phoneLbl = (TextView) findViewById(R.id.lblRestaurantPhoneNumberg);
        this.cellLbl = (TextView) findViewById(R.id.lblRestaurantCellNumberg);

        this.phoneTxt = (TextView) findViewById(R.id.txtRestaurantPhonesg);
        this.cellTxt = (TextView) findViewById(R.id.txtRestaurantCellNumberg);
        // The null test only guards this label; the code around it already dereferences product
        // unconditionally.
        if(product != null){
            nameProduct.setText(product.getName());
        }
        if (savedInstanceState != null) {
            pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }

        // uiHelper must receive every lifecycle call made below (resume, pause, activity result,
        // save, destroy) so the Facebook session follows this activity.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        isAdding = false;
        this.config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // Initial badge comes from the product's own open state; the background check may replace
        // it later through ShowButton.
        if (product.getOpen(""+product.getRestaurantID())) {
            state.setBackgroundResource(R.drawable.state_open);
        } else {
            state.setBackgroundResource(R.drawable.state_close);
        }

        // Four layouts, chosen by which numbers are non-empty. With both numbers, both rows are
        // filled; with only a phone, the cell views are made INVISIBLE so they still take up
        // space; with only a cell, the cell views are pinned right of the separators and the phone
        // views removed with GONE; with neither, all six views are hidden.
        if(!product.getPhone().equals("") && !product.getCell().equals("")){
            numberPhone = product.getPhone();
            numberCell = product.getCell();
            phoneTxt.setText(product.getPhone());
            cellTxt.setText(product.getCell());
        }else if (!product.getPhone().equals("") && product.getCell().equals("")) {
            // again when the phone exist but no the cell number
            phoneTxt.setText(product.getPhone());
            numberPhone = product.getPhone();
            callCell.setVisibility(View.INVISIBLE);
            cellTxt.setVisibility(View.INVISIBLE);
            cellLbl.setVisibility(View.INVISIBLE);
            thirdSeparatorA.setVisibility(View.INVISIBLE);
        }else if(product.getPhone().equals("") && !product.getCell().equals("")){
            // Without a phone row, these rules move the cell label, text and call button next to
            // the vertical separators so they do not sit at the cell row's usual position.
            RelativeLayout.LayoutParams paramsA = (RelativeLayout.LayoutParams) cellTxt.getLayoutParams();
            paramsA.addRule(RelativeLayout.RIGHT_OF, R.id.SecondSeparatorVerticalPhonesg);

            RelativeLayout.LayoutParams paramsB = (RelativeLayout.LayoutParams) cellLbl.getLayoutParams();
            paramsB.addRule(RelativeLayout.RIGHT_OF, R.id.SecondSeparatorVerticalPhonesg);

            RelativeLayout.LayoutParams paramsC = (RelativeLayout.LayoutParams) callCell.getLayoutParams();
            paramsC.addRule(RelativeLayout.RIGHT_OF, R.id.SecondSeparatorVerticalPhonesAg);

            callPhone.setVisibility(View.GONE);
            phoneTxt.setVisibility(View.GONE);
            phoneLbl.setVisibility(View.GONE);
            numberCell = product.getCell();
            cellTxt.setText(numberCell);

        }else{
            callCell.setVisibility(View.INVISIBLE);
            callPhone.setVisibility(View.INVISIBLE);
            phoneLbl.setVisibility(View.INVISIBLE);
            phoneTxt.setVisibility(View.INVISIBLE);
            cellLbl.setVisibility(View.INVISIBLE);
            cellTxt.setVisibility(View.INVISIBLE);
        }

        if (product != null) {
            productShippingPrice = product.getShippingPrice();
            config.getString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "");

            shippingPrice = (TextView) findViewById(R.id.shippinprice);

            TextView productPrice = (TextView) findViewById(R.id.txtPrice);
            TextView productDescription = (TextView) findViewById(R.id.txtDescription);
            TextView restaurantName = (TextView) findViewById(R.id.txt_restaurant);
            TextView restaurantDescription = (TextView) findViewById(R.id.txt_description);
            // An hour value equal to the literal text "null" means there are no hours for today,
            // and a fixed no-service notice is shown instead of the parsed schedule.
            if(!product.getHour().equals("null")){
                txtSchedule.setText(product.analizeString(product.getHour()));
            }
            else{
                txtSchedule.setText("El día de hoy no hay atención");
            }

            boolean deliverySupported = product.getSupportDelivery();
            // A price of -1.0 marks a product without a price. Only in that case is the shipping
            // label set here: a currency amount if delivery is supported, otherwise the
            // no-delivery text. For priced products the shipping label waits for ShowButton.
            if (product.getPrice() == -1.0) {
                productPrice.setText(R.string.price_not_available);
                if (deliverySupported) {
                    shippingPrice.setText(Utils.printAsCurrency(productShippingPrice));
                }else {
                    shippingPrice.setText(R.string.no_delivery);
                }
            }else {
                productPrice.setText(Utils.printAsCurrency(product.getPrice()));
            }
            productDescription.setText(product.getDescription());
            restaurantName.setText(product.getRestaurantName());
            restaurantDescription.setText(product.getAddress());

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int widthPixels = displaymetrics.widthPixels;

            final ViewTreeObserver vto = findViewById(R.id.bar_container).getViewTreeObserver();
            // Sizes the picture slider once, after the first layout pass, to a 64:48 ratio of the
            // screen width. For example, a 1080-pixel-wide screen gives 1080 * 48 / 64 = 810
            // pixels of height.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    int widthPixels = displaymetrics.widthPixels;
                    findViewById(R.id.picture_slider_container).getLayoutParams().height =
                            widthPixels * 48 / 64;

                    // Asks for the observer again, because the one captured earlier can stop being
                    // alive after layout. Removing the listener afterwards keeps the height from
                    // being reset on every later layout pass.
                    ViewTreeObserver obs = findViewById(R.id.bar_container).getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });

            // Get product pictures
            new Thread(new ProductPictureURLRefresher()).start();

            // Notify the back-end that this product was viewed by the user.
            new Thread(new ProductViewedSender(this, product.getProductID())).start();

        }
    }

    /**
     * CheckOpen listener callback. It can arrive off the UI thread, so the work goes to
     * ShowButton, which posts its view changes to the UI thread.
     */
    @Override
    public void doWhenLoad() {
        new Thread(new ShowButton()).start();
    }

    /**
     * Applies the result of the open check: it sets the state badge, shows it, and sets the
     * add-to-cart button and shipping label. Open with delivery enables the button; closed with
     * delivery shows the closed image and a disabled button; no delivery shows the no-delivery
     * text and a disabled button.
     */
    public class ShowButton implements Runnable {
        /** The answer of this product's check, read when the check reports it. */
        private final boolean open = Utils.getOpen();

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageButton button = (ImageButton) findViewById(R.id.btnstate);
                    if (open) {
                        button.setBackgroundResource(R.drawable.state_open);
                    } else {
                        button.setBackgroundResource(R.drawable.state_close);
                    }
                    button.setVisibility(View.VISIBLE);
                    ImageButton btnAddToCart = (ImageButton) findViewById(R.id.addToCar);
                    boolean deliverySupported = product.getSupportDelivery();
                    if (open && deliverySupported) {
                        // A cost below 0.01 counts as free. For example, 0.0 shows the
                        // free-shipping label, while 5.0 is printed through Utils.printAsCurrency.
                        shippingPrice.setText(productShippingPrice < 0.01 ? getString(R.string.label_free_shipping) : Utils.printAsCurrency(productShippingPrice));
                        btnAddToCart.setImageResource(R.drawable.add_unchecked);
                        btnAddToCart.setEnabled(true);
                    }else if (!open && deliverySupported) {
                        btnAddToCart.setImageResource(R.drawable.fuera);
                        shippingPrice.setText(Utils.printAsCurrency(productShippingPrice));
                        btnAddToCart.setEnabled(false);
                    }else {
                        shippingPrice.setText(R.string.no_delivery);
                        btnAddToCart.setImageResource(R.drawable.nosupport);
                        btnAddToCart.setEnabled(false);

                    }
                }
            });
        }
    }

    /**
     * Click handler for the share button. It needs a cached Facebook session: without one it shows
     * a toast and logs the user out. Otherwise it builds the caption as full name, "shared",
     * quoted product name, "via", quoted app title and app label, then the base URL, and asks for
     * confirmation.
     */
    public void shareToSocialNetwork(View view) {
        Session facebookSession = Session.openActiveSessionFromCache(getApplicationContext());
        if (facebookSession == null) {
            Toast.makeText(this, R.string.invalid_facebook_session, Toast.LENGTH_SHORT).show();
            Utils.logout(this);
        }else {
            StringBuilder facebookShareMessageBuilder = new StringBuilder();
            facebookShareMessageBuilder.append(config.getString("FULL_NAME_MOBILE_USER_KEY", ""))
                    .append(" ").append(getString(R.string.shared)).append(" \"").append(product.getName())
                    .append("\" ").append(getString(R.string.via)).append(" \"").append(getString(R.string.app_title))
                    .append(" ").append(getString(R.string.app)).append("\" ")
                    .append(getString(R.string.base_url_to_display));

            // Kept in a field because the confirmation dialog calls postToFacebook later, and the
            // upload uses this text as the photo caption.
            this.facebookUploadMessage = facebookShareMessageBuilder.toString();

            PostToFacebookConfirmationDialog dialog = new PostToFacebookConfirmationDialog(facebookUploadMessage);
            dialog.show(getFragmentManager(), POST_TO_FACEBOOK_CONFIRMATION_DIALOG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        // Restores the shared application context if it has been cleared while this activity was
        // away.
        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }
        if (product.getOpen(""+product.getRestaurantID())) {
            state.setBackgroundResource(R.drawable.state_open);
        } else {
            state.setBackgroundResource(R.drawable.state_close);
        }
    }

    /**
     * Success callback from ShoppingCartAdder. It clears the in-flight flag so the button works
     * again, then shows the confirmation dialog.
     */
    @Override
    public void doWhenAddedToShoppingCart() {
        isAdding = false;
        DialogFragment addedToShoppingCartNotification = new AddedToShoppingCartDialogFragment();
        addedToShoppingCartNotification.show(getFragmentManager(), "ADDED_TO_CART");
    }

    /**
     * Failure callback. It only clears the flag, so the user can tap again.
     */
    @Override
    public void doWhenAddFails() {
        isAdding = false;
    }

    public void showInMap(View view) {
        // Clears the restaurant filter before opening the map, which receives this product's
        // restaurant ID under "idRestaurante".
        Utils.setFilterByRestaurante(false);
        Intent intent = new Intent(ProductDetailImprove.this, LocatorActivity.class);
        intent.putExtra("idRestaurante", product.getRestaurantID());
        startActivity(intent);

    }
    /**
     * ACTION_CALL dials at once rather than opening the dialer. It uses the number chosen in
     * onCreate, whose layout hides this button when there is no phone number.
     */
    public void callNumber(View view) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + numberPhone));
        startActivity(callIntent);
    }
    public void callCell(View view) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + numberCell));
        startActivity(callIntent);
    }

    /**
     * Click handler for the add-to-cart button. It adds one unit of the product in the background
     * when a price exists; a product priced -1.0 gets the price-not-available dialog and the flag
     * is reset at once.
     */
    public void addToCart(View view) {
        if (addToCartLock.tryLock()) {
            try {
                // Returning here leaves isAdding as it was, and the finally block below still
                // releases the lock.
                if (isAdding) {
                    // Do nothing else, we're already trying to add the same shopping cart this instant.
                    return;
                }
                isAdding = true;
                if (product == null) {
                    return;
                }
                if (product.getPrice() != -1.0) {
                    toast = Toast.makeText(this, getString(R.string.adding_to_cart), Toast.LENGTH_LONG);
                    toast.show();
                    new Thread(new ShoppingCartAdder(this, product.getProductID(), 1, "", true, this, this)).start();
                } else {
                    PriceNotAvailableDialogFragment dialog = new PriceNotAvailableDialogFragment();
                    dialog.show(getFragmentManager(), PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT);
                    isAdding = false;
                }
            } finally {
                addToCartLock.unlock();
            }
        }
    }

    /**
     * Method called when we want to post to Facebook. Launches a request for publish permissions (if needed) and posts
     * the message to Facebook after loading the product's picture, which is turned into a Bitmap before posting.
     */
    @Override
    public void postToFacebook() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Check for publish permissions
            boolean hasPublishPermission = isSubsetOf(PERMISSIONS, session.getPermissions());
            if (!hasPublishPermission) {
                // Set before the request so onSessionStateChange knows to resume the post when the
                // updated token arrives.
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else {
                // We have permissions to post. So begin doing so.
                Toast.makeText(this, R.string.sharing_to_facebook, Toast.LENGTH_SHORT).show();
                // The picture must finish loading before the upload. Assigning the target to
                // shareTarget keeps it reachable until one of its callbacks runs.
                Picasso.with(this).load(product.getPictureURL()).into(shareTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        // The upload reports back to this activity's onCompleted, and the
                        // earlier-built message is attached as the photo's caption parameter.
                        Request imageShareReq = Request.newUploadPhotoRequest(Session.getActiveSession(), bitmap, ProductDetailImprove.this);
                        Bundle bundle = imageShareReq.getParameters();
                        bundle.putString("caption", facebookUploadMessage);
                        imageShareReq.setParameters(bundle);
                        imageShareReq.executeAsync();
                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Toast.makeText(ProductDetailImprove.this, R.string.facebook_post_error, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Intentionally blank.
                    }
                });
            }
        }
    }

    /**
     * Returns true only when every element of subset is in superset; an empty subset gives true.
     * For example, holding only "publish_actions" gives false, because "publish_stream" is also
     * required.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resumes a pending post once the session has been reauthorized with publish permissions.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only a token update on an open session, with a post pending, resumes it. The flag is
        // cleared first; if permissions are still missing, postToFacebook will set it again.
        if (state.isOpened() && pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
            postToFacebook();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        // Re-applies the badge from the product's own open state, which can replace what
        // ShowButton applied from the background check.
        if (product.getOpen(""+product.getRestaurantID())) {
            state.setBackgroundResource(R.drawable.state_open);
        } else {
            state.setBackgroundResource(R.drawable.state_close);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved next to uiHelper's state so that onCreate can restore the pending-post flag.
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Request.Callback for the photo upload started in postToFacebook. Any FacebookRequestError
     * shows the error toast; otherwise a success toast is shown.
     */
    @Override
    public void onCompleted(Response response) {
        FacebookRequestError error = response.getError();
        if (error != null) {
            Toast.makeText(ProductDetailImprove.this, R.string.facebook_post_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(ProductDetailImprove.this, getString(R.string.shared_on_facebook), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the product's picture URLs on a background thread, then builds the slider on the
     * UI thread. The pager keeps two pages on each side and starts at the first picture; a red
     * circle indicator follows it. Any exception while setting up the views is printed rather than
     * thrown.
     */
    private class ProductPictureURLRefresher implements Runnable {
        @Override
        public void run() {
            product.refreshPictureURLs();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ViewPager image_slider = (ViewPager) findViewById(R.id.image_slider_product_finder);
                        image_slider.setAdapter(new ProductImagePagerAdapter(ProductDetailImprove.this, product));
                        image_slider.setCurrentItem(0, true);
                        image_slider.setOffscreenPageLimit(2);

                        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.image_progress_indicator);
                        mIndicator.setFillColor(Color.RED);
                        mIndicator.setViewPager(image_slider);
                        mIndicator.setSnap(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
