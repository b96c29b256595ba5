package com.talmezo.cdiengage;

import android.app.Activity;

import com.talmezo.cdiengage.host.AppHost;

import org.robolectric.android.controller.ActivityController;

/**
 * The app started from its launcher, and ways through the welcome flow as a user takes them.
 */
public final class Session {
    public final ActivityController<MainActivity> main;

    @SuppressWarnings("unchecked")
    private Session(ActivityController<? extends Activity> main) {
        this.main = (ActivityController<MainActivity>) main;
    }

    public static Session launch() throws Exception {
        return new Session(AppHost.launch());
    }

    public MainActivity activity() {
        return main.get();
    }

    /**
     * The welcome flow that the main screen opened, or null.
     */
    public Activity startWelcome() throws Exception {
        ActivityController<? extends Activity> welcome = AppHost.startNext(activity());
        return welcome == null ? null : welcome.get();
    }

    /**
     * Goes from the welcome page into demo mode and back to the main screen.
     */
    public static Session demo() throws Exception {
        Session session = launch();
        Activity welcome = session.startWelcome();
        click(welcome, R.id.welcome_start_button);
        click(welcome, R.id.demo_button);
        AppHost.returnResult(welcome, session.activity());
        return session;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }
}
