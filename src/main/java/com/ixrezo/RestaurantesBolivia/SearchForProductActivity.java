/*
 * Runs a product search screen backed by the shared ProductFinderCollection singleton. onCreate
 * reads the saved city into that finder and finds the result list fragment declared in the layout.
 * Submitting the search bar stores the trimmed text and page 0 in the finder, then gives the
 * fragment a new empty adapter together with the finder. Tapping a row opens ProductDetailActivity
 * for that product's ID. Scrolling near the end advances the local page counter and asks the
 * fragment to refresh.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrezo.RestaurantesBolivia.adapters.FoundProductAdapter;
import com.ixrezo.RestaurantesBolivia.collections.ProductFinderCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.Product;

import java.util.ArrayList;

public class SearchForProductActivity extends Activity
    implements TextView.OnEditorActionListener,
               ListFragment.ItemClickListener,
        ListFragment.ScrollNearEndOfList,
               View.OnClickListener {

    private EditText txtSearchBar;
    private ImageButton resetSearchBar;
    private ListFragment<Product> foundProductsListFragment;
    /**
     * Zero-based page counter: set to 0 on each submitted search and incremented once per near-end
     * scroll, so one search followed by two scroll events leaves it at 2.
     */
    private int page;

    public SearchForProductActivity() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_for_product);
        // Clears the list-product flag on the shared finder before any search is configured,
        // because the singleton keeps its state between screens.
        ProductFinderCollection.getInstance().setListProduct(false);

        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // Falls back to -1 when no city has been saved; the value is read only here, so a city
        // saved elsewhere takes effect only when this activity is created again.
        int currentCityID = prefs.getInt("com.ixrezo.RestaurantesBolivia.CURRENT_CITY_ID", -1);
        ProductFinderCollection.getInstance().setIdCity(currentCityID);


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
                // The reset button is visible only while the bar holds text; it is looked up after
                // this watcher is attached, which works because the watcher only runs on later
                // edits.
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
            foundProductsListFragment = (ListFragment) fm.findFragmentById(R.id.productListFragment);

            // Without the fragment no results can be shown, so the activity closes; otherwise the
            // list stays hidden until a search is submitted.
            if (foundProductsListFragment == null)
                finish();
            else {
                foundProductsListFragment.getView().setVisibility(View.INVISIBLE);
                foundProductsListFragment.setEndScrollListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Emptying the text also makes the watcher hide the reset button.
        txtSearchBar.setText("");
        foundProductsListFragment.getView().setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, final int actionId, final KeyEvent event) {

        // Drops focus and closes the soft keyboard before handling the query, so results are not
        // covered.
        txtSearchBar.clearFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearchBar.getWindowToken(), 0);

        // Input is trimmed first: "  pizza " searches for "pizza", while input made only of spaces
        // counts as empty and shows a long toast instead.
        if (!txtSearchBar.getText().toString().trim().isEmpty()) {

            ProductFinderCollection.getInstance().setSearchCriteria(txtSearchBar.getText().toString().trim());

            page = 0;
            ProductFinderCollection.getInstance().setSearchResultPage(page);

            // A new adapter with an empty list is built for each search, so rows from the previous
            // query are not reused.
            FoundProductAdapter foundProductAdapter = new FoundProductAdapter(this,
                    R.layout.preview_found_product,
                    new ArrayList<Product>());

            foundProductsListFragment.initialize(foundProductAdapter, ProductFinderCollection.getInstance(), this);

            foundProductsListFragment.getView().setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getApplicationContext(), "Debe introducir algun criterio de busqueda", Toast.LENGTH_LONG).show();
        }

        // Devolver que la acción ha sido completada correctamente.
        return true;
    }

    /**
     * position is an index in the finder's list. get throws if it is out of range.
     */
    @Override
    public void onClick(int position) {
        Product foundProduct = ProductFinderCollection.getInstance().getList().get(position);
        int foundProductID =  foundProduct.getProductID();

        Intent intent = new Intent(this, ProductDetailActivity.class);
        intent.putExtra("CAME_FROM_SEARCH_ACTIVITY", true);
        intent.putExtra("ID_PRODUCT_TO_SHOW", foundProductID);

        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void doOnScrollNearEndOfList() {
        // The counter is advanced before the refresh, so it already holds the next page when
        // refresh runs.
        page++;
        foundProductsListFragment.refresh();
    }
}
