/*
 * Static helpers shared by the query screen tests. They read the raw demo bundle, search the live
 * view tree for shown text, read and tap rows of the active list, reach the detail fragment and
 * its send action, trigger a pull refresh, and count or unpack what the test server recorded. The
 * helpers that act on the screen idle the host afterwards. The wait helpers poll through
 * AppHost.waitFor. Either way, callers can assert straight after a call.
 */
package com.talmezo.cdiengage.gui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.StandinServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The query screens as a user sees and works them, and the demo data as bundle entries.
 */
final class QueryScreen {
    private QueryScreen() {
    }

    /**
     * Bundle entries of the demo data: those with the given ids, or all.
     */
    static String[] entries(String... ids) throws Exception {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string.
        Scanner in = new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.aqm_queries));
        JSONArray all = new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("entry");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            // With no ids every entry is kept. Otherwise the kept entries come out in file order,
            // not in the order of ids, and unknown ids are skipped without error.
            if (ids.length == 0 || List.of(ids).contains(all.getJSONObject(i).getJSONObject("resource").getString("id"))) {
                out.add(all.get(i).toString());
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Searches depth-first, parent before children, and returns the first TextView that is shown
     * and whose text equals text, or null if none does. isShown is false under any hidden
     * ancestor, so a hidden branch never matches.
     */
    static View find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * The texts shown under root, top to bottom.
     */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Empty TextViews and hidden ones add nothing. The order is the tree's pre-order.
        if (root.isShown() && root instanceof TextView && ((TextView) root).length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Fails the test by naming the missing text, rather than with a NullPointerException. It then
     * idles so the click's effects have landed before the caller goes on.
     */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text + " on screen", view);
        view.performClick();
        AppHost.idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /**
     * Reads only the rows the RecyclerView holds as children, meaning those laid out, not every
     * item in its adapter. A hidden list gives an empty result. Every row must carry a
     * query_item_label TextView.
     */
    static List<String> rows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.query_item_label)).getText().toString());
        }
        return names;
    }

    static List<String> rows(Activity activity) {
        return rows(activity, R.id.active_query_list);
    }

    /**
     * Polls until the rows equal names exactly and in order, so any extra or missing row keeps it
     * waiting.
     */
    static void awaitRows(Activity activity, String... names) {
        AppHost.waitFor("rows " + List.of(names), () -> rows(activity).equals(List.of(names)));
    }

    /**
     * Taps View on the active row of the named query.
     */
    static void open(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.active_query_list);
        // Compares each label exactly, among laid-out rows only, and fails if no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.query_item_label)).getText())) {
                row.findViewById(R.id.view_query_button).performClick();
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static PhysQueryDetailFragment detail(MainActivity activity) {
        // Returns the first detail fragment the manager holds, and fails when the query page is
        // not open.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhysQueryDetailFragment) {
                return (PhysQueryDetailFragment) fragment;
            }
        }
        throw new AssertionError("no query page");
    }

    static void send(MainActivity activity) {
        // Fails before clicking if the menu does not offer send, since the shadow would click a
        // hidden item anyway.
        assertTrue("send is not offered", detail(activity).isSendMenuVisible());
        shadowOf(activity).clickMenuItem(R.id.action_send_query);
        AppHost.idle();
    }

    /**
     * Pulls the list down, as a user does to refresh it: the layout calls its listener as the
     * spinner's animation ends on a drawn frame, which the host does not draw.
     */
    static void pull(Activity activity) {
        // The listener field is read by reflection and called directly.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppHost.idle();
    }

    static long requests(String method, String path) {
        // Counts recorded requests with this method whose path starts with the provider API prefix
        // plus path, so query strings and sub-paths count too. For example, requests("GET",
        // "queries") counts every query list load.
        return StandinServer.get().requests().stream()
                .filter(r -> r.method.equals(method) && r.path.startsWith("/aqm/api/provider/" + path)).count();
    }

    /**
     * The entries of the UserResponse that an answer body adds to its query, as url=value.
     */
    static List<String> userResponse(String body) throws Exception {
        // Takes the first entry's resource and then its last extension, which holds the response
        // parts.
        JSONArray extensions = new JSONObject(body).getJSONArray("entry").getJSONObject(0)
                .getJSONObject("resource").getJSONArray("extension");
        JSONArray parts = extensions.getJSONObject(extensions.length() - 1).getJSONArray("extension");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            // Removing url leaves the value field as the only remaining key, if there is one. For
            // example, {url: Status, valueInteger: 4} gives Status=4, and a part holding only url
            // gives Status=.
            Object url = part.remove("url");
            out.add(url + "=" + (part.length() == 0 ? "" : part.get(part.keys().next())));
        }
        return out;
    }
}
