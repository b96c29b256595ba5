/*
 * Maps platforms to the string values used in settings and gives the OAuth and SAML settings for
 * each platform. toString returns a constant's stored value. Each static lookup compares its
 * argument to those values, ignoring case, and returns null for any platform it does not handle.
 */
package com.talmezo.cdiengage.common;

/**
 * Enum of platforms this app can connect to
 */

public enum Platforms {
    COLLABORATE("collaborate"),
    DEV360("360"),
    AQMRD("AQM_RD"),
    AQMDI("AQM_DI"),
    AQMPROD("AQM_PROD"),
    AQMCT("AQM_CT"),
    AQMQA("AQM_QA"),
    AQM("AQM");

    private final String value;

    Platforms(String value) {
        this.value = value;
    }

    /**
     * Only COLLABORATE, DEV360 and AQM are matched. Any other value, such as "AQM_QA", yields
     * null, and a null argument throws NullPointerException.
     */
    public static String getClientIdFor(String platform) {
        String clientId = null;
        if (platform.equalsIgnoreCase(COLLABORATE.toString())) {
            clientId = "";
        } else if (platform.equalsIgnoreCase(DEV360.toString())) {
            clientId = "";
        } else if (platform.equalsIgnoreCase(AQM.toString())) {
            clientId = "oidc:YOUR_CLIENT_ID";
        }
        return clientId;
    }

    public static String getRedirectUri() {
        return "com.example.pquery:/oauthRedirect";
    }

    /**
     * Only AQM, written in any casing, has an exchange URL. The refresh lookup below follows the
     * same rule.
     */
    public static String samlExchangeUrlFor(String platform) {
        String exchangeUrl = null;
        if (platform.equalsIgnoreCase(AQM.toString())) {
            exchangeUrl = "https://sts-gateway.example/CoreSTS/token/issue/jwt/convert?disableencryption=true";
        }
        return exchangeUrl;
    }

    public static String samlRefreshUrlFor(String platform) {
        String refreshUrl = null;
        if (platform.equalsIgnoreCase(AQM.toString())) {
            refreshUrl = "https://sts-gateway.example/CoreSTS/token/renew/saml";
        }
        return refreshUrl;
    }

    public static String getScopes() {
        return "openid profile offline_access";
    }

    @Override
    public String toString() {
        return this.value;
    }
}
