/*
 * Shows the privacy policy web page and, below it, the Google Play services open-source license
 * text, or an "unsupported" message when that text is null.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

public class PrivacyPolicyActivity extends Activity {
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_privacy_policy);
		
		WebView wvPrivacyPolicy = (WebView) findViewById(R.id.webview_privacy_policy);
		wvPrivacyPolicy.loadUrl("http://www.dining-portal.example/admin/privacy_policy.html");
		
		TextView txtTest = (TextView) findViewById(R.id.txtTest);
		// getOpenSourceSoftwareLicenseInfo returns null when Google Play services is not available
		// on the device, hence the fallback string.
		String licenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);
	    if(licenseInfo == null) {
	       txtTest.setText(R.string.google_play_unsupported);
	    }
	    else {
	    	txtTest.setText(licenseInfo);
	    }
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Sets Utils.appContext only if no earlier screen set it.
    	if(Utils.appContext==null)  {
			Utils.appContext=this.getApplicationContext();	
		}
    }
}
