/*
 * Shows one product, found by the id passed in the intent, together with its restaurant's shipping
 * and delivery state, and lets the user add it to the shopping cart or share its picture to
 * Facebook. onCreate looks up the product and restaurant in in-memory collections, fills the
 * views, and starts background threads that refresh the picture URLs and report the view. Adding
 * to the cart is guarded by a lock plus the isAdding flag, and the ShoppingCartAdder callbacks
 * reset that flag. Sharing builds a caption in shareToSocialNetwork, then postToFacebook requests
 * publish permissions if needed and retries through onSessionStateChange once the token is
 * updated. Lifecycle calls are forwarded to UiLifecycleHelper so the Facebook session follows the
 * activity.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ixrezo.RestaurantesBolivia.adapters.ProductImagePagerAdapter;
import com.ixrezo.RestaurantesBolivia.async.ProductViewedSender;
import com.ixrezo.RestaurantesBolivia.async.ShoppingCartAdder;
import com.ixrezo.RestaurantesBolivia.collections.ProductCollection;
import com.ixrezo.RestaurantesBolivia.collections.ProductFinderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantsForLocatorCollection;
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
 * Serves as the cart adder's success and failure listener, as the Request.Callback that receives
 * the photo upload result in onCompleted, and as the FacebookPoster whose postToFacebook starts
 * the upload.
 */
public class ProductDetailActivity extends Activity implements ShoppingCartAdder.AddedToShoppingCartListener, ShoppingCartAdder.AddToCartFailedListener, Request.Callback, PostToFacebookConfirmationDialog.FacebookPoster {

	/**
	 * Intent extra holding the product id; when it is absent, onCreate looks up id -1.
	 */
	public static final String ID_PRODUCT_TO_SHOW = "ID_PRODUCT_TO_SHOW";
	public static final String CAME_FROM_SEARCH_ACTIVITY = "CAME_FROM_SEARCH_ACTIVITY";
	/**
	 * Tag under which addToCart shows the dialog for products whose price is -1.
	 */
	public static final String PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT = "PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT";
	private static final String POST_TO_FACEBOOK_CONFIRMATION_DIALOG = "POST_TO_FACEBOOK_CONFIRMATION_DIALOG";
	private UiLifecycleHelper uiHelper;

	private Toast toast;
	/**
	 * True while a cart request is in flight. It is cleared by both adder callbacks and by the
	 * no-user and no-price branches of addToCart.
	 */
	private boolean isAdding;
	private SharedPreferences config;
	private Product productToShow;
	private ImageButton shareToFacebook;
	private TextView nameProduct;
	/**
	 * Built in shareToSocialNetwork and read later as the upload caption, so it stays null if
	 * postToFacebook runs before a share message was built.
	 */
	private String facebookUploadMessage;
	private Target shareTarget; // Picasso holds its target weakly: kept here while the picture to share loads

	// Facebook stuff
	private boolean pendingPublishReauthorization = false;
	/**
	 * Every one of these must be among the session's permissions before a photo is uploaded;
	 * isSubsetOf does the check.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions",
            "publish_stream");
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * Handed to UiLifecycleHelper, which reports session changes here; they are routed to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Used with tryLock, so a second call while the lock is held returns at once instead of
	 * waiting.
	 */
	private final Lock addToCartLock = new ReentrantLock();

	/**
	 * Initializes data structures and the interface
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_product);
		if (savedInstanceState != null) {
            pendingPublishReauthorization =
                savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
		// The helper receives onCreate, onResume, onPause, onDestroy, onSaveInstanceState and
		// onActivityResult from this activity, in step with the activity's own calls.
		uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
		isAdding = false;
		config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
		int idProductToShow = getIntent().getIntExtra(ID_PRODUCT_TO_SHOW, -1);
		// Looks in ProductCollection first and falls back to ProductFinderCollection. If neither
		// has the id, no view is filled and no thread is started.
		productToShow = ProductCollection.getInstance().getProduct(idProductToShow);
		if (productToShow == null) {
			productToShow = ProductFinderCollection.getInstance().getProduct(idProductToShow); 
		}
		if (productToShow != null) {
			// The restaurant is found the same way, with RestaurantsForLocatorCollection as the
			// fallback. Without a restaurant the activity shows a connection error and finishes.
			Restaurant containingRestaurant = RestaurantCollection.getInstance().getRestaurant(productToShow.getRestaurantID());
			if (containingRestaurant == null) {
				containingRestaurant = RestaurantsForLocatorCollection.getInstance().getRestaurant(productToShow.getRestaurantID());
			}
			if (containingRestaurant == null) {
				Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
				finish();
			}
			else{
				final double productShippingPrice = containingRestaurant.getShippingPrice();
				final String currentCityName = config.getString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "");
				final ImageView productPicture = (ImageView) findViewById(R.id.imgProductPicture);
				final TextView productShippingInfo = (TextView) findViewById(R.id.txtProductShippingInfo);
				final TextView productCityInfo = (TextView) findViewById(R.id.txtProductCityInfo);
				final TextView productPrice = (TextView) findViewById(R.id.txtProductPrice);
				final TextView productDescription = (TextView) findViewById(R.id.txtProductDescription);
				final Button btnAddToCart = (Button) findViewById(R.id.btnProductAddToCart);
				final boolean deliverySupported = containingRestaurant.supportsDelivery();
				
				
				// Three cases follow. Delivering and open shows the shipping price, or the free
				// label when it is below 0.01 (0.005 counts as free). Delivering but closed shows
				// the price and disables the button with the out-of-schedule text. No delivery
				// disables the button.
				if (deliverySupported && containingRestaurant.getOpen(""+containingRestaurant.getRestaurantID())) {
					productShippingInfo.setText(productShippingPrice < 0.01 ? getString(R.string.label_free_shipping) : Utils.printAsCurrency(productShippingPrice));
				}
				else if (deliverySupported && !containingRestaurant.getOpen(""+containingRestaurant.getRestaurantID())) {
					productShippingInfo.setText(Utils.printAsCurrency(productShippingPrice));
					btnAddToCart.setText(R.string.out_schedule);
					btnAddToCart.setEnabled(false);
				}
				else {
					productShippingInfo.setText(R.string.no_delivery);
					btnAddToCart.setText(R.string.no_delivery);
					btnAddToCart.setEnabled(false);
				}

				// A price of -1 marks it as unavailable. The shipping text is then rewritten
				// without the free label, so a delivery price of 0 is printed as currency. The
				// button state is left as it is; addToCart shows a dialog instead.
				if (productToShow.getPrice() == -1) {
					productPrice.setText(R.string.price_not_available);
					if (deliverySupported) {
						productShippingInfo.setText(Utils.printAsCurrency(productShippingPrice));
					}
					else {
						productShippingInfo.setText(R.string.no_delivery);
					}
				}
				else {
					productPrice.setText(Utils.printAsCurrency(productToShow.getPrice()));
				}
				productDescription.setText(productToShow.getDescription());
				// The product name is shown in the view with id lblProductCityInfo.
				nameProduct = (TextView) findViewById(R.id.lblProductCityInfo);
				nameProduct.setText(productToShow.getName());

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int widthPixels = metrics.widthPixels;

				ViewTreeObserver vto = findViewById(R.id.productSummary).getViewTreeObserver(); 
				// Runs after layout, when the display width is known, and removes itself so it
				// runs only once.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@Override
					public void onGlobalLayout() { 
						int displayWidth = 0;

						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						displayWidth = metrics.widthPixels;
						
						// Sets the height of the picture slider to be 3/4 of the screen width
						findViewById(R.id.picture_slider_container).getLayoutParams().height = displayWidth * 48/64;

						ViewTreeObserver obs = findViewById(R.id.productSummary).getViewTreeObserver(); 
						obs.removeGlobalOnLayoutListener(this); 
					} 
				}); 

				// The refresher finishes on the UI thread by attaching the image pager. The sender
				// gets the activity and the product id.
				new Thread(new ProductPictureURLRefresher()).start();
				new Thread(new ProductViewedSender(this, idProductToShow)).start();
			}
		}
	}

	/**
	 * Click handler. Without a cached Facebook session it shows an error and logs out through
	 * Utils.logout.
	 */
	public void shareToSocialNetwork(View view) {
		Session lSession = Session.openActiveSessionFromCache(getApplicationContext());
		if (lSession == null) {
			Toast lToast = Toast.makeText(this, R.string.invalid_facebook_session, Toast.LENGTH_SHORT);
			lToast.show();
			Utils.logout(this);
		}
		else {

			// The caption has the form: full name, "shared", the quoted product name, "via", the
			// quoted app title and app label, then the display URL.
			final StringBuilder facebookShareMessageBuilder = new StringBuilder();
			facebookShareMessageBuilder.append(config.getString("FULL_NAME_MOBILE_USER_KEY", ""));
			facebookShareMessageBuilder.append(" ").append(getString(R.string.shared)).append(" ");
			facebookShareMessageBuilder.append("\"").append(productToShow.getName()).append("\" ");
			facebookShareMessageBuilder.append(getString(R.string.via)).append(" ");
			facebookShareMessageBuilder.append("\"").append(getString(R.string.app_title)).append(" ");
			facebookShareMessageBuilder.append(getString(R.string.app)).append("\" ");
			facebookShareMessageBuilder.append(getString(R.string.base_url_to_display));
			facebookUploadMessage = facebookShareMessageBuilder.toString();
			// The confirmation dialog is given the message; posting only happens through
			// postToFacebook.
			PostToFacebookConfirmationDialog lFacebookDialog = new PostToFacebookConfirmationDialog(facebookUploadMessage);
			lFacebookDialog.show(getFragmentManager(), POST_TO_FACEBOOK_CONFIRMATION_DIALOG);
		}
	}

	/**
	 * Method which runs when the activity resumes
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Sets Utils.appContext only when it is still null.
		if (null == Utils.appContext) {
			Utils.appContext = getApplicationContext();
		}
	}

	/**
	 * Notifies the user that the product was added to the shopping cart successfully
	 */
	@Override
	public void doWhenAddedToShoppingCart() {
		// Success ends the in-flight state, allowing the next add.
		isAdding = false;
		DialogFragment addedToShoppingCartNotification = new AddedToShoppingCartDialogFragment();
		addedToShoppingCartNotification.show(getFragmentManager(), "ADDED_TO_CART");
	}

	/**
	 * Allows a new add attempt and hides the "adding" notification when adding to the cart fails
	 */
	@Override
	public void doWhenAddFails() {
		isAdding = false;
		// Cancels the "adding" toast that addToCart stored in the toast field.
		if (null != toast) {
			toast.cancel();
		}
	}

	/**
	 * Asynchronously adds the currently selected product to the shopping cart
	 * @param view The button which invoked this listener
	 */
	public void addToCart(View view) {
		// tryLock plus the isAdding check stops a second request while one is still running. The
		// finally block unlocks on every return path.
		if (addToCartLock.tryLock()) {
			try {
				if (isAdding) {
					return;
				}
				isAdding = true;
				String idMobileUser = config.getString("ID_MOBILE_USER_KEY", " ");
				// The default " " catches a missing key, and isEmpty catches a stored empty
				// string.
				if (idMobileUser.equals(" ") || idMobileUser.isEmpty()) {
					Toast lToast = Toast.makeText(this, getString(R.string.no_facebook_id_defined), Toast.LENGTH_SHORT);
					lToast.show();
					isAdding = false;
					return;
				}
				if (null == productToShow) {
					return;
				}
				if (productToShow.getPrice() != -1) {
					// The toast is kept in the field so that doWhenAddFails can cancel it.
					toast = Toast.makeText(this, getString(R.string.adding_to_cart), Toast.LENGTH_SHORT);
					toast.show();
					// Passes this activity as both the success and the failure listener, so the
					// adder's result reaches doWhenAddedToShoppingCart or doWhenAddFails.
					new Thread(new ShoppingCartAdder(this, productToShow.getProductID(), 1, "", true, this, this)).start();
				}
				else {
					DialogFragment notifyAddImpossible = new PriceNotAvailableDialogFragment();
					notifyAddImpossible.show(getFragmentManager(), PRICE_NOT_AVAILABLE_DIALOG_FRAGMENT);
					isAdding = false;
				}
			}
			finally {
				addToCartLock.unlock();
			}
		}
	}

	/**
	 * Posts the picture of the current product to Facebook, asking for publish permissions first if needed
	 */
	@Override
	public void postToFacebook() {
		// With no active session nothing happens. When permissions are missing, the pending flag
		// is set before requesting them, so that onSessionStateChange calls this method again and
		// the check then passes.
		Session lSession = Session.getActiveSession();
		if (null != lSession) {
			List<String> permissions = lSession.getPermissions();
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
            
            lSession.requestNewPublishPermissions(newPermissionsRequest);
            }
			else {
				Toast.makeText(ProductDetailActivity.this, R.string.sharing_to_facebook, Toast.LENGTH_SHORT).show();	
				// The Target is stored in shareTarget while the picture loads. When the bitmap
				// arrives, it is uploaded with the caption asynchronously, and the result goes to
				// onCompleted.
				Picasso.with(this).load(productToShow.getPictureURL()).into(
						shareTarget = new Target() {
							@Override
							public void onBitmapLoaded(android.graphics.Bitmap bitmap, Picasso.LoadedFrom from) {
								// loaded bitmap is here (bitmap)
								Request imageShareReq = Request.newUploadPhotoRequest(Session.getActiveSession(), bitmap, ProductDetailActivity.this);
								Bundle parameters = imageShareReq.getParameters();
								parameters.putString("caption", facebookUploadMessage);
								imageShareReq.setParameters(parameters);
								imageShareReq.executeAsync();
							}
							@Override public void onPrepareLoad(Drawable placeHolderDrawable) {
								// called before a load attempt starts
							}
							@Override public void onBitmapFailed(Drawable errorDrawable) {
								// failed to load image
								Toast.makeText(ProductDetailActivity.this, R.string.facebook_post_error, Toast.LENGTH_SHORT).show();	
							}
						});
			}
		}
	}

	/**
	 * Returns true only if every element of subset is contained in superset; an empty subset gives
	 * true.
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
	 * refreshPictureURLs runs on the worker thread. The pager and indicator are then set up
	 * through runOnUiThread, because views may only be touched on the UI thread.
	 */
	private class ProductPictureURLRefresher implements Runnable {

		@Override
		public void run() {
			productToShow.refreshPictureURLs();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
	                ViewPager image_slider = (ViewPager) findViewById(R.id.image_slider_product_resto);
	                image_slider.setAdapter(new ProductImagePagerAdapter(ProductDetailActivity.this, productToShow));
	                image_slider.setCurrentItem(0, true);
	                // Keeps up to two pages on each side of the current page alive.
	                image_slider.setOffscreenPageLimit(2);
	                
	                CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.image_progress_indicator);
	                mIndicator.setFillColor(Color.RED);
	                mIndicator.setViewPager(image_slider);
	                mIndicator.setSnap(true);  
				}
			});
		}
	}

	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Forwards the result so the Facebook session receives the outcome of login or permission
	  // requests.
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

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Preserves the pending retry across recreation; onCreate reads it back.
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
        uiHelper.onSaveInstanceState(outState);
    }

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Acts only when the session is opened, a retry is pending, and the state is
        // OPENED_TOKEN_UPDATED. Clearing the flag before calling postToFacebook makes the retry
        // happen once.
        if (state.isOpened() && pendingPublishReauthorization 
        		&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            pendingPublishReauthorization = false;
            postToFacebook();
        }
    }

	@Override
	public void onCompleted(Response response) {
		// Any request error shows the post-error toast; otherwise a longer success toast is shown.
		FacebookRequestError error = response.getError();
        if (error != null) {
            Toast.makeText(this,
                    R.string.facebook_post_error,
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.shared_on_facebook),
                    Toast.LENGTH_LONG).show();
        }

	}

}
