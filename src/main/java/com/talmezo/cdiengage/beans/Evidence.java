/*
 * Builds two lookup tables from a JSON evidence sheet, covering only requirements that are not
 * satisfied. One table holds EvidenceCondition lists and the other EvidenceRequirement lists. Both
 * are keyed first by requirement name, then by the key inside that requirement's "condition" or
 * "requirement" object. All work happens in the constructor, and the getters return the live maps.
 */
package com.talmezo.cdiengage.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Evidence {
    /**
     * Requirement name, then condition key, then the entries of that key's "showList"; keys with
     * an empty showList are left out.
     */
    HashMap<String, HashMap<String, List<EvidenceCondition>>> conditions = new HashMap<>();
    HashMap<String, HashMap<String, List<EvidenceRequirement>>> requirements = new HashMap<>();

    /**
     * optBoolean gives false when "satisfied" is missing, so such entries count as unsatisfied.
     * The opt calls return null for missing objects or arrays, and the next dereference then
     * throws NullPointerException. The sheet therefore needs "evidenceSheetViewData",
     * "requirementParts", "orderedRequirements", and, for each unsatisfied name, a part with
     * "condition" and "requirement" objects.
     */
    public Evidence(JSONObject jsonObject) {
        JSONObject evidenceSheetViewDataObject = jsonObject.optJSONObject("evidenceSheetViewData");
        JSONObject requirementPartsObject = evidenceSheetViewDataObject.optJSONObject("requirementParts");
        JSONArray orderedRequirementsArray = evidenceSheetViewDataObject.optJSONArray("orderedRequirements");
        for (int index = 0; index < orderedRequirementsArray.length(); index++) {
            JSONObject orderedRequirementObject = orderedRequirementsArray.optJSONObject(index);
            final String requirementName = orderedRequirementObject.optString("requirementName");
            if (!orderedRequirementObject.optBoolean("satisfied")) {
                // The same requirement name is passed on to each condition so that it can derive
                // its title.
                JSONObject requirementPartObject = requirementPartsObject.optJSONObject(requirementName);
                JSONObject conditionObject = requirementPartObject.optJSONObject("condition");
                HashMap<String, List<EvidenceCondition>> conditionMap = new HashMap<>();
                conditionObject.keys().forEachRemaining(key -> {
                    JSONArray showListArray = conditionObject.optJSONObject(key).optJSONArray("showList");
                    List<EvidenceCondition> evidenceConditionList = new ArrayList<>();
                    // Example: showList [a, b] maps its key to two conditions; with [] nothing is
                    // put, so readers find no key rather than an empty list.
                    if (showListArray.length() > 0) {
                        for (int pathwayIndex = 0; pathwayIndex < showListArray.length(); pathwayIndex++) {
                            evidenceConditionList.add(new EvidenceCondition(showListArray.optJSONObject(pathwayIndex), requirementName));
                        }
                        conditionMap.put(key, evidenceConditionList);
                    }
                });
                // A requirement name that repeats in orderedRequirements overwrites the maps
                // stored for the earlier one.
                conditions.put(requirementName, conditionMap);

                JSONObject requirementObject = requirementPartObject.optJSONObject("requirement");
                HashMap<String, List<EvidenceRequirement>> requirementMap = new HashMap<>();
                requirementObject.keys().forEachRemaining(key -> {
                    JSONArray showListArray = requirementObject.optJSONObject(key).optJSONArray("showList");
                    List<EvidenceRequirement> evidenceRequirementList = new ArrayList<>();
                    if (showListArray.length() > 0) {
                        for (int requirementIndex = 0; requirementIndex < showListArray.length(); requirementIndex++) {
                            evidenceRequirementList.add(new EvidenceRequirement(showListArray.optJSONObject(requirementIndex)));
                        }
                        requirementMap.put(key, evidenceRequirementList);
                    }
                });
                requirements.put(requirementName, requirementMap);
            }
        }
    }


    public HashMap<String, HashMap<String, List<EvidenceRequirement>>> getRequirements() {
        return requirements;
    }

    public HashMap<String, HashMap<String, List<EvidenceCondition>>> getConditions() {
        return conditions;
    }
}
