/*
 * Builds the shared top bar (title, back button and right-hand action button) and sets it up for
 * whichever activity hosts it. onCreateView inflates the layout and stores the host activity. A
 * chain of instanceof checks then picks colours, hides buttons, sets the title and wires click
 * handlers, often from intent extras looked up in the app's singleton collections. The chosen exit
 * animation pair is stored in fields that BackButtonListener reads when it is clicked. Because
 * setNormalTitleBar replaces the back button's text and listener, any branch that customises the
 * back button must do so after calling it.
 */
package com.ixrezo.RestaurantesBolivia.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.CitySelectActivity;
import com.ixrezo.RestaurantesBolivia.ConfigActivity;
import com.ixrezo.RestaurantesBolivia.CreateAccount;
import com.ixrezo.RestaurantesBolivia.Detail_shipping_address;
import com.ixrezo.RestaurantesBolivia.EditOrderItemPreferences;
import com.ixrezo.RestaurantesBolivia.FavoritesActivity;
import com.ixrezo.RestaurantesBolivia.HistoryPurchasOrderListActivity;
import com.ixrezo.RestaurantesBolivia.IForgotMyPassword;
import com.ixrezo.RestaurantesBolivia.ListCitiesForShipping;
import com.ixrezo.RestaurantesBolivia.ListShippingAddress;
import com.ixrezo.RestaurantesBolivia.MakeReservationActivity;
import com.ixrezo.RestaurantesBolivia.New_sign;
import com.ixrezo.RestaurantesBolivia.OrderItemDetailEditActivity;
import com.ixrezo.RestaurantesBolivia.OrderItemDetailViewActivity;
import com.ixrezo.RestaurantesBolivia.PersonalInfoActivity;
import com.ixrezo.RestaurantesBolivia.PreviewShippingAddress;
import com.ixrezo.RestaurantesBolivia.PrivacyPolicyActivity;
import com.ixrezo.RestaurantesBolivia.ProductCategoriesActivity;
import com.ixrezo.RestaurantesBolivia.ProductDetailActivity;
import com.ixrezo.RestaurantesBolivia.ProductDetailImprove;
import com.ixrezo.RestaurantesBolivia.ProductListActivity;
import com.ixrezo.RestaurantesBolivia.PurchaseOrderDetailActivity;
import com.ixrezo.RestaurantesBolivia.PurchaseOrderListActivity;
import com.ixrezo.RestaurantesBolivia.R;
import com.ixrezo.RestaurantesBolivia.ResetMyPassword;
import com.ixrezo.RestaurantesBolivia.RestaurantCategoriesActivity;
import com.ixrezo.RestaurantesBolivia.RestaurantDetailActivity;
import com.ixrezo.RestaurantesBolivia.RestaurantListActivity;
import com.ixrezo.RestaurantesBolivia.RestaurantLocatorDetailActivity;
import com.ixrezo.RestaurantesBolivia.SearchForProductActivity;
import com.ixrezo.RestaurantesBolivia.SearchForProductImprove;
import com.ixrezo.RestaurantesBolivia.ShoppingCartActivity;
import com.ixrezo.RestaurantesBolivia.collections.ProductCategoryCollection;
import com.ixrezo.RestaurantesBolivia.collections.PurchaseOrderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCategoryAllCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantCollection;
import com.ixrezo.RestaurantesBolivia.models.OrderItemResto;
import com.ixrezo.RestaurantesBolivia.models.ProductCategory;
import com.ixrezo.RestaurantesBolivia.models.PurchaseOrder;
import com.ixrezo.RestaurantesBolivia.models.Restaurant;
import com.ixrezo.RestaurantesBolivia.models.RestaurantCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class TopBarFragment extends Fragment {

	/**
	 * Host activity, captured in onCreateView and used later by every click handler to finish it
	 * or call its own methods, so the helpers and listeners only work once onCreateView has run.
	 */
	private Activity context;
	private View topBarFragmentView;
	
	private TextView topBarTitle;
	private Button backButton;
	private Button actionRight;
	
	/**
	 * Transition resources passed to overridePendingTransition when the screen is closed; left at
	 * 0 (no animation) unless a branch below sets them.
	 */
	private int enterAnim = 0;
	private int exitAnim = 0;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them after a
	 * configuration change or process restart.
	 */
	public TopBarFragment() {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		topBarFragmentView = inflater.inflate(R.layout.fragment_top_bar, container, false);		
	
		
		context = getActivity();
		//obtener la caja de preferencias de configuracion
		SharedPreferences config = context.getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
		// Defaults to an empty string when no city has been stored; only the
		// RestaurantCategoriesActivity branch reads it, as the bar title.
		String currentCityName = config.getString("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_NAME", "");
		
		topBarTitle = (TextView) topBarFragmentView.findViewById(R.id.txtTopBarTitle);
		backButton = (Button) topBarFragmentView.findViewById(R.id.btnTopBarBack);
		actionRight = (Button) topBarFragmentView.findViewById(R.id.btnActionRight);		
		
		// If any of the three views is missing, the host activity is asked to finish, but this
		// method does not return early, so the branch code below still runs.
		if (topBarTitle == null || backButton == null || actionRight == null) {
			context.finish();
		}
		
		 
		// Only the first matching host type is configured; a host that matches no branch keeps the
		// views exactly as the layout inflated them.
		if (context instanceof CitySelectActivity) {
			// The city screen is the only one using the dark red style; its back button is hidden
			// and the right button logs the user out.
			setDarkRedTitleBar();
			noBackButton();
			topBarTitle.setText(R.string.app_title);
			actionRight.setText(R.string.button_logout);
			actionRight.setOnClickListener(new LogoutListener());
			
		} else if(context instanceof PrivacyPolicyActivity){
			setNormalTitleBar();
			noActionRight();
			topBarTitle.setText(R.string.label_terms_of_use);
		}else if (context instanceof RestaurantCategoriesActivity) {
			// Resets the locator flag kept in Utils every time this screen's bar is built.
			Utils.setComesFromLocator(false);
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			// A search icon replaces the text action button: actionRight is removed from the
			// LinearLayout and the icon is appended at its end. The padding values are in pixels
			// (top 0, right 20). A click calls showRestaurants on the host, passing the icon view.
			ImageButton findRestaurant = new ImageButton(context);
			findRestaurant.setBackgroundResource(R.color.transparent);
			findRestaurant.setPadding(0, 20, 20, 0);
			findRestaurant.setImageResource(R.drawable.search_icon);
			findRestaurant.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					((RestaurantCategoriesActivity) context).showRestaurants(view);					
				}
			});
			((LinearLayout) topBarFragmentView).removeView(actionRight);
			((LinearLayout) topBarFragmentView).addView(findRestaurant);
			// Set after setNormalTitleBar, which would otherwise overwrite it with the default
			// back label.
			backButton.setText(R.string.button_back_to_city);
			topBarTitle.setText(currentCityName);
		} else if (context instanceof RestaurantListActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
			// The extra defaults to -1 when absent. If the collection finds no category for that
			// id, the title keeps the layout's own text.
			int categoryToShowID = getActivity().getIntent().getIntExtra("ID_CATEGORY_TO_SHOW", -1);
			RestaurantCategory categoryOnDisplay = RestaurantCategoryAllCollection.getInstance().getRestaurantCategory(categoryToShowID);
			if (categoryOnDisplay != null) {
				topBarTitle.setText(categoryOnDisplay.getName());
			}			
		} else if (context instanceof RestaurantDetailActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
		} else if (context instanceof MakeReservationActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
			topBarTitle.setText(R.string.label_reservation);
		} else if (context instanceof RestaurantLocatorDetailActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
		} else if (context instanceof ProductCategoriesActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
			// Same lookup pattern as the category list: the restaurant id from the intent gives
			// the restaurant name for the title, and a failed lookup leaves the title unchanged.
			int restaurantToShowID = getActivity().getIntent().getIntExtra("ID_RESTAURANT_TO_SHOW", -1);
			Restaurant restaurantOnDisplay = RestaurantCollection.getInstance().getRestaurant(restaurantToShowID);
			if (restaurantOnDisplay != null) {
				topBarTitle.setText(restaurantOnDisplay.getRestaurantName());
			}
		} else if (context instanceof ProductListActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
			int productCategoryToShowID = getActivity().getIntent().getIntExtra("ID_PRODUCT_CATEGORY_TO_SHOW", -1);
			ProductCategory productCategoryOnDisplay = ProductCategoryCollection.getInstance().getProductCategory(productCategoryToShowID);
			if (productCategoryOnDisplay != null) {
				topBarTitle.setText(productCategoryOnDisplay.getName());
			}				
		} else if (context instanceof ProductDetailActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
		} else if (context instanceof ShoppingCartActivity) {
			// The cart screen has neither back nor action button and keeps enterAnim and exitAnim
			// at 0.
			setNormalTitleBar();
			noBackButton();
			noActionRight();
			topBarTitle.setText(R.string.title_my_shopping_cart);
		} else if (context instanceof OrderItemDetailEditActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			// Replaces the default back listener that setNormalTitleBar has just installed, so
			// this must follow that call. With unsaved changes a confirmation dialog is shown;
			// otherwise the screen closes with the stored slide animations.
			backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (((OrderItemDetailEditActivity)context).wasListChanged()){
						ExitWithoutSavingConfirmationDialog dialog = new ExitWithoutSavingConfirmationDialog();
						dialog.show(getFragmentManager(), "CHANGES_NOT_SAVED_CONFIRMATION");
					}else{
						context.finish();
						context.overridePendingTransition(enterAnim, exitAnim);
					}
					
				}
			});
			// Position of the restaurant entry inside the current shopping cart, defaulting to -1.
			// The entry's restaurant name becomes the title, and Save calls the host's
			// saveChanges.
			int restaurantPosition = getActivity().getIntent().getIntExtra("POSITION_WITHIN_ORDER", -1);
			OrderItemResto orderItemRestoToEdit = PurchaseOrderCollection.getInstance().getShoppingCart().getOrderRestaurantByPosition(restaurantPosition);
			topBarTitle.setText(orderItemRestoToEdit.getRestaurantName());			
			actionRight.setText(R.string.button_save);
			actionRight.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					((OrderItemDetailEditActivity)context).saveChanges();									
				}
			});
		} else if (context instanceof OrderItemDetailViewActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();		
			// Both extras are needed: the order id selects a stored purchase order and the
			// position selects one restaurant entry within it. Each lookup is null-checked, so a
			// miss at either step leaves the title unchanged.
			int purchaseOrderID = getActivity().getIntent().getIntExtra("PURCHASE_ORDER_ID", -1);
			int restaurantPosition = getActivity().getIntent().getIntExtra("POSITION_WITHIN_ORDER", -1);
			PurchaseOrder containingPurchaseOrder = PurchaseOrderCollection.getInstance().getPurchaseOrder(purchaseOrderID);
			if (containingPurchaseOrder != null) {
				OrderItemResto orderItemRestoToEdit = containingPurchaseOrder.getOrderRestaurantByPosition(restaurantPosition);
				if (orderItemRestoToEdit != null) {
					topBarTitle.setText(orderItemRestoToEdit.getRestaurantName());
				}
			}
			noActionRight();
		} else if (context instanceof EditOrderItemPreferences) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			// Unlike the order item editor, this back handler always asks for confirmation,
			// whatever has changed.
			backButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ExitWithoutSavingConfirmationDialog dialog = new ExitWithoutSavingConfirmationDialog();
					dialog.show(getFragmentManager(), "PREFERENCES_NOT_SAVED_CONFIRMATION");
				}
			});
			topBarTitle.setText(R.string.label_preferences);
			actionRight.setText(R.string.button_save);
			actionRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					((EditOrderItemPreferences)context).saveChanges();
				}
			});
		} else if (context instanceof FavoritesActivity) {	
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;	
			setNormalTitleBar();
			noBackButton();
			topBarTitle.setText(R.string.title_favorites);
			// The label is a literal rather than a string resource, and the back button is hidden.
			// The click handler passes the clicked button to the host's showChecksBox.
			actionRight.setText("Editar");
				
			// Sets the enable-button flag held in Utils to true whenever the favorites bar is
			// built.
			Utils.setEnableButton(true);
					
			actionRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					((FavoritesActivity)context).showChecksBox(view);
				
				}
			});
				
				
			noBackButton();
		} else if (context instanceof ConfigActivity) {			
			setNormalTitleBar();
			noActionRight();
			noBackButton();
			topBarTitle.setText(R.string.title_configuration);
		} else if (context instanceof PurchaseOrderListActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;	
			setNormalTitleBar();			
			// Right button opens the history view through the host's showHistory.
			actionRight.setText("Ver histórico");
			actionRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					((PurchaseOrderListActivity)context).showHistory();
				
				}
			});
			// Sets the collection's history flag to true as soon as this bar is created, before
			// any click happens.
			PurchaseOrderCollection.getInstance().setHistory(true);
			topBarTitle.setText(R.string.title_purchase_order_list);
		} else if(context instanceof PurchaseOrderDetailActivity) {
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			noActionRight();
			// Title comes from the purchase order found by the id in the intent; a missing id (-1)
			// or unknown order leaves the title unchanged.
			int purchaseOrderToShowID = getActivity().getIntent().getIntExtra("ID_PURCHASE_ORDER_TO_SHOW", -1);
			PurchaseOrder purchaseOrderOnDisplay = PurchaseOrderCollection.getInstance().getPurchaseOrder(purchaseOrderToShowID);
			if (purchaseOrderOnDisplay != null) {
				topBarTitle.setText(purchaseOrderOnDisplay.getName());
			}		
		}else if (context instanceof PersonalInfoActivity){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			// Back stays visible here; Save delegates validation and saving to the host's
			// tryToSaveInfo.
			topBarTitle.setText(R.string.title_personal_info);
			actionRight.setText(R.string.button_save);
			actionRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((PersonalInfoActivity)context).tryToSaveInfo();
				}
			});
		}else if (context instanceof CreateAccount){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;			
			setNormalTitleBar();
			// Reuses the personal-info title; Save calls the host's saveInformation.
			topBarTitle.setText(R.string.title_personal_info);
			actionRight.setText(R.string.button_save);
			actionRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((CreateAccount)context).saveInformation();
				}
			});
		}else if (context instanceof IForgotMyPassword){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			noActionRight();
		}else if (context instanceof ResetMyPassword){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			noActionRight();
		}else if (context instanceof SearchForProductActivity){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			noActionRight();
		}else if (context instanceof SearchForProductImprove){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			noActionRight();
		}else if (context instanceof ProductDetailImprove){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			noActionRight();
		}else if (context instanceof New_sign){
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;
			setNormalTitleBar();
			noActionRight();
		}else if (context instanceof ListShippingAddress){
			
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;	
			
			setNormalTitleBar();
			
			actionRight.setText(R.string.new_address);
			// Overrides the dark red action text colour that setNormalTitleBar applies, so it must
			// come after that call.
			actionRight.setTextColor(getResources().getColor(R.color.blue));
			
			actionRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					((ListShippingAddress)context).AddNewAddress();
				
				}
			});
			topBarTitle.setText(R.string.lbl_shipping_address);
		}else if (context instanceof Detail_shipping_address){
				enterAnim = R.anim.slide_in_left;
				exitAnim = R.anim.slide_out_right;	
				
				setNormalTitleBar();
				
				noActionRight();
				topBarTitle.setText(R.string.shipping_address);
			
		}else if (context instanceof PreviewShippingAddress){
			
			enterAnim = R.anim.slide_in_left;
			exitAnim = R.anim.slide_out_right;	
			
			setNormalTitleBar();
			
			noActionRight();
		}else if (context instanceof ListCitiesForShipping){
			// No animation fields are set, but the back button is hidden, so BackButtonListener is
			// never reachable from this bar.
			setNormalTitleBar();
			noBackButton();
			noActionRight();
			topBarTitle.setText(R.string.title_select_city);
			
		}else if (context instanceof HistoryPurchasOrderListActivity){
			
				enterAnim = R.anim.slide_in_left;
				exitAnim = R.anim.slide_out_right;	
				
				setNormalTitleBar();
				
				noActionRight();
				
				
				topBarTitle.setText(R.string.title_purchase_order_list);
		}
		
		return topBarFragmentView;
	}
	
	
	/**
	 * Restyles the bar, title and both buttons in dark red with white text. Unlike
	 * setNormalTitleBar it installs no back listener, so the back button keeps whatever the layout
	 * gave it.
	 */
	public void setDarkRedTitleBar() {
		topBarFragmentView.setBackgroundColor(getResources().getColor(R.color.dark_red));
		topBarTitle.setBackgroundColor(getResources().getColor(R.color.dark_red));
		topBarTitle.setTextColor(getResources().getColor(R.color.white));
		backButton.setBackgroundColor(getResources().getColor(R.color.dark_red));
		backButton.setTextColor(getResources().getColor(R.color.white));
		actionRight.setBackgroundColor(getResources().getColor(R.color.dark_red));
		actionRight.setTextColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Applies the standard colours (action text in dark red) and always resets the back label and
	 * attaches a fresh BackButtonListener. Callers that want a different back label or handler
	 * must change it after this call.
	 */
	public void setNormalTitleBar() {
		topBarFragmentView.setBackgroundColor(getResources().getColor(R.color.title_bar_background));
		backButton.setBackgroundColor(getResources().getColor(R.color.title_bar_background));
		actionRight.setBackgroundColor(getResources().getColor(R.color.title_bar_background));
		topBarTitle.setTextColor(getResources().getColor(R.color.title_bar_foreground));
		backButton.setTextColor(getResources().getColor(R.color.title_bar_foreground));
		actionRight.setTextColor(getResources().getColor(R.color.dark_red));
		backButton.setText(R.string.button_top_bar_back);
		backButton.setOnClickListener(new BackButtonListener());
	}
	
	/**
	 * INVISIBLE rather than GONE, so the button keeps its space in the layout and the other views
	 * do not shift.
	 */
	public void noBackButton() {
		backButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Also INVISIBLE, so the bar's layout stays the same whether or not the action is shown.
	 */
	public void noActionRight() {
		actionRight.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Reads enterAnim and exitAnim when clicked rather than when created, so values set later in
	 * onCreateView still apply. For example, RestaurantListActivity closes with slide_in_left and
	 * slide_out_right, while ShoppingCartActivity would pass 0 and 0, meaning no animation.
	 */
	public class BackButtonListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			context.finish();
			context.overridePendingTransition(enterAnim, exitAnim);
		}
		
	}
	
	/**
	 * Hands the currently attached activity to Utils.logout; attached only on the city selection
	 * screen.
	 */
	public class LogoutListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.logout(getActivity());
		}
		
	}

}
