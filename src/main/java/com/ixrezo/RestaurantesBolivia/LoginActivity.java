/*
 * Login screen offering email and password sign-in and a Facebook button, which leads to city
 * selection and registers the device for push messages. onCreate starts a server time sync thread,
 * wires the Facebook UiLifecycleHelper, sizes the button and skips ahead at once when the stored
 * logged-in flag is set. Facebook session changes go through onSessionStateChange. On the first
 * open session, it sets that flag, shows a spinner and requests the Graph user. UserRegistrator
 * then registers the user with the backend on a worker thread. The lifecycle methods forward to
 * uiHelper, as the Facebook SDK helper needs, and onResume replays an already active session.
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
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;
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

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An activity that presents a login view (email & password) to the user.
 *
 * It's also the activity that displays the facebook button.
 */
public class LoginActivity extends Activity {

    /**
     * Runs the backend registration on a worker thread. Statuses 0 and 1 both continue to city
     * selection, and only 1 also starts syncUserConfiguration on another thread. Any other status
     * shows an error toast on the UI thread.
     */
    public class UserRegistrator implements Runnable {
        private Activity context;
        private GraphUser user;

        public UserRegistrator(Activity context, GraphUser user) {
            this.context = context;
            this.user = user;
        }

        @Override
        public void run() {
            // The email stays a single space when the Graph user map has no "email" entry.
            String email = " ";

            String facebookID = user.getId();
            String fullName = user.getName();

            Object userEmailObj = user.asMap().get("email");
            if (userEmailObj != null) {
                email = userEmailObj.toString();
            }
            int userSaveStatus = Utils.registerNewUser(1, facebookID, fullName, email);
            if (userSaveStatus == 0) {
                Utils.setLoginWithFacebook(true);
                startCitySelectActivity();
            } else {
                if (userSaveStatus == 1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.syncUserConfiguration();
                        }
                    }).start();
                    Utils.setLoginWithFacebook(true);
                    startCitySelectActivity();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Toast toast = Toast.makeText(context, R.string.error_adding_new_user, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }

                // This block sits in the nonzero branch, so it runs for status 1 as well as for
                // failures. It restores the Facebook button and hides the spinner that
                // onSessionStateChange swapped in.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.btnLoginFacebook).setVisibility(View.VISIBLE);;
                        findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Key of the stored push registration id in the preferences file returned by
     * getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key of the versionCode stored with that id, compared in getRegistrationId.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Boolean in the config preferences file. It is set when a Facebook session first opens and
     * read in onCreate to skip this screen.
     */
    public static final String IS_LOGGED_IN_KEY = "IS_LOGGED_IN_KEY";
    public static final String IS_LOGGED_WITH_FACEBOOK = "IS_LOGGED_WITH_FACEBOOK";
    private EditText emailUser;
    private EditText password;
    private Button button_sign;
    private Button button_create_account;
    private String emailTxt;
    private String passwordTxt;
    private StringBuilder message;
    /**
     * Indicates whether activity has been created already or paused/resumed.
     */
    private boolean creating = false;
    /**
     * Both threads are kept so onStop can interrupt them.
     */
    private Thread timeSyncer;
    private Thread userRegisterThread;
    GoogleCloudMessaging gcm;
    String regid;

    /**
     * The facebook ID stored in the shared preferences from a previous login.
     */
    private String previousFacebookID;
    /**
     * Facebook UI lifecycle helper
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Callback method for facebook login
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Stays non-null after the first Me request, so later opened-state callbacks in this instance
     * issue no second request.
     */
    private Request fetchUserInfoRequest = null;

    AtomicInteger msgId = new AtomicInteger();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored before the time sync thread starts, since that thread
        // calls into Utils.
        Utils.appContext = getApplicationContext();
        setContentView(R.layout.activity_login);


        emailUser=(EditText)findViewById(R.id.nameUser);
        password=(EditText)findViewById(R.id.passwordUser);
        button_sign=(Button)findViewById(R.id.sign_In);
        button_create_account=(Button)findViewById(R.id.create_account);
        // An alpha of 30 out of 255 leaves both button backgrounds mostly transparent.
        button_sign.getBackground().setAlpha(30);
        button_create_account.getBackground().setAlpha(30);



        // Marks the first onResume after creation, which then skips replaying the active session
        // and leaves that to the uiHelper callback.
        creating = true;
        timeSyncer = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.calculateServerTimeDelta();
            }
        });
        timeSyncer.start();

        //Facebook stuff
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        // Setting size, padding and text

        int deviceWidth = 0;
        // Display.getSize exists from API 13. Older devices fall back to the deprecated getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            deviceWidth = size.x;
        } else {
            deviceWidth = getWindowManager().getDefaultDisplay().getWidth();
        }
        LoginButton authBtn = (LoginButton) findViewById(R.id.btnLoginFacebook);
        authBtn.setReadPermissions(Arrays.asList("email"));
        authBtn.setBackgroundResource(R.color.light_red);
        authBtn.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
        int padding = getResources().getDimensionPixelSize(R.dimen.social_button_vertical_padding);
        authBtn.setCompoundDrawablePadding(0);
        // The left padding is a third of the width minus padding, and the right is a third minus
        // 2.5 times padding. For a width of 1080 and padding of 20, that gives 340 on the left and
        // 310 on the right.
        authBtn.setPadding(deviceWidth / 3 - padding, padding, deviceWidth/3 -padding *5/2, padding);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
        previousFacebookID = prefs.getString("ID_SOCIAL_NETWORK_KEY", "");
        boolean isLoggedIn = prefs.getBoolean(IS_LOGGED_IN_KEY, false);

        // A stored logged-in flag sends the user straight to city selection and marks the login as
        // a Facebook one.
        if (isLoggedIn) {
            startCitySelectActivity();
            Utils.setLoginWithFacebook(true);
        }

    }

    public void showPrivacyPolicy(View v){
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }

    /**
     * Starts push registration first, then city selection. CLEAR_TASK with NEW_TASK removes this
     * screen from the back stack. The extra asks CitySelectActivity to move on when a city is
     * already chosen.
     */
    private void startCitySelectActivity() {
        startCloud();
        final Intent i = new Intent(this, CitySelectActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(CitySelectActivity.SKIP_AHEAD_IF_CITY_SELECTED, true);
        startActivity(i);
    }

    public void IForgotMyPassword(View v){
        Intent intent =  new Intent(this,IForgotMyPassword.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    /**
     * Checks if there is Internet Connection.
     */
    public void checkInternetConnection(View v) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        // With no connection, this shows the message and the recheck button and disables the
        // Facebook button. The other branch reverses all three. onResume calls it too, so the
        // state is refreshed on every return.
        if (!cd.isConnectingToInternet()) {
            final TextView txtMsg = (TextView) findViewById(R.id.txtErrorMessage);
            txtMsg.setText(getString(R.string.no_internet_connection));

            final Button btnRecheck = (Button) findViewById(R.id.btnRecheckInternetConnection);
            btnRecheck.setVisibility(View.VISIBLE);

            final Button fbLogin = (Button) findViewById(R.id.btnLoginFacebook);
            if (fbLogin != null) {
                fbLogin.setEnabled(false);
            }
        } else {
            final TextView txtMsg = (TextView) findViewById(R.id.txtErrorMessage);
            if (txtMsg != null) {
                txtMsg.setText("");
            }

            final Button btnRecheck = (Button) findViewById(R.id.btnRecheckInternetConnection);
            if (btnRecheck != null) {
                btnRecheck.setVisibility(View.INVISIBLE);
            }

            final Button fbLogin = (Button) findViewById(R.id.btnLoginFacebook);
            if (fbLogin != null) {
                fbLogin.setEnabled(true);
            }
        }
    }

    /**
     * Facebook session state callback
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only the first opened callback while the flag is unset does any work. A session that is
        // already flagged was redirected in onCreate.
        if (state.isOpened()) {
            if (fetchUserInfoRequest == null) {
                SharedPreferences prefs = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);

                final boolean isLoggedIn = prefs.getBoolean(IS_LOGGED_IN_KEY, false);
                if (isLoggedIn == false) {
                    // The flag is committed before the Graph request, so a later launch skips this
                    // screen even while registration is still running.
                    prefs.edit().putBoolean(IS_LOGGED_IN_KEY, true).commit();
                    final Toast toast = Toast.makeText(this, R.string.logging_in, Toast.LENGTH_SHORT);
                    toast.show();
                    SharedPreferences config = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
                    config.edit().putBoolean(IS_LOGGED_WITH_FACEBOOK, true).commit();

                    // The button is hidden behind the spinner until UserRegistrator restores it on
                    // a nonzero status.
                    findViewById(R.id.btnLoginFacebook).setVisibility(View.GONE);;
                    findViewById(R.id.loadingAnimation).setVisibility(View.VISIBLE);

                    fetchUserInfoRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // The registration thread starts only for a user with JSON data.
                            // Otherwise nothing further happens here.
                            if (user != null && user.getInnerJSONObject() != null) {
                                userRegisterThread = new Thread(new UserRegistrator(LoginActivity.this, user));
                                userRegisterThread.start();
                            }
                        }
                    });
                    fetchUserInfoRequest.executeAsync();
                }
            }
        } else if (state.isClosed()) {
            // On an authorization failure, this shows a toast and tries to open the Facebook app's
            // own login screen. ActivityNotFoundException, thrown when that app is absent, is
            // ignored.
            if (exception instanceof FacebookAuthorizationException) {
                final Toast toast = Toast.makeText(this, R.string.facebook_login_error, Toast.LENGTH_SHORT);
                toast.show();
                Intent intent = new Intent(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.facebook.katana", "com.facebook.katana.LoginActivity");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (userRegisterThread != null) {
            userRegisterThread.interrupt();
        }
        if (timeSyncer != null) {
            timeSyncer.interrupt();
        }
    }

    /**
     * The Utils login flag is set before the fields are checked, so it is set even when validation
     * fails.
     */
    public void sigIn(View v){


        Utils.setLogin(true);

        if(emailUser.getText().toString().isEmpty() || password.getText().toString().isEmpty()){
            Toast.makeText(getApplicationContext(), "Por favor complete y/o corrija su direcci\u00f3n de correo electr\u00f3nico y contrase\u00f1a", Toast.LENGTH_LONG).show();
        }else{
            try {
                // Both values are trimmed, UTF-8 encoded and then Base64 encoded with the URL-safe
                // alphabet and no line breaks before going to the SignIn thread. For example,
                // "abc" becomes "YWJj".
                emailTxt = Base64.encodeToString(emailUser.getText().toString().trim().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);
                passwordTxt = Base64.encodeToString(password.getText().toString().trim().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_WRAP);
                new Thread(new SignIn(this,emailTxt,passwordTxt)).start();
            } catch (Exception e) {

            }
        }

    }

    public void createAccount(View v){
        Intent intent =  new Intent(this,CreateAccount.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This clears only the default shared preferences. The login flags live in the separate
        // config file named by config_access_key and are untouched.
        PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().clear().commit();


        // Asks AQuery's MarketService to check the store for a newer version at revision level.
        MarketService ms=new MarketService(this);
        ms.level(MarketService.REVISION).checkVersion();

        // Set application context if not already set (perhaps there is a session in progress).
        if (Utils.appContext == null) {
            Utils.appContext = getApplicationContext();
        }

        checkInternetConnection(findViewById(R.id.btnRecheckInternetConnection));

        // Fetch user information and redirect to next activity only if there is a logged in
        // session that was started without a button click (e.g. user already logged in on an
        // earlier session and is resuming the application).
        if (creating == false) {
            Session session = Session.getActiveSession();
            if (session != null && (session.isOpened() || session.isClosed())) {
                onSessionStateChange(session, session.getState(), null);
            }
        }
        // After this, every later resume replays an open or closed active session through
        // onSessionStateChange.
        if (creating == true) {
            creating = false;
        }

        if (uiHelper != null) {
            uiHelper.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing both fields on pause keeps typed credentials from remaining when the user
        // returns.
        emailUser.setText("");
        password.setText("");
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        emailUser.setText("");
        password.setText("");
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }


    /**
     * Push registration is skipped when Play services are unavailable. RegisterApp runs only when
     * no stored id is valid for the current app version, and it receives the stored mobile user
     * id, which defaults to "-1".
     */
    private void startCloud(){

        if (checkPlayServices()) {

            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            regid = getRegistrationId(getApplicationContext());



            SharedPreferences prefs = getSharedPreferences(getString(R.string.config_access_key), Context.MODE_PRIVATE);
            String idMobileUser = prefs.getString("ID_MOBILE_USER_KEY", "-1");


            if (regid.isEmpty()) {
                RegisterApp app=new RegisterApp(getApplicationContext(), gcm, getAppVersion(getApplicationContext()),idMobileUser);
                app.execute();
            }

        }
    }

    /**
     * A recoverable error shows Google's fix dialog, and any other error finishes this activity.
     * Both cases return false, so startCloud registers nothing.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }



    /**
     * Returns "" when no id is stored or when it was saved under another versionCode. For example,
     * stored 3 and current 4 gives "", which forces a new registration. A missing version defaults
     * to Integer.MIN_VALUE, which is treated as a mismatch.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context.getApplicationContext());
        if (registeredVersion !=
                currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * The file is named after the simple class name of the given context. Both callers pass the
     * application context, so it is named after the Application class, separate from the config
     * preferences.
     */
    private SharedPreferences getGCMPreferences(Context context) {

        return context.getSharedPreferences(context.getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns this package's versionCode. NameNotFoundException, which cannot normally occur for
     * the app's own package, is rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
