package com.talmezo.cdiengage;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talmezo.cdiengage.Analytics.MMMAnalytics;
import com.talmezo.cdiengage.MHA.UAATokenExchangeResponse;
import com.talmezo.cdiengage.beans.Tenant;
import com.talmezo.cdiengage.common.Platforms;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.fcm.RegisterDeviceService;
import com.talmezo.cdiengage.gui.common.ApplicationLifecycleObserver;
import com.talmezo.cdiengage.gui.common.OauthHelper;
import com.talmezo.cdiengage.gui.common.PermissionChecker;
import com.talmezo.cdiengage.logging.LogSetup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.openid.appauth.TokenResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application: holds the session state shared by the screens (tokens, tenants, the device
 * token), the Volley queue, the permission checker, the OAuth helper and the feedback service.
 */
public class CDIEngageApplication extends Application {

    private static final Logger logger = LoggerFactory.getLogger(CDIEngageApplication.class);

    /**
     * Identifies this installation's session in the process headers sent to the services.
     */
    public static String uuid = UUID.randomUUID().toString();
    public static CDIEngageApplication appInstance;

    private static RequestQueue requestQueue;
    private static PermissionChecker permissionChecker;
    private static OauthHelper oauthHelper;
    private static MMMAnalytics analytics;
    private static TokenResponse tokenResponse;
    private static UAATokenExchangeResponse uaaToken;
    private static List<Tenant> tenants;
    private static boolean hasLoggedIn = false;
    private static boolean tenantChanged = false;
    private static String currentDeviceToken = "";

    private RemoteFeedbackServiceBinder feedbackServiceBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        // The context must be set before PreferenceManager is first used.
        appInstance = this;
        PreferenceManager.initEncryptedPreferences();
        LogSetup.setupLogging();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationLifecycleObserver());
        analytics = new MMMAnalytics(true, this);
        tokenResponse = PreferenceManager.getInstance().getEncryptedTokenResponseAQM();
        feedbackServiceBinder = new RemoteFeedbackServiceBinder(this);
        feedbackServiceBinder.init();
        logger.info("application started");
    }

    public static Context getAppContext() {
        return appInstance;
    }

    public static CDIEngageApplication getAppInstance() {
        return appInstance;
    }

    public static MMMAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * All requests share one queue. Only GET requests ask for their responses to be cached.
     */
    public static synchronized void addRequest(Request<?> request, boolean shouldCache) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appInstance);
        }
        request.setShouldCache(shouldCache);
        requestQueue.add(request);
    }

    /**
     * The stored SAML token, base64 encoded on one line so that it fits an HTTP header.
     */
    public static String getEncodedSamlToken() {
        String samlToken = PreferenceManager.getInstance().getEncryptedSamlTokenAQM();
        return Base64.encodeToString(samlToken.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static void setSamltoken(String samlToken) {
        PreferenceManager.getInstance().setEncryptedSamlTokenAQM(samlToken != null ? samlToken : "");
    }

    public static TokenResponse getTokenResponse() {
        return tokenResponse;
    }

    public static void setTokenResponse(TokenResponse response) {
        tokenResponse = response;
        PreferenceManager.getInstance().setEncryptedTokenResponseAQM(response);
    }

    public static UAATokenExchangeResponse getUAAToken() {
        return uaaToken;
    }

    public static void setTokenExchangeResponse(UAATokenExchangeResponse response) {
        uaaToken = response;
    }

    public static List<Tenant> getTenants() {
        return tenants;
    }

    public static void setTenants(List<Tenant> tenantList) {
        tenants = tenantList;
    }

    public static boolean getHasLoggedIn() {
        return hasLoggedIn;
    }

    public static void setHasLoggedIn(boolean loggedIn) {
        hasLoggedIn = loggedIn;
    }

    public static void setTenantChanged(boolean changed) {
        tenantChanged = changed;
    }

    public static synchronized PermissionChecker defaultPermissionChecker() {
        if (permissionChecker == null) {
            permissionChecker = new PermissionChecker();
        }
        return permissionChecker;
    }

    public static synchronized OauthHelper getOauthHelper() {
        if (oauthHelper == null) {
            oauthHelper = new OauthHelper();
        }
        return oauthHelper;
    }

    public static String getCurrentDeviceToken() {
        return currentDeviceToken;
    }

    public static void setCurrentDeviceToken(String token) {
        currentDeviceToken = token != null ? token : "";
    }

    /**
     * The bundled environment file of an AQM platform, or "" for any other platform.
     */
    public static String readDataForPlatform(String platform) {
        int resource;
        if (Platforms.AQMRD.toString().equalsIgnoreCase(platform)) {
            resource = R.raw.aqm_rd;
        } else if (Platforms.AQMDI.toString().equalsIgnoreCase(platform)) {
            resource = R.raw.aqm_di;
        } else if (Platforms.AQMCT.toString().equalsIgnoreCase(platform)) {
            resource = R.raw.aqm_ct;
        } else if (Platforms.AQMQA.toString().equalsIgnoreCase(platform)) {
            resource = R.raw.aqm_qa;
        } else if (Platforms.AQMPROD.toString().equalsIgnoreCase(platform)) {
            resource = R.raw.aqm_prod;
        } else {
            return "";
        }
        try (InputStream in = appInstance.getResources().openRawResource(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            logger.error("failed to read environment file for " + platform, e);
            return "";
        }
    }

    /**
     * Drops the current device token, so the next registration sends a new one.
     */
    public void deleteCurrentToken() {
        currentDeviceToken = "";
        try {
            FirebaseMessaging.getInstance().deleteToken();
        } catch (Exception e) {
            logger.info("messaging token not deleted - " + e.getMessage());
        }
    }

    /**
     * Gets the current device token and registers it with the AQM service.
     */
    public void getDeviceTokenToRegisterWithAQM() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    currentDeviceToken = task.getResult();
                }
                new RegisterDeviceService().invokeRegisterDevice();
            });
        } catch (Exception e) {
            logger.info("messaging token not available - " + e.getMessage());
            new RegisterDeviceService().invokeRegisterDevice();
        }
    }

    public void sendFeedback(String feedback, Iterable<FeedbackAttachment> attachments) {
        feedbackServiceBinder.getService().createFeedback(feedback, attachments);
    }
}
