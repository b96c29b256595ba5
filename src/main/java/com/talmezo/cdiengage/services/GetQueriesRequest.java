/*
 * Fetches the signed-in physician's queries with a Volley JSON GET and reports through the
 * listener. A successful body gets GetQueriesResponse=true added before being passed on. The
 * anonymous request subclass counts getHeaders calls in authFailedAttempts. The first call sends
 * the stored token. The second tries a token refresh and advances only if the refresh succeeds.
 * The call after a successful refresh throws AuthFailureError.
 */
package com.talmezo.cdiengage.services;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MHA.UAARefreshTokenRequest;
import com.talmezo.cdiengage.MHA.UAATokenExchangeResponse;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetQueriesRequest {
	private static final Logger logger = LoggerFactory.getLogger(GetQueriesRequest.class);
	private static boolean tokenRequestCompleted = false;
	private static boolean tokenRequestFailed = false;

	public static void getQueries(final WebserviceRequestCompleted listner, final LoginUser user) {
		String constructedqueryEndPoint = PreferenceManager.getInstance().getEnvironmentInfo().getQueryEndpoint();
		// Example path: endpoint + /rest/physician/<providerOID>/<providerId>/queries.
		String getQueriesUrl = constructedqueryEndPoint + "/rest/physician/"+user.getProviderOID()+"/"+user.getProviderId()+"/queries";
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, getQueriesUrl, null,
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (response != null) {
							try {
								// If put throws, the exception is dropped and the listener gets
								// neither callback.
								response.put("GetQueriesResponse", true);
								listner.onRequestCompleted(response);
							} catch (Exception e) {
							}
						} else {
							listner.onRequestFailed(new VolleyError("No data received"));
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// networkResponse is null when no HTTP response arrived, for example on a timeout.
				logger.error("failed to fetch queries : " + volleyError.networkResponse);
				listner.onRequestFailed(volleyError);
			}
		}) {
			/**
			 * Attempts of this request so far.
			 */
			private int authFailedAttempts = 0;

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				LoginUser user = PreferenceManager.getInstance().getSavedUserProfile();
				Map<String, String> headers = new HashMap<>();

				// Count 1: refresh using the stored refresh token. If no stored token exists or
				// the refresh yields none, the count stays 1, so the next call tries again.
				if (authFailedAttempts == 1)
				{
					if(CDIEngageApplication.getUAAToken() != null && CDIEngageApplication.getUAAToken().getToken() != null && CDIEngageApplication.getUAAToken().getToken().length() > 0)
					{
						//Request new token
						UAARefreshTokenRequest rTokenRequest= new UAARefreshTokenRequest();
						// The refresh runs synchronously inside getHeaders, blocking this request
						// until it returns.
						UAATokenExchangeResponse response = rTokenRequest.invoveUAATokenRefresh(CDIEngageApplication.getUAAToken().getRefreshToken());
						if(response != null && response.getToken() != null && response.getToken().length()>0)
						{
							headers.put("Authorization", "Bearer " + response.getToken());
							// Only the refreshed path adds the process headers; the default path
							// sends Authorization alone.
							headers.put("invoker-process", "pqm;2.0.0(5);mobile_android_"+Build.VERSION.SDK_INT+";"+CDIEngageApplication.uuid+";292");
							headers.put("root-process", "pqm;1.0.0;mobile_android_"+Build.VERSION.SDK_INT+";"+CDIEngageApplication.uuid+";292");
							// Moving to 2 makes the next getHeaders call throw.
							++authFailedAttempts;
							return headers;
						}
					}
				}
				else
				{
					if(authFailedAttempts==2)
					{
						throw new AuthFailureError("401 - Failed to Authenticate User");
					}
					// Count 0 becomes 1 here, so the next call takes the refresh branch.
					++authFailedAttempts;
				}
				// With no stored token the request goes out with no Authorization header.
				if(null != CDIEngageApplication.getUAAToken()) {
					headers.put("Authorization", "Bearer " + CDIEngageApplication.getUAAToken().getToken());
				}
				return headers;
			}
		};

		CDIEngageApplication.addRequest(jsonObjReq, false);

	}
}
