/*
 * Tests the hospital picker used during welcome. GetIdentityProvidersRequest returns the providers
 * given to SsoAssistantService, and IDPSelectionFragment, added to a WelcomeSlideActivity by
 * openPicker, loads their icons, filters them by the search box and moves the welcome pager on
 * when one is tapped. Icon loading is measured by counting server requests whose body names
 * GetIdentityProviderIcon. The fields hold the activity, fragment and list from the latest
 * openPicker call, so the other helpers only work after it.
 */
package com.talmezo.cdiengage.gui;

import android.app.Dialog;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.CollaborateSignIn;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.beans.IdentityProvider;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.services.MHA_Services.GetIdentityProvidersRequest;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.SsoAssistantService;
import com.talmezo.cdiengage.standin.StandinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class HospitalPickerTest {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private WelcomeSlideActivity welcome;
    private IDPSelectionFragment picker;
    private RecyclerView list;

    /**
     * commitNow adds the fragment at once, so its view exists before the list is looked up and
     * loadIdpWithIcons is called.
     */
    private void openPicker(List<IdentityProvider> providers) throws Exception {
        welcome = (WelcomeSlideActivity) Session.launch().startWelcome();
        picker = new IDPSelectionFragment();
        welcome.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        list = welcome.findViewById(R.id.idp_recyclerView);
        picker.loadIdpWithIcons(providers);
    }

    private void search(String text) {
        ((SearchView) welcome.findViewById(R.id.searchView)).setQuery(text, false);
        AppHost.idle();
    }

    /**
     * Counts, over the whole test, every request the server logged whose body contains
     * GetIdentityProviderIcon.
     */
    private static long iconRequests() {
        return StandinServer.get().requests().stream().filter(r -> r.body.contains("GetIdentityProviderIcon")).count();
    }

    @Test
    public void providerListGivesTheHospitalsTheAssistantLists() {
        SsoAssistantService.addProvider("St Mercy Hospital", "https://idp.mercy.example/", "ADFS", null, PNG);
        SsoAssistantService.addProvider("Lakeside Clinic", "https://idp.lakeside.example/", "SAML",
                "https://idp.lakeside.example/username", null);

        // Providers come back in the order they were added. For the second, getIdpURI returns the
        // username URI given as its fourth argument rather than its base URI.
        List<IdentityProvider> providers = new GetIdentityProvidersRequest().GetIdpProviderList();

        assertEquals(2, providers.size());
        assertEquals("St Mercy Hospital", providers.get(0).getProviderName());
        assertEquals("https://idp.mercy.example/", providers.get(0).getIdpURI());
        assertEquals("ADFS", providers.get(0).getType());
        assertEquals("https://idp.lakeside.example/username", providers.get(1).getIdpURI());
    }

    @Test
    public void pickerListsTheIconsFiltersThemAndAPickMovesTheWelcomeFlowOn() throws Exception {
        CollaborateSignIn.saveEnvironment();
        SsoAssistantService.addProvider("St Mercy Hospital", "https://idp.mercy.example/", "ADFS", null, PNG);
        SsoAssistantService.addProvider("Lakeside Clinic", "https://idp.lakeside.example/", "ADFS", null, PNG);
        openPicker(new GetIdentityProvidersRequest().GetIdpProviderList());
        AppHost.waitFor("the icons", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, iconRequests());

        search("Lake");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(AppHost.screenText(welcome).contains("Sign In"));
        // Measuring and laying out at 400 by 400 gives the RecyclerView child views; getChildAt(0)
        // needs that to find the row to tap.
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        list.getChildAt(0).findViewById(R.id.idp_icon).performClick();
        AppHost.idle();
        assertTrue(AppHost.screenText(welcome).contains("Sign In"));
        // The tap reveals Sign In and moves the pager off its first page.
        assertNotEquals(0, ((CustomViewPager) welcome.findViewById(R.id.pager)).getCurrentItem());

        // Reloading with an empty list still shows two items and makes no new icon request, so the
        // fragment keeps the providers and icons it already loaded.
        picker.loadIdpWithIcons(new ArrayList<>());
        AppHost.waitFor("the cached icons", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, iconRequests());
    }

    @Test
    public void turningTheScreenWhileTheIconsLoadClosesTheLoadingDialog() throws Exception {
        SsoAssistantService.addProvider("St Mercy Hospital", "https://idp.mercy.example/", "ADFS", null, PNG);
        // The paused executor holds the icon task until runAll, so the loading dialog is still up
        // when the activity is recreated.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        openPicker(new GetIdentityProvidersRequest().GetIdpProviderList());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        welcome.recreate();
        AppHost.idle();
        assertFalse(loading.isShowing());
        // the icons then come for the screen that is gone
        loader.runAll();
        AppHost.idle();
        assertEquals(1, iconRequests());
    }

    @Test
    public void hospitalsWithoutAnIconOrUnknownAreLeftOutAndNoMatchOffersHelp() throws Exception {
        SsoAssistantService.addProvider("St Mercy Hospital", "https://idp.mercy.example/", "ADFS", null, PNG);
        SsoAssistantService.addProvider("Lakeside Clinic", "https://idp.lakeside.example/", "ADFS", null, null);
        // Closed Hospital is added only to this list, so SsoAssistantService has no entry for it.
        // With Lakeside given null for the last argument, all three get icon requests but only the
        // first hospital is listed.
        List<IdentityProvider> providers = new ArrayList<>(new GetIdentityProvidersRequest().GetIdpProviderList());
        providers.add(new IdentityProvider("Closed Hospital", "https://idp.closed.example/", "ADFS", null));
        openPicker(providers);
        AppHost.waitFor("the icons", () -> iconRequests() == 3 && list.getAdapter().getItemCount() == 1);
        View help = welcome.findViewById(R.id.hosp_not_found_layout);

        // Searching for a hospital that was left out gives no rows and shows the help layout.
        search("Lakeside");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, help.getVisibility());

        Session.click(welcome, R.id.find_hospital_help_action_textview);
        HelpFacilityFindActivity helpPage = (HelpFacilityFindActivity) AppHost.startNext(welcome).get();
        Session.click(helpPage, R.id.help_facility_find_ok_button);
        // Coming back from the help page clears the search, hides the help layout and lists the
        // one shown hospital again.
        AppHost.returnResult(helpPage, welcome);
        assertEquals("", ((SearchView) welcome.findViewById(R.id.searchView)).getQuery().toString());
        assertEquals(View.GONE, help.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
