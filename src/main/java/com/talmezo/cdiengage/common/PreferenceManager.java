/*
 * Reads and writes the app's persisted settings through one lazily created singleton backed by
 * Android SharedPreferences. Plain strings and ints go to private files named by the store
 * constants, and plain booleans go to one file named by a string resource. The user profile,
 * tenants, environment info, tokens and fingerprint credentials go to a single
 * EncryptedSharedPreferences instance held in a static field. initEncryptedPreferences must create
 * that instance before any encrypted read or write. Objects are stored as Gson JSON and parsed
 * again on each read, with parse errors logged and returned as null. Several per-user settings are
 * keyed by the saved profile's login username.
 */
package com.talmezo.cdiengage.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.IdentityProvider;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.beans.Tenant;
import com.talmezo.cdiengage.beans.UserLoginProfile;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.List;

import net.openid.appauth.TokenResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference manager to read and write all the preferences
 */

public class PreferenceManager {
    private static final Logger logger = LoggerFactory.getLogger(PreferenceManager.class);
    /**
     * Created on the first getInstance call and never reset, so it keeps the Context captured at
     * that time.
     */
    private static PreferenceManager instance = null;
    private static String USER_SETTING_STORE = "engage.user.settings";
    private static String APP_SETTING_STORE = "engage.app.settings";
    /**
     * This is only a selector. The helpers compare fileName to it and then use
     * encryptedSharedPreferences, whose file name is set in initEncryptedPreferences. No file with
     * this name is opened.
     */
    private static String ENCRYPTED_SETTING_STORE = "encrypted.app.settings";
    /**
     * Null until initEncryptedPreferences succeeds. Being static, it is shared by every caller
     * independently of the singleton.
     */
    private static SharedPreferences encryptedSharedPreferences = null;
    Context appContext;

    /**
     * Reads the application context once, so the application must have set its context before the
     * first getInstance call.
     */
    private PreferenceManager() {
        // Singleton
        appContext = CDIEngageApplication.getAppContext();
    }

    /**
     * The setters use apply: the new value is visible to reads at once and is written to disk in
     * the background.
     */
    private void setPreferenceString(String key, String value, String fileName) {
        SharedPreferences preferences;
        if (fileName.equalsIgnoreCase(ENCRYPTED_SETTING_STORE)) {
            preferences = encryptedSharedPreferences;
        } else {
            preferences = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String getPreferenceString(String key, String defaultValue, String fileName) {
        if (fileName.equalsIgnoreCase(ENCRYPTED_SETTING_STORE)) {
            return encryptedSharedPreferences.getString(key, defaultValue);
        } else {
            return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defaultValue);
        }
    }

    private void setPreferenceInt(String key, int value, String fileName) {
        SharedPreferences preferences;
        if (fileName.equalsIgnoreCase(ENCRYPTED_SETTING_STORE)) {
            preferences = encryptedSharedPreferences;
        } else {
            preferences = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private int getPreferenceInt(String key, int defaultValue, String fileName) {
        if (fileName.equalsIgnoreCase(ENCRYPTED_SETTING_STORE)) {
            return encryptedSharedPreferences.getInt(key, defaultValue);
        } else {
            return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE).getInt(key, defaultValue);
        }
    }

    /**
     * Unlike the string and int helpers, fileName here only selects the encrypted store. Every
     * other boolean goes to the file named by R.string.shared_preferences, so APP_SETTING_STORE
     * and USER_SETTING_STORE booleans share that one file.
     */
    private void saveBooleanPrefernces(String key, Boolean value, String fileName) {
        SharedPreferences preferences;
        if (fileName.equalsIgnoreCase(ENCRYPTED_SETTING_STORE)) {
            preferences = encryptedSharedPreferences;
        } else {
            preferences = appContext.getSharedPreferences(appContext.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Reads the same resource-named file as saveBooleanPrefernces for every non-encrypted store
     * name.
     */
    private boolean getBooleanPreference(String key, boolean defaultValue, String fileName) {
        if (fileName.equalsIgnoreCase(ENCRYPTED_SETTING_STORE)) {
            return encryptedSharedPreferences.getBoolean(key, defaultValue);
        } else {
            return appContext.getSharedPreferences(appContext.getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        }
    }


    /**
     * static method to create instance of Singleton class
     */
    public static synchronized PreferenceManager getInstance() {
        // Because the method is synchronized, the null check and the creation happen together, so
        // concurrent first calls still produce one instance.
        if (instance == null) {
            instance = new PreferenceManager();
        }
        return instance;
    }

    /**
     * Returns null when nothing is stored, since Gson parses the empty default to null. It also
     * returns null when the stored JSON does not fit List<IdentityProvider>.
     */
    public List<IdentityProvider> getIDPURLKeyPairList() {
        String idpKeyUrlListJson = getPreferenceString(".idp_key_url_list", "", APP_SETTING_STORE);
        Gson gson = new Gson();

        List<IdentityProvider> identityProviders = null;
        try {
            // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
            // build IdentityProvider objects rather than plain maps.
            Type type = new TypeToken<List<IdentityProvider>>() {
            }.getType();
            identityProviders = gson.fromJson(idpKeyUrlListJson, type);
            logger.debug("identityProviders:" + identityProviders);
        } catch (Exception e) {
            logger.error("error parsing IDP list in preference", e);
        }
        return identityProviders;
    }

    public void setIDPURLKeyPairList(List<IdentityProvider> idpKeyUrlList) {
        String idpKeyUrlListJson;
        Gson gson = new Gson();
        idpKeyUrlListJson = gson.toJson(idpKeyUrlList);
        setPreferenceString(".idp_key_url_list", idpKeyUrlListJson, APP_SETTING_STORE);
    }

    /**
     * The string is stored as given, without Gson. The getter returns an empty string when unset.
     */
    public void setIDPIconKeyPairList(String idpIconKeyPairList) {
        setPreferenceString(".idp_icon_key_pair_list", idpIconKeyPairList, APP_SETTING_STORE);
    }

    public String getIDPIconKeyPairList() {
        return getPreferenceString(".idp_icon_key_pair_list", "", APP_SETTING_STORE);
    }


    /**
     * The whole LoginUser is serialised, and its login username becomes the prefix for the
     * per-user keys built by getKey.
     */
    public void saveUserProfile(LoginUser loginUser) {
        Gson gson = new Gson();
        String loginUserProfileJson = gson.toJson(loginUser);
        setPreferenceString(".user_profile", loginUserProfileJson, ENCRYPTED_SETTING_STORE);
    }

    /**
     * Returns null when no profile has been saved, which isFirstLaunch and getKey rely on, and
     * also when the stored JSON cannot be parsed.
     */
    public LoginUser getSavedUserProfile() {
        Gson gson = new Gson();
        LoginUser loginUser = null;
        try {
            Type type = new TypeToken<LoginUser>() {
            }.getType();
            loginUser = gson.fromJson(getPreferenceString(".user_profile", "", ENCRYPTED_SETTING_STORE), type);
            logger.debug("loginUser:" + loginUser);
        } catch (Exception e) {
            logger.error("error parsing IDP list in preference", e);
        }
        return loginUser;
    }

    /**
     * The caller chooses the key, and getSavedTenantInfo must be called with that same key to read
     * the list back.
     */
    public void saveTenants(List<Tenant> tenants, String key) {
        Gson gson = new Gson();
        String tenantsJson = gson.toJson(tenants);
        setPreferenceString(key, tenantsJson, ENCRYPTED_SETTING_STORE);
    }

    /**
     * Returns null when the key was never saved or its JSON does not parse.
     */
    public List<Tenant> getSavedTenantInfo(String key) {
        Gson gson = new Gson();
        List<Tenant> tenants = null;
        try {
            Type type = new TypeToken<List<Tenant>>() {
            }.getType();
            tenants = gson.fromJson(getPreferenceString(key, "", ENCRYPTED_SETTING_STORE), type);
        } catch (Exception e) {
            logger.error("error parsing IDP list in preference", e);
        }
        return tenants;
    }

    /**
     * This stores the user login profile object
     */
    public void saveEnvironmentInfo(UserLoginProfile userLoginProfile) {
        Gson gson = new Gson();
        String loginUserProfileJson = gson.toJson(userLoginProfile);
        setPreferenceString(".env_info", loginUserProfileJson, ENCRYPTED_SETTING_STORE);
    }

    /**
     * Returns null when no environment has been saved. FetchDiscoveryURLService dereferences the
     * result and relies on its own catch block for that case.
     */
    public UserLoginProfile getEnvironmentInfo() {
        Gson gson = new Gson();
        UserLoginProfile userLoginProfile = null;
        try {
            Type type = new TypeToken<UserLoginProfile>() {
            }.getType();
            userLoginProfile = gson.fromJson(getPreferenceString(".env_info", "", ENCRYPTED_SETTING_STORE), type);
            logger.debug("userLoginProfile:" + userLoginProfile);
        } catch (Exception e) {
            logger.error("error parsing userLoginProfile", e);
        }
        return userLoginProfile;
    }

    /**
     * Builds per-user keys from the login username plus a suffix: user1 with .timeout_interval
     * gives user1.timeout_interval. With no saved profile it returns an empty key, so every
     * per-user setting then shares that one entry.
     */
    private String getKey(String keySuffix) {
        if (getSavedUserProfile() != null) {
            return getSavedUserProfile().getLoginUsername() + keySuffix;
        } else {
            return "";
        }
    }

    public boolean biometricsPrompted() {
        return getBooleanPreference(".biometrics_prompted", false, APP_SETTING_STORE);
    }

    public void setBiometricsPrompted(Boolean biometricsPrompted) {
        saveBooleanPrefernces(".biometrics_prompted", biometricsPrompted, APP_SETTING_STORE);
    }

    public boolean useBiometrics() {
        return getBooleanPreference(".use_Biometrics", false, APP_SETTING_STORE);
    }

    public void setUseBiometrics(Boolean useBiometrics) {
        saveBooleanPrefernces(".use_Biometrics", useBiometrics, APP_SETTING_STORE);
    }

    /**
     * Sets the MDM state
     */
    public void setIsMDMManaged(Boolean isMDMManaged) {
        saveBooleanPrefernces(".mdm_managed", isMDMManaged, APP_SETTING_STORE);
    }

    /**
     * getter for isMDMManaged
     */
    public boolean isMDMManaged() {
        return getBooleanPreference(".mdm_managed", false, APP_SETTING_STORE);
    }

    /**
     * @return true if this is the first time the app is loaded, false otherwise
     */
    public boolean isFirstLaunch() {
        // True whenever no profile is saved, including after clearAllPreferences empties the
        // encrypted store.
        return (this.getSavedUserProfile() == null);
    }


    /**
     * An unset value falls back to DEV_Collaborate. Otherwise the stored string goes straight to
     * Connections.valueOf, and setCurrentConnectionValue stores whatever string it is given, so
     * writers must use a constant's exact name.
     */
    public Connections getCurrentConnectionValue() {
        String result = getPreferenceString(".user_profile_conenction_value", "", APP_SETTING_STORE);
        if (result.length() > 0) {
            return Connections.valueOf(result);
        } else {
            return Connections.DEV_Collaborate;
        }
    }

    public void setCurrentConnectionValue(String environment) {
        setPreferenceString(".user_profile_conenction_value", environment, APP_SETTING_STORE);
    }

    /**
     * The permission is part of the key, so CAMERA is stored under SHOWED_PERMISSION_CAMERA. A
     * permission never stored reads as false.
     */
    public void setShowedPermissionAlert(String permission, boolean doNotShowAgain) {
        saveBooleanPrefernces("SHOWED_PERMISSION_" + permission, doNotShowAgain, APP_SETTING_STORE);
    }

    public boolean getShowedPermissionAlert(String permission) {
        return getBooleanPreference("SHOWED_PERMISSION_" + permission, false, APP_SETTING_STORE);
    }

    public void setTimeoutPreference(int minutes) {
        setPreferenceInt(this.getKey(".timeout_interval"), minutes, USER_SETTING_STORE);
    }

    /**
     * Keyed per user through getKey. A user with no stored timeout reads 1.
     */
    public int getTimeOutPreference() {
        return getPreferenceInt(this.getKey(".timeout_interval"), 1, USER_SETTING_STORE);
    }

    public void setShowVisitPreference(Boolean showVisit) {
        saveBooleanPrefernces(this.getKey(".show_visitId_interval"), showVisit, USER_SETTING_STORE);
    }

    public boolean getShowVisitPreference() {
        return getBooleanPreference(this.getKey(".show_visitId_interval"), false, USER_SETTING_STORE);
    }


    public void setIsInDemoMode(Boolean value) {
        saveBooleanPrefernces(".demo_mode_setting", value, APP_SETTING_STORE);
    }

    /**
     * Unlike the tenant and timeout settings, the enterprise id has no username prefix, so one
     * value serves every user.
     */
    public String getEnterpriseId() {
        return getPreferenceString(".jwt_enterprise_id", "", USER_SETTING_STORE);
    }

    public void setEnterpriseId(String enterpriseId) {
        setPreferenceString(".jwt_enterprise_id", enterpriseId, USER_SETTING_STORE);
    }

    public String getPreferredTenant() {
        return getPreferenceString(this.getKey(".preferred_Tennant_Id"), "", USER_SETTING_STORE);
    }

    public void setPreferredTenant(String tennantId) {
        setPreferenceString(this.getKey(".preferred_Tennant_Id"), tennantId, USER_SETTING_STORE);

    }

    public String getSelectedTenant() {
        return getPreferenceString(this.getKey(".selected_Tennant_Id"), "", USER_SETTING_STORE);
    }

    public void setSelectedTenant(String tennantId) {
        setPreferenceString(this.getKey(".selected_Tennant_Id"), tennantId, USER_SETTING_STORE);

    }

    public Boolean isUsingOauth() {
        return getBooleanPreference(".login_mode_setting", false, APP_SETTING_STORE);
    }

    public void setIsUsingOauth(Boolean value) {
        saveBooleanPrefernces(".login_mode_setting", value, APP_SETTING_STORE);
    }

    public Boolean isInDemoMode() {
        return getBooleanPreference(".demo_mode_setting", false, APP_SETTING_STORE);
    }

    public void setShownDisclosure(Boolean value) {
        saveBooleanPrefernces(".show_disclosure_setting", value, APP_SETTING_STORE);
    }

    public Boolean hasShownDisclosure() {
        return getBooleanPreference(".show_disclosure_setting", false, APP_SETTING_STORE);
    }

    /**
     * Stores the user's encrypted credentials for use with fingerprint login.
     */
    public void setEncryptedCredentialsForFingerPrint(String username, String encryptedCredentials) {
        setPreferenceString(username + ".FingerPrint", encryptedCredentials, ENCRYPTED_SETTING_STORE);
    }

    /**
     * Get the user's encryptedFingerPrint credentials.
     */
    public String getEncryptedCredentialsFingerPrint(String username) {
        return getPreferenceString(username + ".FingerPrint", "", ENCRYPTED_SETTING_STORE);
    }

    /**
     * Get AQM SAML Token.
     */
    public String getEncryptedSamlTokenAQM() {
        return getPreferenceString(".samlTokenAqm", "", ENCRYPTED_SETTING_STORE);
    }

    /**
     * Stores AQM SAML Token
     */
    public void setEncryptedSamlTokenAQM(String samlTokenAqm) {
        setPreferenceString(".samlTokenAqm", samlTokenAqm, ENCRYPTED_SETTING_STORE);
    }

    /**
     * Get AQM token
     */
    public TokenResponse getEncryptedTokenResponseAQM() {
        TokenResponse tokenResponse;
        // An unset token reads as the empty string, which jsonDeserialize rejects. The exception
        // is caught and null is returned, so unset and unreadable tokens look the same to callers.
        String resultString = getPreferenceString(".aqm_access_token", "", ENCRYPTED_SETTING_STORE);
        try {
            tokenResponse = TokenResponse.jsonDeserialize(resultString);
        } catch (Exception e) {
            logger.error("error parsing tokenresponse in preference", e);
            tokenResponse = null;
        }
        return tokenResponse;
    }

    /**
     * Stores AQM token
     */
    public void setEncryptedTokenResponseAQM(TokenResponse tokenResponse) {
        String tokenResponseString;
        // A null response is written as the empty string, so it reads back as null through
        // getEncryptedTokenResponseAQM.
        tokenResponseString = tokenResponse != null ? tokenResponse.jsonSerializeString() : "";
        setPreferenceString(".aqm_access_token", tokenResponseString, ENCRYPTED_SETTING_STORE);
    }

    /**
     * Clear all user preferences
     */
    public void clearAllPreferences() {
        // Clears the two named plain files and the encrypted store, each with apply. The encrypted
        // instance must already exist when this runs.
        SharedPreferences.Editor appPreferences = appContext.getSharedPreferences(APP_SETTING_STORE,
                Context.MODE_PRIVATE).edit();
        appPreferences.clear();
        appPreferences.apply();

        SharedPreferences.Editor userPreferences = appContext.getSharedPreferences(USER_SETTING_STORE,
                Context.MODE_PRIVATE).edit();
        userPreferences.clear();
        userPreferences.apply();

        SharedPreferences.Editor encryptedPrefs = encryptedSharedPreferences.edit();
        encryptedPrefs.clear();
        encryptedPrefs.apply();

        // Also drops the tenant list held in memory by the application, so that list does not
        // outlive the cleared storage.
        CDIEngageApplication.setTenants(null);
    }

    public void setDeviceNotificationToken(String token) {
        setPreferenceString(".device_notification", token, APP_SETTING_STORE);
    }

    public String getDeviceNotificationToken() {
        return getPreferenceString(".device_notification", "", APP_SETTING_STORE);
    }

    public void setAQMQueryURL(String queryUrl) {
        setPreferenceString(".queryUrl", queryUrl, APP_SETTING_STORE);
    }

    public String getAQMQueryUrl() {
        return getPreferenceString(".queryUrl", "", APP_SETTING_STORE);
    }

    public void setKeyState(String keystate) {
        setPreferenceString(".keystate", keystate, ENCRYPTED_SETTING_STORE);
    }

    public String getKeyState() {
        // Unlike the other getters, the default is null, so callers can tell an unset key state
        // from a stored empty one.
        return getPreferenceString(".keystate", null, ENCRYPTED_SETTING_STORE);
    }

    /**
     * The entry is removed rather than overwritten, so getKeyState returns null afterwards.
     */
    public void removeKeyState() {
        SharedPreferences.Editor preferences = encryptedSharedPreferences.edit();
        preferences.remove(".keystate");
        preferences.apply();
    }


    public void setDiscoveryQueryURL(String discoveryurl) {
        setPreferenceString(".discoveryUrl", discoveryurl, APP_SETTING_STORE);
    }

    public String getDiscoveryQueryUrl() {
        return getPreferenceString(".discoveryUrl", "", APP_SETTING_STORE);
    }

    /**
     * Must run before any encrypted read or write, including clearAllPreferences, and calling it
     * again replaces the shared instance. The master key is created in the Android Keystore on
     * first use and reused after that. Failures are only logged, and the field keeps its previous
     * value.
     */
    public static void initEncryptedPreferences() {
        try {
            // initialize encrypted preferences
            encryptedSharedPreferences = EncryptedSharedPreferences
                    .create(
                            "ENCRYPTED_SETTING_STORE",
                            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                            CDIEngageApplication.getAppContext(),
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );
        } catch (GeneralSecurityException e) {
            logger.error(e.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

}
