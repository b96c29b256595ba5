/*
 * Sends a user's answer to a query back to the server. resolveQuery adds a response extension,
 * built from the ResolvedState, to the query's own resource JSON. It wraps the query in a
 * one-entry searchset Bundle and queues a Volley POST to the provider's query URL. The anonymous
 * request supplies that body, picks the Authorization token with a per-request counter, and maps
 * empty replies by status code. Its listeners pass success, a false Success flag or a Volley error
 * to the WebserviceRequestCompleted callback.
 */
package com.talmezo.cdiengage.services;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MHA.UAARefreshTokenRequest;
import com.talmezo.cdiengage.MHA.UAATokenExchangeResponse;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.gui.ResolvedState;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResolveQueryRequest {
    private static final Logger logger = LoggerFactory.getLogger(ResolveQueryRequest.class);

    /**
     * Changes selectedQuery's raw JSON in place by adding the response extension to its resource.
     * A query without a "resource" object throws JSONException, which the catch at the end takes,
     * so nothing is queued and the listener hears the failure.
     */
    public static void resolveQuery(final WebserviceRequestCompleted listner , final Query selectedQuery, LoginUser user, ResolvedState resolvedState)
    {
        JSONObject jsonObject=selectedQuery.getRawQueryReceived();
        try {
        JSONObject resource = jsonObject.getJSONObject("resource");
        // optJSONArray gives null when the key is missing or not an array, and a new array is made
        // further down in that case.
        JSONArray extensionArray = resource.optJSONArray("extension");
        // The same resource object is put back below. If a step in between throws, the query's
        // JSON is left without resource.
        jsonObject.remove("resource");


                    JSONObject responseBodyExtension = new JSONObject();
                    JSONArray extensionArray_response = new JSONArray();

                    JSONObject urlExtension = new JSONObject();
                    urlExtension.put("url", "http://fhir.talmezo.com/StructureDefinition/UserResponse");

                    // Final=true is the first entry in each of the three cases below.
                    JSONObject urlExtension_final = new JSONObject();
                    urlExtension_final.put("url", "Final");
                    urlExtension_final.put("valueBoolean", true);

                    JSONObject urlExtension_status = new JSONObject();
                    urlExtension_status.put("url", "Status");

                    // There are three cases. Answered with statusCode -1 gives Final, Status=1 and
                    // ResponseText. Answered otherwise gives Final, Status from the custom
                    // response, Id and ResponseText. Dismissed gives Final, Status=statusCode,
                    // DismissReason and NoteToCdi.
                    if (!resolvedState.getIsDismissed()) {
                        // Both answered cases read getCustomResponse(). A null there throws
                        // NullPointerException, which the final catch sends to onRequestFailed.
                        if (resolvedState.getStatusCode() == -1) {
                            urlExtension_status.put("valueInteger", 1);
                            JSONObject urlExtension_responseText = new JSONObject();
                            urlExtension_responseText.put("url", "ResponseText");
                            urlExtension_responseText.put("valueString", resolvedState.getCustomResponse().getTitle());

                            extensionArray_response.put(urlExtension_final);
                            extensionArray_response.put(urlExtension_status);
                            extensionArray_response.put(urlExtension_responseText);
                        } else {
                            JSONObject urlExtension_id = new JSONObject();
                            urlExtension_id.put("url", "Id");
                            urlExtension_id.put("valueInteger", resolvedState.getCustomResponse().getId());

                            JSONObject urlExtension_responseText = new JSONObject();
                            urlExtension_responseText.put("url", "ResponseText");
                            urlExtension_responseText.put("valueString", resolvedState.getCustomResponse().getTitle());
                            // Here Status comes from the custom response, not from resolvedState's
                            // status code.
                            urlExtension_status.put("valueInteger", resolvedState.getCustomResponse().getStatus());

                            extensionArray_response.put(urlExtension_final);
                            extensionArray_response.put(urlExtension_status);
                            extensionArray_response.put(urlExtension_id);
                            extensionArray_response.put(urlExtension_responseText);
                        }
                    } else {
                        // Dismissed with status code 3 and reason "Duplicate" yields Status 3 and
                        // DismissReason "Duplicate". The custom response is not read.
                        urlExtension_status.put("valueInteger", resolvedState.getStatusCode());

                        JSONObject urlExtension_dismissReason = new JSONObject();
                        urlExtension_dismissReason.put("url", "DismissReason");
                        urlExtension_dismissReason.put("valueString", resolvedState.getDismissReason());

                        JSONObject urlExtension_Note = new JSONObject();
                        urlExtension_Note.put("url", "NoteToCdi");
                        urlExtension_Note.put("valueString", "test note to cdi");

                        extensionArray_response.put(urlExtension_final);
                        extensionArray_response.put(urlExtension_status);
                        extensionArray_response.put(urlExtension_dismissReason);
                        extensionArray_response.put(urlExtension_Note);
                    }
                    // Earlier extensions are kept and the new one is appended last, so a resource
                    // with two extensions ends with three.
                    if (extensionArray==null)
                        extensionArray = new JSONArray();

                    // The appended object holds only an inner extension array, with no url of its
                    // own.
                    responseBodyExtension.put("extension", extensionArray_response);
                    extensionArray.put(responseBodyExtension);

                    resource.put("extension", extensionArray);
                    jsonObject.put("resource", resource);

            // Declared final so the anonymous request's getBody can read it.
            final JSONObject finalOutMap = new JSONObject();

            JSONObject physicianBundle = new JSONObject();
            physicianBundle.put("resourceType", "Bundle");
            physicianBundle.put("type", "searchset");
            JSONArray entryArray = new  JSONArray();
            entryArray.put(jsonObject);
            physicianBundle.put("entry", entryArray);
            finalOutMap.put("physician_query",physicianBundle);
            // Android's JSONObject.put with a null value removes the key instead of storing null.
            // These two keys are absent, and the body holds only physician_query.
            finalOutMap.put("capd_response",null);
            finalOutMap.put("document", null);



            // Endpoint E, provider OID O and provider id P give E/rest/physician/O/P/query/.
            String url = PreferenceManager.getInstance().getEnvironmentInfo().getQueryEndpoint()
                            +"/rest/physician/"+user.getProviderOID()+"/"+user.getProviderId()+"/query/";



        // The request JSON argument is null, and the body comes from the getBody override instead.
        final JsonObjectRequest customJSONObjectRequest =  new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A null response, or one without Success, calls neither listener method,
                        // so the caller hears nothing for it.
                        if (response!=null && response.has("Success"))
                        {
                            try {
                            // Marks the response with ResolveQueryResponse=true before it reaches
                            // onRequestCompleted.
                            response.put("ResolveQueryResponse",true);
                            // getBoolean throws when Success is not a boolean or boolean string.
                            // That exception, and any thrown by the listener, is only logged
                            // below.
                            boolean responseFlag = response.getBoolean("Success");
                            if (responseFlag) {
                                listner.onRequestCompleted(response);
                            }else
                            {
                                listner.onRequestFailed(new VolleyError("failed to sign query"+selectedQuery.getQueryName()));
                            }}catch (Exception e)
                            {
                                logger.error("Failed to sign query "+e.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Volley errors without an HTTP reply, such as timeouts, have a null
                // networkResponse, which this line prints as null.
                logger.error("Error Received"+error.networkResponse);
                listner.onRequestFailed(error);
            }
        })  {
            /**
             * Attempts of this request so far. getHeaders reads and raises it to choose between the
             * saved token, a refreshed token or giving up.
             */
            private int authFailedAttempts = 0;

            // The counter picks the headers. At 0 the saved token is used and the counter becomes
            // 1. At 1 a refresh is tried, and if it gives a token, that token is sent and the
            // counter becomes 2. At 2 the request fails with a 401 AuthFailureError.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                PreferenceManager.getInstance().getSavedUserProfile();
                Map<String, String> params = new HashMap<String, String>();

                if(authFailedAttempts == 1)
                {
                    // The refresh is tried only while the saved access token is non-empty, and it
                    // sends the saved refresh token.
                    if(CDIEngageApplication.getUAAToken().getToken() != null && CDIEngageApplication.getUAAToken().getToken().length() > 0)
                    {
                        UAARefreshTokenRequest tokenRequest = new UAARefreshTokenRequest();
                        UAATokenExchangeResponse uaaTokenExchangeResponse = tokenRequest.invoveUAATokenRefresh(CDIEngageApplication.getUAAToken().getRefreshToken());
                        if(uaaTokenExchangeResponse != null &&
                                uaaTokenExchangeResponse.getToken() != null &&
                                uaaTokenExchangeResponse.getToken().length() > 0)
                        {

                            // This path returns with Authorization only, without the
                            // invoker-process and root-process headers added below.
                            params.put("Authorization", "Bearer " +uaaTokenExchangeResponse.getToken());
                            ++authFailedAttempts;
                            return params;
                        }
                    }
                }
                else if(authFailedAttempts == 2)
                {
                    throw new AuthFailureError("401 - Failed to Authenticate User");
                }
                else{
                    ++authFailedAttempts;
                }

                // Reached at count 0, already raised to 1, and at count 1 when the refresh gave no
                // token. In the second case the saved token is sent again and the count stays 1.
                params.put("Authorization", "Bearer " +CDIEngageApplication.getUAAToken().getToken());
                // Both process headers embed the device SDK level and the application's uuid.
                String value = "pqm;2.0.0(5);mobile_android_"+Build.VERSION.SDK_INT+";"+CDIEngageApplication.uuid+";292";
                params.put("invoker-process", value);
                value = "pqm;1.0.0;mobile_android_"+Build.VERSION.SDK_INT+";"+CDIEngageApplication.uuid+ ";292";
                params.put("root-process", value);

                return params;
            }

            @Override
            public byte[] getBody()
            {
                // finalOutMap is final and assigned above, so this branch is always taken.
                // getBytes uses the platform charset, which is UTF-8 on Android.
                if (finalOutMap != null)
                    return finalOutMap.toString().getBytes();
                else
                    return null;

            }
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
            {
                try {
                    JSONObject jsonObject = null;
                    String json = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    // A non-empty body is parsed as JSON at any status. An empty body becomes
                    // Success true for 204 and Success false for 500, and gives null otherwise,
                    // which onResponse ignores.
                    if (json.length() > 0) {
                        jsonObject = new JSONObject(json);
                     } else if (response.statusCode == 204) {
                        jsonObject = new JSONObject();
                        jsonObject.put("Success", true);
                    } else if (response.statusCode == 500) {
                        jsonObject = new JSONObject();
                        jsonObject.put("Success", false);
                    }
                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        CDIEngageApplication.addRequest(customJSONObjectRequest, false);
        } catch (Exception e) {
            // Takes JSONException, NullPointerException and other failures from the building steps
            // and wraps them in a VolleyError for the listener.
            listner.onRequestFailed(new VolleyError(e));
        }
   }
}
