package com.talmezo.cdiengage;

import com.talmezo.cdiengage.MHA.LoginManagerImpl;
import com.talmezo.cdiengage.beans.LoginResponse;
import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.standin.WsTrustService;

import org.json.JSONObject;

/**
 * A Collaborate environment chosen (as a scanned configuration saves it) and an MHA sign-in to it.
 */
public final class CollaborateSignIn {
    public static final String OID = "2.16.840.1.113883";
    public static final String ID = "PHY-1187";

    private CollaborateSignIn() {
    }

    public static void saveEnvironment() throws Exception {
        PreferenceManager.getInstance().saveEnvironmentInfo(new UserLoginProfile(new JSONObject(
                "{Environment:{Target:'DEV',Platform:'collaborate',"
                        + "QueryEndpoint:'https://collab.service.example/collaborate/services/collaborate'},"
                        + "Identity:{AuthEndpoint:'https://collab.service.example/collaborate/services/auth',"
                        + "ProviderId:'" + ID + "',ProviderOID:'" + OID + "',ProviderUsername:'tmoss',"
                        + "UAAEndpoint:'https://collab.service.example/uaa'}}")));
    }

    public static LoginResponse signIn(String password) {
        WsTrustService.addUser("tmoss", "s3cret&<ok>");
        return new LoginManagerImpl().authenticateMhaUser("tmoss", password, 30L, "", false);
    }

    /**
     * Signs in as SignInFragment takes a successful result, and ends the welcome flow as it does.
     */
    public static void signedIn() throws Exception {
        saveEnvironment();
        CDIEngageApplication.setTokenExchangeResponse(signIn("s3cret&<ok>").getAccessToken());
        CDIEngageApplication.setHasLoggedIn(true);
    }
}
