/*
 * Builds and queues three authenticated Volley GET calls: the evidence sheet for one patient, the
 * provider's 360 query list, and the enterprise's tenant list. Each method reads its base URL from
 * the PreferenceManager singleton and attaches Authorization and process headers built from the
 * application's SAML token and uuid. It sets a 50-second retry policy and hands the request to
 * CDIEngageApplication.addRequest. Results reach the caller's callback: the two JSON-object calls
 * add a marker key to a successful response before passing it on, while the tenant call parses and
 * filters tenants, storing them on the application and saving a preferred tenant.
 */
package com.talmezo.cdiengage.services;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.beans.Tenant;
import com.talmezo.cdiengage.common.IFetchedTenantListner;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages 360 query service calls
 *
 */
public class Requests360 {

	private static final Logger logger = LoggerFactory.getLogger(Requests360.class);

	/**
	 * Method to get clinical evidence
	 *
	 * @param listner
	 *            - callback object
	 * @param patientId
	 * 			  - patient-id
	 * @param organizer
	 *            - organizer name
	 * @param message
	 *            - message header
	 */
	public static void getEvidence(final WebserviceRequestCompleted listner, String patientId,
								   final String organizer, final String message) {

		String endPoint = PreferenceManager.getInstance().getAQMQueryUrl()
				+ "provider/query/evidencesheet/";
		// Each argument is appended as a path segment exactly as given, so patientId "p1",
		// organizer "org" and message "m" give ".../provider/query/evidencesheet/p1/org/m"; a
		// value containing a slash would add further segments.
		endPoint += patientId + "/" + organizer + "/" + message;

		JsonObjectRequest evidenceRequest = new JsonObjectRequest(Request.Method.GET, endPoint,
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					try {
						// Adds GetEvidenceResponse=true to the received object itself, so the
						// listener gets the server's fields plus this marker key.
						response.put("GetEvidenceResponse", true);
						listner.onRequestCompleted(response);
					} catch (Exception e) {
					}

					
					
				} else {
					// A null body is reported to the listener as a failure rather than passed on.
					listner.onRequestFailed(new VolleyError("No data received"));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				logger.error("failed to fetch queries : " + error.getMessage());
				listner.onRequestFailed(error);
			}
		}) {
			
			@Override
			public Map<String,String> getHeaders() throws AuthFailureError {
				PreferenceManager.getInstance().getSavedUserProfile();
				Map<String,String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				// Volley calls getHeaders when the request is executed, not when it is built, so
				// the token is read from the application at send time.
				headers.put("Authorization", "SAML access_token=" + CDIEngageApplication.getEncodedSamlToken());
				// Both process headers have the form name;version;mobile_android_<SDK
				// level>;<uuid>;292, so on SDK level 33 the middle part reads mobile_android_33.
				headers.put("invoker-process", "pqm;1.0.0;mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
				headers.put("root-process", "pqm;1.0.0;mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
				return headers;
			}
		};

		// 50s timeout with up to 5 retries
		evidenceRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
				5,
				0f));

		// With a backoff multiplier of 0 the timeout stays the same, so the six attempts wait 50s
		// each before onErrorResponse is reached.
		CDIEngageApplication.addRequest(evidenceRequest, true);
	}
	
	/**
	 * Method to get all 360 queries
	 * 
	 * @param listner
	 *            - callback object
	 */
	public static void get360Queries(final WebserviceRequestCompleted listner) {

		String endpoint = PreferenceManager.getInstance().getAQMQueryUrl()
				+ "provider/queries";

		JsonObjectRequest queriesRequest = new JsonObjectRequest(Request.Method.GET, endpoint,
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
					try {
						// Same marker scheme as getEvidence, under the key GetQueriesResponse.
						response.put("GetQueriesResponse", true);
						listner.onRequestCompleted(response);
					} catch (Exception e) {
						logger.info("Exception fetching queries->", e);
					}

					
					
				} else {
					listner.onRequestFailed(new VolleyError("No data received"));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// An unparseable body is reported as an empty result
				if (error.getMessage() != null && error.getMessage().contains("JSONException")) {
					// This empty object has no GetQueriesResponse key, unlike the object passed on
					// the success path.
					listner.onRequestCompleted(new JSONObject());
				} else {
					logger.error("failed to fetch queries : " + error.getMessage());
					listner.onRequestFailed(error);
				}
			}
		}) {
			
			@Override
			public Map<String,String> getHeaders() throws AuthFailureError {
				PreferenceManager.getInstance().getSavedUserProfile();
				Map<String,String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Authorization", "SAML access_token=" + CDIEngageApplication.getEncodedSamlToken());
				// Here invoker-process carries version 2.0.0(5) while root-process keeps 1.0.0;
				// getEvidence sends 1.0.0 in both.
				headers.put("invoker-process", "pqm;2.0.0(5);mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
				headers.put("root-process", "pqm;1.0.0;mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
				return headers;
			}
		};

		// 50s timeout with up to 5 retries
		queriesRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
				5,
				0f));

		CDIEngageApplication.addRequest(queriesRequest, true);
	}

	
	/**
	 * Method to get Tenant list for an enterprise.
	 *
	 * @param fetchedTenatListner
	 *            - callback object
	 */
	public static void getTenantList(final IFetchedTenantListner fetchedTenatListner) {



		String enterpriseId = PreferenceManager.getInstance().getEnterpriseId();

		// The URL is the environment's tenant URL plus "/" and the stored enterprise id, so a base
		// of ".../tenants" with id "E1" gives ".../tenants/E1".
		String tenantUrl = PreferenceManager.getInstance()
				.getEnvironmentInfo().getTenantUrl()+
				("/" + enterpriseId);

		JsonArrayRequest tenantListRequest = new JsonArrayRequest(Request.Method.GET, tenantUrl,
        null, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				List<Tenant> tenantList = new ArrayList<Tenant>();
				if (response != null) {
					try {
						for (int i = 0; i < response.length(); i++) {
							JSONObject tenantObj = response.getJSONObject(i);
							Tenant tenant = new Tenant(tenantObj);
							// Only tenants that are active and whose branch type id equals 4 are
							// kept; all others are skipped and do not affect the result.
							if (tenant.getIsActive() && tenant.getBranchTypeId() == 4) {
								tenantList.add(tenant);

								// The preferred branch name is written only while no preferred
								// tenant is stored, so the first qualifying tenant marked
								// preferred wins and later ones in the array are ignored; a
								// preference saved earlier is not overwritten here.
								if (tenant.getIsPreferredTenant() && PreferenceManager.getInstance().getPreferredTenant().isEmpty()) {
									PreferenceManager.getInstance().setPreferredTenant(tenant.getBranchName());
								}
							}
						}

						// If no tenant passes the filter the fetch has failed. A null response
						// invokes neither callback.
						if (tenantList.size() > 0) {
							// The list is stored on the application before the listener runs, so
							// code in the callback can read it from there.
							CDIEngageApplication.setTenants(tenantList);
							fetchedTenatListner.fetchedTenantList(tenantList);
						} else {
							fetchedTenatListner.failedToFetchTenantList("Failed to fetch tenant list");
						}

					} catch (Exception e) {
						// Any parse error discards the tenants gathered so far, though a preferred
						// tenant saved earlier in the loop stays saved.
						logger.error("Request to fetch tenant list failed");
						fetchedTenatListner.failedToFetchTenantList("Request to fetch tenant list failed");
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Both branches report failure; only when the message mentions JSONException is it
				// passed through in the text.
				if (error.getMessage() != null && error.getMessage().contains("JSONException")) {
					logger.error("failed to fetch tenant list : " + error.getMessage());
					fetchedTenatListner.failedToFetchTenantList("failed to fetch tenant list : " + error.getMessage());
				} else {
					logger.error("failed to fetch tenant list");
					fetchedTenatListner.failedToFetchTenantList("Failed to fetch tenant list");
				}
			}
		}) {

			@Override
			public Map<String,String> getHeaders() throws AuthFailureError {
				PreferenceManager.getInstance().getSavedUserProfile();
				Map<String,String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				headers.put("Authorization", "SAML access_token=" + CDIEngageApplication.getEncodedSamlToken());
				headers.put("invoker-process", "pqm;2.0.0(5);mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
				headers.put("root-process", "pqm;1.0.0;mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
				return headers;
			}
		};

		// 50s timeout with up to 5 retries
		tenantListRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
				5,
				0f));

		CDIEngageApplication.addRequest(tenantListRequest, true);
	}
}
