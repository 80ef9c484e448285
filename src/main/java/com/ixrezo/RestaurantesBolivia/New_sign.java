/*
 * Signs a user in, either through Facebook or by email and password, and then opens city
 * selection. Facebook logins go through UiLifecycleHelper, whose session callback reaches
 * onSessionStateChange. Once the session is open, that method requests the user's profile a single
 * time and hands it to a UserRegistrator thread, which registers the user on the server and, on
 * success, stores the logged-in flag and moves on. Before city selection opens, startCloud
 * registers the device for GCM push messages, reusing a stored registration ID while the app
 * version is unchanged. The overridden lifecycle methods forward each step to uiHelper.
 */
package com.ixrezo.RestaurantesBolivia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixrezo.RestaurantesBolivia.GCM.RegisterApp;
import com.ixrezo.RestaurantesBolivia.utils.ConnectionDetector;
import com.ixrezo.RestaurantesBolivia.utils.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class New_sign extends Activity {

    private static final String TAG = "New_sign";
    /**
     * Same key as in New_login_activity, so both screens read one logged-in flag in the
     * config_access_key preferences.
     */
    public final static String IS_LOGGED_IN_KEY = "IS_LOGGED_IN_KEY";
    /**
     * Written true when a Facebook session opens for a user who is not yet logged in.
     */
    public final static String IS_LOGGED_WITH_FACEBOOK = "IS_LOGGED_WITH_FACEBOOK";
    private Button button_create_account, button_sign;
    private EditText emailUser, password;
    private String emailTxt,passwordTxt;
    /**
     * True from onCreate until the first onResume, so the Facebook session state is replayed only
     * on later resumes.
     */
    private boolean creating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Utils keeps this context statically; onResume sets it again if it has been cleared.
        Utils.appContext = getApplicationContext();
        setContentView(R.layout.start_session);
        emailUser = (EditText) findViewById(R.id.lbl_user);
        password = (EditText) findViewById(R.id.lbl_password);
        button_sign = (Button) findViewById(R.id.sign_account);

        creating = true;

        // The server time offset is computed off the UI thread; onStop interrupts this thread if
        // it is still held.
        timeSyncer = new Thread(new Runnable() {
            public void run() {
                Utils.calculateServerTimeDelta();
            }
        });
        timeSyncer.start();
        // The callback field is already set here, because field initializers run before onCreate;
        // uiHelper routes session changes through it to onSessionStateChange.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        int displaywidth=0;
        // getSize exists from HONEYCOMB_MR2 (API 13); older devices use getWidth instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            displaywidth = size.x;

        }
// getWidth() obsoleto en android 3.2 (api level 13)
        else   {
            displaywidth = (getWindowManager().getDefaultDisplay()).getWidth();
        }
        LoginButton facebookLogin = (LoginButton) findViewById(R.id.btnLoginFacebook);
				// Only the email permission is requested; UserRegistrator reads it from the user
				// map and falls back to a single space when it is absent.
				facebookLogin.setReadPermissions(Arrays.asList("email"));

				facebookLogin.setBackgroundResource(R.drawable.button_facebook);
                facebookLogin.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
                int padding =getResources().getDimensionPixelSize(R.dimen.social_button_vertical_padding);
                facebookLogin.setCompoundDrawablePadding(0);

                // Padding comes from the screen width. For a width of 1080 and a padding of 20,
                // the left side gets 360 - 20 = 340 and the right side gets 360 - 50 = 310, using
                // integer division.
                facebookLogin.setPadding(displaywidth/3 - padding, padding , displaywidth/3 - (padding*5)/2,  padding);
                facebookLogin.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);


        
         SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        previousFacebookID = config.getString("ID_SOCIAL_NETWORK_KEY", "");
        
       
        boolean isLoggedIn = config.getBoolean(IS_LOGGED_IN_KEY, false);
        // A user who is already logged in goes straight to city selection, which also starts GCM
        // registration.
        if (isLoggedIn) {
            startCitySelectActivity();
            Utils.setLoginWithFacebook(true);
        }

    }

    /**
     * Set by startCloud when Play Services are present.
     */
    GoogleCloudMessaging gcm;
    /**
     * Stored GCM registration ID, or empty when none is valid for the current version;
     * startCloud's background thread reads it.
     */
    String regid;
    AtomicInteger msgId = new AtomicInteger();
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key of the version code saved with the registration ID; a different current version code
     * makes getRegistrationId report none.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private StringBuilder message;
    private Thread timeSyncer;
    private Thread userRegisterThread;
    private UiLifecycleHelper uiHelper;
    private String previousFacebookID;
    private Session.StatusCallback callback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Non-null once a profile request has started, so a repeated open-session callback does not
     * start another; it is reset only when the request returns no user.
     */
    private Request fetchUserInfoRequest = null;

    /**
     * Registers a Facebook user on the server from a background thread, and switches to the UI
     * thread for every view change and for starting the next screen.
     */
    public class UserRegistrator implements Runnable {

        private Activity context;

        private GraphUser user;

        public UserRegistrator(Activity context, GraphUser user) {
            this.context = context;
            this.user = user;
        }

        public void run() {
            int logType=1;
            // The email defaults to a single space when the profile map has no email entry.
            String email = " ";
            String socialID = user.getId();
            String fullName = user.getName();

            Object emailObject = user.asMap().get("email");
            if (emailObject != null) {
                email = emailObject.toString();
            }
            // Statuses 0 and 1 both count as success, and 1 also starts a background sync of the
            // user's configuration. Any other value shows an error toast.
            int userSaveStatus = Utils.registerNewUser(logType,socialID, fullName, email);

            if (userSaveStatus == 0) {

                Utils.setLoginWithFacebook(true);
                // commit writes synchronously, so the flag is stored before city selection is
                // started.
                context.getSharedPreferences(context.getString(R.string.config_access_key), Context.MODE_PRIVATE).edit().putBoolean(IS_LOGGED_IN_KEY, true).commit();
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        startCitySelectActivity();
                    }
                });

            } else if (userSaveStatus == 1) {
                
                new Thread(new Runnable(){
                public void run(){
                     Utils.syncUserConfiguration();
                     }
                }).start();
                
                Utils.setLoginWithFacebook(true);
                context.getSharedPreferences(context.getString(R.string.config_access_key), Context.MODE_PRIVATE).edit().putBoolean(IS_LOGGED_IN_KEY, true).commit();
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        startCitySelectActivity();
                    }
                });

            } else {

                context.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(context,
                                R.string.error_adding_new_user, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                });
                
                
                
            }
            
            // On every status except 0, the login button returns and the spinner hides; for status
            // 1 this runs alongside the switch to city selection.
            if (userSaveStatus != 0) {
                context.runOnUiThread(new Runnable() {
                        public void run() {
                             findViewById(R.id.btnLoginFacebook).setVisibility(View.VISIBLE);
                             findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
                        }
                    });
            }
        }
    }

    public void showPrivacyPolicy(View view){
        Intent showPrivacyPolicyIntent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(showPrivacyPolicyIntent);
    }
    private void startCitySelectActivity() {
    startCloud();
        Intent citySelectIntent = new Intent(this, CitySelectActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so Back from city selection
        // does not return to the login screens.
        citySelectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        citySelectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        citySelectIntent.putExtra(CitySelectActivity.SKIP_AHEAD_IF_CITY_SELECTED, true); // let
        // us
        // skip
        // ahead
        startActivity(citySelectIntent);

    }

    public void IForgotMyPassword(View v) {
        Intent intent = new Intent(this, IForgotMyPassword.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    
    /**
     * Button handler. Without a connection it shows the message and the recheck button and
     * disables the Facebook button; with a connection it clears the message, hides the recheck
     * button and re-enables the Facebook button.
     */
    public void checkInternetConnection(View v){
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if(!cd.isConnectingToInternet()){
            TextView text_error= (TextView) findViewById(R.id.txtErrorMessage);
            text_error.setText(getString(R.string.no_internet_connection));
            Button button_reload = (Button)findViewById(R.id.btnRecheckInternetConnection);
            button_reload.setVisibility(View.VISIBLE);

            Button fbLogin = (Button) findViewById(R.id.btnLoginFacebook);
            if(fbLogin != null){
                fbLogin.setEnabled(false);                    
            }
        }else{
            TextView text_error= (TextView) findViewById(R.id.txtErrorMessage);
            if(text_error != null){
                text_error.setText("");
            }
            Button button_reload = (Button)findViewById(R.id.btnRecheckInternetConnection);
            if(button_reload != null)
                button_reload.setVisibility(View.INVISIBLE);

            Button fbLogin = (Button) findViewById(R.id.btnLoginFacebook);
            if(fbLogin != null){
                fbLogin.setEnabled(true);                    
            }
        }
    }

    /**
     * Only an opened or a closed state is acted on; every other state is ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    
        if (state.isOpened()) {

            // The profile is requested once per activity, and only while the stored flag is false,
            // so a user who is already logged in is not registered again.
            if (fetchUserInfoRequest == null) {

                // Revisamos si ya se ha logueado con anterioridad
                SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);

                boolean isLoggedIn = config.getBoolean(IS_LOGGED_IN_KEY, false);
                if (!isLoggedIn) {
                    
                    Toast toast = Toast.makeText(this, R.string.logging_in, Toast.LENGTH_SHORT);
                    toast.show();

                    SharedPreferences logged = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
                    logged.edit().putBoolean(IS_LOGGED_WITH_FACEBOOK, true).commit();
                    
                    // The login button is swapped for the spinner until a result is known;
                    // UserRegistrator or the failure branch below swaps them back.
                    findViewById(R.id.btnLoginFacebook).setVisibility(View.GONE);
                    findViewById(R.id.loadingAnimation).setVisibility(View.VISIBLE);

                    fetchUserInfoRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // Registration starts only when both the user and its JSON object are
                            // present.
                            if (user != null && user.getInnerJSONObject() != null) {
                            	
                                userRegisterThread = new Thread(new UserRegistrator(New_sign.this, user));
                                userRegisterThread.start();

                            } else {
                                // No user came back: the login button shows again, for a new try.
                                fetchUserInfoRequest = null;
                                Toast.makeText(New_sign.this, R.string.facebook_login_error, Toast.LENGTH_SHORT).show();
                                findViewById(R.id.btnLoginFacebook).setVisibility(View.VISIBLE);
                                findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
                            }
                        }


                    });

                    fetchUserInfoRequest.executeAsync();
                }

            }

        } else if (state.isClosed()) {

            // Only an authorization error gets a reaction: an error toast, then an attempt to
            // start an activity by class name. An ActivityNotFoundException from that attempt is
            // ignored.
            if (exception instanceof FacebookAuthorizationException) {

                Toast toast = Toast.makeText(this, R.string.facebook_login_error, Toast.LENGTH_SHORT);
                toast.show();

                Intent intent = new Intent(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.facebook.katana", "com.facebook.katana.New_sign");
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    // If Facebook App is not installed, Activity will not found
                }

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // interrupt only signals the threads; it does not wait for them to end.
        if (userRegisterThread != null)
            userRegisterThread.interrupt();

        if (timeSyncer != null)
            timeSyncer.interrupt();

    }

    public void sigIn(View v) {

        // The login flag in Utils is set before the fields are checked, so it is set even when
        // empty input is rejected.
        Utils.setLogin(true);
// The user did not fill all the required fields
        if (emailUser.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Por favor complete y/o corrija su dirección de correo electrónico y contraseña",
                    Toast.LENGTH_LONG);
            toast.show();

        } else {
            try {
            
                emailTxt = Base64.encodeToString(emailUser.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
                passwordTxt = Base64.encodeToString(password.getText().toString().trim().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);

                Thread signThread = new Thread(new SignIn(this,emailTxt,passwordTxt));
                signThread.start();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }
        // On later resumes the current Facebook session state is replayed, so a session that
        // opened while the screen was away still reaches onSessionStateChange.
        if (! creating) {

            Session session = Session.getActiveSession();
            if (session != null && (session.isOpened() || session.isClosed())) {
                onSessionStateChange(session, session.getState(), null);
            }

        }
        if (creating) {
            creating = false;
        }

        if (uiHelper != null)
            uiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiHelper != null)
            uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The typed email and password are cleared whenever the screen pauses, so they are not
        // shown on return.
        emailUser.setText("");
        password.setText("");
        if (uiHelper != null)
            uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        emailUser.setText("");
        password.setText("");
        if (uiHelper != null)
            uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uiHelper != null)
            uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Reads the static BUILD field of the SDK's version class through reflection and returns it as
     * text, or null when the class, the field or access to it is missing.
     */
    private String getFacebookSDKVersion() {
        ClassLoader cl = getClass().getClassLoader();
        Class sdkVersion = null;
        try {
            sdkVersion = cl.loadClass("com.facebook.FacebookSdkVersion");
        } catch (ClassNotFoundException e) {
        }
        if (sdkVersion != null) {
            Field buildField = null;
            try {
                buildField = sdkVersion.getField("BUILD");
            } catch (NoSuchFieldException e) {
            }
            if (buildField != null) {
                try {
                    return String.valueOf(buildField.get(null));
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                }
            }
        }
        return null;
    }
    
    
        /**
         * Acts only when Play Services are present. With no valid stored registration ID it starts
         * RegisterApp; otherwise it sends the stored ID and the mobile user ID to the server on a
         * new thread. The user ID defaults to "-1" when none is stored.
         */
        private void startCloud(){
    
    // Check device for Play Services APK. If check succeeds, proceed with
            //  GCM registration.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                this.regid = this.getRegistrationId(getApplicationContext());
                String idMobileUser= this.getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE).getString( "ID_MOBILE_USER_KEY", "-1");
    
                if (regid.isEmpty()) {
                    new RegisterApp(getApplicationContext(),gcm, getAppVersion(getApplicationContext()),idMobileUser ).execute();
                } else{
                    try{
                         
                        
                        new Thread(new Runnable(){
                            public void run(){
                                String idMobileUserREsto=getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE).getString( "ID_MOBILE_USER_KEY", "-1");
                                
                                // The path ends in registerUserDevice/<regid>/1/<mobile user id>;
                                // only an "Added" response is logged.
                                StringBuilder myURI = new StringBuilder("http://www.dining-app.example/admin");
                            
                                 myURI.append("/JsMobileUser2/registerUserDevice/");
                                       myURI.append( regid );
                                       myURI.append("/1");
                                       myURI.append("/");
                                       myURI.append(idMobileUserREsto);
                                        String response = Utils.fetchStringFromWS(myURI.toString());             
                                        Log.w("COMES TO REGISTRATION APP RESTO",""+myURI.toString());            
                                                                           
                                        if("Added".equals(response))  {
                                        
                                        Log.w("ADDED","=====");
                                        } else if ("Duplicated".equals(response)) {
                                            
                                            
                                        }


                                }
                             }).start();
                                             
                    
                    }catch(Exception e){
                                                
                        }
                    
                    }
                }
        }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // An unrecoverable result finishes the activity; both failure paths return false, so
        // startCloud skips GCM.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }/**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context.getApplicationContext());
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file name is the simple name of the context's class. getRegistrationId receives the
        // application context, so the file is named after the Application class, not this
        // activity.
        return context.getSharedPreferences(context.getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }
    

}
