/*
 * Builds a provider bean from a JSON resource with "name", "identifier" and "id" fields. It keeps
 * the first and last names, the first identifier's value and the resource id. Each parse helper
 * catches its own exceptions and falls back to an empty result, so a malformed object gives blank
 * fields instead of an error. Only providerId has a getter.
 */
package com.talmezo.cdiengage.beans;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean representation of Provider type.
 */
public class Provider implements Serializable{

    String providerMname;
    String providerFname;
    String providerLname;
    String providerId;
    String referenceId;

    /**
     * A name with no "given" part, or an empty name array, leaves the missing names "". Id and
     * referenceId are read either way. providerMname is never set.
     */
    public Provider(JSONObject providerObject) {
        JSONObject providerNameObject = parseName(providerObject);
        try {
            providerFname = providerNameObject.optString("first");
            providerLname = providerNameObject.optString("last");
            providerId = parseId(providerObject);
            referenceId = parseReferenceId(providerObject);
        } catch (Exception ex) {
        }

    }

    private String parseId(JSONObject providerObject) {
        String returnValue = "";
        try {
            // Only the first identifier is read; a missing or empty array, or a first entry
            // without "value", gives "".
            JSONObject identifierObject = providerObject.getJSONArray("identifier").getJSONObject(0);
            returnValue = identifierObject.getString("value");
        } catch (Exception ex) {

        }
        return returnValue;
    }

    private String parseReferenceId(JSONObject providerObject) {
        String referenceValue = "";
        try {
            // A missing "id" leaves the reference id as "".
            referenceValue = providerObject.getString("id");
        } catch (Exception ex) {

        }
        return referenceValue;
    }

    /**
     * "family" wins over "text" when both exist: {"text":"X Y","family":"Y"} gives the last name
     * "Y".
     */
    private JSONObject parseName(JSONObject providerObject) {
        JSONObject returnObject = new JSONObject();

        try {
            JSONArray nameArray = providerObject.getJSONArray("name");
            if (nameArray.length() > 0) {
                JSONObject nameObject = nameArray.getJSONObject(0);
                String last = "";
                if (nameObject.has("text")) {
                    last = nameObject.getString("text");
                }
                if (nameObject.has("family")) {
                    last = nameObject.getString("family");
                }
                if (nameObject.has("given")) {
                    StringBuilder first = new StringBuilder();
                    JSONArray firstNames = nameObject.getJSONArray("given");
                    for (int index = 0; index < firstNames.length(); index++) {
                        // Given names are joined with no separator, so ["X","Y"] gives "XY";
                        // toString also accepts elements that are not strings.
                        first.append(firstNames.get(index).toString());
                    }
                    returnObject.put("first", first.toString());
                }
                returnObject.put("last", last);
            }
        } catch (Exception ex) {

        }

        return returnObject;
    }

    public String getProviderId() {
        return providerId;
    }
}
