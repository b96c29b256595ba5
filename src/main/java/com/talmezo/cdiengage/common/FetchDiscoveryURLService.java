/*
 * Looks up the discovery endpoint for the saved environment with one asynchronous HTTP GET and
 * reports the result through an IFetchedDiscoveryURLListner. The request URL comes from the
 * environment info in PreferenceManager and is sent with the encoded SAML token and two process
 * headers. OkHttp runs the call off the caller's thread. A 200 or 204 reply whose JSON body has
 * IsEnabled true and a non-empty EndpointAddress goes to fetchedDiscoveryUrl. Other outcomes,
 * including errors raised before the call is queued, go to failedToFetchDiscoveryURL with a
 * message.
 */
package com.talmezo.cdiengage.common;

import android.os.Build;

import com.talmezo.cdiengage.CDIEngageApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchDiscoveryURLService {
    private static final Logger logger = LoggerFactory.getLogger("FetchDiscoveryURLService");
    /**
     * Returns at once. The listener is called later from OkHttp's callback thread, not the calling
     * thread, so a listener that touches views must post back to the main thread itself.
     */
    public void invokeQueryURlDiscoveryService(final IFetchedDiscoveryURLListner fetchedDiscoveryURLListner) {
        try {
            // A new client is built on each call: connect and write may wait up to 20 seconds
            // each, and reads up to 30.
            OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout
                    (20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
            String discoveryURL = PreferenceManager.getInstance().getEnvironmentInfo().getDiscoveryURL();
            // On API level 30, for example, invoker-process reads
            // pqm;2.0.0(5);mobile_android_30;<uuid>;292, and root-process differs only in its
            // 1.0.0 version.
            Request request = new Request.Builder().url(discoveryURL).addHeader("Authorization", "SAML access_token=" +
                    CDIEngageApplication.getEncodedSamlToken()).addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache").addHeader("invoker-process", "pqm;2.0.0(5);" +
                            "mobile_android_" + Build.VERSION.SDK_INT +";" + CDIEngageApplication.uuid + ";292")
                    .addHeader("root-process", "pqm;1.0.0" +
                    ";mobile_android_" + Build.VERSION.SDK_INT +";" + CDIEngageApplication.uuid + ";292")
                    .build();

            logger.info("Going to get the discovery url");
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    logger.info("Try failed: " + e.getMessage());
                    // The exception message is passed on unchanged and may be null.
                    fetchedDiscoveryURLListner.failedToFetchDiscoveryURL(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    logger.info("Discovery url call successful "+ response.code());
                    // Only 200 and 204 count as success. Any other code reports a failure and ends
                    // here.
                    if (response.code() != 200 && response.code() !=  204) {
                        logger.error("failed to get discovery url");
                        fetchedDiscoveryURLListner.failedToFetchDiscoveryURL("failed to get discovery url" +
                                response.code() + response.message());
                        // The body is never read on this path, so the response is closed here.
                        response.close();
                        return;
                    } else {
                        logger.info("Got Discovery URL");
                    }
                    String message;
                    try {
                        // string() reads the whole body and closes it, so the success path needs
                        // no separate close.
                        message = response.body().string();
                        String endpointAddress = "";
                        // An empty body, as a 204 normally has, reports that no discovery url was
                        // found.
                        if (message != null && message.length() > 0) {
                            JSONObject jObject = new JSONObject(message);
                            // getString and getBoolean throw when a key is missing, so a body such
                            // as {} ends in the parse-failure catch below.
                            endpointAddress = jObject.getString("EndpointAddress");
                            boolean isEnabled = jObject.getBoolean("IsEnabled");
                            // A body of {"EndpointAddress":"x","IsEnabled":false} parses but still
                            // reports "discovery url not found", as does an empty address.
                            if (isEnabled && endpointAddress != null &&
                                    !endpointAddress.isEmpty()) {
                                fetchedDiscoveryURLListner.fetchedDiscoveryUrl(endpointAddress);
                            } else {
                                fetchedDiscoveryURLListner.failedToFetchDiscoveryURL("discovery url not found");
                            }
                        } else {
                            fetchedDiscoveryURLListner.failedToFetchDiscoveryURL("discovery url not found");
                        }
                    }
                    catch(Exception e){
                        logger.error("failed get discovery url");
                        fetchedDiscoveryURLListner.failedToFetchDiscoveryURL("failed to parse discovery url");
                    }

                }
            });
        } catch (Exception e) {
            // Errors before the call is queued, such as a null environment or an invalid URL, are
            // reported to the listener.
            logger.error("Failed to register token - " + e.getMessage());
            fetchedDiscoveryURLListner.failedToFetchDiscoveryURL("failed to get discovery url");
        }
    }
}
