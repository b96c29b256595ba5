// The start command (README): runs the app in its host, Robolectric, with the stand-in server up.
// It launches the activity the manifest names as the launcher, follows the screen that activity
// opens, and prints what that first screen shows.
package com.talmezo.cdiengage.host;

import android.app.Activity;

import com.talmezo.cdiengage.standin.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = AppHost.launch().get();
        for (ActivityController<? extends Activity> next = AppHost.startNext(screen); next != null;
             next = AppHost.startNext(screen)) {
            screen = next.get();
        }
        System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        for (String text : AppHost.screenText(screen)) {
            System.out.println(text);
        }
    }
}
