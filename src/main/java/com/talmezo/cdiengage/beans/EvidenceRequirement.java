/*
 * Turns one "showList" entry from the requirement part of an evidence sheet into a record. The
 * record holds the title, work type, physician name, document date, section title and binding
 * entries. Unlike EvidenceCondition, it reads the title straight from the JSON and always parses
 * the date through DateUtil. The constructor does all parsing.
 */
package com.talmezo.cdiengage.beans;

import com.talmezo.cdiengage.common.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class EvidenceRequirement is used in Evidence Class
 */
public class EvidenceRequirement {
    /**
     * One single-pair map per entry, in "entries" order; the getter returns this live list.
     */
    ArrayList<HashMap<String, Boolean>> bindingEntries = new ArrayList<>();
    String title;
    String worktype;
    String physicianName;
    Date documentDate;
    String sectionTitle;

    public EvidenceRequirement(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        worktype = jsonObject.optString("worktype");
        physicianName = jsonObject.optString("physicianName");
        // A missing "documentDate" makes optJSONObject return null, so this line throws
        // NullPointerException. A missing "bindings" object or either of its arrays fails the same
        // way below.
        documentDate = getDate(jsonObject.optJSONObject("documentDate").optString("timeValue"));
        sectionTitle = jsonObject.optString("sectionTitle");
        JSONObject bindingsObject = jsonObject.optJSONObject("bindings");
        List<String> bindingEntryIdList = new ArrayList<>();
        JSONArray bindingEntryIdsArray = bindingsObject.optJSONArray("bindingEntryIds");
        for (int idIndex = 0; idIndex < bindingEntryIdsArray.length(); idIndex++) {
            bindingEntryIdList.add(bindingEntryIdsArray.optString(idIndex));
        }

        JSONArray entriesArray = bindingsObject.optJSONArray("entries");
        for (int index = 0; index < entriesArray.length(); index++) {
            JSONObject entryObject = entriesArray.optJSONObject(index);
            HashMap<String, Boolean> bindingEntry = new HashMap<>();
            // Example: ids [e1] with entries e1 (content c1) and e2 (content c2) give [{c1=true},
            // {c2=false}].
            if (bindingEntryIdList.contains(entryObject.optString("entryId"))) {
                bindingEntry.put(entryObject.optString("content"), true);
            } else {
                bindingEntry.put(entryObject.optString("content"), false);
            }
            bindingEntries.add(bindingEntry);
        }
    }

    private Date getDate(String value) {
        return DateUtil.getDateFromString(value);
    }

    public String getTitle() {
        return title;
    }

    public String getWorktype() {
        return worktype;
    }

    public String getPhysicianName() {
        return physicianName;
    }

    public Date getDocumentDate() {
        return documentDate;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public ArrayList<HashMap<String, Boolean>> getBindingEntries() {
        return bindingEntries;
    }
}
