// Host side of the app under Robolectric: plays the system's part in starting activities (the
// launcher's intent, the next activity an activity starts, the result it gets back) and reads
// the screen as a user sees it.
package com.talmezo.cdiengage.host;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    private AppHost() {
    }

    private static final String BROWSER = "com.example.browser";
    private static boolean processStarted = false;
    /**
     * The intent each started activity was started with, as its result goes back to that request.
     */
    private static final Map<Activity, Intent> requests = new WeakHashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /**
     * Starts the activity that the manifest names as the launcher, as the launcher does, on a
     * device whose clock shows the real time and which has a web browser.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        if (!processStarted) {
            processStarted = true;
            SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
            installBrowser();
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        requests.put(controller.get(), intent);
        controllers.put(controller.get(), controller);
        idle();
        return controller;
    }

    /**
     * Starts the next app activity that the given one asked for, or returns null if it asked for
     * none. Requests to the system (such as permission prompts) are passed over.
     */
    public static ActivityController<? extends Activity> startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        ActivityController<? extends Activity> opener = at(from, Lifecycle.State.RESUMED) ? controllers.get(from) : null;
        if (opener != null) {
            opener.pause();
        }
        ActivityController<? extends Activity> started = start(next);
        if (opener != null) {
            opener.stop();
        }
        return started;
    }

    /**
     * Waits until the given activity starts another app activity, and starts it.
     */
    public static ActivityController<? extends Activity> awaitNext(Activity from) throws ClassNotFoundException {
        List<ActivityController<? extends Activity>> next = new ArrayList<>();
        waitFor("an activity started by " + from.getClass().getSimpleName(), () -> {
            try {
                ActivityController<? extends Activity> started = startNext(from);
                if (started != null) {
                    next.add(started);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return !next.isEmpty();
        });
        return next.get(0);
    }

    /**
     * Hands the result of a finished activity to the activity that started it, which comes back
     * to the front.
     */
    public static void returnResult(Activity from, Activity to) {
        ShadowActivity finished = shadowOf(from);
        close(from, to, () -> shadowOf(to).receiveResult(requests.get(from), finished.getResultCode(), finished.getResultIntent()));
    }

    /**
     * Takes a finished activity off the screen, so that the one below comes back to the front.
     */
    public static void close(Activity from, Activity to) {
        close(from, to, () -> { });
    }

    private static void close(Activity from, Activity to, Runnable beforeResume) {
        ActivityController<? extends Activity> finishedController = controllers.get(from);
        if (finishedController != null && at(from, Lifecycle.State.CREATED)) {
            finishedController.pause().stop().destroy();
        }
        ActivityController<? extends Activity> receiver = at(to, Lifecycle.State.STARTED) ? null : controllers.get(to);
        if (receiver != null) {
            receiver.restart();
        }
        beforeResume.run();
        if (receiver != null) {
            receiver.resume();
        }
        idle();
    }

    private static boolean at(Activity activity, Lifecycle.State state) {
        return ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(state);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void installBrowser() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signatures = new Signature[]{new Signature("0123456789abcdef")};
        shadowOf(packageManager).installPackage(browser);
        ComponentName component = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(packageManager).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(packageManager).addIntentFilterForActivity(component, filter);
    }

    /**
     * Plays the browser for the web page that an activity opened: loads it from the server and,
     * when the server redirects to one of the app's own schemes, hands the redirect to the
     * activity the manifest names for it, which finishes, and what that one starts back to the
     * opener.
     */
    public static void playBrowser(ActivityController<? extends Activity> opener) throws Exception {
        Intent page = shadowOf(opener.get()).getNextStartedActivity();
        opener.pause().stop();
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.getResponseCode();
        connection.disconnect();
        if (location == null || location.startsWith("http")) {
            throw new AssertionError("the page did not return to the app: " + page.getDataString());
        }
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        redirect.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0);
        redirect.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
        Activity redirectActivity = start(redirect).get();
        Intent back = shadowOf(redirectActivity).getNextStartedActivity();
        close(redirectActivity, opener.get(), () -> opener.newIntent(back));
    }

    /**
     * Lets the given time pass on the main thread while background work goes on, as a user who
     * waits a moment.
     */
    public static void pause(long millis) {
        for (long waited = 0; waited < millis; waited += 100) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs the main thread until the condition holds, while background work (network calls,
     * executors) goes on; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The texts on screen, top to bottom: labels, buttons, and the hints of empty fields.
     */
    public static List<String> screenText(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = textView.getHint();
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
