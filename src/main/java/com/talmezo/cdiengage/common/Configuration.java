package com.talmezo.cdiengage.common;

import android.net.Uri;
import android.text.TextUtils;

import com.talmezo.cdiengage.beans.UserLoginProfile;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth settings of one environment, read from its saved UserLoginProfile. The client id comes
 * from Platforms for the profile's platform; the redirect URI and scope fall back to Platforms'
 * values when the profile has none. getInstance reads the profile it is given on every call, so a
 * newly selected environment is used the next time OauthHelper initializes.
 */
public class Configuration {

    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    private static final String DISCOVERY_PATH = "/.well-known/openid-configuration";

    private String mConfigurationError;
    private Uri mDiscoveryUri;
    private String mClientId;
    private Uri mRedirectUri;
    private String mScope;
    private String mResourceUrl;

    public static Configuration getInstance(UserLoginProfile profile) {
        return new Configuration(profile);
    }

    private Configuration(UserLoginProfile profile) {
        if (profile == null) {
            mConfigurationError = "No environment has been selected";
            logger.info(mConfigurationError);
            return;
        }

        String authEndpoint = profile.getIdpEndpoint();
        if (TextUtils.isEmpty(authEndpoint)) {
            setError("The environment has no authorization endpoint");
        } else if (authEndpoint.endsWith(DISCOVERY_PATH)) {
            mDiscoveryUri = Uri.parse(authEndpoint);
        } else {
            // <AuthEndpoint>/.well-known/openid-configuration, with no doubled '/'
            String base = authEndpoint.endsWith("/")
                    ? authEndpoint.substring(0, authEndpoint.length() - 1) : authEndpoint;
            mDiscoveryUri = Uri.parse(base + DISCOVERY_PATH);
        }

        String platform = profile.getPlatform();
        if (TextUtils.isEmpty(platform)) {
            setError("The environment has no platform");
        } else {
            mClientId = Platforms.getClientIdFor(platform);
            if (mClientId == null) {
                setError("No client id is known for platform " + platform);
            }
        }

        mRedirectUri = Uri.parse(TextUtils.isEmpty(profile.getRedirectUrl())
                ? Platforms.getRedirectUri() : profile.getRedirectUrl());
        mScope = TextUtils.isEmpty(profile.getScope()) ? Platforms.getScopes() : profile.getScope();
        mResourceUrl = TextUtils.isEmpty(profile.getResourceUrl()) ? null : profile.getResourceUrl();
    }

    /**
     * Keeps the first error found.
     */
    private void setError(String error) {
        logger.info("OAuth configuration error: " + error);
        if (mConfigurationError == null) {
            mConfigurationError = error;
        }
    }

    public boolean isValid() {
        return mConfigurationError == null;
    }

    /**
     * Null when the configuration is valid.
     */
    public String getConfigurationError() {
        return mConfigurationError;
    }

    /**
     * The OpenID configuration document of the profile's AuthEndpoint, or null without one.
     */
    public Uri getDiscoveryUri() {
        return mDiscoveryUri;
    }

    /**
     * Plain https connections.
     */
    public ConnectionBuilder getConnectionBuilder() {
        return DefaultConnectionBuilder.INSTANCE;
    }

    public String getClientId() {
        return mClientId;
    }

    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    public String getScope() {
        return mScope;
    }

    /**
     * Null when the profile has no resource URL.
     */
    public String getResourceUrl() {
        return mResourceUrl;
    }
}
