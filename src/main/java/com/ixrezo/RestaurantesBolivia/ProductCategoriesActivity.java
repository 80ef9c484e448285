/*
 * Lists the product categories of one restaurant. The restaurant id from the intent is stored on
 * the singleton ProductCategoryCollection. The ListFragment declared in the layout is then
 * initialized with an empty adapter and that collection. When loading finishes, the title shows
 * the category and product counts. Tapping a row opens ProductListActivity for the category at
 * that position.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.ixrezo.RestaurantesBolivia.adapters.ProductCategoryAdapter;
import com.ixrezo.RestaurantesBolivia.collections.ProductCategoryCollection;
import com.ixrezo.RestaurantesBolivia.fragments.ListFragment;
import com.ixrezo.RestaurantesBolivia.models.ProductCategory;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.util.ArrayList;

public class ProductCategoriesActivity extends Activity {

    /**
     * Intent extra key for the restaurant id; a missing extra gives -1, which is still passed to
     * the collection.
     */
    public final static String ID_RESTAURANT_TO_SHOW = "ID_RESTAURANT_TO_SHOW";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_list_product_category);
        Intent intent = getIntent();
        int idRestaurant = intent.getIntExtra(ID_RESTAURANT_TO_SHOW, -1);
        // Set before initialize, since the fragment loads its rows from this collection.
        ProductCategoryCollection.getInstance().setRestaurantID(idRestaurant);

        FragmentManager manager = getFragmentManager();
        // Returning early leaves the screen with its layout but an empty, unwired list.
        if(manager == null)
            return;

        ListFragment<ProductCategory> listFragment =
                (ListFragment<ProductCategory>) manager.findFragmentById(R.id.productCategoryListFragment);

        if(listFragment == null)
            return;

        // Starts with an empty list; the fragment fills it from the collection.
        ProductCategoryAdapter productCategoryAdapter =
                new ProductCategoryAdapter(this, R.layout.preview_product_category,
                        new ArrayList<ProductCategory>());

        final ListFragment.ItemClickListener itemClickListener = new ListFragment.ItemClickListener() {
            @Override
            public void onClick(int position) {
                startProductListActivity(position);
            }
        };

        listFragment.setFinishedLoadingListener(new ListFragment.OnFinishedLoadingListener() {
            @Override
            public void onFinishedLoading() {
                TextView txtCategories = (TextView)findViewById(R.id.txtTitleProductCategoryList);
                StringBuilder sb = new StringBuilder();
                ProductCategoryCollection productCategories = ProductCategoryCollection.getInstance();
                // With 3 categories and 20 products this yields "3 <categories label>   |   20
                // <products label>", with both labels taken from string resources.
                sb.append(productCategories.getNumCategories()).append(" ")
                        .append(getString(R.string.label_categories)).append("   |   ")
                        .append(productCategories.getTotalProductNumber()).append(" ").append(getString(R.string.label_products));
                txtCategories.setText(sb.toString());
            }
        });
        listFragment.initialize(productCategoryAdapter, ProductCategoryCollection.getInstance(), itemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(Utils.appContext == null )
            Utils.appContext = this.getApplicationContext();
    }

    /**
     * The position is used directly as an index into the collection's list; an index past its end
     * throws, and a null entry is skipped.
     */
    public void startProductListActivity(int position) {

        ProductCategoryCollection productCategories = ProductCategoryCollection.getInstance();
        ProductCategory productCategory = productCategories.getList().get(position);

        if(productCategory != null) {
            Intent intent = new Intent(this, ProductListActivity.class);
            intent.putExtra("ID_PRODUCT_CATEGORY_TO_SHOW", productCategory.getProductCategoryID());
            startActivity(intent);
            // Slide-in-right and slide-out-left replace the default transition to the product
            // list.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);   
        }
    }
}
