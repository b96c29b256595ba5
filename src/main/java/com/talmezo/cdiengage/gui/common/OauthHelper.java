/*
 * Runs an OpenID sign-in for a host activity. initializeOAuth prepares the executor and latch and
 * queues setup, fetching the discovery document when needed. The setup path is initializeClient,
 * then initializeAuthRequest on the UI thread, then a browser warm-up on the executor that opens
 * the latch. startAuth launches the browser once the latch is open, and validateToken takes the
 * returned Intent through the code exchange to the activity's callbacks. startTokenRefreshCall
 * reuses the same exchange handler for refresh tokens, and static helpers build a TLS socket
 * factory from raw certificate resources cached in static key stores.
 */
package com.talmezo.cdiengage.gui.common;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.common.AuthStateManager;
import com.talmezo.cdiengage.common.Configuration;
import com.talmezo.cdiengage.common.IFetchedDiscoveryURLListner;
import com.talmezo.cdiengage.common.OauthCompletedCallback;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.gui.WelcomeSlideActivity;
import com.talmezo.cdiengage.services.ConvertJwtToSamlRequest;

import java.io.InputStream;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;

/**
 * Drives the AppAuth login and token flow for one host activity. Results go back by casting that
 * activity to OauthCompletedCallback, IFetchedDiscoveryURLListner or WelcomeSlideActivity, so the
 * activity must implement whichever interfaces the path it takes uses. Background steps run in
 * order on a single-thread executor; the browser is launched from a thread of its own.
 */
public class OauthHelper {
    private static final Logger logger = LoggerFactory.getLogger(OauthHelper.class);
    /**
     * Request code given to startActivityForResult for the browser launch, so the host can tell
     * which result carries the authorization response.
     */
    public static final int RC_AUTH = 100;
    /**
     * Set by initializeClient and read by createAuthRequest.
     */
    private final AtomicReference<String> mClientId = new AtomicReference<>();
    /**
     * These are held in atomic references because they are written on the UI thread or the
     * executor and read on the thread that doDoAuth runs on.
     */
    private final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();

    /**
     * Made anew by each initialization and released by warmUpBrowser once the custom tab intent
     * is built. doAuth waits on it so the browser is never launched before the intent exists.
     */
    private CountDownLatch mAuthIntentLatch = new CountDownLatch(1);
    private ExecutorService mExecutor;

    private AuthorizationService mAuthService;
    private AuthStateManager mAuthStateManager;
    private Configuration mConfiguration;
    private AppCompatActivity appCompatActivity;
    private AuthState.AuthStateAction actionToPerform = null;//perform authenticated call after refresh
    private static KeyStore keyStore;
    private static KeyStore trustStore;
    /**
     * Set only by a reconfiguring initializeOAuth, and cleared after initializeAuthRequest has
     * notified the activity once.
     */
    Boolean needConfigRefresh = false;
    /**
     * Accepts any installed browser for the authorization page.
     */
    private BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;

    /**
     * Must run before startAuth. A reconfiguration always fetches the discovery document, even
     * when the stored auth state already holds a service configuration.
     */
    public void initializeOAuth(AppCompatActivity activity,boolean isReconfiguration) {
        appCompatActivity = activity;
        initializeOpenIdVars();

        if(isReconfiguration){
            needConfigRefresh =isReconfiguration;
            mExecutor.submit(this::initializeAppAuth_discovery);
        }
        else{
            mExecutor.submit(this::initializeAppAuth);
        }

    }

    private void initializeOpenIdVars() {
        // Each initialization gets a new executor, so later submits on this helper run in order on
        // that one thread; the previous one is shut down once its queued work is done. Each also
        // gets a new latch, so doAuth waits for the intent of this initialization's request.
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        mExecutor = Executors.newSingleThreadExecutor();
        mAuthIntentLatch = new CountDownLatch(1);
        mAuthStateManager = AuthStateManager.getInstance(CDIEngageApplication.getAppContext());
        mConfiguration = Configuration.getInstance(PreferenceManager.getInstance().getEnvironmentInfo());
    }

    /**
     * Reports the configuration error through the callback only when the configuration is invalid;
     * a valid one produces no call.
     */
    public void checkConfiguration() {
        if (!mConfiguration.isValid()) {
            ((OauthCompletedCallback) appCompatActivity).oAuthFailed(mConfiguration.getConfigurationError());
        }
    }

    /**
     * Fetches the state manager lazily, so this works even before initializeOAuth has run.
     */
    public boolean isAlreadyAuthorized() {
        if (mAuthStateManager == null) {
            mAuthStateManager = AuthStateManager.getInstance(CDIEngageApplication.getAppContext());
        }
        if (mAuthStateManager.getCurrent().isAuthorized()) {
            logger.info("User is already authenticated, proceeding to token activity");
            return true;
        }
        return false;
    }

    /**
     * The token response is stored at once, while the SAML conversion runs on the subscribing
     * thread each time the Observable is subscribed. A null result is also stored before it is
     * reported through onError.
     */
    public Observable<String> convertJwtToSaml(TokenResponse response) {
        CDIEngageApplication.setTokenResponse(response);
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String samlToken = new ConvertJwtToSamlRequest().invokeJwtToSamlConversionRequest(response.accessToken);
                CDIEngageApplication.setSamltoken(samlToken);
                if (samlToken == null) {
                    subscriber.onError(new Throwable("failed to convert jwt Idtoken to Saml"));
                } else {
                    subscriber.onNext(samlToken);
                }

            }
        });
    }


    /**
     * The action is kept until handleCodeExchangeResponse succeeds, then run with fresh tokens and
     * cleared. The refresh path builds its request from the current auth state, not from the
     * authorization response passed along here.
     */
    public void startTokenRefreshCall(AuthState.AuthStateAction actionToPerform) {
        if (mAuthService == null) {
            this.recreateAuthorizationService();
        }
        this.actionToPerform = actionToPerform;
        this.exchangeAuthorizationCode(mAuthStateManager.getCurrent().getLastAuthorizationResponse(), true);

    }

    public void resetAuthState() {
        mAuthStateManager = AuthStateManager.getInstance(CDIEngageApplication.getAppContext());
        if (mAuthStateManager != null) {
            mAuthStateManager.replace(null);
        }

    }

    /**
     * Also makes sure an authorization service exists, so that a following startTokenRefreshCall
     * has one to use.
     */
    public boolean needsTokenRefresh() {
        if (mAuthStateManager == null) {
            mAuthStateManager = AuthStateManager.getInstance(CDIEngageApplication.getAppContext());
        }
        AuthState authState = mAuthStateManager.getCurrent();
        if (mAuthService == null) {
            this.recreateAuthorizationService();
        }
        return authState.getNeedsTokenRefresh();
    }

    public void startAuth() {
        logger.info("start Auth");
        // Creates the executor and latch if initializeOAuth never ran on this helper.
        if (mExecutor == null) {
            initializeOpenIdVars();
        }
        // Not on the executor: doAuth waits there for the warm-up, which is queued on it.
        new Thread(this::doAuth).start();
    }

    /**
     * Runs on its own thread and blocks it until the latch opens. If interrupted, it goes on with
     * whatever request and intent are currently set.
     */
    private void doAuth() {
        logger.info("wait to unlatch");
        try {
            if (mAuthIntentLatch.getCount() > 0) {
                mAuthIntentLatch.await();
            }
        } catch (InterruptedException ex) {
            logger.info("Interrupted while waiting for auth intent");
        }
        // Combines the request with the warmed custom tab intent. Both are set only after
        // warmUpBrowser has run for the current service, because recreateAuthorizationService
        // nulls them.
        Intent intent = mAuthService.getAuthorizationRequestIntent(
                mAuthRequest.get(),
                mAuthIntent.get());
            // The browser result comes back to the host activity under RC_AUTH; validateToken
            // reads that returned Intent.
            appCompatActivity.startActivityForResult(intent,RC_AUTH);
    }

    /**
     * Runs on the executor. A configuration already stored in the auth state skips the network
     * discovery and goes straight to choosing a client ID.
     */
    private void initializeAppAuth() {
        logger.info("Initializing AppAuth");
        this.recreateAuthorizationService();
        if (mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() != null) {
            logger.info("auth config already established");
            initializeClient();
            return;
        }
        this.initializeAppAuth_discovery();
    }

    private void initializeAppAuth_discovery() {
        logger.info("Initializing discovery");
        this.recreateAuthorizationService();
        logger.info("Retrieving OpenID discovery doc");
        // AppAuth fetches the document with the configuration's connection builder and hands the
        // result or the error to handleConfigurationRetrievalResult.
        AuthorizationServiceConfiguration.fetchFromUrl(
                mConfiguration.getDiscoveryUri(),
                this::handleConfigurationRetrievalResult, mConfiguration.getConnectionBuilder());
    }

    private void handleConfigurationRetrievalResult(
            AuthorizationServiceConfiguration config,
            AuthorizationException ex) {
        // A null config means the fetch failed; the listener gets null instead of the exception,
        // and no client or request is set up.
        if (config == null) {
            logger.info("Failed to retrieve discovery document", ex);
            ((IFetchedDiscoveryURLListner) appCompatActivity).failedToFetchDiscoveryURL(null);
            return;
        }
        logger.info("Discovery document retrieved");
        mAuthStateManager.updateConfiguration(config);
        // Queued on the executor, so it runs after any work already submitted there.
        mExecutor.submit(this::initializeClient);
    }


    /**
     * A new service replaces the old one, which is disposed, and discards any request and intent
     * built for it. createAuthRequest and warmUpBrowser must run again before doAuth.
     */
    private void recreateAuthorizationService() {
        if (mAuthService != null) {
            mAuthService.dispose();
        }
        mAuthService = createAuthorizationService();
        mAuthRequest.set(null);
        mAuthIntent.set(null);
    }

    /**
     * The service is tied to the host activity as its context and uses the same connection builder
     * as discovery.
     */
    private AuthorizationService createAuthorizationService() {
        logger.info("Creating authorization service");
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(mBrowserMatcher);
        builder.setConnectionBuilder(mConfiguration.getConnectionBuilder());
        return new AuthorizationService(appCompatActivity, builder.build());
    }


    /**
     * A statically configured client ID takes priority over one saved from an earlier dynamic
     * registration. If neither exists, no request is built and warmUpBrowser is never queued, so
     * the latch is never opened.
     */
    private void initializeClient() {
        if (mConfiguration.getClientId() != null) {
            logger.info(
                    "Using static client ID: " + mConfiguration.getClientId());
            // use a statically configured client ID
            if (mConfiguration.getClientId() != null) {
                mClientId.set(mConfiguration.getClientId());
            } else {
                mClientId.set("");
            }

            // Request building is posted to the UI thread.
            appCompatActivity.runOnUiThread(this::initializeAuthRequest);
            return;
        }

        RegistrationResponse lastResponse =
                mAuthStateManager.getCurrent().getLastRegistrationResponse();
        if (lastResponse != null) {
            logger.info("Using dynamic client ID: " + lastResponse.clientId);
            // already dynamically registered a client ID
            mClientId.set(lastResponse.clientId);
            appCompatActivity.runOnUiThread(this::initializeAuthRequest);
            return;
        }

    }


    /**
     * Order matters here: warmUpBrowser reads mAuthRequest, so createAuthRequest must set it
     * first.
     */
    private void initializeAuthRequest() {
        createAuthRequest();
        warmUpBrowser();
        if(needConfigRefresh){
            ((WelcomeSlideActivity)appCompatActivity).oauthConfigurationUpdated();
            needConfigRefresh = false;
        }
    }


    private void warmUpBrowser() {
        // Queued on the single-thread executor, which runs it after earlier setup tasks. Opening
        // the latch last ensures doAuth never sees a null intent from this round.
        mExecutor.execute(() -> {
            logger.info("Warming up browser instance for auth request");
            CustomTabsIntent.Builder intentBuilder =
                    mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());
            intentBuilder.setToolbarColor(getColorCompat(R.color.colorPrimary));
            mAuthIntent.set(intentBuilder.build());
            mAuthIntentLatch.countDown();
        });
    }


    /**
     * Context.getColor exists from API 23; older versions go through Resources.getColor.
     */
    private int getColorCompat(int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return appCompatActivity.getColor(colorRes);
        } else {
            return appCompatActivity.getResources().getColor(colorRes);
        }
    }

    /**
     * Builds a code-flow request from the stored service configuration, the chosen client ID and
     * the configured redirect URI and scope.
     */
    private void createAuthRequest() {
        HashMap<String, String> additionalParameters = new HashMap<>();
        //TODO maybe this can be Env specific too
        if (mConfiguration.getResourceUrl() != null) {
            additionalParameters.put("resource", mConfiguration.getResourceUrl());
        }
        AuthorizationRequest.Builder authRequestBuilder =
                new AuthorizationRequest.Builder(
                        mAuthStateManager.getConfig(),
                        mClientId.get(),
                        "code",
                        mConfiguration.getRedirectUri()
                ).setScope(mConfiguration.getScope()).setAdditionalParameters(additionalParameters);
        // Forces the provider's login page when no authorized state is stored; an authorized user
        // may be let through without it.
        if(!isAlreadyAuthorized()){
            authRequestBuilder.setPrompt("login");
        }
        mAuthRequest.set(authRequestBuilder.build());
    }


    /**
     * Expects the Intent returned from the RC_AUTH launch. Any response or error is first recorded
     * in the auth state, and then the outcome decides between a code exchange and the failure
     * callback.
     */
    public void validateToken(Intent data) {
        logger.info("validate token");
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);
        if (resp != null || ex != null) {
            mAuthStateManager.updateAfterAuthorization(resp, ex);
        }
        // Only a response carrying an authorization code leads to the exchange.
        if (resp != null && resp.authorizationCode != null) {
            logger.info("1. Redirected. Will exchange Authorization code");
            mAuthStateManager.updateAfterAuthorization(resp, ex);
            exchangeAuthorizationCode(resp, false);
        } else if (ex != null) {
            // When the error has no message, a single "." is reported.
            String error = ex.getMessage()!=null?ex.getMessage():".";
            ((OauthCompletedCallback) appCompatActivity).oAuthFailed(error);
        } else {
            ((OauthCompletedCallback) appCompatActivity).oAuthFailed("Authentication failed . Please try again.");
        }
    }


    private void exchangeAuthorizationCode(
            AuthorizationResponse authorizationResponse, Boolean isRefreshCall) {
        logger.info("exchange authorization token");
        // The refresh path ignores authorizationResponse and asks the current auth state for a
        // refresh request. Both paths end in handleCodeExchangeResponse.
        if (isRefreshCall) {
            this.performTokenRequest(
                    mAuthStateManager.getCurrent().createTokenRefreshRequest(),
                    this::handleCodeExchangeResponse);
        } else {
            this.performTokenRequest(
                    authorizationResponse.createTokenExchangeRequest(),
                    this::handleCodeExchangeResponse);
        }
    }

    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        // If the stored state names a client authentication method the library cannot build, the
        // failure callback runs and no request is sent.
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = mAuthStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            logger.info("Token request cannot be made, client authentication for the token "
                            + "endpoint could not be constructed (%s)",
                    ex);

            ((OauthCompletedCallback) appCompatActivity).oAuthFailed("Client authentication method is unsupported");
            return;
        }

        mAuthService.performTokenRequest(
                request,
                clientAuthentication,
                callback);
    }

    /**
     * Sets Accept to JSON only when the header is empty, so a value already set by the caller is
     * kept.
     */
    private void addJsonToAcceptHeader(URLConnection urlConnection) {
        if (TextUtils.isEmpty(urlConnection.getRequestProperty("Accept"))) {
            urlConnection.setRequestProperty("Accept", "application/json");
        }
    }


    /**
     * Records the token response or error in the auth state, then passes the response to
     * oAuthSuccessful.
     */
    private void handleAccessTokenResponse(
            TokenResponse tokenResponse,
            AuthorizationException authException) {
        mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException);
        ((OauthCompletedCallback) appCompatActivity).oAuthSuccessful(tokenResponse);
    }

    /**
     * Success is judged by whether the auth state counts as authorized after the update, not by
     * whether tokenResponse is non-null.
     */
    private void handleCodeExchangeResponse(
            TokenResponse tokenResponse,
            AuthorizationException authException) {

        mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException);
        if (!mAuthStateManager.getCurrent().isAuthorized()) {

            // The library error code is appended directly with no separator. For example,
            // "invalid_grant" yields "Authorization Code exchange failedinvalid_grant".
            final String errorMessage = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");
            // The failure is posted to the UI thread, while the success paths below run on
            // whichever thread delivered the token callback.
            appCompatActivity.runOnUiThread(() -> ((OauthCompletedCallback) appCompatActivity).oAuthFailed(errorMessage));
        } else {

            logger.info("2.Token exchange successful");
            CDIEngageApplication.setTokenResponse(tokenResponse);
            // A pending refresh action is run with the fresh tokens instead of the success
            // callback, and then cleared so it cannot run twice.
            if (actionToPerform != null) {

                mAuthStateManager.getCurrent().performActionWithFreshTokens(
                        mAuthService,
                        actionToPerform);
                actionToPerform = null;
            } else {
                ((OauthCompletedCallback) appCompatActivity).oAuthSuccessful(tokenResponse);
            }
        }
    }

    /**
     * Combines the client key store with the trust store in a TLSv1.2 context. Failures inside the
     * try are logged and return null, but the key stores load before it, so their failures throw
     * RuntimeException.
     */
    private static SSLSocketFactory getSocketFactory() {
        KeyStore kStore = loadKeyStore();
        KeyStore tStore = loadTrustStore();
        SSLSocketFactory sslSocketFactory = null;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(kStore, "KEY_STORE_PASSWORD".toCharArray());
            KeyManager[] myKMs = kmf.getKeyManagers();
// Get TrustManagers
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(tStore);
            TrustManager[] myTMs = tmf.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(myKMs, myTMs, null);
            sslSocketFactory = sslContext.getSocketFactory();

        } catch (Exception e) {
            logger.error("unable to load factory");
        }
        return sslSocketFactory;
    }

    /**
     * Loaded once and cached in a static field, so every instance shares the same store.
     */
    private static KeyStore loadKeyStore() {
        if (keyStore != null) {
            return keyStore;
        }

        try {
            // Reads the PKCS12 client certificate from a raw resource; the stream is closed even
            // when loading fails.
            keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = CDIEngageApplication.getAppContext().getResources().openRawResource(R.raw.client_cert);
            try {
                keyStore.load(in, "CLIENT_CERT_PASSWORD".toCharArray());
            } finally {
                in.close();
            }

            return keyStore;
        } catch (Exception e) {
            // Any loading error is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static KeyStore loadTrustStore() {
        if (trustStore != null) {
            return trustStore;
        }

        try {
            // The server certificates are read into a store of the platform's default type, and
            // this store is cached the same way.
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = CDIEngageApplication.getAppContext().getResources().openRawResource(R.raw.server_cert);
            try {
                trustStore.load(in, "KEY_STORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }

            return trustStore;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void displayAuthCancelled() {

    }
}
