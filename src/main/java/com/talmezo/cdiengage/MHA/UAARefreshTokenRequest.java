/*
 * Trades a refresh token for new UAA tokens by posting to the UAA endpoint's /oauth/token with
 * grant_type=refresh_token. The reply body is parsed into a UAATokenExchangeResponse together with
 * the saved user's provider id. When that response carries a non-empty token, it replaces the
 * application's stored token response. Returns null if the body is missing or an exception occurs
 * before parsing; a parsed reply without a token is returned but not stored.
 */
package com.talmezo.cdiengage.MHA;

import android.os.Build;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.common.UrlHelper;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UAARefreshTokenRequest {

    private static final Logger logger = LoggerFactory.getLogger(UAATokenExchangeRequest.class);

    public UAATokenExchangeResponse invoveUAATokenRefresh(String refreshToken) {
        // A new client per call, with OkHttp's default timeouts rather than those from
        // getOkHttpClient.
        OkHttpClient httpClient = new OkHttpClient();
        UAATokenExchangeResponse uaaTokenExchangeResponse = null;
        try {

            PreferenceManager preferenceManager = PreferenceManager.getInstance();

            String url = preferenceManager.getEnvironmentInfo().getUaaEndpoint();
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("refresh_token",refreshToken)
                    .build();
            Request request = new Request.Builder()
                    .url(url + "/oauth/token?grant_type=refresh_token")
                    .post(body)
                    .addHeader("content-type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Authorization", UrlHelper.getUAAAuthKey())
                    .addHeader("invoker-process", "pqm;2.0.0(5);mobile_android_" + Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid +";292")
                    .addHeader("root-process", "pqm;1.0.0;mobile_android_" + Build.VERSION.SDK_INT +";" + CDIEngageApplication.uuid +";292")
                    .addHeader("Accept", "*/*")
                    .build();
            Response response = httpClient.newCall(request).execute();
            // A saved profile must exist; if it is null, the NullPointerException is caught below
            // and the method returns null.
            LoginUser loginUser = PreferenceManager.getInstance().getSavedUserProfile();
            if (response.body() != null) {
                String responseData = response.body().string();
                uaaTokenExchangeResponse = new UAATokenExchangeResponse(responseData, loginUser.getProviderId());
                // Only a non-empty token replaces the stored response, so a failed refresh keeps
                // the previous one.
                if(uaaTokenExchangeResponse.getToken() != null && uaaTokenExchangeResponse.getToken().length() > 0)
                {
                    CDIEngageApplication.setTokenExchangeResponse(uaaTokenExchangeResponse);
                }
            } else
                return null;
        } catch (Exception e) {
            logger.error("Unable to refresh token with UAA" + e.getMessage());
        }

        return uaaTokenExchangeResponse;
    }
}
