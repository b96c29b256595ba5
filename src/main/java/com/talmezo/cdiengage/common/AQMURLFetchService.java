/*
 * Fetches the tenant configuration from a discovery URL and hands either the service endpoint it
 * contains or an error message to an IFetchedAQMURLListner. The request is sent asynchronously
 * through OkHttp, so the listener is normally called later on an OkHttp background thread. If
 * building the request throws, the failure is reported at once on the caller's thread instead. The
 * SAML token and device identifier are read from CDIEngageApplication each time a request is
 * built.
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

public class AQMURLFetchService {
    private static final Logger logger = LoggerFactory.getLogger("AQMURLFetchService");

    public void invokeAQMUrlFetchService(String discoveryURL, final IFetchedAQMURLListner fetchedAQMURLListner) {
        try {
            // A new client with 30-second connect, write and read timeouts is built on every call,
            // so calls share no connection pool.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // The path is appended with no separator, so discoveryURL must end with a slash;
            // otherwise its last segment and "client" run together.
            String configurationUrl = discoveryURL + "client/configuration?supportedVersions=v1,v2";
            Request request = new Request.Builder()
                    .url(configurationUrl)
                    .addHeader("Authorization", "SAML access_token=" + CDIEngageApplication.getEncodedSamlToken())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .addHeader("invoker-process", "pqm;2.0.0(5);mobile_android_" + Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292")
                    .addHeader("root-process", "pqm;1.0.0;mobile_android_" + Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292")
                    .build();
            logger.info("Going to get aqm query url");
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    logger.info("Try failed: " + e.getMessage());
                    fetchedAQMURLListner.failedToFetchAQMURL("failed to get aqm url ");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    logger.info("Discovery url call successful " + response.code());
                    // A 204 normally has no body, so it reaches the empty-body branch and is
                    // reported as a failure.
                    if (response.code() == 200 || response.code() == 204) {
                        logger.info("Got AQM URL");
                        try {
                            // string() reads the whole body and closes it, which is why only the
                            // non-success branch below closes the response itself.
                            String response_body = response.body().string();
                            if (response_body != null && response_body.length() > 0) {
                                JSONObject jsonObjectresponse = new JSONObject(response_body);
                                JSONObject tenantConfigObject = jsonObjectresponse.getJSONObject("tenantConfiguration");
                                String aqmURL = tenantConfigObject.getString("aqmServiceEndpoint");
                                // Both keys must exist, or getString throws into the catch below.
                                // A JSON null for validationMessage comes back from getString as
                                // the text "null", which is why that text counts as no error.
                                String errorMsg = tenantConfigObject.getString("validationMessage");
                                if(errorMsg.equalsIgnoreCase("null") || errorMsg.isEmpty()){
                                    fetchedAQMURLListner.fetchedAQMURL(aqmURL);
                                    logger.info("Got AQM URL" +aqmURL);
                                }else{
                                    fetchedAQMURLListner.failedToFetchAQMURL(errorMsg);
                                }
                            } else {
                                fetchedAQMURLListner.failedToFetchAQMURL("failed to get aqm url ");
                            }
                        } catch (Exception e) {
                            logger.error("failed get AQM query url");
                            fetchedAQMURLListner.failedToFetchAQMURL("failed to get aqm url ");
                        }
                    } else {
                        logger.error("failed get AQM query url");
                        fetchedAQMURLListner.failedToFetchAQMURL("failed to get aqm url - Code : "+ response.code() + response.message());
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Failed to register token - " + e.getMessage());
            fetchedAQMURLListner.failedToFetchAQMURL("failed to get aqm url ");
        }
    }
}
