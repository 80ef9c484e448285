/*
 * Lists the products of the category whose ID arrives in the intent, using a ListFragment backed
 * by the shared ProductCollection singleton. onCreate sets that collection's page size to 50 and
 * its category ID, then loadProductsInList resets it to page 0 and hooks the fragment to a new,
 * empty ProductAdapter. Each scroll near the end of the list moves to the next page and refreshes
 * the fragment. A tap opens ProductDetailActivity for the tapped product, and a missing entry
 * reloads the list.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.adapters.ProductAdapter;
import com.ixrezo.RestaurantesBolivia.collections.ProductCategoryCollection;
import com.ixrezo.RestaurantesBolivia.collections.ProductCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.Product;
import com.ixrezo.RestaurantesBolivia.models.ProductCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

/**
 * Lists the products of the selected product category.
 */
public class ProductListActivity extends Activity
        implements ListFragment.ItemClickListener, ListFragment.ScrollNearEndOfList {
    /**
     * A key for the extra in the Intent argument passed to this Activity when called. The value under this key
     * should contain the ID of the product category to display.
     */
    public static final String ID_PRODUCT_CATEGORY_TO_SHOW = "ID_PRODUCT_CATEGORY_TO_SHOW";

    /**
     * Null when the intent's category ID is missing or unknown; then onCreate loads nothing.
     */
    private ProductCategory categoryToShow;
    private ListFragment<Product> productListFragment;
    /**
     * Zero-based page index pushed into the shared collection. loadProductsInList resets it to 0,
     * and each near-end scroll adds one.
     */
    private int numPage;
    private int sizePage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_product);

        // Configures the shared singleton, so this page size and list mode affect every other user
        // of ProductCollection.
        sizePage = 50;
        ProductCollection.getInstance().setSizePage(sizePage);
        ProductCollection.getInstance().setListProduct(true);

        // A missing extra gives -1, which is passed straight to the category lookup.
        int idCategoryToShow = getIntent().getIntExtra(ID_PRODUCT_CATEGORY_TO_SHOW, -1);
        categoryToShow = ProductCategoryCollection.getInstance().getProductCategory(idCategoryToShow);

        if (categoryToShow != null) {
            refreshTitleLabelStrip();
            ProductCollection.getInstance().setProductCategoryID(categoryToShow.getProductCategoryID());
            loadProductsInList();
        }
    }

    /**
     * Writes the count followed by the singular label only when the count is exactly 1. For
     * example, 1 gives "1" plus the singular label, while 0 or 7 take the plural label.
     */
    public void refreshTitleLabelStrip() {
        TextView txtNumProducts = (TextView) findViewById(R.id.txtNumProducts);
        int numProducts = categoryToShow.getNumProducts();

        StringBuilder titleLabelStripBuilder = new StringBuilder();
        titleLabelStripBuilder.append(numProducts).append(" ");
        if (numProducts == 1) {
            titleLabelStripBuilder.append(getString(R.string.label_product));
        } else {
            titleLabelStripBuilder.append(getString(R.string.label_products));
        }
        txtNumProducts.setText(titleLabelStripBuilder.toString());
    }

    public void loadProductsInList() {
        FragmentManager fragmentManager = getFragmentManager();
        // Starting over at page 0 means a reload, including one triggered from onClick, begins
        // from the top of the list again.
        numPage = 0;
        ProductCollection.getInstance().setNumPage(numPage);
        if (fragmentManager != null) {
            productListFragment = (ListFragment<Product>) fragmentManager.findFragmentById(R.id.productListFragment);
            if (productListFragment != null) {
                // The adapter starts empty; the fragment fills it from ProductCollection.
                ProductAdapter productAdapter = new ProductAdapter(this, R.layout.preview_product, new ArrayList<Product>());
                productListFragment.initialize(productAdapter, ProductCollection.getInstance(), this);
                productListFragment.setEndScrollListener(this);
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

    @Override
    public void onClick(int position) {
        // The position indexes the shared collection's current list, so it stays valid only while
        // that list matches what the fragment shows.
        Product productToShow = ProductCollection.getInstance().getList().get(position);

        if (productToShow == null) {
            // No product at this position; reload the list.
            loadProductsInList();
        } else {
            Intent intent = new Intent(ProductListActivity.this, ProductDetailActivity.class);
            // Uses the same key text as ProductDetailImprove.ID_PRODUCT_TO_SHOW to pass the
            // product ID.
            intent.putExtra("ID_PRODUCT_TO_SHOW", productToShow.getProductID());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void doOnScrollNearEndOfList() {
        // Advances the shared collection to the next page before the refresh. With 50 products per
        // page, page 1 is the second block of 50.
        numPage = numPage + 1;
        ProductCollection.getInstance().setNumPage(numPage);

        productListFragment.refresh();
    }
}
