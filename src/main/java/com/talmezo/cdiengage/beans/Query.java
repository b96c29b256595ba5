/*
 * Turns one bundle entry JSON, whose resource holds contained Practitioner, Patient and Encounter
 * entries, typed inputs and extensions, into a query bean for display. The constructor walks the
 * contained array to build recipients, patient and encounter, and resolves the sender against
 * those recipients. It then reads name, body and other coded inputs through getTitleAndBody, and
 * parses custom and standard response extensions. Parsing failures are logged or swallowed rather
 * than thrown, so a Query can come out partly filled with its defaults. Equality uses id plus
 * name, while ordering uses the creation time.
 */
package com.talmezo.cdiengage.beans;

import com.talmezo.cdiengage.gui.ResolvedState;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Query implements Serializable, Comparable<Query> {
    public static final String ACTIVE_QUERY = "active_query";
    public static final String DEFERRED_QUERY = "deferred_query";
    private static final Logger logger = LoggerFactory.getLogger(Query.class);
    // query
    String queryId = "";
    String queryName = "";
    String queryText = "";
    String tenantId = "";
    /**
     * Null until setQueryState is called; the constructor does not set it.
     */
    String queryState;
    String createDate = "";
    String updateDate = "";
    /**
     * Set from a post-discharge input's valueBoolean; optBoolean makes a missing or non-boolean
     * value false.
     */
    Boolean isPostDischargeQuery = false;
    String dataType = "TEXT";
    /**
     * Whole bundle entry as text, kept so getRawQueryReceived can hand out a freshly parsed copy;
     * stays null if construction throws before it is stored.
     */
    String rawQueryReceived = null;
    /**
     * Both lists stay empty unless the constructor gets far enough to replace them with parsed
     * results.
     */
    List<CustomResponse> customResponses = new ArrayList<>();
    List<StandardResponse> standardReponses = new ArrayList<>();
    /**
     * Filled during getTitleAndBody with provider instructions, evidence and disclaimer text; a
     * key is present only if its input code was seen.
     */
    private Map<String, String> titleNBody = new HashMap<>();
    /**
     * Null until setResolvedState is called.
     */
    private ResolvedState resolvedState = null;
    /**
     * Extension url values that decide whether an extension is read as a custom or a standard
     * response; compared with exact, case-sensitive equals.
     */
    private static String CUSTOM_RESPONSE_URL = "http://fhir.talmezo.com/StructureDefinition/CustomResponse";
    private static String STANDARD_RESPONSE_URL = "http://fhir.talmezo.com/StructureDefinition/StandardResponse";
    /**
     * These three are filled from matching input codes in getTitleAndBody and stay empty strings
     * otherwise.
     */
    private String visitRoot = "";
    private String evidenceAccount = "";
    private String evidenceId = "";

    // agent
    QueryAgent querySender;

    // recipients
    ArrayList<Provider> queryRecepients;

    // encounter
    QueryEncounter queryEncounter;

    /**
     * Steps run in order and one exception aborts the rest: anything assigned before it stays,
     * later fields keep their defaults, and the recipient list field stays null if the failure
     * comes before it is stored.
     */
    public Query(JSONObject bundleData) {
        try {
            JSONObject resource = bundleData.getJSONObject("resource");
            JSONArray contained = resource.getJSONArray("contained");

            QueryPatient patient = null;
            // This local list shadows the field; it is passed to QueryAgent first and only then
            // stored in the field.
            ArrayList<Provider> queryRecepients = new ArrayList<Provider>();
            QueryEncounter encounter = null;
            // Order in contained matters: an Encounter is built only if a Patient appeared earlier
            // in the array, and it uses the most recent one. With several of a kind the last
            // Patient or Encounter wins, while every Practitioner is kept.
            for (int i = 0; i < contained.length(); i++) {
                JSONObject itrObj = contained.getJSONObject(i);

                if (itrObj.getString("resourceType").equalsIgnoreCase("Practitioner")) {
                    queryRecepients.add(new Provider(itrObj));
                } else if (itrObj.getString("resourceType").equalsIgnoreCase("Patient")) {
                    patient = new QueryPatient(itrObj);
                } else if (itrObj.getString("resourceType").equalsIgnoreCase("Encounter") && patient != null) {
                    encounter = new QueryEncounter(itrObj, patient);
                }
            }

            JSONObject requesterObj = resource.getJSONObject("requester");
            // The sender is looked up among the Practitioners just collected, so a requester not
            // contained in the bundle leaves the agent's fields null.
            QueryAgent queryAgent = new QueryAgent(requesterObj, queryRecepients);
            // Also fills titleNBody and the post-discharge, visit root and evidence fields as a
            // side effect; only name and body are taken from the returned object.
            JSONObject titlAndBody = getTitleAndBody(resource);

            // Query
            queryName = titlAndBody.getString("queryName");
            queryText = titlAndBody.getString("queryBody");
            queryId = resource.optString("id");
            querySender = queryAgent;
            // authoredOn is kept raw; getCreateDate and compareTo each parse it on demand.
            createDate = resource.optString("authoredOn");
            updateDate = resource.optString("lastModifiedOn");
            // Recipient
            this.queryRecepients = queryRecepients;
            // encounter
            queryEncounter = encounter;
            rawQueryReceived = bundleData.toString();
            // Both parsers read the resource's extension array independently, each keeping only
            // the extensions with its own url.
            customResponses = parseCustomResponses(bundleData);
            standardReponses = parseStandardReponses(bundleData);
        } catch (Exception e) {
            logger.error("failed to parse queries" + e.getMessage());
        }
    }

    public ResolvedState getResolvedState() {
        return resolvedState;
    }

    public void setResolvedState(ResolvedState state) {
        resolvedState = state;
    }

    /**
     * Falls back to the query body only when no provider-instructions input was seen; an input
     * present without valueString stores an empty string, which is returned as is.
     */
    public String getQueryInstructions() {
        if (titleNBody.get("queryProviderInstructions") == null) {
            return getQueryText();
        } else {
            return titleNBody.get("queryProviderInstructions");
        }
    }

    /**
     * Evidence and disclaimer both return an empty string when their input code was never seen.
     */
    public String getQueryEvidence() {
        if (titleNBody.get("queryEvidence") == null) {
            return "";
        } else {
            return titleNBody.get("queryEvidence");
        }
    }

    public String getQueryDisclaimer() {
        if (titleNBody.get("queryDisclaimer") == null) {
            return "";
        } else {
            return titleNBody.get("queryDisclaimer");
        }
    }

    /**
     * Name and body default to empty strings and are replaced by matching codes, matched ignoring
     * case. Every coding of every input is checked, so an input with several codes can set several
     * values, and a repeated code lets the later input win. Any exception, such as an input
     * without type or coding, ends the scan silently, keeping what was read so far.
     */
    private JSONObject getTitleAndBody(JSONObject resource) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.putOpt("queryName", "");
            returnObj.putOpt("queryBody", "");
            returnObj.putOpt("queryProviderInstructions", "");
            returnObj.putOpt("queryEvidence", "");
            returnObj.putOpt("queryDisclaimer", "");
            JSONArray input = resource.getJSONArray("input");
            for (int i = 0; i < input.length(); i++) {
                JSONObject itrObj = input.getJSONObject(i);
                JSONObject type = itrObj.getJSONObject("type");
                JSONArray coding = type.getJSONArray("coding");
                for (int j = 0; j < coding.length(); j++) {
                    String inputValue = coding.getJSONObject(j).getString("code");
                    if (inputValue.equalsIgnoreCase("query-name")) {
                        // optString yields an empty string when valueString is missing, so a code
                        // without a value still overwrites the default.
                        returnObj.putOpt("queryName", itrObj.optString("valueString"));
                    } else if (inputValue.equalsIgnoreCase("query-body")) {
                        returnObj.putOpt("queryBody", itrObj.optString("valueString"));
                    } else if (inputValue.equalsIgnoreCase("query-provider-instructions")) {
                        String data = itrObj.optString("valueString");
                        titleNBody.put("queryProviderInstructions", data);
                    } else if (inputValue.equalsIgnoreCase("query-evidence")) {
                        String data = itrObj.optString("valueString");
                        titleNBody.put("queryEvidence", data);
                    } else if (inputValue.equalsIgnoreCase("query-disclaimer")) {
                        String data = itrObj.optString("valueString");
                        titleNBody.put("queryDisclaimer", data);
                    } else if (inputValue.equalsIgnoreCase("post-discharge")) {
                        isPostDischargeQuery = itrObj.optBoolean("valueBoolean");
                    } else if (inputValue.equalsIgnoreCase("visitroot-oid")) {
                        visitRoot = itrObj.optString("valueString");
                    } else if (inputValue.equalsIgnoreCase("evidence-account")) {
                        evidenceAccount = itrObj.optString("valueString");
                    } else if (inputValue.equalsIgnoreCase("evidence-id")) {
                        evidenceId = itrObj.optString("valueString");
                    }

                }
            }
        } catch (Exception e) {
        }
        return returnObj;
    }

    /**
     * Collects one CustomResponse per extension whose fullUrl, or else url, equals
     * CUSTOM_RESPONSE_URL, reading its nested entries by their url key. An exception, for example
     * a non-integer Status, ends the whole scan; responses added before it are still returned,
     * later ones are lost.
     */
    private List<CustomResponse> parseCustomResponses(JSONObject bundleData) {
        List<CustomResponse> responses = new ArrayList<>();
        try {
            JSONArray extension = bundleData.getJSONObject("resource").getJSONArray("extension");
            for (int i = 0; i < extension.length(); i++) {
                JSONObject nextExtension = extension.getJSONObject(i);
                String url = nextExtension.has("fullUrl") ? nextExtension.getString("fullUrl") : nextExtension.has("url") ? nextExtension.getString("url") : "";
                if (url.equals(CUSTOM_RESPONSE_URL)) {
                    JSONArray responseDetails = nextExtension.getJSONArray("extension");
                    // Defaults for properties an entry lacks: Id -1, Description empty, Status and
                    // DisplayOrder 0, Note and Subquestion null.
                    Integer responseId = -1;
                    String responseBody = "";
                    Integer status = 0;
                    Integer displayOrder = 0;
                    String notes = null;
                    String subQuestion = null;
                    for (int m = 0; m < responseDetails.length(); m++) {
                        JSONObject responseDetail = responseDetails.getJSONObject(m);
                        String responseProperty = responseDetail.getString("url");
                        // The first switch maps the property name to a code; names are
                        // case-sensitive, and an unknown name keeps -1, which matches no case in
                        // the second switch.
                        int responsePropertyCode = -1;
                        switch (responseProperty) {
                            case "Id":
                                responsePropertyCode = 0;
                                break;
                            case "Description":
                                responsePropertyCode = 1;
                                break;
                            case "Status":
                                responsePropertyCode = 2;
                                break;
                            case "DisplayOrder":
                                responsePropertyCode = 3;
                                break;
                            case "Note":
                                responsePropertyCode = 4;
                                break;
                            case "Subquestion":
                                responsePropertyCode = 5;
                                break;
                        }

                        switch (responsePropertyCode) {
                            case 0:
                                responseId = responseDetail.getInt("valueInteger");
                                break;
                            case 1:
                                responseBody = responseDetail.getString("valueString");
                                break;
                            case 2:
                                status = responseDetail.getInt("valueInteger");
                                break;
                            case 3:
                                displayOrder = responseDetail.getInt("valueInteger");
                                break;
                            case 4:
                                // Note and Subquestion are read only when valueString exists, so
                                // an entry without it leaves them null instead of throwing.
                                if (responseDetail.has("valueString"))
                                    notes = responseDetail.getString("valueString");
                                break;
                            case 5:
                                if (responseDetail.has("valueString")) {
                                    subQuestion = responseDetail.getString("valueString");
                                }
                                break;
                        }
                    }
                    // Added even when no nested entry matched, giving a response made entirely of
                    // defaults.
                    responses.add(new CustomResponse(responseId, responseBody, status, displayOrder, notes, subQuestion));
                }
            }
        } catch (Exception e) {
            logger.error("unable to parse query response data");
        }
        // Returns a fresh copy of the collected list.
        return new ArrayList<>(responses);
    }

    public String getQueryId() {
        return queryId;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getQueryText() {
        return queryText;
    }

    public String getTenantId() {
        return tenantId;
    }

    public QueryAgent getQuerySender() {
        return querySender;
    }

    public String getQueryState() {
        return this.queryState;
    }

    public void setQueryState(String state) {
        this.queryState = state;
    }

    /**
     * Picks the parser by whether the raw value contains 'T': ISO date-time to seconds, otherwise
     * compact yyyyMMdd digits. DateFormat.parse reads only a leading match, so trailing fractions
     * or a zone suffix are ignored and the time is taken in the default zone. A compact date
     * carries no time, so it shows as midnight, for example 12:00 AM in an English locale. If
     * parsing fails the raw text is returned, so an empty createDate gives an empty string.
     */
    public String getCreateDate() {
        String unformattedDate = createDate;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        String parsedDate = unformattedDate.contains("T") ? getDateWithFormat(isoFormatter, unformattedDate) : getDateWithFormat(dateFormat, unformattedDate);
        return parsedDate != null ? parsedDate : createDate;
    }

    /**
     * Output is month/day/year, the word at, then a 12-hour time with its marker. Returns null,
     * after logging, when the input does not parse, which lets getCreateDate fall back to the raw
     * text.
     */
    private String getDateWithFormat(DateFormat dateFormat, String unformattedDate) {
        try {

            Date unformattedDateInfo = dateFormat.parse(unformattedDate);
            DateFormat formattedDateFormat = new SimpleDateFormat("MM/dd/yyyy 'at' h:mm a", Locale.getDefault());
            formattedDateFormat.setTimeZone(TimeZone.getDefault());

            return formattedDateFormat.format(unformattedDateInfo);
        } catch (Exception e) {
            logger.error("failed to parse the date");
            return null;
        }
    }

    private Date getDateObjForQueryCreateDate() { // parses createDate in ISO form ending in 'Z'
        // The Z is matched as a literal, so the time is read in the default zone; fractional
        // seconds before it, a compact date or an empty value all give null.
        DateFormat isoUTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

        try {
            return isoUTCFormat.parse(createDate);
        } catch (Exception e) {
            return null;
        }
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public ArrayList<Provider> getQueryRecepients() {
        return queryRecepients;
    }

    public QueryEncounter getEncounter() {
        return queryEncounter;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Parses the stored text anew on each call, so changes a caller makes to the result do not
     * reach this query; returns null when parsing throws.
     */
    public JSONObject getRawQueryReceived() {
        try {
            return new JSONObject(rawQueryReceived);
        } catch (Exception e) {
            logger.error("Failed getRawQueryReceived");
            return null;
        }
    }

    public List<CustomResponse> getCustomResponses() {
        return customResponses;
    }

    /**
     * Same extension lookup as parseCustomResponses, but for STANDARD_RESPONSE_URL. An entry without
     * an Id gets 0, not -1, and only Id, Description, Status and Subquestion are read.
     */
    private List<StandardResponse> parseStandardReponses(JSONObject bundleData) {
        List<StandardResponse> responses = new ArrayList<>();
        try {
            JSONArray extension = bundleData.getJSONObject("resource").getJSONArray("extension");
            for (int i = 0; i < extension.length(); i++) {
                JSONObject nextExtension = extension.getJSONObject(i);
                String url = nextExtension.has("fullUrl") ? nextExtension.getString("fullUrl") : nextExtension.has("url") ? nextExtension.getString("url") : "";
                if (url.equals(STANDARD_RESPONSE_URL)) {
                    JSONArray responseDetails = nextExtension.getJSONArray("extension");
                    Integer responseId = 0;
                    String responseBody = "";
                    Integer status = 0;
                    String subQuestion = null;
                    for (int m = 0; m < responseDetails.length(); m++) {
                        JSONObject responseDetail = responseDetails.getJSONObject(m);
                        String responseProperty = responseDetail.getString("url");
                        switch (responseProperty) {
                            case "Id":
                                responseId = responseDetail.getInt("valueInteger");
                                break;
                            case "Description":
                                responseBody = responseDetail.getString("valueString");
                                break;
                            case "Status":
                                status = responseDetail.getInt("valueInteger");
                                break;
                            case "Subquestion":
                                if (responseDetail.has("valueString"))
                                    subQuestion = responseDetail.getString("valueString");
                                break;
                        }
                    }
                    // skip empty, "I will document" and "ask again" responses
                    if (responseBody.length() != 0) {
                        // Lowercasing makes the check case-insensitive, so a description such as
                        // Ask Again Later is dropped as well.
                        String lowerCaseReponse = responseBody.toLowerCase();
                        if (!lowerCaseReponse.contains("i will document") && !lowerCaseReponse.contains("ask again")) {
                            responses.add(new StandardResponse(responseId, responseBody, status, subQuestion));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("unable to parse query response data");
        }
        return new ArrayList<>(responses);
    }

    public List<StandardResponse> getStandardReponses() {
        return standardReponses;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when the same instance, or the same runtime class with id and name joined into one
        // string matching ignoring case; for example id 7 with name Sepsis equals id 7 with name
        // SEPSIS.
        if (this != obj) {
            if (obj != null && getClass() == obj.getClass()) {
                Query query = (Query) obj;
                return (queryId + queryName).equalsIgnoreCase((query.queryId + query.queryName));
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Lowercases, with a fixed locale, the same joined text that equals compares, so queries
        // equal ignoring case share a hash.
        return (queryId + queryName).toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public int compareTo(Query query) {
        // Orders by createDate read as yyyy-MM-dd'T'HH:mm:ss with a literal Z. When either side
        // does not parse that way the pair counts as tied and 0 is returned, so ordering and
        // equals look at different fields.
        if (getDateObjForQueryCreateDate() != null && query.getDateObjForQueryCreateDate() != null) {
            return getDateObjForQueryCreateDate().compareTo(query.getDateObjForQueryCreateDate());
        }
        return 0;
    }

    public Boolean getPostDischargeQuery() {
        return isPostDischargeQuery;
    }
    public String getVisitRoot() {return visitRoot;}

    public String getEvidenceAccount() {return evidenceAccount;}

    public String getEvidenceId() {return evidenceId;}
}
