/*
 * Checks the evidence tab of the query detail page. Two demo queries are loaded into the AQM query
 * service, and an evidence sheet is attached to one of them. Each query is then opened from the
 * active list. The tab strip shows only for the query that has evidence, and the sheet renders as
 * headings and document texts. Going back and opening the other query shows that query's own
 * detail, without the tabs.
 */
package com.talmezo.cdiengage.gui;

import com.google.android.material.tabs.TabLayout;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.AqmQueryService;
import com.talmezo.cdiengage.standin.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.talmezo.cdiengage.gui.QueryScreen.awaitRows;
import static com.talmezo.cdiengage.gui.QueryScreen.entries;
import static com.talmezo.cdiengage.gui.QueryScreen.find;
import static com.talmezo.cdiengage.gui.QueryScreen.open;
import static com.talmezo.cdiengage.gui.QueryScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@Config(qualifiers = "h1200dp")
public class QueryEvidenceTest {

    /**
     * Written with single quotes, which the replace at the end turns into JSON double quotes. Only
     * Sepsis - SIRS criteria is unsatisfied; Lactate is satisfied and has empty parts. Temperature
     * has one document with two entries, of which only e1 is bound. Chills has an empty showList.
     * The two document dates differ only in whether a time of day follows the day.
     */
    private static final String SHEET = ("{'evidenceSheetViewData': {'orderedRequirements': ["
            + "{'requirementName': 'Sepsis - SIRS criteria', 'satisfied': false}, {'requirementName': 'Lactate', 'satisfied': true}],"
            + " 'requirementParts': {'Lactate': {'condition': {}, 'requirement': {}}, 'Sepsis - SIRS criteria': {"
            + "'condition': {'Temperature': {'showList': [{'title': 'Vital signs', 'physicianName': 'Dr. Reyes',"
            + " 'documentDate': {'timeValue': '20240501083000.00'}, 'bindings': {'bindingEntryIds': ['e1'],"
            + " 'entries': [{'entryId': 'e1', 'content': 'Temp 39.2 C'}, {'entryId': 'e2', 'content': 'Resting'}]}}]},"
            + " 'Chills': {'showList': []}},"
            + "'requirement': {'Heart rate': {'showList': [{'title': 'SIRS heart rate', 'worktype': 'Progress note',"
            + " 'physicianName': 'Dr. Reyes', 'sectionTitle': 'Vitals', 'documentDate': {'timeValue': '20240501'},"
            + " 'bindings': {'bindingEntryIds': [], 'entries': [{'entryId': 'e3', 'content': 'HR 118'}]}}]}}}}}}").replace('\'', '"');

    @Test
    public void evidencePageShowsTheUnsatisfiedRequirements() throws Exception {
        Session.aqmData();
        AqmQueryService.load(Session.TENANT, entries("Q-1001", "Q-1002"));
        // The tab checks below show that this sheet belongs to the sepsis query and that heart
        // failure has none.
        AqmQueryService.evidence(Session.TENANT, "ACCT-550101", "1.2.3.4.5.6.7", "EV-7001", SHEET);
        MainActivity main = Session.aqm().activity();
        awaitRows(main, "Heart failure type", "Sepsis clarification");
        TabLayout tabs = main.findViewById(R.id.detail_tabs);

        open(main, "Heart failure type");
        assertFalse(tabs.isShown());
        main.onBackPressed();

        open(main, "Sepsis clarification");
        assertTrue(tabs.isShown());
        // Clicks the second tab. The sheet arrives afterwards, so the next line polls for its
        // first heading.
        tabs.getTabAt(1).view.performClick();
        AppHost.waitFor("the evidence sheet", () -> find(main, "Sepsis - SIRS criteria") != null);
        // The expected texts show that the satisfied Lactate requirement and the empty Chills
        // condition add nothing. Each document collapses into one multi-line text, and both
        // entries of the Temperature document appear, not just the bound one.
        assertEquals(List.of("Sepsis - SIRS criteria", "Conditions", "Temperature", "Vital signs\nDr. Reyes, 05/01/2024\nTemp 39.2 C\nResting",
                "Requirements", "Heart rate: SIRS heart rate", "Vitals\nProgress note\nDr. Reyes, 05/01/2024\nHR 118"),
                texts(main.findViewById(R.id.evidence_container)));

        // Reopening heart failure after viewing the sepsis evidence checks that the tabs and the
        // detail list reflect this query rather than the last one.
        main.onBackPressed();
        open(main, "Heart failure type");
        assertFalse(tabs.isShown());
        assertEquals("Heart failure type", texts(main.findViewById(R.id.query_detail_list)).get(0));
    }
}
