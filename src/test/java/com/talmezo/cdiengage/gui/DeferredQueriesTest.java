/*
 * Drives the demo session's main screen to the deferred-queries tab and checks its empty message.
 * It then hands the tab one query built from the Q-1002 entry and checks that the list shows just
 * that query. Finally it checks that undoing the deferral opens that query in the paging view.
 */
package com.talmezo.cdiengage.gui;

import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.talmezo.cdiengage.gui.QueryScreen.awaitRows;
import static com.talmezo.cdiengage.gui.QueryScreen.entries;
import static com.talmezo.cdiengage.gui.QueryScreen.find;
import static com.talmezo.cdiengage.gui.QueryScreen.rows;
import static com.talmezo.cdiengage.gui.QueryScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@Config(qualifiers = "h1200dp")
public class DeferredQueriesTest {

    @Test
    public void deferredScreenShowsWhatItIsGiven() throws Exception {
        MainActivity main = Session.demo().activity();
        awaitRows(main, "Heart failure type", "Sepsis clarification", "Anemia specificity");
        Session.click(main, R.id.navigation_deferred);
        assertEquals(main.getString(R.string.deferred_queries), main.getTitle().toString());
        assertNotNull(find(main, main.getString(R.string.no_query_to_show)));

        // The tab shows exactly the list passed here and not the three demo rows:
        // entries("Q-1002")[0] becomes one Query. AppHost.idle() lets the list redraw before its
        // rows are read.
        main.updateDeferredQueryFragment(List.of(new Query(new JSONObject(entries("Q-1002")[0]))));
        AppHost.idle();
        assertEquals(List.of("Heart failure type"), rows(main, R.id.deferred_query_list));
        tap(main, main.getString(R.string.undo_defer));
        assertTrue(main.isPagingViewVisible());
        assertEquals("Q-1002", QueryScreen.detail(main).getSelectedQuery().getQueryId());
    }
}
