/*
 * Resolves a query's requester to one of the query's Practitioner providers and keeps that
 * provider's id, names and reference for display. Matching takes the requester's agent reference
 * with every '#' removed and compares it, ignoring case, to each provider's referenceId; the first
 * match wins. With no match, or any exception while matching, all fields stay null.
 */
package com.talmezo.cdiengage.beans;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class QueryAgent implements Serializable {
    String mName;
    String senderId;
    String fName;
    String lName;
    String contactDetails;
    String referenceId;


    public QueryAgent(JSONObject queryAgent, List<Provider> recipients) {
        Provider tempAgent = getAgent(queryAgent, recipients);
        if (tempAgent != null) {
            senderId = tempAgent.providerId;
            fName = tempAgent.providerFname;
            lName = tempAgent.providerLname;
            contactDetails = "";
            referenceId = tempAgent.referenceId;
        }
    }

    private Provider getAgent(JSONObject queryAgent, List<Provider> recipients) {
        try {
            String agentRef = queryAgent.getJSONObject("agent").optString("reference").replace("#", "");
            for (Provider tempAgent : recipients) {
                if (tempAgent.referenceId.equalsIgnoreCase(agentRef))
                    return tempAgent;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Last name, then a space and the first name; a first name is shown only alongside a last
     * name, so a provider with only a first name yields an empty string.
     */
    public String getAgentDisplayName() {
        String agentDispName = "";
        if ((lName != null) && (lName.length() > 0)) {
            agentDispName += lName;
        }
        if ((fName != null) && (fName.length() > 0)) {
            if ((lName != null) && (lName.length() > 0)) {
                agentDispName += " " + fName;
            }
        }
        return agentDispName;
    }
}
