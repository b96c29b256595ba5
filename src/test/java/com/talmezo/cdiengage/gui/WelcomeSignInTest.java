/*
 * Walks through the welcome and sign-in flow. This covers the slide pager, picking or scanning an
 * environment, OpenID discovery, browser sign-in and tenant choice. It also covers service
 * discovery errors, biometric sign-in after a timeout, and the help page's reset. Tests first set
 * up the test server's sign-in, tenant, registry and client configuration services, then launch a
 * session. They move the welcome activity to the sign-in page and wait on dialogs, pager pages or
 * recorded requests. A finished flow is handed back to the main activity with
 * AppHost.returnResult, and the stored preferences are then checked.
 */
package com.talmezo.cdiengage.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.CollaborateSignIn;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.gui.common.ApplicationLifecycleObserver;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.ClientConfigurationService;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.JiraService;
import com.talmezo.cdiengage.standin.RegistryService;
import com.talmezo.cdiengage.standin.SignInService;
import com.talmezo.cdiengage.standin.StandinServer;
import com.talmezo.cdiengage.standin.TenantService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import static com.talmezo.cdiengage.Session.ENTERPRISE;
import static com.talmezo.cdiengage.Session.TENANT;
import static com.talmezo.cdiengage.Session.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class WelcomeSignInTest {

    private static PreferenceManager prefs() {
        return PreferenceManager.getInstance();
    }

    private static ViewPager pager(Activity welcome) {
        return welcome.findViewById(R.id.pager);
    }

    /**
     * Fakes a finger moving right to left across view. It goes down 10 px from the right edge,
     * makes ten moves of width/12 each, 10 ms apart, and lifts near the left edge at 120 ms. For a
     * 1200 px view that is 1190, then 1090 down to 190, then 10. The half-second pause lets any
     * page change settle.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, view.getWidth() - 10 - i * view.getWidth() / 12f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10, y, 0));
        AppHost.pause(500);
    }

    /**
     * True if any recorded request went to host with a path starting with path.
     */
    private static boolean requested(String host, String path) {
        return StandinServer.get().requests().stream().anyMatch(r -> r.host.equals(host) && r.path.startsWith(path));
    }

    /**
     * ProgressDialog extends AlertDialog, so it is excluded to keep a progress title from
     * matching. Only dialogs still showing count.
     */
    private static AlertDialog shownDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Polls until a matching dialog shows, then looks it up again to return it.
     */
    private static AlertDialog awaitDialog(String title) {
        AppHost.waitFor("the dialog " + title, () -> shownDialog(title) != null);
        return shownDialog(title);
    }

    /**
     * Waits for the welcome activity to finish with RESULT_OK, delivers its result to the main
     * activity, and checks that the app counts as logged in.
     */
    private static void finishesSignedIn(Session session, WelcomeSlideActivity welcome) {
        AppHost.waitFor("the welcome flow to finish", welcome::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        AppHost.returnResult(welcome, session.activity());
        assertTrue(CDIEngageApplication.getHasLoggedIn());
    }

    @Test
    public void getStartedLeadsToTheEnvironmentPageAndSwipesAreIgnored() throws Exception {
        Activity welcome = Session.launch().startWelcome();
        // On the first slide a swipe does not move the pager; only the start button does.
        swipeLeft(pager(welcome));
        assertEquals(0, pager(welcome).getCurrentItem());
        click(welcome, R.id.welcome_start_button);
        AppHost.pause(500);
        assertEquals(1, pager(welcome).getCurrentItem());
        // Swiping is ignored on the environment page as well.
        swipeLeft(pager(welcome));
        assertEquals(1, pager(welcome).getCurrentItem());
    }

    @Test
    public void eachEnvironmentLoadsItsBundledFileAndContinueDiscoversItsSignIn() throws Exception {
        Activity welcome = Session.launch().startWelcome();
        click(welcome, R.id.welcome_start_button);
        Spinner spinner = welcome.findViewById(R.id.spinner);
        View next = welcome.findViewById(R.id.select_config_button);
        assertFalse(next.isEnabled());
        // Rows follow spinner positions 1 to 5, since position 0 is the empty choice that keeps
        // continue disabled. Each row gives the environment name, the STS host and the start of
        // the tenant URL.
        String[][] expected = {{"DEV", "sts-rd.example", "aqm-rd"}, {"DI", "sts-di.example", "aqm-di"},
                {"CT", "sts-ct.example", "aqm-ct"}, {"QA", "sts-qa.example", "aqm-qa"}, {"PROD", "sts-gateway.example", "aqm."}};
        for (int i = 0; i < expected.length; i++) {
            spinner.setSelection(i + 1);
            AppHost.idle();
            assertTrue(next.isEnabled());
            UserLoginProfile profile = prefs().getEnvironmentInfo();
            assertEquals("AQM", profile.getPlatform());
            assertEquals(expected[i][0], profile.getEnvironment());
            assertEquals("https://" + expected[i][1] + "/CoreSTS", profile.getIdpEndpoint());
            // Each selection saves its bundled profile at once, before continue is pressed.
            assertTrue(profile.getTenantUrl().startsWith("https://" + expected[i][2]));
        }
        spinner.setSelection(0);
        AppHost.idle();
        assertFalse(next.isEnabled());
        // Returning to position 0 disables continue but leaves the last saved profile, here PROD.
        assertEquals("PROD", prefs().getEnvironmentInfo().getEnvironment());

        spinner.setSelection(1);
        AppHost.idle();
        click(welcome, R.id.select_config_button);
        AppHost.waitFor("the sign-in page", () -> pager(welcome).getCurrentItem() == 2);
        // Continue moves to page 2 and fetches the OpenID configuration from the chosen STS. The
        // page then shows the browser sign-in layout instead of the username and password fields.
        AppHost.waitFor("discovery", () -> requested("sts-rd.example", "/CoreSTS/.well-known/openid-configuration"));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.oauth_layout).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.login_fields_layout).getVisibility());
    }

    @Test
    public void tryDemoSavesTheDemoUserAndEnvironmentAndFinishes() throws Exception {
        Session.demo();
        // Demo mode stores the demo user, the demo platform and the logged-in flag.
        assertTrue(prefs().isInDemoMode());
        assertEquals("DEMO_USER", prefs().getSavedUserProfile().getLoginUsername());
        assertEquals("collaborate", prefs().getEnvironmentInfo().getPlatform());
        assertTrue(CDIEngageApplication.getHasLoggedIn());
    }

    @Test
    public void aqmSignInTakesTheOnlyTenantAndFinishesWithTheAqmUrl() throws Exception {
        Session.aqmData();
        // '~~~~~' makes both token bodies hold a '-' in base64url
        String user = "pat~~~~~doe@example.org";
        SignInService.signInAs(user, ENTERPRISE);
        Session session = Session.launch();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        session.signInWithBrowser(welcome);
        // With a single tenant the flow finishes without the picker, which the last assertion
        // checks.
        finishesSignedIn(session, welcome);
        assertEquals(ENTERPRISE, prefs().getEnterpriseId());
        assertEquals(user, prefs().getSavedUserProfile().getLoginUsername());
        assertEquals(TENANT, prefs().getSelectedTenant());
        assertEquals(Session.AQM_API, prefs().getAQMQueryUrl());
        // The stored AQM token holds a SAML assertion.
        assertTrue(prefs().getEncryptedSamlTokenAQM().contains("saml:Assertion"));
        assertNull(shownDialog("Login Info"));
    }

    @Test
    public void severalTenantsOpenThePickerAndChangeTenantReopensItAfterARefusal() throws Exception {
        String southApi = "https://aqm-rd.service.example/aqm/api/south/";
        Session.aqmData();
        // Of the three added tenants, only South Campus reaches the picker. Old Wing differs from
        // it in the fourth argument, and Lab Services in the last.
        TenantService.add(ENTERPRISE, "South Campus", false, true, 4);
        TenantService.add(ENTERPRISE, "Old Wing", false, false, 4);
        TenantService.add(ENTERPRISE, "Lab Services", false, true, 3);
        // The default tenant gets no API URL plus a refusal, so picking it leads to the Login
        // error below. South Campus gets a URL and no refusal.
        ClientConfigurationService.configure(TENANT, "", "North Campus is not set up for queries");
        ClientConfigurationService.configure("South Campus", southApi, null);
        Session session = Session.launch();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        session.signInWithBrowser(welcome);

        AlertDialog picker = awaitDialog("Login Info");
        ListView list = picker.findViewById(R.id.tenant_list);
        assertEquals(2, list.getAdapter().getCount());
        // The current tenant is starred and listed first.
        assertEquals("*" + TENANT, list.getAdapter().getItem(0));
        assertEquals("South Campus", list.getAdapter().getItem(1));
        picker.findViewById(R.id.pick_default_tenant).performClick();
        AppHost.idle();

        AlertDialog refused = awaitDialog("Login error");
        assertEquals("North Campus is not set up for queries", shadowOf(refused).getMessage().toString());
        // OK on the error brings the picker back.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        AlertDialog again = awaitDialog("Login Info");
        ((SearchView) again.findViewById(R.id.tenant_searchview)).setQuery("south", false);
        ListView filtered = again.findViewById(R.id.tenant_list);
        // The lower-case query still finds South Campus, and the wait lets the filtered adapter
        // settle.
        AppHost.waitFor("the search", () -> filtered.getAdapter().getCount() == 1);
        AppHost.idle();
        // Clicks the one remaining item through the ListView, using a freshly built row view.
        filtered.performItemClick(filtered.getAdapter().getView(0, null, filtered), 0, 0);
        finishesSignedIn(session, welcome);
        assertEquals("South Campus", prefs().getSelectedTenant());
        // The chosen tenant's API URL becomes the AQM query URL.
        assertEquals(southApi, prefs().getAQMQueryUrl());
    }

    /**
     * The barcode scanner's part, once it has stored the scanned environment: it returns its
     * platform.
     */
    private static void scan(WelcomeSlideActivity welcome, String platform) throws Exception {
        // Reports the camera permission as granted, which starts the capture activity. The test
        // then finishes that activity with the platform and returns its result to the welcome
        // activity.
        welcome.onRequestPermissionsResult(WelcomeSlideActivity.RETURN_FROM_BARCODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Activity capture = AppHost.startNext(welcome).get();
        capture.setResult(Activity.RESULT_OK, new Intent().putExtra("platform", platform));
        capture.finish();
        AppHost.returnResult(capture, welcome);
    }

    /**
     * A scanned AQM environment, which names no scope or redirect.
     */
    private static void scanAqm(WelcomeSlideActivity welcome, String authEndpoint) throws Exception {
        // The provider id and user name are empty, and no scope or redirect is given.
        prefs().saveEnvironmentInfo(new UserLoginProfile(new JSONObject("{\"Environment\":{\"Target\":\"DEV\","
                + "\"Platform\":\"AQM\",\"QueryEndpoint\":\"https://aqm-rd.service.example/aqm/query\","
                + "\"TenantEndpoint\":\"https://aqm-rd.service.example/aqm/tenants\"},\"Identity\":{\"AuthEndpoint\":\""
                + authEndpoint + "\",\"ProviderId\":\"\",\"ProviderUsername\":\"\"}}")));
        scan(welcome, "AQM");
    }

    @Test
    public void aScannedAqmEnvironmentRunsDiscoveryAndOpensTheSignInPage() throws Exception {
        Session.aqmData();
        Session session = Session.launch();
        WelcomeSlideActivity welcome = (WelcomeSlideActivity) session.startWelcome();
        click(welcome, R.id.welcome_start_button);
        scanAqm(welcome, "https://sts-rd.example/CoreSTS");
        AppHost.waitFor("the sign-in page", () -> pager(welcome).getCurrentItem() == 2);
        assertTrue(requested("sts-rd.example", "/CoreSTS/.well-known/openid-configuration"));
        session.signInWithBrowser(welcome);
        finishesSignedIn(session, welcome);
        // The authorize request carries the app's own redirect URI and the openid, profile and
        // offline_access scopes, since the scanned profile named neither.
        assertTrue(StandinServer.get().requests().stream().anyMatch(r -> r.path.startsWith("/CoreSTS/authorize?")
                && r.path.contains("redirect_uri=com.example.pquery%3A%2FoauthRedirect")
                && r.path.contains("scope=openid%20profile%20offline_access")));
    }

    @Test
    public void aScannedEnvironmentWithoutSignInSettingsShowsFailedToDiscover() throws Exception {
        Session session = Session.launch();
        WelcomeSlideActivity welcome = (WelcomeSlideActivity) session.startWelcome();
        click(welcome, R.id.welcome_start_button);
        // Discovery fails at a path with no OpenID configuration: a toast appears and the pager
        // stays on page 1.
        scanAqm(welcome, "https://sts-rd.example/RetiredSTS");
        String failed = welcome.getString(R.string.failed_to_discover);
        AppHost.waitFor("the toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pager(welcome).getCurrentItem());
        assertTrue(requested("sts-rd.example", "/RetiredSTS/.well-known/openid-configuration"));
    }

    @Test
    public void aScannedCollaborateEnvironmentGoesBackToTheEnvironmentPage() throws Exception {
        Session session = Session.launch();
        WelcomeSlideActivity welcome = (WelcomeSlideActivity) session.startWelcome();
        click(welcome, R.id.welcome_start_button);
        // Stores an environment for the other platform before the scan returns it. The flow then
        // stays on page 1 and does not finish.
        CollaborateSignIn.saveEnvironment();
        scan(welcome, "collaborate");
        assertEquals(1, pager(welcome).getCurrentItem());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void withoutATenantTheSignInStopsWithTheTenantListError() throws Exception {
        // There is no aqmData here, so the enterprise has no tenants. Sign-in stops with the
        // tenant list error and never asks the registry.
        SignInService.signInAs(Session.USER, ENTERPRISE);
        Session session = Session.launch();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        session.signInWithBrowser(welcome);
        AlertDialog error = awaitDialog("Login error");
        assertEquals("Failed to fetch tenant list", shadowOf(error).getMessage().toString());
        assertFalse(requested("registry-dev.service.example", "/"));
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void inProdALostTenantListGoesOnToDiscovery() throws Exception {
        SignInService.signInAs(Session.USER, ENTERPRISE);
        Session session = Session.launch();
        // Page 5 selects PROD. There, the tenants endpoint is asked and then the registry, and the
        // flow ends in a discovery error that carries the 401.
        WelcomeSlideActivity welcome = session.toSignInPage(5);
        session.signInWithBrowser(welcome);
        AppHost.waitFor("discovery at the registry", () -> requested("cloud.service.example", "/ServiceRegistry/"));
        assertTrue(requested("aqm.service.example", "/aqm/tenants/" + ENTERPRISE));
        awaitDialog("Login error");
        AppHost.pause(500);
        // The message runs the text, the status code and its reason together with no spaces.
        assertEquals("failed to get discovery url401Unauthorized", shadowOf(shownDialog("Login error")).getMessage().toString());
    }

    /**
     * The registry answers 204 with no body, then the client configuration does, then the
     * registry points to a host that can't be reached; after each the tenant is picked again.
     */
    @Test
    public void anEmptyOrLostAnswerInDiscoveryShowsALoginError() throws Exception {
        String registry = "registry-dev.service.example";
        String item = "AQM_Query_App_APIv2";
        Session.aqmData();
        // A null URL gives the empty registry answer.
        RegistryService.publish(registry, item, null, true);
        Session session = Session.launch();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        session.signInWithBrowser(welcome);
        AlertDialog error = awaitDialog("Login error");
        assertEquals("discovery url not found", shadowOf(error).getMessage().toString());

        // The registry now points at the discovery path, while configuring the tenant with nulls
        // leaves its client configuration empty.
        RegistryService.publish(registry, item, "https://aqm-rd.service.example" + ClientConfigurationService.DISCOVERY_PATH, true);
        ClientConfigurationService.configure(TENANT, null, null);
        error = pickTheTenantAgain(error);
        // The trailing space is part of the message, and the unreachable host below gives the same
        // one.
        assertEquals("failed to get aqm url ", shadowOf(error).getMessage().toString());

        RegistryService.publish(registry, item, "https://unknown-host.example/aqm/discovery/", true);
        assertEquals("failed to get aqm url ", shadowOf(pickTheTenantAgain(error)).getMessage().toString());
    }

    /**
     * Dismisses the error with OK, picks the default tenant in the picker that returns, and waits
     * for the next Login error.
     */
    private static AlertDialog pickTheTenantAgain(AlertDialog error) {
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog("Login Info").findViewById(R.id.pick_default_tenant).performClick();
        return awaitDialog("Login error");
    }

    /**
     * Counts token requests whose form body uses the refresh_token grant.
     */
    private static long refreshes() {
        return StandinServer.get().requests().stream().filter(r -> r.body.contains("grant_type=refresh_token")).count();
    }

    /**
     * The user leaves the app and comes back after five minutes, past the timeout.
     */
    private static WelcomeSlideActivity awayAndBack(Session session) throws Exception {
        session.main.pause().stop();
        AppHost.pause(1000);
        // Moves lastBacgroundTime five minutes into the past before the restart, so on resume the
        // app treats the user as away past the timeout and the welcome flow starts again.
        ReflectionHelpers.setStaticField(ApplicationLifecycleObserver.class, "lastBacgroundTime",
                new Date(System.currentTimeMillis() - 5 * 60_000));
        session.main.restart().resume();
        return (WelcomeSlideActivity) session.startWelcome();
    }

    /**
     * The start button raises the biometric prompt with the given title. A successful
     * authentication must finish the flow signed in and leave biometrics on.
     */
    private static void biometricSignIn(Session session, WelcomeSlideActivity welcome, int title) {
        click(welcome, R.id.welcome_start_button);
        AppHost.waitFor("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals(welcome.getString(title), ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        finishesSignedIn(session, welcome);
        assertTrue(prefs().useBiometrics());
    }

    @Test
    public void theBiometricPromptRefreshesAnExpiredTokenOrConvertsTheStoredOne() throws Exception {
        Session.aqmData();
        // shorter than the app's margin, so the main screen finds the token expired at once
        SignInService.accessTokenLifetime(30);
        Session session = Session.aqm();
        // Tokens issued from here on last an hour, so only the first one is refreshed.
        SignInService.accessTokenLifetime(3600);
        // Granting the permission and letting the manager authenticate makes the prompt available
        // on the welcome screen.
        shadowOf(session.activity().getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ShadowBiometricManager biometrics = Shadow.extract(session.activity().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);

        // The first prompt, which asks to turn touch id on, refreshes the expired token once.
        biometricSignIn(session, (WelcomeSlideActivity) session.startWelcome(), R.string.ask_touch_id_pref_title);
        assertEquals(1, refreshes());
        // After the timeout, the sign-in prompt adds no refresh. The only authorize request is
        // still the browser sign-in from Session.aqm.
        biometricSignIn(session, awayAndBack(session), R.string.login_touchid_cdiMobile);
        assertEquals(1, refreshes());
        assertEquals(1, StandinServer.get().requests().stream().filter(r -> r.path.contains("/authorize")).count());
    }

    @Test
    public void cantSignInResetLeavesDemoModeAndStartsOver() throws Exception {
        Session session = Session.demo();
        // as signing out from the settings does
        session.activity().showWelcomeScreen();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        // In demo mode the help action text is hidden, while the environment is still stored.
        assertFalse(welcome.findViewById(R.id.help_sign_action_textview).isShown());
        assertNotNull(prefs().getEnvironmentInfo());
        click(welcome, R.id.help_sign_in);
        // Help opens as a separate activity, and once its reset is confirmed, its result goes back
        // to the welcome activity.
        Activity help = AppHost.startNext(welcome).get();
        click(help, R.id.reset_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_btn_layout).performClick();
        AppHost.returnResult(help, welcome);
        // The welcome flow restarts at the first slide, with no environment and demo mode off.
        assertEquals(0, pager(welcome).getCurrentItem());
        assertNull(prefs().getEnvironmentInfo());
        assertFalse(prefs().isInDemoMode());
        // After three and a half seconds the reset has still filed no issue.
        AppHost.pause(3500);
        assertTrue(JiraService.issues().isEmpty());
    }
}
