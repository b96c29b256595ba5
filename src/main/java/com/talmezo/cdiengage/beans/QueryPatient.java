/*
 * Reads a patient's name, first identifier as MRN, and birth date into display fields, turning the
 * birth date straight into a whole-year age. Each part is parsed on its own and failures are
 * logged or swallowed, leaving empty names, an empty MRN or age 0.
 */
package com.talmezo.cdiengage.beans;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patient of a query, built from a Patient resource. Age is fixed at
 * construction and does not advance while the object lives.
 */
public class QueryPatient implements Serializable {
    String gender;
    String visitId;
    String patientFname = "";
    String patientLname = "";
    String mrn;
    /**
     * Stays 0 when there is no birthDate or it cannot be parsed, the same value a patient under
     * one year gets.
     */
    int age;
    /**
     * Shared by every instance; used only for the first, compact yyyyMMdd attempt.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final Logger logger = LoggerFactory.getLogger(Query.class);

    public QueryPatient(JSONObject patientJson) {
        try {

            JSONObject name = parseName(patientJson);

            if (name.has("first")) {
                patientFname = name.getString("first");
            }
            if (name.has("last")) {
                patientLname = name.getString("last");
            }

            mrn = parseId(patientJson);
            if (patientJson.has("birthDate")) {

                String strDoB = patientJson.getString("birthDate");
                if (strDoB != null) {
                    try {
                        // Only a 'T' after the first character is cut, so a value starting with
                        // 'T' is left whole.
                        int indx = strDoB.indexOf("T");
                        // drop the time part starting at 'T'
                        if (indx > 0) {
                            strDoB = strDoB.substring(0, indx);
                        }
                        // A date not wholly read as yyyyMMdd, such as 1970-05-15, is read as
                        // yyyy-MM-dd.
                        ParsePosition position = new ParsePosition(0);
                        Date unformattedDate = dateFormat.parse(strDoB, position);
                        // The fallback runs when the compact parse fails outright or stops before
                        // the end. A failing fallback throws ParseException, caught below, leaving
                        // age 0.
                        if (unformattedDate == null || position.getIndex() < strDoB.length()) {
                            unformattedDate = new SimpleDateFormat("yyyy-MM-dd").parse(strDoB);
                        }

                        if (unformattedDate != null) {
                            age = calculateAge(unformattedDate);
                            logger.info("");
                        }
                    } catch (ParseException e) {
                        logger.error("failed to parse birthdate");
                    }
                }
            }


        } catch (Exception e) {
            logger.error("unable to pares dob string");
        }
    }

    /**
     * Whole years between birth and now: the year difference, less one if this year's birthday, by
     * month then day, has not come yet. For example, born in month 8 day 20 with today in month 8
     * day 10 forty years later gives 39.
     */
    public static int calculateAge(Date birthDate) {
        Calendar birthCal = getCalendar(birthDate);
        Calendar todayCal = getCalendar(new Date());
        int age = todayCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);

        if (birthCal.get(Calendar.MONTH) > todayCal.get(Calendar.MONTH) ||
                (birthCal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH) && birthCal.get(Calendar.DAY_OF_MONTH) > todayCal.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        return age;
    }

    public static Calendar getCalendar(Date date) {
        // Uses the default time zone, so both dates in calculateAge are split into fields the same
        // way.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }


    /**
     * Value of the first identifier, or an empty string when the array is missing, empty, or its
     * first entry has no value.
     */
    private String parseId(JSONObject patientJson) {
        try {
            JSONArray identifier = patientJson.getJSONArray("identifier");
            return identifier.getJSONObject(0).getString("value");
        } catch (Exception e) {
            logger.error("failed to parse id");
            return "";
        }
    }

    /**
     * Only the first name entry is read. The last name starts from text, is replaced by family
     * when present, and is stored even when empty; given parts are joined with no separator, so
     * parts A and B become AB. Any exception returns whatever was put so far, often an empty
     * object.
     */
    private JSONObject parseName(JSONObject patientJson) {
        JSONObject returnObj = new JSONObject();
        try {
            JSONArray name = patientJson.getJSONArray("name");
            if (name.length() > 0) {

                JSONObject info = name.getJSONObject(0);

                String lastName = "";
                if (info.has("text")) {
                    lastName = info.getString("text");
                }

                if (info.has("family")) {
                    lastName = info.getString("family");
                }

                if (info.has("given")) {
                    StringBuilder firstName = new StringBuilder();
                    JSONArray given = info.getJSONArray("given");
                    for (int i = 0; i < given.length(); i++) {
                        firstName.append(given.get(i).toString());
                    }
                    returnObj.put("first", firstName.toString());
                }
                returnObj.put("last", lastName);

            }
        } catch (Exception e) {
        }
        return returnObj;

    }

    /**
     * Last name, comma, first name; with both missing the result is just a comma and a space.
     */
    public String getPatientName() {
        return patientLname + ", " + patientFname;
    }

    public String getMrn() {
        return mrn;
    }

    /**
     * For example, age 42 gives 42 y/o.
     */
    public String getAge() {
        return String.format("%d y/o", age);
    }


}
