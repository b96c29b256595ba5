/*
 * Holds one encounter of a query: the first identifier's value as its id, period start and end as
 * admit and discharge dates converted by DateUtil.getDateFromString, and the patient passed in.
 * Getters render dates as MM/dd/yyyy in the default time zone, or an empty string when a date was
 * not read.
 */
package com.talmezo.cdiengage.beans;

import com.talmezo.cdiengage.common.DateUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryEncounter implements Serializable {
    String encounterId;
    Date admitDate;
    Date dischargeDate;
    QueryPatient patientObj;
    private static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    private static final Logger logger = LoggerFactory.getLogger(Query.class);

    public QueryEncounter(JSONObject encounterJson, QueryPatient patientData) {

        // One exception ends parsing of the rest: a missing identifier array, for instance, also
        // skips both dates, and a missing period leaves both dates null.
        try {
            JSONArray identifierArr = encounterJson.getJSONArray("identifier");
            if (identifierArr != null && identifierArr.length() > 0) {
                encounterId = identifierArr.getJSONObject(0).optString("value");
            }

            JSONObject periodObj = encounterJson.getJSONObject("period");
            // start and end are each optional; a missing one leaves only that date null.
            if (periodObj != null && periodObj.has("start")) {
                String strAdmitDate = periodObj.getString("start");
                if (strAdmitDate != null) {
                    this.admitDate = DateUtil.getDateFromString(strAdmitDate);
                }
            }

            //discharge
            if (periodObj != null && periodObj.has("end")) {
                String strDischDate = periodObj.getString("end");
                if (strDischDate != null) {
                    this.dischargeDate = DateUtil.getDateFromString(strDischDate);
                }
            }
        } catch (Exception e) {
            logger.info("unable to parse encounter");
        }
        // Assigned after the try so the patient is kept even when encounter parsing fails.
        this.patientObj = patientData;
    }


    public String getEncounterId() {
        return encounterId;
    }

    public QueryPatient getPatientObj() {
        return patientObj;
    }

    public String getAdmitDate() {
        return admitDate != null ? getFormattedDate(admitDate) : "";
    }

    public String getDischargeDate() {
        return dischargeDate != null ? getFormattedDate(dischargeDate) : "";
    }

    /**
     * Returns null instead of throwing on failure, and the date getters pass that null on.
     */
    private String getFormattedDate(Date unformattedDate) {
        try {
            DateFormat formattedDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            formattedDateFormat.setTimeZone(TimeZone.getDefault());
            return formattedDateFormat.format(unformattedDate);
        } catch (Exception e) {
            logger.error("failed to parse the date");
            return null;
        }
    }
}
