/*
 * Sends a user's resolution of a query back to the server. resolveQuery takes the raw JSON of the
 * selected query and appends a UserResponse extension to its resource, choosing the sub-entries
 * from the ResolvedState: dismissed or not, standard or custom response, captured note, and
 * sub-question. It wraps the result in a single-entry Bundle and queues a PUT to the AQM
 * provider/response URL. The overridden parseNetworkResponse turns an empty body into a Success
 * flag, and onResponse maps that flag to the listener's completed or failed callback.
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
import com.talmezo.cdiengage.beans.CustomResponse;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.beans.StandardResponse;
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

/**
 * Resolve query manager
 * 
 */
public class Resolve360QueryRequest {

	private static final Logger logger = LoggerFactory.getLogger(Resolve360QueryRequest.class);

	/**
	 * Method to resolve a query
	 * 
	 * @param listner
	 *            - callback object
	 * @param selectedQuery
	 *            - query that needs to be resolved
	 * @param user
	 *            - user information
	 * @param state
	 *            - resolution chosen by the user, with any captured note
	 */
	public static void resolveQuery(final WebserviceRequestCompleted listner,
			final Query selectedQuery, LoginUser user, ResolvedState state) {

		JSONObject rawQueryReceived = selectedQuery.getRawQueryReceived();
		// Any exception while building the body ends the call with no request sent, and the
		// listener hears the failure. Examples are a missing "resource" or a null response object
		// in the chosen branch.
		try {

			// From here on, this resource object and the raw query object are edited directly;
			// resource is taken out below and put back at the end carrying the new extension.
			JSONObject queryObj = rawQueryReceived.getJSONObject("resource");

			// Fetch existing extension array, if any
			JSONArray extensionArray = queryObj.optJSONArray("extension");

			// Remove 'resource'
			rawQueryReceived.remove("resource");

			// responseObj is the single UserResponse entry added per call; its own extension array
			// collects the Final, Status and text entries built below.
			JSONObject responseObj = new JSONObject();
			JSONArray extension = new JSONArray();
			responseObj.put("url", "http://fhir.talmezo.com/StructureDefinition/UserResponse");

			JSONObject finalObject = new JSONObject();
			finalObject.put("url", "Final");
			// Every branch adds this Final=true entry.
			finalObject.put("valueBoolean", true);

			JSONObject statusObject = new JSONObject();
			statusObject.put("url", "Status");

			// For a non-dismissed state, a status code of -1 with a standard response is tried
			// first, then -1 with a custom response, and every other case uses the custom response
			// together with its id.
			if (!state.getIsDismissed()) {
				if (state.getStatusCode() == -1 && state.getStandardResponse() != null) {
					StandardResponse sResponse = state.getStandardResponse();
					JSONObject textResp = new JSONObject();
					textResp.put("url", "ResponseText");

					if (state.getCapturedNote() != null && state.getCapturedNote().length() > 0) {
						textResp.put("valueString", state.getCapturedNote());

						// A captured note always reports status 1
						statusObject.put("valueInteger", 1);
					} else {
						// Without a captured note, the standard response's own note and status are
						// sent.
						textResp.put("valueString", state.getStandardResponse().getNote());
						statusObject.put("valueInteger", sResponse.getStatus());
					}

					extension.put(finalObject);
					extension.put(statusObject);
					extension.put(textResp);
				} else if (state.getStatusCode() == -1 && state.getCustomResponse() != null) {
					CustomResponse customResponse = state.getCustomResponse();

					// A negative custom status falls back to 1, so status -1 is sent as 1 while 0
					// is sent as 0.
					if (customResponse.getStatus() >= 0) {
						statusObject.put("valueInteger", customResponse.getStatus());
					} else {
						statusObject.put("valueInteger", 1);
					}

					JSONObject textResp = new JSONObject();
					textResp.put("url", "ResponseText");

					if (state.getCapturedNote() != null && state.getCapturedNote().length() > 0) {
						textResp.put("valueString", state.getCapturedNote());
					} else {
						textResp.put("valueString", state.getCustomResponse().getTitle());
					}

					extension.put(finalObject);
					extension.put(statusObject);
					extension.put(textResp);
				} else {

					// Id 
					JSONObject customResp = new JSONObject();
					// This branch sends Final, Status, Id and ResponseText in that order, plus a
					// fifth entry when the custom response has a sub-question.
					customResp.put("url", "Id");
					customResp.put("valueInteger", state.getCustomResponse().getId());

					// Response text is the response's note, or its title if there is none
					JSONObject textResp = new JSONObject();
					textResp.put("url", "ResponseText");

					if (state.getCustomResponse().getNote() != null) {
						textResp.put("valueString", state.getCustomResponse().getNote());
					} else {
						textResp.put("valueString", state.getCustomResponse().getTitle());
					}


					JSONObject subQuestionObject = null;

					// If there's a sub-question, then the user - enterered response is the Sub-question response
					if(state.getCustomResponse().getSubQuestion() != null) {
						subQuestionObject = new JSONObject();

						CustomResponse customResponse = state.getCustomResponse();
						// The title test is case-insensitive, so "Refer To Clinical Documentation"
						// also routes the captured note to NoteToCDI.
						if(customResponse != null && customResponse.getTitle().toLowerCase().contains("refer to clinical documentation")) {
							subQuestionObject.put("url", "NoteToCDI");
							// In org.json, put with a null value removes the key, so a null
							// captured note leaves only the url in this entry.
							subQuestionObject.put("valueString", state.getCapturedNote());
						}  else {
							subQuestionObject.put("url", "SubquestionResponse");
							subQuestionObject.put("valueString", state.getCapturedNote());
						}
					}

					// Status of the custom response
					statusObject.put("valueInteger", state.getCustomResponse().getStatus());


					extension.put(finalObject);
					extension.put(statusObject);
					extension.put(customResp);
					extension.put(textResp);

					if (subQuestionObject != null){
						extension.put(subQuestionObject);
					}
				}
			} else {
				// This is a standard response
				statusObject.put("valueInteger", state.getStandardResponse().getStatus());


				// If this is a status="not applicable" response, then we need to tack captured note as the dismiss reason
				StandardResponse sResponse = state.getStandardResponse();

				JSONObject responseText = new JSONObject();

				// Titles are tested in order by lower-cased substring; a title such as "Dismiss -
				// Not Applicable" matches this first test and records the note as DismissReason
				// only when the note is non-empty.
				if (sResponse.getTitle().toLowerCase().contains("dismiss") && sResponse.getTitle().toLowerCase().contains("not applicable")) {
					if (state.getCapturedNote() != null && !state.getCapturedNote().isEmpty()) {
						responseText.put("url", "DismissReason");
						responseText.put("valueString", state.getCapturedNote());

						extension.put(responseText);
					}


				} else if (sResponse.getTitle().toLowerCase().contains("refer to clinical documentation") ||
						sResponse.getTitle().toLowerCase().contains("send direct communication to cdi")) {
					// For these two titles the NoteToCDI entry is added even when no note was
					// captured.
					responseText.put("url", "NoteToCDI");
					responseText.put("valueString", state.getCapturedNote());

					extension.put(responseText);
				} else if (state.getCapturedNote() != null && state.getCapturedNote().length() > 0) {

					// A title of "Disagree" with note "x" sends DismissReason "x", while a title
					// matching none of the three sends the note as ResponseText.
					if (sResponse.getTitle().toLowerCase().contains("clinically unable to determine") ||
							sResponse.getTitle().toLowerCase().contains("disagree") || sResponse.getTitle().toLowerCase().contains("other (please explain)")) {
						responseText.put("url", "DismissReason");
					} else {
						responseText.put("url", "ResponseText");
					}
					responseText.put("valueString", state.getCapturedNote());

					extension.put(responseText);
				}

				JSONObject subQuestionObject = null;

				// If there's a sub-question, then the user - enterered response is the Sub-question response
				if (state.getStandardResponse().getSubQuestion() != null) {
					subQuestionObject = new JSONObject();
					subQuestionObject.put("url", "SubquestionResponse");
					subQuestionObject.put("valueString", state.getCapturedNote());
				}

				// In the dismissed case the text entry, if any, comes before Final and Status, and
				// the sub-question entry comes last.
				extension.put(finalObject);
				extension.put(statusObject);

				if (subQuestionObject != null) {
					extension.put(subQuestionObject);
				}
			}

			if (extensionArray == null) {
				extensionArray = new JSONArray();
			}
			responseObj.put("extension", extension);
			// Existing extensions stay in place, so a resource that already had two extensions
			// ends with three, the UserResponse entry last.
			extensionArray.put(responseObj);
			queryObj.put("extension", extensionArray);

			// The query id is written both on this entry and as the Bundle id below.
			rawQueryReceived.put("id", selectedQuery.getQueryId());
			rawQueryReceived.put("resource", queryObj);

			JSONObject finalOutMap = new JSONObject();

			// The body is a searchset Bundle whose only entry is the edited raw query.
			finalOutMap.put("resourceType", "Bundle");
			finalOutMap.put("id", selectedQuery.getQueryId());
			finalOutMap.put("type", "searchset");

			JSONArray entry = new JSONArray();
			entry.put(rawQueryReceived);

			finalOutMap.put("entry", entry);

			String url = PreferenceManager.getInstance().getEnvironmentInfo().getQueryEndpoint()
					+ "/response";
			String aqmUrl = PreferenceManager.getInstance().getAQMQueryUrl()
					+ "provider/response";

			// The body argument is null because getBody below supplies the serialized Bundle
			// instead.
			JsonObjectRequest queryRequest = new JsonObjectRequest(Request.Method.PUT, aqmUrl,
					null, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							if (response != null) {
								// A response without a Success key invokes neither listener
								// callback; with the key present, the ResolveQueryResponse marker
								// is added and the Success value chooses between completed and
								// failed.
								if (response.has("Success")) {

									try {
										response.put("ResolveQueryResponse", true);
										if (response.getBoolean("Success")) {
											listner.onRequestCompleted(response);
										} else {
											listner.onRequestFailed(new VolleyError(
													"failed to sign query"
															+ selectedQuery.getQueryName()));
										}
									} catch (Exception e) {
										logger.error("Failed to sign query " + e.getMessage());
									}
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Besides network errors and timeouts, the ParseError results from
							// parseNetworkResponse also arrive here.
							logger.error("Error Received" + error.networkResponse);
							listner.onRequestFailed(error);
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", "SAML access_token= "
							+ CDIEngageApplication.getEncodedSamlToken());
					headers.put("invoker-process", "pqm;2.0.0(5);mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
					headers.put("root-process", "pqm;1.0.0;mobile_android_" +  Build.VERSION.SDK_INT + ";" + CDIEngageApplication.uuid + ";292");
					return headers;
				}

				@Override
				public byte[] getBody() {
					if (finalOutMap != null) {
						// finalOutMap is assigned before the request is built and never
						// reassigned, so this returns the Bundle's JSON text encoded with the
						// platform's default charset.
						return finalOutMap.toString().getBytes();
					}

					return null;
				}

				// An empty body maps to Success=true on 204 and Success=false on 500
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					try {
						String jsonString = new String(response.data,
								HttpHeaderParser.parseCharset(response.headers, "utf-8"));

						JSONObject jsonResponse = null;

						// A non-empty body must parse as a JSON object; otherwise the
						// JSONException becomes a ParseError and the error listener reports the
						// failure.
						if (jsonString.length() > 0) {
							jsonResponse = new JSONObject(jsonString);
						} else {
							// An empty body with any status other than 204 or 500 leaves
							// jsonResponse null; onResponse then skips it and neither callback
							// runs.
							if (response.statusCode == 204) {
								jsonResponse = new JSONObject();
								jsonResponse.put("Success", true);
							} else if (response.statusCode == 500) {
								jsonResponse = new JSONObject();
								jsonResponse.put("Success", false);
							}
						}

						return Response.success(jsonResponse,
								HttpHeaderParser.parseCacheHeaders(response));

					} catch (UnsupportedEncodingException e) {
						return Response.error(new ParseError(e));
					} catch (JSONException je) {
						return Response.error(new ParseError(je));
					}
				}

			};

			CDIEngageApplication.addRequest(queryRequest, false);

		} catch (Exception e) {
			listner.onRequestFailed(new VolleyError(e));
		}


	}
}
