/*
 * Checks the MHA sign-in chain against the services that StandinServer answers and records. With a
 * Collaborate environment, a known user and the right password, sign-in yields UAA tokens after
 * exactly three POSTs in a fixed order. A wrong password stops at the identity provider's fault.
 * On the 360 platform, a wrong password or an identity provider that never answers both end
 * without sign-in. calls() turns the recorded requests into "METHOD url" strings so that whole
 * call sequences can be compared.
 */
package com.talmezo.cdiengage.MHA;

import com.talmezo.cdiengage.CollaborateSignIn;
import com.talmezo.cdiengage.beans.LoginResponse;
import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.StandinServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class MhaSignInTest {

    private static List<String> calls() {
        return StandinServer.get().requests().stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    public void knownUserGetsUaaTokensThroughTheIdpAndTheFederationProvider() throws Exception {
        CollaborateSignIn.saveEnvironment();

        LoginResponse response = CollaborateSignIn.signIn("s3cret&<ok>");

        // The error message is the assertion text, so a failure shows why sign-in was refused.
        assertTrue(response.getErrorMessage(), response.getLoginSuccessFlag());
        assertFalse(response.getTokenExchangeResponse().getToken().isEmpty());
        assertNotNull(response.getTokenExchangeResponse().getRefreshToken());
        // The order is fixed: the identity provider's username call, then the federation token
        // issue, then the UAA password grant.
        assertEquals(List.of("POST https://configurator-us.example/FFTSTS/service.svc/UserName",
                "POST https://sts-us.example/adfs/services/trust/13/issuedtokenmixedasymmetricbasic256",
                "POST https://collab.service.example/uaa/oauth/token?grant_type=password"), calls());
    }

    @Test
    public void wrongPasswordGivesTheIdpFaultAndGoesNoFurther() throws Exception {
        CollaborateSignIn.saveEnvironment();

        LoginResponse response = CollaborateSignIn.signIn("s3cret");

        assertFalse(response.getLoginSuccessFlag());
        assertEquals("s:Sender-The user name or password is incorrect.", response.getErrorMessage());
        // Only the first call is made, because the fault ends the chain before federation or UAA.
        assertEquals(1, calls().size());
    }

    @Test
    public void on360AWrongPasswordOrALostIdpAnswerIsNoSignIn() throws Exception {
        PreferenceManager.getInstance().saveEnvironmentInfo(new UserLoginProfile(new JSONObject(
                "{Environment:{Target:'DEV',Platform:'360',QueryEndpoint:'https://aqm-rd.service.example/aqm/query'},"
                        + "Identity:{AuthEndpoint:'https://sts-rd.example/CoreSTS',ProviderId:'',ProviderUsername:'tmoss'}}")));

        assertFalse(CollaborateSignIn.signIn("s3cret").getLoginSuccessFlag());

        // the UK identity provider drops each request unanswered
        StandinServer.get().route("configurator-uk.example", "/FFTSTS/", (exchange, body) -> exchange.close());
        // Switching the connection to UK sends the next sign-in to that host, so even the right
        // password fails because no answer comes back.
        PreferenceManager.getInstance().setCurrentConnectionValue("UK");
        assertFalse(CollaborateSignIn.signIn("s3cret&<ok>").getLoginSuccessFlag());
    }
}
