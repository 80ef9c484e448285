/*
 * Shows a start screen with create-account and sign-in buttons over a background image fetched
 * from the server, and sends a user already marked as logged in straight on to New_sign.
 * show_components drives the screen. With no connection it hides the buttons and shows an error
 * image and a retry button. With a connection it loads the image through Picasso, and only the
 * success callback reveals and enables the buttons. onCreate and onResume both call it, and
 * Try_reload calls it again from the retry button.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.service.MarketService;
import com.ixrezo.RestaurantesBolivia.utils.ConnectionDetector;
import com.ixrezo.RestaurantesBolivia.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class New_login_activity extends Activity {
    private ImageView imageView;
    private Button create_account, sign;
    /**
     * Key of the boolean in the config_access_key preferences file. New_sign sets it true after a
     * successful registration, and onCreate reads it with false as the default.
     */
    public final static String IS_LOGGED_IN_KEY = "IS_LOGGED_IN_KEY";
    private ProgressBar loadingAnim;
    private ImageButton button_try;
    private ImageView image_error, image_loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_login_activity);
        imageView = (ImageView) findViewById(R.id.background_image);
        create_account = (Button) findViewById(R.id.button_create_account);
        sign = (Button) findViewById(R.id.buttno_sign);

        // Alpha runs from 0 to 255, so both button backgrounds are drawn partly see-through.
        create_account.getBackground().setAlpha(153);
        sign.getBackground().setAlpha(153);

        // The buttons start disabled; only the image callback in show_components, or the
        // connection check in onResume, turns them on.
        create_account.setEnabled(false);
        sign.setEnabled(false);

        loadingAnim = (ProgressBar) findViewById(R.id.loadingAnimation);

        button_try = (ImageButton) findViewById(R.id.button_try);
        image_error = (ImageView) findViewById(R.id.image_error);
        image_loading = (ImageView) findViewById(R.id.image_loading);

        create_account.setEnabled(false);
        sign.setEnabled(false);

        show_components();

        // Revisamos si ya se ha logueado con anterioridad
        SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        // A stored true skips this screen by starting New_sign over it, and New_sign's onCreate
        // repeats the check and moves on to city selection.
        boolean isLoggedIn = config.getBoolean(IS_LOGGED_IN_KEY, false);
        if (isLoggedIn) {
            startSignActivity();
            Utils.setLoginWithFacebook(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs androidquery's MarketService version check at REVISION level each time the screen
        // resumes.
        MarketService ms = new MarketService(this);
        ms.level(MarketService.REVISION).checkVersion();
        
        image_loading.setVisibility(View.VISIBLE);
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        // The state set here is overridden by show_components just below. With no connection it
        // disables the buttons; otherwise they stay disabled until the image loads.
        if(!cd.isConnectingToInternet()){
            create_account.setEnabled(true);
            sign.setEnabled(true);
        }else{
            create_account.setEnabled(false);
            sign.setEnabled(false);
        }
        show_components();
    }

    public void show_components(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // The screen size in pixels sizes the background image, which is resized and
        // center-cropped to the screen height and to the width plus 35 pixels.
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Log.w("size screen", width + "==" + height);

        // The spinner shows and the retry button hides at the start of every attempt, so a retry
        // resets the screen before the result is known.
        loadingAnim.setVisibility(View.VISIBLE);
        button_try.setVisibility(View.GONE);

        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if(!cd.isConnectingToInternet()){
            create_account.setEnabled(false);
            sign.setEnabled(false);
            create_account.setVisibility(View.GONE);
            sign.setVisibility(View.GONE);
            loadingAnim.setVisibility(View.GONE);
            button_try.setVisibility(View.VISIBLE);
            image_error.setVisibility(View.VISIBLE);
            image_loading.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            // The error picture is a bundled drawable, so it can be shown without a connection.
            Picasso.with(this)
                .load(R.drawable.no_conexion)
                .into(image_error);
        }else{
            imageView.setVisibility(View.VISIBLE);
            Log.w("la ruta del picasso es:","http://www.dining-app.example/admin/img/loginImgAndroid.jpg");
            // The number from Utils.generateNumber is appended as a query, so each load uses a new
            // URL and is not served from a cache entry for an earlier one.
            Picasso.with(this)
            .load("http://www.dining-app.example/admin/img/loginImgAndroid.jpg" + "?" + Utils.generateNumber())
            .centerCrop()
            .resize(width + 35, height)
            .into(imageView, new Callback() {

                @Override
                public void onSuccess() {

                    // In the connected path the buttons become visible and enabled only here, once
                    // the image is in place.
                    try{
                        create_account.setVisibility(View.VISIBLE);
                        sign.setVisibility(View.VISIBLE);
                        create_account.setEnabled(true);
                        sign.setEnabled(true);                    
                        image_loading.setVisibility(View.GONE);
                    
                        loadingAnim.setVisibility(View.GONE);
                        button_try.setVisibility(View.GONE);
                        image_error.setVisibility(View.GONE);
                    }catch (Exception e){

                    }

                }

                @Override
                public void onError() {
                    // As with no connection: the spinner goes and the retry button shows.
                    loadingAnim.setVisibility(View.GONE);
                    image_loading.setVisibility(View.GONE);
                    button_try.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     * Click handler for the retry button; it repeats the whole connection check and image load.
     */
    public void Try_reload(View v) {
        show_components();
    }

    /**
     * Slides New_sign in from the right; this screen is not finished, so it stays on the back
     * stack.
     */
    public void startSignActivity() {
        Intent signIntent = new Intent(this, New_sign.class);
        startActivity(signIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void Sign(View v) {
        startSignActivity();
    }
    public void Create_account(View v) {
        Intent intent = new Intent(this, New_create_account.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

}
