/*
 * Registers the current push token with the backend when it differs from the stored one. It
 * compares the token persisted in PreferenceManager with the one held by CDIEngageApplication. If
 * they differ, it posts a JSON description of the device with a SAML authorization header. OkHttp
 * queues the call, so the method returns before any response arrives. Only a 200 or 204 response
 * persists the new token; after that, calls with the same token return early, while a failure
 * leaves later invocations free to try again.
 */
package com.talmezo.cdiengage.fcm;

import android.os.Build;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterDeviceService {

    private static final Logger logger = LoggerFactory.getLogger("RegisterDeviceService");

    public void invokeRegisterDevice() {
        try {

            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            MediaType JSON = MediaType.parse("application/json");

            String model  = Build.MODEL;
            String deviceName = Build.DEVICE;
            // The path is appended with no separator, so the stored base URL must supply any
            // trailing slash.
            String registerDeviceURL = PreferenceManager.getInstance().getAQMQueryUrl() + "provider/registerdevice";
            PreferenceManager preferenceManager = PreferenceManager.getInstance();
            JSONObject pushDeviceWrapper = new JSONObject();

            String oldToken = preferenceManager.getDeviceNotificationToken();
            String newToken = CDIEngageApplication.getCurrentDeviceToken();

            logger.debug("oldToken ->"+oldToken);
            logger.debug("NewToken ->"+newToken);

            // A case-insensitive match or an empty new token skips the request. A null token
            // throws here, and the outer catch handles it.
            if(oldToken.equalsIgnoreCase(newToken) || newToken.isEmpty()) {
                logger.info("Will not register token either no new token or old token is same as new");
                return;
            }

            logger.info("Going to register device token - "+registerDeviceURL);

            pushDeviceWrapper.put("olddevicetoken", oldToken);
            pushDeviceWrapper.put("newdevicetoken", newToken);
            pushDeviceWrapper.put("platform", "android");
            pushDeviceWrapper.put("name", deviceName);
            pushDeviceWrapper.put("model", model);
            // A new random UUID on every call, so this ID differs between registrations of the
            // same device.
            pushDeviceWrapper.put("deviceid", UUID.randomUUID());


            RequestBody body = RequestBody.create(pushDeviceWrapper.toString(), JSON);


            // The invoker-process and root-process headers embed the SDK level and the
            // application's uuid.
            Request request = new Request.Builder().url(registerDeviceURL).post(body).
                    addHeader("Authorization", "SAML access_token=" + CDIEngageApplication.getEncodedSamlToken())
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .addHeader("invoker-process", "pqm;2.0.0(5);mobile_android_" +
                            Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292")
                    .addHeader("root-process", "pqm;1.0.0;mobile_android_" +
                            Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292").build();
            logger.info("trying jira");
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    logger.info("Try failes : "+e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody;

                    if(response.code() == 200 || response.code() == 204) {
                        logger.info("Token registered successfully for notification");
                        preferenceManager.setDeviceNotificationToken(newToken);
                    }
                    else {
                        logger.error("failed to register token for notification "+response.code());
                    }

                    try {
                        responseBody = response.body().string();
                        if (responseBody != null && responseBody.length() > 0) {
                            // Parsed only to check that the body is JSON; the object is discarded,
                            // and a parse failure is logged without undoing the saved token.
                            new JSONObject(responseBody);
                        }
                    }catch(Exception e)
                    {
                        logger.error("failed to parse token registration response");
                    }
                }

            });

        } catch (Exception e) {
            // Catches failures while building and queueing the request; network errors arrive in
            // onFailure instead.
            logger.error("Failed to register token - "+e.getMessage());
        }
    }
}
