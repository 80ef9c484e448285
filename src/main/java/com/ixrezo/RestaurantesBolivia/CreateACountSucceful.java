/*
 * Shows the account-created screen; its button handler returns to New_login_activity.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class CreateACountSucceful extends Activity{
	   
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_count_successful);        
        
    }
	
	
	/**
     * Sets the application to initial state.
     * @param view
     */
    public void hideActivity(View view) {
        Intent intent = new Intent(this, New_login_activity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing login screen instead of
        // stacking another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
	

}
