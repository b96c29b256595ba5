/*
 * Builds a connection profile from a login configuration JSON object, reading endpoint and
 * identity settings from its "Environment" and "Identity" sub-objects into fields. The getters
 * return these fields unchanged, except the SAML exchange URL, which gets a query parameter
 * appended. Building a profile also saves a LoginUser made from the identity block through the
 * PreferenceManager singleton. getDiscoveryURL picks a fixed registry address from the environment
 * target read in the constructor.
 */
package com.talmezo.cdiengage.beans;

import com.talmezo.cdiengage.common.PreferenceManager;

import org.json.JSONObject;

public class UserLoginProfile {

    private String queryEndpoint;
    private String uaaEndpoint;
    private String platform;
    private String environment;
    private String samlTokenExchangeUrl;
    private String scope;
    private String resourceUrl;
    private String redirectUrl;
    private String idpEndpoint;


    /**
     * Matches the target case-insensitively against DEV, QA, DI and CT, so "qa" returns the QA
     * address. Any other value, including an empty one, falls through to the last address. It
     * throws NullPointerException when the constructor stopped before reading Target.
     */
    public String getDiscoveryURL() {
        if (environment.equalsIgnoreCase("DEV")) {
            return "https://registry-dev.service.example/ServiceRegistry/ServiceRegistry" +
                    "/RegistryItem/AQM_Query_App_APIv2";
        } else if (environment.equalsIgnoreCase("QA")) {
            return "https://registry-qa.service.example/ServiceRegistry/ServiceRegistry" +
                    "/RegistryItem/AQM_Query_App_APIv2";
        } else if (environment.equalsIgnoreCase("DI")) {
            return "https://registry-di.service.example/ServiceRegistry/ServiceRegistry" +
                    "/RegistryItem/AQM_Query_App_APIv2";
        } else  if (environment.equalsIgnoreCase("CT")) {
            return "https://cloud-test.service.example/ServiceRegistry/ServiceRegistry" +
                    "/RegistryItem/AQM_Query_App_APIv2";
        } else {
            return "https://cloud.service.example/ServiceRegistry/ServiceRegistry/RegistryItem/AQM_Query_App_APIv2";
        }
    }

    private String tenantUrl;

    public UserLoginProfile(JSONObject object) {
        // Keys read with getString are required and throw when absent. The catch below then ends
        // parsing silently: fields read before the failing key keep their values, later ones stay
        // null, and no LoginUser is saved. For example, a missing AuthEndpoint leaves idpEndpoint
        // null while the environment fields are set.
        try {
            JSONObject environmentObject = object.getJSONObject("Environment");
            environment = environmentObject.getString("Target");
            platform = environmentObject.getString("Platform");
            queryEndpoint = environmentObject.getString("QueryEndpoint");
            if (environmentObject.has("TenantEndpoint")) {
                tenantUrl = environmentObject.getString("TenantEndpoint");
            }
            JSONObject identityObject = object.getJSONObject("Identity");
            if (identityObject.has("UAAEndpoint")) {
                uaaEndpoint = identityObject.getString("UAAEndpoint");
            }
            idpEndpoint = identityObject.getString("AuthEndpoint");
            String providerId = identityObject.getString("ProviderId");
            // An absent ProviderOID reaches LoginUser as an empty string, not null.
            String oid = "";
            if (identityObject.has("SAMLExchangeEndpoint")) {
                samlTokenExchangeUrl = identityObject.getString("SAMLExchangeEndpoint");
            }
            if (identityObject.has("ProviderOID")) {
                oid = identityObject.getString("ProviderOID");
            }
            if (identityObject.has("Scope")) {
                scope = identityObject.getString("Scope");
            }
            if (identityObject.has("ResourceUrl")) {
                resourceUrl = identityObject.getString("ResourceUrl");
            }
            if (identityObject.has("RedirectUrl")) {
                redirectUrl = identityObject.getString("RedirectUrl");
            }
            LoginUser loginUser = new LoginUser(identityObject.getString("ProviderUsername")
                    , providerId, oid);
            PreferenceManager.getInstance().saveUserProfile(loginUser);
        } catch (Exception e) {
        }
    }

    public String getEnvironment() {
        return environment;
    }

    public String getPlatform() {
        return platform;
    }

    public String getQueryEndpoint() {
        return queryEndpoint;
    }

    public String getUaaEndpoint() {
        return uaaEndpoint;
    }

    public String getSamlTokenExchangeUrl() {
        // Returns null when the key was absent. Otherwise it appends a fixed requestedtenant query
        // parameter with concat, so a stored URL that already has a query string ends up with two
        // question marks.
        return samlTokenExchangeUrl == null ? null : samlTokenExchangeUrl.concat("?requestedtenant=_preferredtenant_");
    }

    public String getScope() {
        return scope;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getIdpEndpoint() {
        return idpEndpoint;
    }

    public String getTenantUrl() {
        return tenantUrl;
    }
}
