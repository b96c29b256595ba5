package com.talmezo.cdiengage;

import com.talmezo.cdiengage.MHA.LoginManagerImpl;
import com.talmezo.cdiengage.beans.LoginResponse;
import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.gui.WelcomeSlideActivity;
import com.talmezo.cdiengage.host.AppHost;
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
     * Starts the app, which opens the welcome flow; there the environment is chosen and the user
     * signs in, the flow ending as SignInFragment ends it on success; the main screen then comes
     * back to the front.
     */
    public static MainActivity signedIn() throws Exception {
        Session session = Session.launch();
        WelcomeSlideActivity welcome = (WelcomeSlideActivity) session.startWelcome();
        saveEnvironment();
        CDIEngageApplication.setTokenExchangeResponse(signIn("s3cret&<ok>").getTokenExchangeResponse());
        welcome.onFragmentInteraction(3);
        AppHost.returnResult(welcome, session.activity());
        return session.activity();
    }
}
