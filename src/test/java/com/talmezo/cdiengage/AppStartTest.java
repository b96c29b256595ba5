/*
 * Drives the app from launch through its opening screens. A first run lands on the welcome flow,
 * and demo mode lands on the active queries list. The disclosure screen comes back on each launch
 * until it is acknowledged. A return after a long time in the background reopens the welcome flow.
 * Each test builds its own Session, and the disclosure and timeout tests close the disclosure
 * before checking what the main screen opens next.
 */
package com.talmezo.cdiengage;

import android.app.Activity;

import com.talmezo.cdiengage.gui.DisclosureActivity;
import com.talmezo.cdiengage.gui.WelcomeSlideActivity;
import com.talmezo.cdiengage.gui.common.ApplicationLifecycleObserver;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.HostRunner;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsTheWelcomePage() throws Exception {
        Activity welcome = Session.launch().startWelcome();
        assertTrue(welcome instanceof WelcomeSlideActivity);
        assertTrue(AppHost.screenText(welcome).contains("Get Started"));
    }

    @Test
    public void signedInShowsTheActiveQueries() throws Exception {
        Session session = Session.demo();
        assertEquals(session.activity().getString(R.string.active_queries), session.activity().getTitle().toString());
    }

    @Test
    public void disclosureShowsUntilAcknowledged() throws Exception {
        Session session = Session.demo();
        Activity disclosure = AppHost.startNext(session.activity()).get();
        assertTrue(disclosure instanceof DisclosureActivity);
        // Closing without acknowledging hides the disclosure for this run only: nothing opens next
        // now, yet a fresh launch shows it again.
        Session.click(disclosure, R.id.disclosure_close_btn);
        AppHost.close(disclosure, session.activity());
        assertNull(AppHost.startNext(session.activity()));

        Activity again = AppHost.startNext(Session.launch().activity()).get();
        assertTrue(again instanceof DisclosureActivity);
        // Acknowledging is what ends it, so the next launch opens nothing.
        Session.click(again, R.id.acknowledge_button);
        assertNull(AppHost.startNext(Session.launch().activity()));
    }

    @Test
    public void returningAfterTheTimeoutShowsTheWelcomePage() throws Exception {
        Session.aqmData();
        Session session = Session.aqm();
        Activity disclosure = AppHost.startNext(session.activity()).get();
        Session.click(disclosure, R.id.acknowledge_button);
        AppHost.close(disclosure, session.activity());
        session.main.pause().stop();
        AppHost.pause(1000);
        // Reads when the app was last backgrounded and moves that time back ten minutes (10 * 60 *
        // 1000 = 600000 ms), so the resume counts as past the timeout without the test waiting.
        Date backgrounded = ReflectionHelpers.getStaticField(ApplicationLifecycleObserver.class, "lastBacgroundTime");
        assertNotNull(backgrounded);
        ReflectionHelpers.setStaticField(ApplicationLifecycleObserver.class, "lastBacgroundTime",
                new Date(backgrounded.getTime() - 10 * 60 * 1000));

        session.main.restart().resume();
        assertTrue(session.startWelcome() instanceof WelcomeSlideActivity);
    }
}
