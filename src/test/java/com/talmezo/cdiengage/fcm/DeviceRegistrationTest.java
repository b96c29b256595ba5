/*
 * Follows push token registration across sign-in. Tokens delivered through Push are held until
 * sign-in, which posts the latest one for the user and the selected tenant to the registerdevice
 * endpoint; the stored token then matches it. No token, or a token that is already stored, posts
 * nothing. A refused registration leaves the stored token empty and is posted again on the next
 * sign-in. A tenant switch posts the old and new tokens for the new tenant. signInAgain repeats
 * the SAML exchange that triggers a registration, and the helpers wait because the results arrive
 * later.
 */
package com.talmezo.cdiengage.fcm;

import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.common.IFetchedAQMURLListner;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.ClientConfigurationService;
import com.talmezo.cdiengage.standin.DeviceRegistrationService;
import com.talmezo.cdiengage.standin.DeviceRegistrationService.Registration;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.StandinServer;
import com.talmezo.cdiengage.standin.TenantService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class DeviceRegistrationTest {

    @Test
    public void signInRegistersTheLatestNewToken() throws Exception {
        Session.aqmData();
        // Two tokens arrive before sign-in; only the second is registered, with an empty old token
        // because none was stored yet.
        Push.newToken("token-1");
        Push.newToken("token-2");
        Session.aqm();
        Registration registration = registrations(1).get(0);
        assertEquals(Session.USER, registration.email);
        assertEquals(Session.TENANT, registration.tenant);
        assertEquals("", registration.oldToken);
        assertEquals("token-2", registration.newToken);
        assertEquals("android", registration.platform);
        assertEquals(Build.DEVICE, registration.name);
        assertEquals(Build.MODEL, registration.model);
        awaitStored("token-2");
        // The messaging service's own token lookup is expected to fail here, which shows that the
        // registered token came from the delivered ones.
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        AppHost.waitFor("the messaging service's answer", token::isComplete);
        assertFalse(token.isSuccessful());
    }

    @Test
    public void anEmptyOrEqualTokenIsNotRegistered() throws Exception {
        Session.aqmData();
        Session session = Session.aqm();
        // No token has been delivered, so after the pause there must be no post.
        AppHost.pause(1000);
        assertEquals(0, posts().size());
        Push.newToken("token-1");
        signInAgain(session);
        registrations(1);
        awaitStored("token-1");
        // token-1 is now stored, so signing in again with the same token posts nothing and the
        // count stays at 1.
        signInAgain(session);
        assertEquals(1, posts().size());
    }

    @Test
    public void aRefusedRegistrationKeepsTheOldTokenAndIsSentAgain() throws Exception {
        Session.aqmData();
        // The registration service refuses this tenant's registrations from here on.
        DeviceRegistrationService.turnOffPush(Session.TENANT);
        Push.newToken("token-1");
        Session session = Session.aqm();
        AppHost.waitFor("a registration", () -> posts().size() == 1);
        signInAgain(session);
        AppHost.waitFor("the registration again", () -> posts().size() == 2);
        // The second post repeats the first, and its old token is still empty because the refused
        // token was never stored.
        JSONObject again = new JSONObject(posts().get(1).body);
        assertEquals("", again.getString("olddevicetoken"));
        assertEquals("token-1", again.getString("newdevicetoken"));
        assertTrue(DeviceRegistrationService.registrations().isEmpty());
        assertEquals("", PreferenceManager.getInstance().getDeviceNotificationToken());
    }

    @Test
    public void aTenantSwitchRegistersTheNewTokenForTheNewTenant() throws Exception {
        Session.aqmData();
        Push.newToken("token-1");
        Session session = Session.aqm();
        registrations(1);
        awaitStored("token-1");
        TenantService.add(Session.ENTERPRISE, "South Campus", false, true, 4);
        ClientConfigurationService.configure("South Campus", Session.AQM_API, null);
        // token-1 stays stored as the old token while token-2 arrives, so the switch posts token-1
        // → token-2.
        CDIEngageApplication.getAppInstance().deleteCurrentToken();
        Push.newToken("token-2");
        // Selecting the new tenant before the SAML exchange makes the registration carry South
        // Campus.
        PreferenceManager.getInstance().setSelectedTenant("South Campus");
        signInAgain(session);
        Registration switched = registrations(2).get(1);
        assertEquals("South Campus", switched.tenant);
        assertEquals("token-1", switched.oldToken);
        assertEquals("token-2", switched.newToken);
        awaitStored("token-2");
    }

    /**
     * Gets a SAML token for the selected tenant again, as a tenant switch does, and waits a moment
     * after the AQM URL has come.
     */
    private static void signInAgain(Session session) {
        // Set from the listener callback and polled by waitFor.
        AtomicBoolean fetched = new AtomicBoolean();
        session.activity().convertJwtToSaml(CDIEngageApplication.getTokenResponse(), new IFetchedAQMURLListner() {
            @Override
            public void fetchedAQMURL(String queryUrl) {
                fetched.set(true);
            }

            @Override
            public void failedToFetchAQMURL(String message) {
                // A failed URL fetch fails the test at once instead of letting the wait time out.
                throw new AssertionError(message);
            }
        });
        AppHost.waitFor("the AQM URL", fetched::get);
        // Gives any registration started by the exchange time to be posted before the caller
        // counts the posts.
        AppHost.pause(1000);
    }

    private static List<Registration> registrations(int count) {
        // Uses >= so that extra registrations do not stall the wait; callers index into the
        // returned list.
        AppHost.waitFor(count + " registrations", () -> DeviceRegistrationService.registrations().size() >= count);
        return DeviceRegistrationService.registrations();
    }

    private static void awaitStored(String token) {
        AppHost.waitFor("the registered token to be stored", () -> token.equals(PreferenceManager.getInstance().getDeviceNotificationToken()));
    }

    private static List<StandinServer.Recorded> posts() {
        // Counts every registration post, refused ones included, whereas registrations() lists
        // only those the service accepted.
        return StandinServer.get().requests().stream()
                .filter(request -> request.path.endsWith("/provider/registerdevice")).collect(Collectors.toList());
    }
}
