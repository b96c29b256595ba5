/*
 * Tests how a query is answered in MainActivity: it is opened in the paging view, an option is
 * chosen, a note is given when asked for, and the answer is sent. A sent query leaves the list at
 * once, but its answer reaches AqmQueryService only after the undo time, which afterUndoTime lets
 * pass. Undo within that time brings the query back and sends nothing. Demo sessions never send.
 * When the services refuse an answer because the session has ended, the user is signed out.
 */
package com.talmezo.cdiengage.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.AqmQueryService;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.StandinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static com.talmezo.cdiengage.gui.QueryScreen.awaitRows;
import static com.talmezo.cdiengage.gui.QueryScreen.detail;
import static com.talmezo.cdiengage.gui.QueryScreen.entries;
import static com.talmezo.cdiengage.gui.QueryScreen.find;
import static com.talmezo.cdiengage.gui.QueryScreen.open;
import static com.talmezo.cdiengage.gui.QueryScreen.requests;
import static com.talmezo.cdiengage.gui.QueryScreen.send;
import static com.talmezo.cdiengage.gui.QueryScreen.tap;
import static com.talmezo.cdiengage.gui.QueryScreen.texts;
import static com.talmezo.cdiengage.gui.QueryScreen.userResponse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(qualifiers = "h1200dp")
public class QueryAnswerTest {

    /**
     * Loads the named entries for Session.TENANT before signing in, then waits for one row per id.
     * The arguments are entry ids such as Q-1001, not titles.
     */
    private static MainActivity signIn(String... ids) throws Exception {
        Session.aqmData();
        AqmQueryService.load(Session.TENANT, entries(ids));
        MainActivity main = Session.aqm().activity();
        AppHost.waitFor("the list", () -> QueryScreen.rows(main).size() == ids.length);
        return main;
    }

    /**
     * Lets the undo time pass and returns the bodies of the answers the service received.
     */
    private static List<AqmQueryService.Answer> afterUndoTime(int answers) {
        // Four seconds of main-looper time pass before polling. The service's answers build up
        // across calls, so the count is a running total: the second call in
        // notesAreAskedForAndSent asks for 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppHost.waitFor(answers + " answers", () -> AqmQueryService.answers().size() == answers);
        return AqmQueryService.answers();
    }

    /**
     * Checks that the positive button is disabled while the note is empty, then enters the text
     * and confirms. The dialog is returned so its label can still be read after it closes.
     */
    private static AlertDialog note(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.editText_reject_note)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return dialog;
    }

    private static String label(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textView_reject_note_label)).getText().toString();
    }

    @Test
    public void queryPageShowsTheQuery() throws Exception {
        MainActivity main = Session.demo().activity();
        awaitRows(main, "Heart failure type", "Sepsis clarification", "Anemia specificity");
        open(main, "Sepsis clarification");
        assertTrue(main.isPagingViewVisible());
        List<String> page = texts(main.findViewById(R.id.query_detail_list));
        // The second text is the patient's name with an age matched by \d+, so any number of years
        // passes.
        assertTrue(page.get(1).matches("Lind, Mara \\(\\d+ y/o\\)"));
        assertEquals(List.of("Sepsis clarification", "MRN:", "MRN-300101"), List.of(page.get(0), page.get(2), page.get(3)));
        assertTrue(page.contains("Sent by Hale Jordan"));
        // The options are found by the first one's text, and the check runs from the text just
        // before it to the end of the page, so any extra line after the options makes it fail.
        int options = page.indexOf("Sepsis present on admission");
        assertEquals(List.of("Based on the findings below, please document whether the patient has sepsis and, if so, its source.",
                "Sepsis present on admission", "Sepsis ruled out", "Sepsis due to a known organism",
                "Other diagnosis (please specify)", "Other", "Evidence",
                " Lactate  4.1 mmol/L on 05/01. Temperature 39.2 C, heart rate 118. Blood cultures pending.",
                "This query is not part of the permanent medical record. Please answer it based on your own clinical judgment."),
                page.subList(options - 1, page.size()));
        // Nothing is chosen yet, so Send is hidden.
        assertFalse(detail(main).isSendMenuVisible());

        TabLayout tabs = main.findViewById(R.id.detail_tabs);
        tabs.getTabAt(1).view.performClick();
        AppHost.idle();
        assertNotNull(find(main, main.getString(R.string.evidence_demo_mode)));

        // The page lays out in columns when its arguments ask for them.
        Bundle columns = new Bundle(detail(main).getArguments());
        columns.putInt("column-count", 2);
        PhysQueryDetailFragment inColumns = new PhysQueryDetailFragment();
        inColumns.setArguments(columns);
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_container, inColumns).commitNow();
        assertTrue(inColumns.isResumed());
    }

    @Test
    public void answerIsSentWhenTheUndoTimeEnds() throws Exception {
        MainActivity main = signIn("Q-1001", "Q-1002");
        open(main, "Sepsis clarification");
        tap(main, "Sepsis ruled out");
        send(main);
        awaitRows(main, "Heart failure type");
        assertFalse(main.isPagingViewVisible());
        assertNotNull(find(main, "Successfully signed document for Lind, Mara"));
        // Even after AppHost.pause(1000), no answer has been PUT, so the answer is still held.
        AppHost.pause(1000);
        assertEquals(0, requests("PUT", "response"));

        AqmQueryService.Answer answer = afterUndoTime(1).get(0);
        assertEquals("Q-1001", answer.queryId);
        // Status=1 marks a chosen option here, while a dismissal sends Status=2. The option's id
        // is sent as Id (101 here, 103 for the organism option), and the heart-failure "Other
        // type" answer carries no Id.
        assertEquals(List.of("Final=true", "Status=1", "Id=101", "ResponseText=Sepsis ruled out"), userResponse(answer.body));
    }

    @Test
    public void notesAreAskedForAndSent() throws Exception {
        MainActivity main = signIn("Q-1001", "Q-1002");
        open(main, "Sepsis clarification");
        tap(main, "Sepsis due to a known organism");
        // An option that needs a note opens the note dialog first, and Send stays hidden until the
        // note is given. The dialog's label is the option's follow-up question.
        assertFalse(detail(main).isSendMenuVisible());
        assertEquals("Which organism?", label(note("E. coli")));
        send(main);
        afterUndoTime(1);

        open(main, "Heart failure type");
        tap(main, "Other type (please specify)");
        // The note is typed with spaces around it. It is sent trimmed as the ResponseText,
        // "Ischemic", instead of the option's own text.
        note(" Ischemic ");
        send(main);
        List<AqmQueryService.Answer> answers = afterUndoTime(2);
        assertEquals(List.of("Final=true", "Status=1", "Id=103", "ResponseText=Sepsis due to a known organism",
                "SubquestionResponse=E. coli"), userResponse(answers.get(0).body));
        assertEquals("Q-1002", answers.get(1).queryId);
        assertEquals(List.of("Final=true", "Status=1", "ResponseText=Ischemic"), userResponse(answers.get(1).body));
    }

    @Test
    public void otherDismissesWithAReason() throws Exception {
        MainActivity main = signIn("Q-1001");
        open(main, "Sepsis clarification");
        tap(main, "Other");
        // The sheet is found by the tag bottom_frag_tag. Choosing a reason closes it and opens a
        // note dialog labelled with that reason; the note text is then sent as DismissReason with
        // Status=2.
        DismissOptionBottomFragment sheet = (DismissOptionBottomFragment) main.getSupportFragmentManager().findFragmentByTag("bottom_frag_tag");
        View reasons = sheet.requireView();
        assertEquals(List.of("Clinically unable to determine", "Disagree - not applicable", "Condition already documented",
                "Refer to clinical documentation specialist"), texts(reasons));
        tap(reasons, "Clinically unable to determine");
        assertFalse(sheet.isAdded());
        assertEquals("Clinically unable to determine", label(note("Cultures pending")));
        assertNotNull(find(main, "Cultures pending"));
        send(main);
        assertEquals(List.of("DismissReason=Cultures pending", "Final=true", "Status=2"), userResponse(afterUndoTime(1).get(0).body));
    }

    @Test
    public void anAnswerRefusedForAnEndedSessionReturnsToTheWelcomePage() throws Exception {
        MainActivity main = signIn("Q-1001");
        open(main, "Sepsis clarification");
        tap(main, "Sepsis ruled out");
        send(main);
        // The services forget the session, so the answer is refused with 401.
        StandinServer.get().reset();
        // Once the undo time has passed the answer is sent and refused. The wait ends when
        // getHasLoggedIn turns false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppHost.waitFor("the sign-out", () -> !CDIEngageApplication.getHasLoggedIn());
    }

    @Test
    public void undoBringsTheQueryBackAndSendsNothing() throws Exception {
        MainActivity main = signIn("Q-1001");
        open(main, "Sepsis clarification");
        tap(main, "Sepsis ruled out");
        send(main);
        // awaitRows with no titles waits for the list to become empty.
        awaitRows(main);
        tap(main, "Undo");
        awaitRows(main, "Sepsis clarification");
        assertTrue(main.isPagingViewVisible());
        // Well past the undo time, plus a further pause, no answer has been PUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppHost.pause(1000);
        assertEquals(0, requests("PUT", "response"));
    }

    @Test
    public void demoAnswerLeavesTheListAndIsNotSent() throws Exception {
        MainActivity main = Session.demo().activity();
        awaitRows(main, "Heart failure type", "Sepsis clarification", "Anemia specificity");
        open(main, "Heart failure type");
        tap(main, "Chronic diastolic heart failure");
        send(main);
        awaitRows(main, "Sepsis clarification", "Anemia specificity");
        // Both rows show their admit dates, whichever row a reused holder showed before.
        assertEquals(2, Collections.frequency(AppHost.screenText(main), "Admitted:"));
        // Two minutes of looper time, far past the undo time, still leave the demo list at two
        // rows with no PUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        AppHost.pause(1000);
        assertEquals(List.of("Sepsis clarification", "Anemia specificity"), QueryScreen.rows(main));
        assertEquals(0, requests("PUT", "response"));
    }
}
