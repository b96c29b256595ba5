/*
 * Callback through which a request reports its JSON result or a VolleyError.
 */
package com.talmezo.cdiengage.services;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface WebserviceRequestCompleted {
    public void onRequestCompleted(JSONObject response);
    public void onRequestFailed(VolleyError error);
}
