package com.talmezo.cdiengage;

import android.app.Activity;

import com.talmezo.cdiengage.gui.WelcomeSlideActivity;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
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
}
