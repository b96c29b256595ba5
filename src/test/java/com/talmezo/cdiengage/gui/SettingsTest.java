/*
 * Drives the settings tab of the main activity: the refresh interval, the visit-id switch, tenant
 * switching, the about page, account and biometrics, and the advanced reset. Each test starts a
 * demo or AQM session and reaches settings through settings(). It then acts on the views and
 * checks both the screen and the stored preferences. The tenant tests sign in through the welcome
 * flow with extra tenants added to the test server. They read the jwt conversion requests the
 * server records to learn which tenant was sent.
 */
package com.talmezo.cdiengage.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.common.AuthStateManager;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.ClientConfigurationService;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.StandinServer;
import com.talmezo.cdiengage.standin.TenantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class SettingsTest {

    /**
     * Opens the settings tab and returns the same activity, since settings is a tab of the main
     * screen.
     */
    private static MainActivity settings(Session session) {
        MainActivity main = session.activity();
        Session.click(main, R.id.navigation_settings);
        return main;
    }

    /**
     * Advances the main looper's clock, running every delayed message that falls due within time.
     */
    private static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Copies the adapter items in position order, so they can be compared with a list.
     */
    private static List<Object> items(Adapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void refreshIntervalIsStoredAndTheActiveListRefreshesAtIt() throws Exception {
        MainActivity main = settings(Session.demo());
        Spinner intervals = main.findViewById(R.id.timeout_interval_spinner);
        assertEquals(Arrays.asList("1", "5", "10", "15", "30"), items(intervals.getAdapter()));
        // Position 1 is the 5 minute choice, which is stored as the number 5.
        intervals.setSelection(1);
        AppHost.idle();
        assertEquals(5, PreferenceManager.getInstance().getTimeOutPreference());

        // Counts full data changes of the active list's adapter, one per refresh.
        AtomicInteger refreshes = new AtomicInteger();
        ((RecyclerView) main.findViewById(R.id.active_query_list)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        refreshes.incrementAndGet();
                    }
                });
        // The refresh already due under the old interval, then the new one.
        idleFor(Duration.ofMinutes(1));
        // Tracing the minutes: the refresh already set fires at minute 1. From then on the 5
        // minute interval applies, so minutes 2 to 5 bring none and minute 6 brings one.
        assertEquals(1, refreshes.getAndSet(0));
        idleFor(Duration.ofMinutes(4));
        assertEquals(0, refreshes.get());
        idleFor(Duration.ofMinutes(1));
        assertEquals(1, refreshes.get());
    }

    @Test
    public void showVisitIdShowsTheVisitInsteadOfTheMrn() throws Exception {
        Session session = Session.demo();
        MainActivity main = session.activity();
        assertTrue(AppHost.screenText(main).contains("MRN:"));
        settings(session);
        // The switch stores the preference at once. The list shows Visit: only after returning to
        // the active tab and a short idle.
        Session.click(main, R.id.show_visitId_switch);
        assertTrue(PreferenceManager.getInstance().getShowVisitPreference());
        Session.click(main, R.id.navigation_active);
        idleFor(Duration.ofMillis(100));
        List<String> screen = AppHost.screenText(main);
        assertTrue(screen.toString(), screen.contains("Visit:"));
        assertFalse(screen.contains("MRN:"));
    }

    private static final String OTHER_TENANT = "East Campus";

    /**
     * Signs in to AQM through the welcome flow, taking the preferred tenant when the flow offers
     * a choice, and comes back to the main screen.
     */
    private static Session aqm() throws Exception {
        Session session = Session.launch();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        session.signInWithBrowser(welcome);
        // Sign-in either finishes on its own or stops at the tenant picker, and the wait accepts
        // either.
        AppHost.waitFor("the end of sign-in", () -> welcome.isFinishing() || (ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.pick_default_tenant) != null));
        if (!welcome.isFinishing()) {
            // Picks the default tenant, which the picker shows first with a star.
            ShadowDialog.getLatestDialog().findViewById(R.id.pick_default_tenant).performClick();
            AppHost.waitFor("the welcome flow to finish", welcome::isFinishing);
        }
        // Hands the welcome activity's result back to the main activity, as the system would when
        // it finishes.
        AppHost.returnResult(welcome, session.activity());
        return session;
    }

    /**
     * Signs in to AQM with three tenants and opens the settings' tenant list.
     */
    private static ListPopupWindow tenantList(String refusal) throws Exception {
        Session.aqmData();
        // Two more tenants join the enterprise, so the settings list offers three.
        TenantService.add(Session.ENTERPRISE, "2 West", false, true, 4);
        TenantService.add(Session.ENTERPRISE, OTHER_TENANT, false, true, 4);
        // A null refusal lets the switch succeed. A message makes the configuration refuse
        // OTHER_TENANT with that text.
        ClientConfigurationService.configure(OTHER_TENANT, Session.AQM_API, refusal);
        MainActivity main = settings(aqm());
        TextView tenant = main.findViewById(R.id.tenants_list_spinner);
        assertEquals(Session.TENANT, tenant.getText().toString());
        tenant.performClick();
        ListPopupWindow list = ShadowListPopupWindow.getLatestListPopupWindow();
        // The current tenant comes first with a star, then the others as shown, so position 1 is
        // OTHER_TENANT.
        assertEquals(Arrays.asList("*" + Session.TENANT, OTHER_TENANT, "2 West"), items(list.getListView().getAdapter()));
        return list;
    }

    private static void switchTo(ListPopupWindow list, int position) {
        list.performItemClick(position);
        AppHost.idle();
        // Right after the click, the latest dialog must be the progress dialog. The switch counts
        // as done once it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(CDIEngageApplication.getAppContext().getString(R.string.updating_tenant), shadowOf(progress).getTitle());
        assertTrue(progress.isShowing());
        AppHost.waitFor("the tenant switch", () -> !progress.isShowing());
    }

    private static String lastSamlTenant() {
        // Keeps the requestedtenant parameter of the last jwt convert request, so later
        // conversions override earlier ones. Returns null when none was made.
        String tenant = null;
        for (StandinServer.Recorded request : StandinServer.get().requests()) {
            if (request.path.contains("/jwt/convert")) {
                // If the path has no '?', indexOf gives -1 and the whole path is parsed.
                tenant = StandinServer.params(request.path.substring(request.path.indexOf('?') + 1)).get("requestedtenant");
            }
        }
        return tenant;
    }

    @Test
    public void switchTenantUsesTheNewTenant() throws Exception {
        ListPopupWindow list = tenantList(null);
        // The list's anchor view belongs to the main activity, which is how the test reaches it.
        MainActivity main = (MainActivity) list.getAnchorView().getContext();
        switchTo(list, 1);
        assertEquals(OTHER_TENANT, ((TextView) main.findViewById(R.id.tenants_list_spinner)).getText().toString());
        assertEquals(OTHER_TENANT, PreferenceManager.getInstance().getSelectedTenant());
        // The new tenant is also the one sent in the latest token conversion.
        assertEquals(OTHER_TENANT, lastSamlTenant());
    }

    @Test
    public void refusedTenantShowsTheErrorAndTheOldTenantBack() throws Exception {
        ListPopupWindow list = tenantList("East Campus is not licensed for queries");
        MainActivity main = (MainActivity) list.getAnchorView().getContext();
        switchTo(list, 1);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("East Campus is not licensed for queries", shadowOf(error).getMessage().toString());
        // After the refusal, both the shown name and the stored tenant are back to the old one.
        assertEquals(Session.TENANT, ((TextView) main.findViewById(R.id.tenants_list_spinner)).getText().toString());
        assertEquals(Session.TENANT, PreferenceManager.getInstance().getSelectedTenant());
        // The conversion back to the old tenant happens after the error appears, so it is awaited
        // rather than read at once.
        AppHost.waitFor("the switch back", () -> Session.TENANT.equals(lastSamlTenant()));
    }

    @Test
    public void aboutShowsVersionProductAndTheLibraries() throws Exception {
        Session session = Session.demo();
        MainActivity main = settings(session);
        Session.click(main, R.id.about);
        List<String> screen = AppHost.screenText(main);
        assertTrue(screen.toString(), screen.contains(main.getString(R.string.app_name)));
        assertTrue(screen.contains("2.0.0(5) - release"));
        Session.click(main, R.id.open_source_libraries);
        WebView attribution = ShadowDialog.getLatestDialog().findViewById(R.id.attribution_webview);
        assertEquals("file:///android_asset/attribution.html", shadowOf(attribution).getLastLoadedUrl());
        // Reads the bundled page itself to check that each library is credited, since the WebView
        // does not render here.
        try (InputStream in = main.getAssets().open("attribution.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String library : new String[]{"AndroidX", "Volley", "AppAuth", "OkHttp", "Gson", "RxJava"}) {
                assertTrue(library, page.contains(library));
            }
        }
        // closed with back, it stays closed when the user leaves the app and comes back
        ShadowDialog.getLatestDialog().onBackPressed();
        AppHost.idle();
        // Steps the activity through leaving and returning. The closed dialog must not come back
        // on resume.
        session.main.pause().stop().restart().resume();
        AppHost.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void accountShowsTheUserTouchIdAndSignsOut() throws Exception {
        Session.aqmData();
        Session session = aqm();
        MainActivity main = settings(session);
        Session.click(main, R.id.account_txtview);
        List<String> screen = AppHost.screenText(main);
        assertTrue(screen.toString(), screen.contains(Session.USER));
        // Both the platform shown here and the touch id card below come from the AQM sign-in.
        assertTrue(screen.contains(PreferenceManager.getInstance().getEnvironmentInfo().getPlatform()));
        assertTrue(main.findViewById(R.id.touch_id_card).isShown());
        // Turning touch id on stores the preference and keeps the session authorized.
        Session.click(main, R.id.enable_touchid_switch);
        assertTrue(PreferenceManager.getInstance().useBiometrics());
        assertTrue(AuthStateManager.getInstance(main).getCurrent().isAuthorized());

        // Signing out clears authorization and the logged-in flag, so the next activity started is
        // the welcome flow.
        Session.click(main, R.id.sign_out_card);
        assertFalse(AuthStateManager.getInstance(main).getCurrent().isAuthorized());
        assertFalse(CDIEngageApplication.getHasLoggedIn());
        assertTrue(session.startWelcome() instanceof WelcomeSlideActivity);
    }

    @Test
    public void touchIdCardHiddenWithoutFingerprintSupport() throws Exception {
        MainActivity main = settings(Session.demo());
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // The biometric manager was told it cannot authenticate before the account page opened, so
        // the card is hidden.
        Session.click(main, R.id.account_txtview);
        assertTrue(AppHost.screenText(main).contains("DEMO_USER"));
        assertFalse(main.findViewById(R.id.touch_id_card).isShown());
    }

    @Test
    public void advancedShowsTheServerAndResetClearsEverything() throws Exception {
        Session.aqmData();
        Session session = aqm();
        MainActivity main = settings(session);
        Session.click(main, R.id.advanced_txt_view);
        List<String> screen = AppHost.screenText(main);
        assertTrue(screen.toString(), screen.contains(PreferenceManager.getInstance().getEnvironmentInfo().getPlatform()));
        // The advanced page lists the platform and the AQM service host that the sign-in used.
        assertTrue(screen.contains("aqm-rd.service.example"));

        Session.click(main, R.id.reset_app_env_button);
        // Confirms the reset in its dialog. Afterwards the profile, the environment and the
        // authorization are all gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_btn_layout).performClick();
        AppHost.idle();
        assertNull(PreferenceManager.getInstance().getSavedUserProfile());
        assertNull(PreferenceManager.getInstance().getEnvironmentInfo());
        assertFalse(AuthStateManager.getInstance(main).getCurrent().isAuthorized());
        assertTrue(session.startWelcome() instanceof WelcomeSlideActivity);
    }
}
