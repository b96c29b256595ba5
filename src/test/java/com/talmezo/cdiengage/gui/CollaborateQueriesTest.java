/*
 * Runs the Collaborate query screens end to end. signedInWithQueries loads each entry of the
 * aqm_queries resource into CollaborateQueryService, signs in through CollaborateSignIn and waits
 * until the list shows. answer() drives the UI by visible text to open a query, pick an option and
 * send it. The tests check the requests StandinServer recorded for loading and answering, a token
 * refresh before a retried answer, several loads and answers in flight at once on the signed-in
 * token, and sign-out once the services have forgotten the session. calls(from) returns the
 * requests recorded after a mark, so one step's calls can be compared on their own.
 */
package com.talmezo.cdiengage.gui;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.CollaborateSignIn;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.CustomResponse;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.services.GetQueriesRequest;
import com.talmezo.cdiengage.services.ResolveQueryRequest;
import com.talmezo.cdiengage.services.WebserviceRequestCompleted;
import com.talmezo.cdiengage.standin.CollaborateQueryService;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.StandinServer;
import com.talmezo.cdiengage.standin.UaaService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class CollaborateQueriesTest {
    /**
     * The signed-in physician's resource base: queries are read from PHYSICIAN + "queries" and
     * answers are posted under PHYSICIAN + "query/".
     */
    private static final String PHYSICIAN = "https://collab.service.example/collaborate/services/collaborate/rest/physician/"
            + CollaborateSignIn.OID + "/" + CollaborateSignIn.ID + "/";

    private static MainActivity signedInWithQueries() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.aqm_queries)) {
            // The resource is a JSON object whose entry array holds one query per element, and
            // each one is added for the signed-in provider.
            JSONArray entries = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("entry");
            for (int i = 0; i < entries.length(); i++) {
                CollaborateQueryService.addQuery(CollaborateSignIn.OID, CollaborateSignIn.ID, entries.getJSONObject(i).toString());
            }
        }
        MainActivity main = CollaborateSignIn.signedIn();
        // frame() runs the main looper for 20 ms on each poll, so the list gets drawn between
        // checks of the screen text.
        AppHost.waitFor("the queries", () -> frame() && AppHost.screenText(main).contains("Sepsis clarification"));
        return main;
    }

    private static boolean frame() {
        // Advances main looper time by 20 ms and runs whatever falls due; it always returns true
        // so it can lead a && condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; returns the
     * first match in child order, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(Activity activity, String text) {
        frame();
        View view = find(activity.getWindow().getDecorView(), text);
        // The label usually sits inside a clickable row, so the loop climbs to the nearest
        // clickable ancestor; a text that is not found leaves view null and the tap throws.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        frame();
    }

    /** Opens the query, picks the option, sends it and lets the undo offer pass. */
    private static void answer(MainActivity main, String query, String option) {
        tap(main, query);
        tap(main, option);
        shadowOf(main).clickMenuItem(R.id.action_send_query);
        // The wait is main looper time, not wall time, so the test does not really sleep four
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private static List<String> calls(int from) {
        List<String> calls = StandinServer.get().requests().stream().map(Object::toString).collect(Collectors.toList());
        // Builds a new list on each call, so requests recorded later do not change a result
        // already taken.
        return calls.subList(from, calls.size());
    }

    @Test
    public void activeQueriesLoadAndASignedAnswerIsRecorded() throws Exception {
        MainActivity main = signedInWithQueries();
        assertTrue(calls(0).contains("GET " + PHYSICIAN + "queries"));

        answer(main, "Sepsis clarification", "Sepsis ruled out");

        AppHost.waitFor("the answer", () -> CollaborateQueryService.answers().size() == 1);
        CollaborateQueryService.Answer answer = CollaborateQueryService.answers().get(0);
        assertEquals("Q-1001", answer.queryId);
        // responseId is the chosen option's id as the service received it, boxed so it compares
        // with an Integer.
        assertEquals(Integer.valueOf(101), answer.responseId);
        assertEquals("Sepsis ruled out", answer.responseText);
        assertTrue(calls(0).contains("POST " + PHYSICIAN + "query/"));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnTheRetryAndEveryAnswerOfTheSessionGoesOut() throws Exception {
        MainActivity main = signedInWithQueries();
        answer(main, "Sepsis clarification", "Sepsis ruled out");
        AppHost.waitFor("the first answer", () -> CollaborateQueryService.answers().size() == 1);
        // Access tokens now fail, so the next answer is refused once, a refresh_token grant
        // follows, and the answer is posted again.
        UaaService.expireAccessTokens();
        // Requests made before this mark are left out of the comparison below.
        int mark = StandinServer.get().requests().size();

        answer(main, "Heart failure type", "Chronic diastolic heart failure");
        AppHost.waitFor("the second answer", () -> CollaborateQueryService.answers().size() == 2);
        assertEquals(List.of("POST " + PHYSICIAN + "query/",
                "POST https://collab.service.example/uaa/oauth/token?grant_type=refresh_token",
                "POST " + PHYSICIAN + "query/"), calls(mark));

        answer(main, "Anemia specificity", "Iron deficiency anemia");
        AppHost.waitFor("the third answer", () -> CollaborateQueryService.answers().size() == 3);
        // The answer after the refresh is also accepted, with its own option id of 122.
        assertEquals(Integer.valueOf(122), CollaborateQueryService.answers().get(2).responseId);
    }

    @Test
    public void loadsAndAnswersInFlightTogetherAllGoOutWithTheSignedInToken() throws Exception {
        signedInWithQueries();
        int mark = StandinServer.get().requests().size();
        List<Object> heard = new CopyOnWriteArrayList<>();
        WebserviceRequestCompleted listener = new WebserviceRequestCompleted() {
            @Override
            public void onRequestCompleted(JSONObject response) {
                // Outcomes are tagged by whether the response holds a ResolveQueryResponse, and
                // failures are kept as the error itself so they stand out in the sorted list.
                heard.add(response.has("ResolveQueryResponse") ? "answered" : "loaded");
            }

            @Override
            public void onRequestFailed(VolleyError error) {
                heard.add(error);
            }
        };
        LoginUser user = PreferenceManager.getInstance().getSavedUserProfile();
        // The main thread, which hears the outcomes, waits until all requests have gone out.
        for (String id : List.of("Q-1001", "Q-1002", "Q-1003")) {
            GetQueriesRequest.getQueries(listener, user);
            // Answers the first entry of each query with a fixed "Noted" response.
            ResolveQueryRequest.resolveQuery(listener, new Query(new JSONObject(QueryScreen.entries(id)[0])), user,
                    new ResolvedState(-1, false, null, new CustomResponse(0, "Noted", 1, 0, null, null), null, null));
            Thread.sleep(500);
        }
        AppHost.waitFor("the outcomes", () -> heard.size() >= 6);
        // A further pause lets any extra outcome arrive, so more than six also fails the
        // comparison.
        AppHost.pause(500);
        // Sorting removes arrival order: the expected list is three answered followed by three
        // loaded, in alphabetical order.
        assertEquals(List.of("answered", "answered", "answered", "loaded", "loaded", "loaded"),
                heard.stream().map(Object::toString).sorted().collect(Collectors.toList()));
        // No refresh grant among these calls means every request went out with the signed-in
        // token.
        assertFalse(calls(mark).toString().contains("refresh_token"));
    }

    @Test
    public void anAnswerRefusedForAnEndedSessionReturnsToTheWelcomePage() throws Exception {
        MainActivity main = signedInWithQueries();
        // The services forget the session and its tokens.
        StandinServer.get().reset();
        answer(main, "Sepsis clarification", "Sepsis ruled out");
        // Waits until the refused answer has signed the app out.
        AppHost.waitFor("the sign-out", () -> !CDIEngageApplication.getHasLoggedIn());
    }
}
