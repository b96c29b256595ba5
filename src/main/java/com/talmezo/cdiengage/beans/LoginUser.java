/*
 * Holds a login username and two provider identifiers; only the provider id can change after
 * construction.
 */
package com.talmezo.cdiengage.beans;

/**
 * This class holds the login username and provider IDs of the user.
 */
public class LoginUser {
    private String loginUsername;
    private String providerId;
    private String providerOID;

    public LoginUser(String loginUsername, String providerId, String providerOID) {
        this.loginUsername = loginUsername;
        this.providerId = providerId;
        this.providerOID = providerOID;
    }

    public String getLoginUsername() {
        // A null username reads as an empty string; the other getters return null unchanged.
        return loginUsername == null ? "": loginUsername;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getProviderOID() {
        return providerOID;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }
}
