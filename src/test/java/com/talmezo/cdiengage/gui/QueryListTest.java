/*
 * Tests the active query list fed by the AQM query service, and the parsing behind it. Covered are
 * the row labels, the navigation badge count, the visit-id preference, the empty placeholder,
 * reloads by pull and by timer, sign-out after a 401, and which bundle entries the list keeps.
 * Most tests load demo entries through QueryScreen.entries, start an AQM session and wait for the
 * rows before asserting. The last two tests call the parser directly, with no server.
 */
package com.talmezo.cdiengage.gui;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.AqmQueryService;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.StandinServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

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

    /**
     * Counts what the active tab's badge shows. It returns 0 when the badge is hidden, so an empty
     * list reads the same as no badge.
     */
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
        // Ages are masked because the "N y/o" text depends on the day the test runs.
        screen.replaceAll(text -> text.matches("\\d+ y/o") ? "age" : text);
        // Only the first two rows, eight texts each, are compared. Each row pairs the MRN with an
        // Admitted or Discharged label, and no visit id is shown yet.
        assertEquals(List.of("Heart failure type", "Okafor, Ben", "age", "MRN:", "MRN-300102", "Discharged:", "05/02/2024", "View",
                "Sepsis clarification", "Lind, Mara", "age", "MRN:", "MRN-300101", "Admitted:", "05/01/2024", "View"), screen.subList(0, 16));
        assertFalse(screen.contains("V-880101"));
        assertEquals(3, badge(main));

        // Sets both the stored preference and the activity's changed flag, the way the settings
        // screen does. After idling, the rows show the visit id in place of the MRN.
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

        // A null update is accepted and keeps the placeholder on screen.
        main.updateActiveQueryFragment(null);
        AppHost.idle();
        assertTrue(main.findViewById(R.id.all_set_image).isShown());
    }

    @Test
    public void pullAndTimerReload() throws Exception {
        Session.aqmData();
        AqmQueryService.load(Session.TENANT, entries("Q-1001"));
        MainActivity main = Session.aqm().activity();
        awaitRows(main, "Sepsis clarification");

        // The service now also holds Q-1002, as the two rows awaited below show. The request count
        // is taken before the pull, so the pull can be shown to cost exactly one GET of queries.
        AqmQueryService.load(Session.TENANT, entries("Q-1002"));
        long loads = requests("GET", "queries");
        QueryScreen.pull(main);
        awaitRows(main, "Heart failure type", "Sepsis clarification");
        assertEquals(loads + 1, requests("GET", "queries"));

        AqmQueryService.load(Session.TENANT, entries("Q-1003"));
        // Idling the main looper for the stored refresh interval, in minutes, fires the timed
        // reload, which picks up Q-1003.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMinutes(PreferenceManager.getInstance().getTimeOutPreference()));
        awaitRows(main, "Heart failure type", "Sepsis clarification", "Anemia specificity");
    }

    @Test
    public void unauthorizedLoadReturnsToTheWelcomePage() throws Exception {
        Session.aqmData();
        AqmQueryService.load(Session.TENANT, entries("Q-1001"));
        Session session = Session.aqm();
        awaitRows(session.activity(), "Sepsis clarification");
        // The services forget the session, so the next load is refused with 401.
        StandinServer.get().reset();
        QueryScreen.pull(session.activity());
        AppHost.waitFor("the sign-out", () -> !CDIEngageApplication.getHasLoggedIn());
        assertTrue(session.startWelcome() instanceof WelcomeSlideActivity);
    }

    /**
     * Copies the Q-1002 demo entry and gives it a new id and status. It appends an input and an
     * extension only when they are not null, so the cases below differ only in those fields.
     */
    private static JSONObject entry(String id, String status, String input, String extension) throws Exception {
        JSONObject entry = new JSONObject(entries("Q-1002")[0]);
        JSONObject resource = entry.getJSONObject("resource").put("id", id).put("status", status);
        if (input != null) {
            resource.getJSONArray("input").put(new JSONObject(input));
        }
        if (extension != null) {
            resource.getJSONArray("extension").put(new JSONObject(extension));
        }
        return entry;
    }

    @Test
    public void listKeepsOpenQueriesAssignedToMe() throws Exception {
        MainActivity main = Session.demo().activity();
        // A format string whose %d becomes the unfinalized status value.
        String unfinalized = "{'url': 'http://fhir.talmezo.com/StructureDefinition/UnfinalizedResponse', 'extension': [{'url': 'Status', 'valueInteger': %d}]}";
        // Kept: A with status READY; C, whose assigned-to-me input has valueBoolean true with the
        // code in upper case; and D, completed with unfinalized status 4. Dropped: B, whose input
        // has no value; E, in progress with status 3; and F, a draft.
        JSONArray entries = new JSONArray()
                .put(entry("A", "READY", null, null))
                .put(entry("B", "requested", "{'type': {'coding': [{'code': 'assigned-to-me'}]}}", null))
                .put(entry("C", "requested", "{'type': {'coding': [{'code': 'ASSIGNED-TO-ME'}]}, 'valueBoolean': true}", null))
                .put(entry("D", "completed", null, String.format(unfinalized, 4)))
                .put(entry("E", "in-progress", null, String.format(unfinalized, 3)))
                .put(entry("F", "draft", null, null));
        // The parser is called directly on the demo session's active fragment, with no server
        // involved.
        List<Query> kept = ((PhysQueryFragment) main.getSupportFragmentManager().findFragmentByTag("active"))
                .handleGetQueriesResponse(new JSONObject().put("entry", entries));
        assertEquals(List.of("A", "C", "D"), kept.stream().map(Query::getQueryId).collect(Collectors.toList()));
        // Every kept query is marked active, whatever its source status was.
        assertTrue(kept.stream().allMatch(q -> Query.ACTIVE_QUERY.equals(q.getQueryState())));
    }

    @Test
    public void hyphenatedBirthDatesAndSendersWithoutGivenNamesAreRead() throws Exception {
        JSONObject entry = new JSONObject(entries("Q-1002")[0]);
        JSONArray contained = entry.getJSONObject("resource").getJSONArray("contained");
        // The first contained resource is the sender, which loses its given names. The third is
        // the patient, which gets a hyphenated birth date.
        contained.getJSONObject(0).getJSONArray("name").getJSONObject(0).remove("given");
        contained.getJSONObject(2).put("birthDate", "1971-12-31");
        // The first Query is built from the hyphenated form before the entry is changed to the
        // compact form for the second. Equal ages show that both forms are read alike. The
        // sender's display name falls back to the family name alone.
        Query query = new Query(entry);
        contained.getJSONObject(2).put("birthDate", "19711231");
        assertEquals(new Query(entry).getEncounter().getPatientObj().getAge(), query.getEncounter().getPatientObj().getAge());
        assertEquals("Hale", query.getQuerySender().getAgentDisplayName());
    }
}
