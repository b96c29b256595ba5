package com.talmezo.cdiengage.gui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.AqmQueryService;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.StandinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static com.talmezo.cdiengage.gui.QueryScreen.awaitRows;
import static com.talmezo.cdiengage.gui.QueryScreen.entries;
import static com.talmezo.cdiengage.gui.QueryScreen.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(qualifiers = "h1200dp")
public class QueryListTest {

    private static int badge(MainActivity activity) {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        return navigation.getBadge(R.id.navigation_active).isVisible() ? navigation.getBadge(R.id.navigation_active).getNumber() : 0;
    }

    @Test
    public void activeQueriesComeFromTheQueryService() throws Exception {
        Session.aqmData();
        AqmQueryService.load(Session.TENANT, entries());
        MainActivity main = Session.aqm().activity();
        awaitRows(main, "Heart failure type", "Sepsis clarification", "Anemia specificity");
        List<String> screen = AppHost.screenText(main);
        assertTrue(screen.containsAll(List.of("Okafor, Ben", "Lind, Mara", "MRN-300102", "MRN-300101")));
        assertFalse(screen.contains("V-880101"));
        assertEquals(3, badge(main));

        PreferenceManager.getInstance().setShowVisitPreference(true);
        main.setShowHideVisitChanged(true);
        AppHost.idle();
        screen = AppHost.screenText(main);
        assertTrue(screen.contains("V-880101"));
        assertFalse(screen.contains("MRN-300101"));
    }

    @Test
    public void noQueriesShowThePlaceholder() throws Exception {
        Session.aqmData();
        MainActivity main = Session.aqm().activity();
        String none = main.getString(R.string.no_query_to_show);
        AppHost.waitFor("the placeholder", () -> QueryScreen.find(main.getWindow().getDecorView(), none) != null);
        assertTrue(main.findViewById(R.id.all_set_image).isShown());
        assertEquals(0, badge(main));
    }

    @Test
    public void pullAndTimerReload() throws Exception {
        Session.aqmData();
        AqmQueryService.load(Session.TENANT, entries("Q-1001"));
        MainActivity main = Session.aqm().activity();
        awaitRows(main, "Sepsis clarification");

        AqmQueryService.load(Session.TENANT, entries("Q-1002"));
        long loads = requests("GET", "queries");
        QueryScreen.pull(main);
        awaitRows(main, "Heart failure type", "Sepsis clarification");
        assertEquals(loads + 1, requests("GET", "queries"));

        AqmQueryService.load(Session.TENANT, entries("Q-1003"));
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMinutes(PreferenceManager.getInstance().getTimeOutPreference()));
        awaitRows(main, "Heart failure type", "Sepsis clarification", "Anemia specificity");
    }

    @Test
    public void refusedLoadReturnsToTheWelcomePage() throws Exception {
        Session.aqmData();
        AqmQueryService.load(Session.TENANT, entries("Q-1001"));
        Session session = Session.aqm();
        awaitRows(session.activity(), "Sepsis clarification");
        StandinServer.get().reset();
        QueryScreen.pull(session.activity());
        AppHost.waitFor("the sign-out", () -> !CDIEngageApplication.getHasLoggedIn());
        assertTrue(session.startWelcome() instanceof WelcomeSlideActivity);
    }
}
