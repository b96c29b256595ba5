/*
 * Central lookup for service endpoints and credentials. Each credential getter rereads a JSON
 * object from the raw auth resource through readConnectionDetails. It stores the value it finds in
 * a static field, and returns that field unchanged when the read or key lookup fails. Endpoint
 * getters return a fixed URL chosen by switching on the connection stored in PreferenceManager, or
 * on a passed Connections value. Any connection without its own case gets the default branch. The
 * query URL is a static field that callers set through setAQMQueryURL before reading it.
 */
package com.talmezo.cdiengage.common;

import android.content.res.Resources;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlHelper {
    private static final Logger logger = LoggerFactory.getLogger(UrlHelper.class);
    /**
     * Fixed endpoint returned by getJiraUrl; nothing in this class reassigns it.
     */
    private static String jiraUrl = "https://tracker.example/rest/api/2/issue";
    private static String serviceDeskUrl = "https://helpdesk.example/rest/api/2/issue";
    private static String jiraAuthorizationKey = "";
    /**
     * Holds the last uaa value read, so a later failed read still returns the earlier result.
     */
    private static String UAAAuthKey = "";



    /**
     * Written only by setAQMQueryURL; reads before any set return the initial value.
     */
    private static String AQM_QUERY_URL = "";

    public static String getJiraUrl() {
        return jiraUrl;
    }
    public static String getServiceDeskUrl() {
        return serviceDeskUrl;
    }
    public static String getJiraAuthorizationKey() {
        // The resource is reread and parsed on every call; the parsed object is not kept.
        JSONObject obj = readConnectionDetails(R.raw.auth);
        if (obj != null) {
            try {
                jiraAuthorizationKey = obj.getString("jira");
            } catch (Exception e) {
                logger.info("failed to read jira auth information- "+e.getMessage());
            }
        }
        return jiraAuthorizationKey;
    }
    public static String getServiceDeskAuthorizationKey() {
        JSONObject obj = readConnectionDetails(R.raw.auth);
        if (obj != null) {
            try {
                jiraAuthorizationKey = obj.getString("serviceDesk");
            } catch (Exception e) {
                logger.info("failed to read jira auth information- "+e.getMessage());
            }
        }
        return jiraAuthorizationKey;
    }
    /**
     * Reads the whole raw resource line by line and parses it with JSONTokener. It returns null on
     * any failure: an unreadable resource, malformed JSON, or a top-level value that is not an
     * object, where the cast throws ClassCastException.
     */
    private static JSONObject readConnectionDetails(int source) {
        StringBuilder sb = new StringBuilder();
        // Depends on CDIEngageApplication already having an application context.
        Resources res = CDIEngageApplication.getAppContext().getResources();
        InputStream in_s = res.openRawResource(source);

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in_s));
            String currentLine = reader.readLine();
            while (currentLine != null) {
                // readLine strips line terminators, so one is added back to keep tokens on
                // adjacent lines from running together.
                sb.append(currentLine+'\n');
                currentLine = reader.readLine();
            }
            reader.close();

            // nextValue parses only the first JSON value in the text.
            return (JSONObject) new JSONTokener(sb.toString()).nextValue();
        } catch (Exception e) {
            return null;
        }
    }
    public static String getUAAAuthKey() {
        JSONObject obj = readConnectionDetails(R.raw.auth);
        if (obj != null) {
            try {
                UAAAuthKey = obj.getString("uaa");
            } catch (Exception e) {
                logger.info("failed to read uaa auth information- "+e.getMessage());
            }
        }
        return UAAAuthKey;
    }


    /**
     * The stored connection is read on each call, so a connection change applies to the next
     * lookup.
     */
    public static String getFFTURL()
    {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        switch(preferenceManager.getCurrentConnectionValue())
        {
            case DEV:
                return "https://services-dev.example/fft/proxy/flex/android";
            case UK_NHS:
                return "https://services-uk2.example/fft/proxy/flex/android";
            case UK:
                return "https://services-uk.example/fft/proxy/flex/android";
            case CANADA_PRODUCTION:
                return "https://services-ca.example/fft/proxy/flex/android";
            case NPDQA1:
                return "https://services-qa1.example/fft/proxy/flex/android";
            case AUSTRALIA_PRODUCTION:
                return "https://services-au.example/fft/proxy/flex/android";
            default :
                return "https://services-us.example/fft/proxy/flex/android";
        }
    }
    /**
     * Same switch pattern as getFFTURL: connections without a case get the default endpoint.
     */
    public static String getIdentityProviderSSOAssistantURL()
    {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        switch(preferenceManager.getCurrentConnectionValue())
        {
            case DEV:
                return "https://web-dev.example/StableSsoAssistantServices/Service.svc";
            case UK:
                return "https://configurator-uk.example/SsoAssistant/Service.svc";
            case UK_NHS:
                return "https://configurator-uk2.example/SsoAssistant/Service.svc";
            case AUSTRALIA_PRODUCTION:
                return "https://configurator-au.example/SsoAssistant/Service.svc";
            case NPDQA1:
                return "https://web-qa1.example/SsoAssistant/Service.svc";
            case CANADA_PRODUCTION:
                return "https://configurator-ca.example/SsoAssistant/Service.svc";
            default :
                return "https://configurator-us.example/SsoAssistant/Service.svc";
        }
    }
    /**
     * Unlike the other endpoint getters, this one switches on the passed connection, so its result
     * depends only on the argument.
     */
    public static String getDefaultIdentityProviderURL(Connections connection) {
        PreferenceManager.getInstance();
        switch(connection)
        {
            case DEV:
                return "https://web-dev.example/StableFFTSTS/service.svc/UserName";
            case UK_NHS:
                return "https://configurator-uk2.example/FFTSTS2/service.svc/UserName";
            case UK:
                return "https://configurator-uk.example/FFTSTS/service.svc/UserName";
                case AUSTRALIA_PRODUCTION:
                return "https://configurator-au.example/FFTSTS/service.svc/UserName";
            case NPDQA1:
                return "https://web-qa1.example/FFTNPDSTS/service.svc/UserName";
            case CANADA_PRODUCTION:
                return "https://configurator-ca.example/FFTSTS/service.svc/UserName";
            default :
                return "https://configurator-us.example/FFTSTS/service.svc/UserName";
        }
    }

    public static  String getFederationProviderURL()
    {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        switch(preferenceManager.getCurrentConnectionValue())
        {
            case DEV:
                return "https://adfs-dev.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
            case UK_NHS:
                return "https://sts-uk2.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
            case UK:
                return "https://sts-uk.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
            case AUSTRALIA_PRODUCTION:
                return "https://sts-au.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
            case NPDQA1:
                return "https://adfs-qa1.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
            case CANADA_PRODUCTION:
                return "https://sts-ca.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
            default :
                return "https://sts-us.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256";
        }
    }

    /**
     * Maps the stored connection to the toString of its matching key constant. Unlisted
     * connections map to USA_PRODUCTION_KEY.
     */
    public static String getDefaultIdentityProviderURLKey()
    {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        switch(preferenceManager.getCurrentConnectionValue())
        {
            case DEV:
                return Connections.DEV_KEY.toString();
            case UK_NHS:
                return Connections.UK_NHS_KEY.toString();
            case UK:
                return Connections.UK_KEY.toString();
            case AUSTRALIA_PRODUCTION:
                return Connections.AUS_KEY.toString();
            case CANADA_PRODUCTION:
                return Connections.CANADA_PRODUCTION_KEY.toString();
            case NPDQA1:
                return Connections.NPDQA1_KEY.toString();
            default :
                return Connections.USA_PRODUCTION_KEY.toString();
        }
    }

    public static String getIdentityProviderURLKey()
    {
        // Delegates directly, so both key getters always return the same value.
        return UrlHelper.getDefaultIdentityProviderURLKey();
    }




     /**
      * Stores the value exactly as given, with no check; getAqmQueryUrl returns it.
      */
     public static void setAQMQueryURL(String queryURL) {
       AQM_QUERY_URL = queryURL;
    }

    public static String getAqmQueryUrl()
    {
        return AQM_QUERY_URL;
    }


    /**
     * The default label shares the DEV_360 case, so every connection other than DEV_Collaborate
     * returns DEV_360's string. For example, passing UK yields DEV_360.toString().
     */
    public static String getQueryUrl(Connections connection) {

        switch (connection)
        {

            case DEV_Collaborate:
                return Connections.DEV_Collaborate.toString();

            default:
            case DEV_360:
                return Connections.DEV_360.toString();
        }
    }


}
