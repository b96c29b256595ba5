/*
 * Runs a three-page sign-in wizard (welcome, barcode scan, sign-in) and then the token chain that
 * ends the activity with RESULT_OK. A scanned barcode or the sign-in fragment starts OAuth through
 * the shared OauthHelper. A successful token on the AQM platform goes through convertJwtToSaml and
 * the optional tenant pick, then the discovery URL and AQM query URL fetches, each result arriving
 * through a listener callback. Only onFragmentInteraction moves between pages, and case 3 finishes
 * the activity. The hud and errorAlertDialog fields hold the one progress dialog and the one error
 * dialog, replaced and dismissed through Runnables posted to the main looper.
 */
package com.talmezo.cdiengage.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.beans.Tenant;
import com.talmezo.cdiengage.common.AQMURLFetchService;
import com.talmezo.cdiengage.common.FetchDiscoveryURLService;
import com.talmezo.cdiengage.common.IFetchedAQMURLListner;
import com.talmezo.cdiengage.common.IFetchedDiscoveryURLListner;
import com.talmezo.cdiengage.common.IFetchedTenantListner;
import com.talmezo.cdiengage.common.OauthCompletedCallback;
import com.talmezo.cdiengage.common.Platforms;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.common.RxActionBarActivity;
import com.talmezo.cdiengage.gui.barcode_capture.CaptureBarcodeActivity;
import com.talmezo.cdiengage.gui.common.OauthHelper;
import com.talmezo.cdiengage.gui.common.PermissionChecker;
import com.talmezo.cdiengage.services.Requests360;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * This activity handles both login and  changing environments by scanning a new QR code
 */
public class WelcomeSlideActivity extends RxActionBarActivity implements WelcomeFragment.OnFragmentInteractionListener,
        IDPSelectionFragment.OnFragmentInteractionListener,
        SignInFragment.OnFragmentInteractionListener,
        BarcodeButtonFragment.OnFragmentInteractionListener,
        OauthCompletedCallback,
        IFetchedDiscoveryURLListner,IFetchedAQMURLListner,IFetchedTenantListner, AuthState.AuthStateAction {

    private static final Logger logger = LoggerFactory.getLogger(WelcomeSlideActivity.class.getSimpleName());

    /**
     * Page count reported by the adapter; it matches the three positions getItem builds, and
     * getItem returns null for any other position.
     */
    private static final int NUM_PAGES = 3;
    private static PermissionChecker permissionChecker;
    private static String RETAINED_SIGNIN_FRAGMENT = "sign-in-fragment";
    PreferenceManager preferenceManager = PreferenceManager.getInstance();

    /**
     * The pager widget, which shows the wizard steps.
     */
    private CustomViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Request code for CaptureBarcodeActivity, matched in onActivityResult to read the scanned
     * platform.
     */
    public static final int RETURN_FROM_BARCODE = 1008;

    public static final int SIGN_IN_HELP = 1009;


    /**
     * Taken from the application object, so OAuth state set up in this activity is seen by other
     * code using the same helper.
     */
    public OauthHelper oauthHelper = CDIEngageApplication.getOauthHelper();

    /**
     * The single progress dialog on screen; showSpinner dismisses the old one before it assigns a
     * new one here.
     */
    ProgressDialog hud;

    /**
     * The error dialog currently shown; it is kept so a new error replaces the old one instead of
     * stacking, and it is set back to null when either button closes it.
     */
    AlertDialog errorAlertDialog;

    protected String someString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_slide);
        mPager = findViewById(R.id.pager);
        // Swiping is turned off, so pages change only when onFragmentInteraction calls
        // setCurrentItem.
        mPager.setPagingEnabled(false);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // After the activity is recreated, the FragmentManager restores the pager's fragments
        // without calling getItem again, so a restored SignInFragment would otherwise keep no link
        // to this new activity.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f: fragments) {
            if (f instanceof SignInFragment) {
                SignInFragment signInFragment = (SignInFragment) f;
                signInFragment.setParentActivity(this);
                // If a sign-in was running when the activity was recreated, the progress dialog is
                // shown again so the user still sees it is busy.
                if (signInFragment.getIsOnSignInProcess()) {
                    signInFragment.showProgressDialog();
                }
                break;
            }
        }


    }

    // The result of the notification permission request is not used.
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the notification permission is asked again each time it is
        // still not granted.
        askNotificationPermission();
    }

    /**
     * Handles three kinds of results: the barcode scan (RETURN_FROM_BARCODE), a reset request
     * carried as a RESET_APP extra, and the authorization flow (OauthHelper.RC_AUTH).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This line logs for every result, whatever its request code.
        logger.debug("finished scan");
        if (requestCode == RETURN_FROM_BARCODE && resultCode == RESULT_OK) {
            logger.debug("finished scan");

            if (data != null) {
                String selectedPlatform = data.getStringExtra("platform");
                // A scan result without a "platform" extra returns at once, skipping the reset and
                // auth checks below.
                if (selectedPlatform == null) {
                    return;
                }

                if (selectedPlatform.equalsIgnoreCase(Platforms.COLLABORATE.toString())
                        ||
                        selectedPlatform.equalsIgnoreCase(Platforms.DEV360.toString())) {
                    // COLLABORATE and DEV360 need no OAuth set-up here, so the wizard moves on as
                    // if page 2 had reported.
                    onFragmentInteraction(2);
                    return;
                } else if (selectedPlatform.equalsIgnoreCase(Platforms.AQM.toString())) {
                    // For AQM the hud stays up until oauthConfigurationUpdated or
                    // failedToFetchDiscoveryDocument hides it.
                    oauthHelper.initializeOAuth(this, true);
                    oauthHelper.checkConfiguration();
                    hud = new ProgressDialog(WelcomeSlideActivity.this, R.style.MyAlertDialogStyle);
                    hud.setTitle("Info");
                    hud.setMessage("Setting up...");
                    hud.setCanceledOnTouchOutside(false);
                    hud.show();

                }
            }
        }
        if (data != null) {
            // This check does not look at requestCode, so any result carrying RESET_APP=true
            // clears the auth state and goes back to page 0.
            if (data.hasExtra(MainActivity.RESET_APP) && data.getBooleanExtra(MainActivity.RESET_APP, false)) {
            clearAuthState();
            showWelcomeScreen();

        }
        }

        // Both auth branches need requestCode RC_AUTH; other result codes for it are ignored.
        if (resultCode == Activity.RESULT_CANCELED && requestCode == OauthHelper.RC_AUTH) {
           oauthHelper.displayAuthCancelled();
        } else if (requestCode == OauthHelper.RC_AUTH && resultCode == Activity.RESULT_OK) {
            oauthHelper.validateToken(data);
        }
    }


    public void clearAuthState(){
        if(oauthHelper != null) {
            oauthHelper.resetAuthState();
        }
    }


    /**
     * Waits 500 ms, then hides the hud on the UI thread and shows a toast; the Handler is bound to
     * the looper of the thread that calls this method.
     */
    public void failedToFetchDiscoveryDocument() {
        final Handler handler = new Handler();
        logger.info("failed after QRcode scan to do discovery");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hud != null) {
                    runOnUiThread(() -> hud.hide());
                }
                        Toast.makeText(CDIEngageApplication.getAppContext(), R.string.failed_to_discover, Toast.LENGTH_LONG).show();
            }
        }, 500);
    }

    /**
     * Waits 500 ms, hides the "Setting up..." hud and moves the wizard on as
     * onFragmentInteraction(2) would.
     */
    public void oauthConfigurationUpdated() {
        final Handler handler = new Handler();
        logger.info("environment updated with take off the spinner");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hud != null) {
                    runOnUiThread(() -> hud.hide());
                }
                runOnUiThread(() -> onFragmentInteraction(2));
            }
        }, 500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length > 0 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)) {
            // Only the first permission in the result is looked at.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // A granted camera permission goes straight to the scanner, whose result comes
                // back with RETURN_FROM_BARCODE.
                startActivityForResult(new Intent(this, CaptureBarcodeActivity.class), RETURN_FROM_BARCODE);
            } else {

                // On denial, a dialog explains why; its OK button has an empty handler, so
                // pressing it just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setNeutralButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = builder.create();

                alertDialog.setMessage(getString(R.string.error_camera_permission_denied));
                alertDialog.show();
            }


        }

    }

    private void showWelcomeScreen() {
        mPager.setCurrentItem(0, true);
    }

    @Override
    public void onFragmentInteraction(int currentItem) {
        switch (currentItem) {
            case -1: {
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                break;
            }
            case 0: {
                mPager.setCurrentItem(1, true);
                break;
            }
            case 1: {
                String platform = preferenceManager.getEnvironmentInfo().getPlatform();
                // Only platforms whose stored name contains "aqm" in any case set up OAuth before
                // the sign-in page appears.
                if (platform != null && platform.toLowerCase().contains("aqm")) {
                    oauthHelper.initializeOAuth(this, true);
                    oauthHelper.checkConfiguration();
                }

                mPager.setCurrentItem(2, true);
                break;
            }
            case 2: {
                mPager.setCurrentItem(3, true);
                break;
            }
            case 3: {
                // Marks login done in the application and returns RESULT_OK to the caller.
                CDIEngageApplication.setHasLoggedIn(true);
                setResult(RESULT_OK);
                finish();

                break;
            }
        }

    }

    public void showErrorDialog(final Activity activity, final String titleText, final String errMsg) {

        // The work is posted to the main looper, so this can be called from callbacks on any
        // thread.
        Handler handler = new Handler(getMainLooper());

        handler.post( new Runnable() {

            @Override
            public void run() {

                logger.debug("show alert box for:"+errMsg);
                // Any progress spinner is hidden before the error appears, so the two are not
                // shown together.
                hideSpinner();

                if (errorAlertDialog != null) {
                    errorAlertDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(errMsg)
                        .setTitle(titleText)
                        .setCancelable(false)
                        .setPositiveButton("Change Tenant", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                errorAlertDialog = null;
                                // With a cached tenant list the user picks again; with none, the
                                // saml conversion runs again with the stored token response, which
                                // fetches the tenant list if it is still empty.
                                if (CDIEngageApplication.getTenants() != null && CDIEngageApplication.getTenants().size() != 0) {
                                    showTenantList(WelcomeSlideActivity.this, "Login Info", "Pick a tenant");
                                } else {
                                    WelcomeSlideActivity.this.convertJwtToSaml(CDIEngageApplication.getTokenResponse());
                                    CDIEngageApplication.setTenantChanged(true);
                                }
                } })
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                errorAlertDialog = null;
                            }
                        });

                errorAlertDialog = builder.create();
                errorAlertDialog.show();
            }

        });

    }

    public void showTenantList(final Activity activity, final String titleText, final String errMsg) {

        // A one-element array lets the listeners, made before the dialog exists, dismiss the
        // dialog that is built later in the posted Runnable.
        AlertDialog [] alertDialog = new AlertDialog[1];
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null parent because it becomes the dialog's own view.
        View tenantViewLayout = inflater.inflate(R.layout.tenant_list_layout, null);
        ListView tenantListView = tenantViewLayout.findViewById(R.id.tenant_list);
        SearchView searchView = tenantViewLayout.findViewById(R.id.tenant_searchview);
        final List<Tenant> tenants = CDIEngageApplication.getTenants();
        List<String> tenantNames = new ArrayList<>();

        Button btn = tenantViewLayout.findViewById(R.id.pick_default_tenant);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a tenant drops the current device token and the stored notification
                // token before the new login, as the list click below does too.
                CDIEngageApplication.getAppInstance().deleteCurrentToken();
            PreferenceManager.getInstance().setDeviceNotificationToken("");
                // The preferred tenant is used when one is stored; otherwise the first tenant's
                // branch name. If neither exists, the selected tenant is left as it was.
                if (preferenceManager.getPreferredTenant().length() > 0) {
                    preferenceManager.setSelectedTenant(preferenceManager.getPreferredTenant());
                } else
                if (tenants.size() > 0) {
                    Tenant tenant = tenants.get(0);
                    preferenceManager.setSelectedTenant(tenant.getBranchName());
                }
                convertJwtToSaml(CDIEngageApplication.getTokenResponse());
                CDIEngageApplication.setTenantChanged(true);
                alertDialog[0].dismiss();
                showSpinner("Logging in...");
            }
        });

        // An empty or missing list shows the error dialog, whose "Change Tenant" button runs the
        // saml conversion again.
        if (tenants ==null || tenants.size() == 0) {
            showErrorDialog(this, "Login Error", "Failed to fetch tenant list");
        } else {
            for (int i = 0; i < tenants.size(); i++) {
                String branchName = tenants.get(i).getBranchName();
                if (tenants.get(i).getIsPreferredTenant()) {
                    // For example, a preferred tenant "East" shows as "*East" in the list.
                    branchName = "*" + branchName;
                }
                tenantNames.add(branchName);

            }

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tenantNames);

            tenantListView.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        tenantListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> a, View v, int position, long id) {

                CDIEngageApplication.getAppInstance().deleteCurrentToken();
                PreferenceManager.getInstance().setDeviceNotificationToken("");
                // The name is read from the clicked row, not looked up by position. Once the
                // search filter is applied, positions no longer match the indexes in tenants.
                String tenantName = ((TextView) v).getText().toString();
                // a leading '*' marks the preferred tenant
                if (tenantName.charAt(0) == '*') {
                    // For example, "*East" becomes "East" before it is stored as the selected
                    // tenant.
                    tenantName = tenantName.substring(1);
                }
                preferenceManager.setSelectedTenant(tenantName);

                // A new saml token is requested for the chosen tenant, and the tenant-changed flag
                // is set for the application.
                convertJwtToSaml(CDIEngageApplication.getTokenResponse());
                CDIEngageApplication.setTenantChanged(true);
                alertDialog[0].dismiss();

                showSpinner("Logging in...");

            }
        } );

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {

                // The adapter filters the names in place, so the list shows only rows matching the
                // typed text.
                arrayAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // Showing the dialog is posted to the main looper, so the spinner, dialog and later
        // hideSpinner calls run in the order they were posted.
        Handler handler = new Handler(getMainLooper());

        handler.post( new Runnable() {

            @Override
            public void run() {

                logger.debug("show alert box for:"+errMsg);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(errMsg)
                        .setTitle(titleText)
                        .setCancelable(false)
                         .setView(tenantViewLayout);

                alertDialog[0] = builder.create();
                alertDialog[0].show();
                // The hideSpinner is posted after any spinner posted before this method ran, so
                // the "Loading tenants list..." spinner is closed once the list is on screen.
                hideSpinner();


            }

        });

        }
    }


    @Override
    public void oAuthFailed(String failureMessage) {
        Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void oAuthSuccessful(TokenResponse tokenResponse) {
        // The enterprise id is stored for every platform; only AQM goes on to the saml conversion
        // and URL fetches before the wizard ends.
        decodeJWT(tokenResponse);
        if (preferenceManager != null && preferenceManager.getEnvironmentInfo()!=null
                && preferenceManager.getEnvironmentInfo().getPlatform().toLowerCase().contains("aqm")) {
            convertJwtToSaml(tokenResponse);
        } else {
            onFragmentInteraction(3);
        }


    }

        /**
         * Takes the middle, payload segment of the dot-separated access token and decodes it as
         * URL-safe Base64. For "aaa.bbb.ccc" the text decoded is that of "bbb". The "enterpriseid"
         * claim is stored only when it is present.
         */
        public void decodeJWT(TokenResponse tokenResponse) {

        String[] splitString = tokenResponse.accessToken.split("\\.");
        String base64EncodedBody = splitString[1];
        String body = new String(Base64.decode(base64EncodedBody, Base64.URL_SAFE));
        // Only the JSON parsing is inside the try; a parse failure is logged and leaves the stored
        // enterprise id unchanged.
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("enterpriseid")){
                String enterpriseId = json.optString("enterpriseid");
                PreferenceManager.getInstance().setEnterpriseId(enterpriseId);
            }
        } catch (Exception e) {
            logger.error("Failed to parse enterpriseID");

        }
    }

    /**
     * Decodes the id token's payload the same way as decodeJWT. It prefers the "email" claim over
     * "unique_name" and saves a LoginUser with the id token and an empty second argument. If
     * neither claim is present, no profile is saved.
     */
    public void decodeIdToken(TokenResponse tokenResponse) {

        String idToken = tokenResponse.idToken;
        String[] splitString = idToken.split("\\.");
        String base64EncodedBody = splitString[1];
        String body = new String(Base64.decode(base64EncodedBody, Base64.URL_SAFE));
        String emailId = null;
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("email")){
                emailId  = json.getString("email");
            } else
            if (json.has("unique_name")){
                emailId  = json.getString("unique_name");
            }
        } catch (Exception e) {
            logger.error("Failed to parse enterpriseID");

        }
        if (emailId != null) {
            LoginUser user = new LoginUser(emailId, "", idToken);
            preferenceManager.saveUserProfile(user);
        }
    }

    public void convertJwtToSaml (TokenResponse tokenResponse) {

        // With a null token response the claims are not decoded, but the conversion below is still
        // requested.
        if (tokenResponse != null) {
            decodeJWT(tokenResponse);
            decodeIdToken(tokenResponse);
        }

        // The conversion runs on the io scheduler and its result is handled on the main thread,
        // because the callbacks touch dialogs.
        oauthHelper.convertJwtToSaml(tokenResponse).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                               @Override
                               public void call(String samlToken) {
                                   CDIEngageApplication.setSamltoken(samlToken);
                                   // With no cached tenants the list is fetched first, and its
                                   // callbacks lead to fetchDiscoveryURL; otherwise discovery
                                   // starts at once.
                                   if (CDIEngageApplication.getTenants() == null
                                           || CDIEngageApplication.getTenants().size() == 0) {
                                       showSpinner("Fetching tenant info...");
                                       Requests360.getTenantList(WelcomeSlideActivity.this);
                                   } else {
                                       fetchDiscoveryURL();
                                   }

                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                showErrorDialog(WelcomeSlideActivity.this, "Error", "Unable to get saml token");
                            }
                        }, new Action0(){
                            @Override
                            public void call() {
                                logger.debug("no drafts to send");

                            }

                        });
    }


    public void oAuthCancelled() {
    }
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            // With this behavior only the visible page's fragment is moved to the resumed state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem runs only for positions without a fragment already in the FragmentManager;
            // onCreate re-links restored fragments for that reason.
            switch (position) {

                case 0:
                    return new WelcomeFragment();
                case 1:
                    return new BarcodeButtonFragment();

                case 2:
                    SignInFragment loginFragment = new SignInFragment();
                    loginFragment.setParentActivity(WelcomeSlideActivity.this);
                    return loginFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Back presses are swallowed without calling super, so the back key neither leaves the wizard
     * nor changes its page.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The refresh result arrives in the given action, and execute below is this activity's own
     * version of that action.
     */
    public void performActionWithUpdatedToken(AuthState.AuthStateAction action) {
        showSpinner("Logging in...");
        oauthHelper.startTokenRefreshCall(action);
    }

    public boolean isAuthorized() {
       return oauthHelper != null && oauthHelper.isAlreadyAuthorized();
    }

    /**
     * A missing helper counts as needing a refresh.
     */
    public boolean needsTokenRefresh() {
        //check token expiration
        return (oauthHelper == null || oauthHelper.needsTokenRefresh());

    }

    private static String getJson(String jwtEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(jwtEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    /**
     * The result comes back in fetchedDiscoveryUrl or failedToFetchDiscoveryURL.
     */
    private void fetchDiscoveryURL() {
        showSpinner("Fetching discovery URLS");
        FetchDiscoveryURLService fetchDiscoveryURLService = new FetchDiscoveryURLService();
        fetchDiscoveryURLService.invokeQueryURlDiscoveryService(this);

    }

    @Override
    public void fetchedDiscoveryUrl(String discoveryURl) {
        hideSpinner();
        AQMURLFetchService aqmUrlFetchService = new AQMURLFetchService();
        // The discovery URL is stored before it is used to fetch the AQM query URL, whose result
        // comes back in fetchedAQMURL or failedToFetchAQMURL.
        preferenceManager.setDiscoveryQueryURL(discoveryURl);
        showSpinner("Fetching Query URls");
        aqmUrlFetchService.invokeAQMUrlFetchService(discoveryURl, this);
    }

    @Override
    public void failedToFetchDiscoveryURL(String localizedMessage) {
        hideSpinner();
        // A null message gets the delayed toast path; a message is shown in the error dialog.
        if (localizedMessage == null) {
            failedToFetchDiscoveryDocument();
        } else {
            showErrorDialog(this, "Login error", localizedMessage);
        }
    }

    @Override
    public void failedToFetchAQMURL(String localizedMessage) {
        hideSpinner();
        showErrorDialog(this, "Login error", localizedMessage);
    }

    @Override
    public void fetchedAQMURL(String queryUrl) {
        hideSpinner();
        PreferenceManager.getInstance().setAQMQueryURL(queryUrl);
        // The device token is registered with AQM only after the query URL is stored, then the
        // wizard finishes.
        CDIEngageApplication.appInstance.getDeviceTokenToRegisterWithAQM();
        onFragmentInteraction(3);
    }

    @Override
    public void fetchedTenantList(List<Tenant> tenantList) {
        // Auto-selection happens only when no tenant is stored yet. For example, with "" stored
        // and a list of one tenant "East", "East" is selected and the list is never shown.
        if (preferenceManager.getSelectedTenant().length() == 0
                && tenantList.size() > 0)
         {
             if (tenantList.size() ==1 ) {
                 Tenant tenant = tenantList.get(0);
                 preferenceManager.setSelectedTenant(tenant.getBranchName());
                 // Its spinner replaces the current one, so the hideSpinner below is skipped.
                 fetchDiscoveryURL();
                 return;
             } else {
                 showSpinner("Loading tenants list...");
                 showTenantList(this, "Login Info", "Pick a tenant. Tap Continue to pick default Tenant.");
             }

        } else {
         showSpinner("Loading tenants list...");
            showTenantList(this, "Login Info", "Pick a tenant. Tap Continue to pick default Tenant.");
        }
        // Posted after the list's own Runnable, so it closes the spinner shown just above.
        hideSpinner();
    }

    @Override
    public void failedToFetchTenantList(String localizedMessage) {
        // Only an environment named "prod", in any case, goes on without a tenant list; any other
        // environment shows the error.
        if (preferenceManager.getEnvironmentInfo().getEnvironment().equalsIgnoreCase("prod")) {
            fetchDiscoveryURL();
        } else {
            showErrorDialog(this, "Login error", localizedMessage);
        }

    }

    private void showSpinner(final String infoText ) {
        Handler handler = new Handler(getMainLooper());
        handler.post( new Runnable() {

            @Override
            public void run() {
                // The old dialog is dismissed first, so only one spinner is on screen when calls
                // overlap.
                if (hud != null) {
                    hud.dismiss();
                }
                hud = new ProgressDialog(WelcomeSlideActivity.this, R.style.MyAlertDialogStyle);
                hud.setTitle("Info");
                hud.setMessage(infoText);
                hud.setCanceledOnTouchOutside(false);
                hud.show();
            }
        });

    }

    /**
     * Dismisses hud, so its window does not outlive the activity. showSpinner replaces it with a
     * new one.
     */
    private void hideSpinner() {
        Handler handler = new Handler(getMainLooper());
        handler.post( new Runnable() {
            @Override
            public void run() {
                if (hud != null && hud.isShowing()) {
                    hud.dismiss();
                }
            }
        });

    }

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void execute(final String accessToken, final String idToken, AuthorizationException ex) {

        if (accessToken == null) {
            PreferenceManager.getInstance().setEncryptedSamlTokenAQM("");

            oauthHelper.startAuth();
        } else {
                // The conversion uses the token response stored in the application, not the tokens
                // passed to this method.
                TokenResponse tokenResponse = CDIEngageApplication.getTokenResponse();
                if (tokenResponse == null) {
                    logger.info("token response was null");
                }
                oauthHelper.convertJwtToSaml(tokenResponse).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<String>() {
                                       @Override
                                       public void call(String samlToken) {
                                           hideSpinner();
                                           CDIEngageApplication.setSamltoken(samlToken);
                                           // A successful conversion ends the wizard directly,
                                           // without the tenant and URL fetches.
                                           onFragmentInteraction(3);
                                       }
                                   },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        logger.error("failed to convert jwt to saml");
                                        // A failed conversion clears the stored saml token and
                                        // falls back to a full authorization.
                                        PreferenceManager.getInstance().setEncryptedSamlTokenAQM("");
                                        hideSpinner();
                                        oauthHelper.startAuth();

                                    }
                                }, new Action0(){
                                    @Override
                                    public void call() {
                                        logger.debug("converted jwt to saml");

                                    }

                                });

        }


    }

}
