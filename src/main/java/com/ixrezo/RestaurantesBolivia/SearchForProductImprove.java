/*
 * Runs a combined search that returns mixed Item rows from ItemCollection, where a row is either a
 * ProductSection or a RestaurantSection. onCreate loads the saved city and mobile user ID into
 * ItemCollection, and submitting the bar stores the trimmed criteria before handing the fragment a
 * new adapter. A tap saves the row in itemToShow, configures ProductFinderCollection or
 * RestaurantFinderCollection for that row's ID with this activity as listener, and calls
 * refreshInfo. The finder then calls onFinished or onFinishedResto, which reads itemToShow again
 * to open the matching detail screen. Loading more pages on scroll does nothing here.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.adapters.ItemAdapter;
import com.ixrezo.RestaurantesBolivia.collections.ItemCollection;
import com.ixrezo.RestaurantesBolivia.collections.ProductFinderCollection;
import com.ixrezo.RestaurantesBolivia.collections.RestaurantFinderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.Item;
import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.models.ProductSection;
import com.ixrezo.RestaurantesBolivia.models.RestaurantSection;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class SearchForProductImprove extends Activity
    implements TextView.OnEditorActionListener,
        ListFragment.ItemClickListener,
        ProductFinderCollection.OnFinishedLoadingListener,
        RestaurantFinderCollection.OnFinishedLoadingResto,
        View.OnClickListener,
        ListFragment.ScrollNearEndOfList {

    private EditText txtSearchBar;
    private ImageButton resetSearchBar;
    private ListFragment<Item> itemListFragment;
    /**
     * Page index sent to either finder on every tap; it keeps its default of 0 because nothing in
     * this class assigns it.
     */
    private int numPage;
    /**
     * Page size of 50 sent together with numPage.
     */
    private int sizePage = 50;
    private int currentCityID;
    private String idMobileUser;
    public static final String ID_MOBILE_USER_KEY = "ID_MOBILE_USER_KEY";


    /**
     * Holds the last tapped row between onClick and the finder callback that opens its detail
     * screen, so a later tap overwrites the row that callback reads.
     */
    private Item itemToShow;

    public SearchForProductImprove() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_for_product);
        ProductFinderCollection.getInstance().setListProduct(false);

        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // Falls back to -1 when no city has been saved.
        currentCityID = prefs.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // Reads the same preferences file again; "+" is used when no mobile user ID has been
        // stored.
        idMobileUser = sharedPreferences.getString(ID_MOBILE_USER_KEY, "+");

        // City and user must be set before any search, since ItemCollection is a shared singleton
        // used by the fragment.
        ItemCollection.getInstance().setIdCity(currentCityID);
        ItemCollection.getInstance().setIdMobileUser(idMobileUser);

        txtSearchBar = (EditText) findViewById(R.id.txtSearchBar);
        txtSearchBar.setTextColor(getResources().getColor(R.color.dark_gray));
        txtSearchBar.setHintTextColor(getResources().getColor(R.color.normal_separator_color));
        txtSearchBar.setHint(R.string.hint_search_for_product);
        txtSearchBar.setOnEditorActionListener(this);
        txtSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetSearchBar.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        resetSearchBar = (ImageButton) findViewById(R.id.imgResetSearchBar);
        resetSearchBar.setOnClickListener(this);

        // the result list lives in a fragment declared in the layout
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // The fragment is looked up by its own ID, and no end-scroll listener is registered on
            // it in this class.
            itemListFragment = (ListFragment) fm.findFragmentById(R.id.productListFragment_improve);

            if (itemListFragment == null)
                finish();

            else
                itemListFragment.getView().setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        txtSearchBar.setText("");
        itemListFragment.getView().setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, final int actionId, final KeyEvent event) {

        txtSearchBar.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearchBar.getWindowToken(), 0);

        if (!txtSearchBar.getText().toString().trim().isEmpty()) {

            // Only the criteria are set here; there is no page reset because this screen never
            // requests further pages.
            ItemCollection.getInstance().setSearchCriteria(txtSearchBar.getText().toString().trim());

            ItemAdapter itemAdapter = new ItemAdapter(this,
                    R.layout.preview_item,
                    new ArrayList<Item>());

            // Passing this makes the fragment send row taps to onClick(int).
            itemListFragment.initialize(itemAdapter, ItemCollection.getInstance(), this);

            itemListFragment.getView().setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), "Debe introducir algun criterio de busqueda", Toast.LENGTH_LONG).show();
        }

        // Devolver que la acción ha sido completada correctamente.
        return true;
    }

    /**
     * position is an index in ItemCollection's list.
     */
    @Override
    public void onClick(int position) {

        itemToShow = ItemCollection.getInstance().getList().get(position);
        if (itemToShow != null) {

            // Replaces the calling thread's policy with one that allows every operation; the
            // change stays in effect after this method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The branch is chosen by runtime type; an item that is neither section type is
            // ignored and no screen opens.
            if (itemToShow instanceof ProductSection) {
                ProductSection product = (ProductSection) itemToShow;

                ProductFinderCollection.getInstance().setIdCity(currentCityID);
                ProductFinderCollection.getInstance().setIdMobileUser(idMobileUser);
                ProductFinderCollection.getInstance().setNumPage(numPage);
                ProductFinderCollection.getInstance().setSizePage(sizePage);
                ProductFinderCollection.getInstance().setIdProduct(product.getId());
                // Every setter runs before refreshInfo so the request uses this row's ID, and the
                // listener must be set first so onFinished is called when loading ends.
                ProductFinderCollection.getInstance().setFinishedLoadingListener(this);
                ProductFinderCollection.getInstance().setListProduct(false);
                // The product detail screen opens only from onFinished, not here.
                ProductFinderCollection.getInstance().refreshInfo();
            } else if (itemToShow instanceof RestaurantSection) {
                RestaurantSection resto = (RestaurantSection) itemToShow;

                RestaurantFinderCollection.getInstance().setIdCity(currentCityID);
                RestaurantFinderCollection.getInstance().setIdMobileUser(idMobileUser);
                RestaurantFinderCollection.getInstance().setNumPage(numPage);
                RestaurantFinderCollection.getInstance().setSizePage(sizePage);
                RestaurantFinderCollection.getInstance().setIdRestaurant(resto.getId());
                // Same order as the product branch: listener and parameters first, then
                // refreshInfo, after which onFinishedResto opens the detail screen.
                RestaurantFinderCollection.getInstance().setOnFinishedLoadingResto(this);
                RestaurantFinderCollection.getInstance().setListProduct(false);
                RestaurantFinderCollection.getInstance().refreshInfo();

            }

        }

    }

    @Override
    public void onFinished() {

        // itemToShow must still be a ProductSection here. A later tap on a restaurant before
        // this runs would make the cast fail.
        int id = ((ProductSection)itemToShow).getId();
        // Gets the loaded Product from the finder using the same section ID that was passed to
        // setIdProduct.
        Product product = ProductFinderCollection.getInstance().getProduct(id);

        Intent productDetail = new Intent(SearchForProductImprove.this, ProductDetailImprove.class);
        // The whole Product is sent as an extra, which requires it to be Parcelable or
        // Serializable.
        productDetail.putExtra("objectProduct", product);
        startActivity(productDetail);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onFinishedResto() {
        // Sets the shared static flag before the restaurant detail screen starts.
        Utils.finderRestaurant = true;

        // itemToShow must still be a RestaurantSection here. The cast fails otherwise.
        int id = ((RestaurantSection)itemToShow).getId();
        // Turns the section ID into the restaurant's ID through the finder's loaded data.
        int idResto = RestaurantFinderCollection.getInstance().getRestaurant(id).getRestaurantID();

        Intent intent = new Intent(this, RestaurantDetailActivity.class);
        intent.putExtra("CAME_FROM_SEARCH_ACTIVITY", true);
        // The restaurant ID is sent under the key "ID_PRODUCT_TO_SHOW", together with the flag
        // that marks the search screen as the caller.
        intent.putExtra("ID_PRODUCT_TO_SHOW", idResto);

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }


    /**
     * Left empty on purpose, so reaching the end of the list loads nothing more.
     */
    @Override
    public void doOnScrollNearEndOfList() {
        //NO REFRESH PAGES
    }
}
