/*
 * Turns one "showList" entry of an evidence sheet into a condition record. The record holds a
 * title derived from the requirement name, the section title, the physician name, the document
 * date, and binding entries flagged by whether their id is bound. The constructor does all
 * parsing; the getters return the stored values and the live binding list.
 */
package com.talmezo.cdiengage.beans;

import com.talmezo.cdiengage.common.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class EvidenceCondition is used in Evidence Class
 */
public class EvidenceCondition {
    /**
     * Four-digit year through seconds, then a dot and a fraction; text that fails this pattern
     * goes to DateUtil instead.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SS");
    /**
     * Each element is a single content-to-bound pair, kept in the order of "entries".
     */
    ArrayList<HashMap<String, Boolean>> bindingEntries = new ArrayList<>();
    String title;
    String sectionTitle;
    String physicianName;
    Date documentDate;

    public EvidenceCondition(JSONObject jsonObject, String name) {
        // The title is the text after the first hyphen, trimmed; for example "Code - Detail" gives
        // "Detail". A name with no hyphen, or one starting with a hyphen (indexOf 0), leaves the
        // title null.
        final int titleStart = name.indexOf("-") > 0 ? name.indexOf("-") + 1 : -1;
        if (titleStart > 0) {
            title = name.substring(titleStart).trim();
        }
        sectionTitle = jsonObject.optString("title");
        physicianName = jsonObject.optString("physicianName");
        JSONObject documentDateObject = jsonObject.optJSONObject("documentDate");
        try {
            // A missing "documentDate" object makes this line throw NullPointerException; the
            // catch then repeats the same call, and that exception escapes the constructor.
            documentDate = dateFormat.parse(documentDateObject.optString("timeValue"));
        } catch (Exception ex) {
            documentDate = getDate(documentDateObject.optString("timeValue"));
        }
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
            // An entry is bound when its "entryId" appears in "bindingEntryIds"; otherwise its
            // content is stored with false.
            if (bindingEntryIdList.contains(entryObject.optString("entryId"))) {
                bindingEntry.put(entryObject.optString("content"), true);
            } else {
                bindingEntry.put(entryObject.optString("content"), false);
            }
            bindingEntries.add(bindingEntry);
        }
    }

    public ArrayList<HashMap<String, Boolean>> getBindingEntries() {
        return bindingEntries;
    }

    private Date getDate(String value) {
        return DateUtil.getDateFromString(value);
    }

    public String getTitle() {
        return title;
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
}
