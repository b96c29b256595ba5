package com.talmezo.cdiengage;

import android.app.Activity;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.talmezo.cdiengage.gui.WelcomeSlideActivity;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.ClientConfigurationService;
import com.talmezo.cdiengage.standin.RegistryService;
import com.talmezo.cdiengage.standin.SignInService;
import com.talmezo.cdiengage.standin.TenantService;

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

    public static final String USER = "pat.doe@example.org";
    public static final String ENTERPRISE = "E-100";
    public static final String TENANT = "North Campus";
    public static final String AQM_API = "https://aqm-rd.service.example/aqm/api/";

    /**
     * The AQM-RD environment's services know one user of one enterprise with one tenant, which
     * is set up for queries at AQM_API.
     */
    public static void aqmData() {
        SignInService.signInAs(USER, ENTERPRISE);
        TenantService.add(ENTERPRISE, TENANT, true, true, 4);
        RegistryService.publish("registry-dev.service.example", "AQM_Query_App_APIv2",
                "https://aqm-rd.service.example" + ClientConfigurationService.DISCOVERY_PATH, true);
        ClientConfigurationService.configure(TENANT, AQM_API, null);
    }

    /**
     * Signs in to AQM-RD through the welcome flow, as a user does, and returns to the main screen.
     */
    public static Session aqm() throws Exception {
        Session session = launch();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        session.signInWithBrowser(welcome);
        AppHost.waitFor("the welcome flow to finish", welcome::isFinishing);
        AppHost.returnResult(welcome, session.activity());
        return session;
    }

    /**
     * From the welcome page, picks the environment at the given spinner position and continues
     * to the sign-in page.
     */
    public WelcomeSlideActivity toSignInPage(int environment) throws Exception {
        WelcomeSlideActivity welcome = (WelcomeSlideActivity) startWelcome();
        click(welcome, R.id.welcome_start_button);
        ((Spinner) welcome.findViewById(R.id.spinner)).setSelection(environment);
        AppHost.idle();
        click(welcome, R.id.select_config_button);
        ViewPager pager = welcome.findViewById(R.id.pager);
        // The page shows at once, while the sign-in service's configuration is still on its way.
        AppHost.waitFor("the sign-in page", () -> pager.getCurrentItem() == 2);
        return welcome;
    }

    /**
     * Taps the sign-in button and lets the browser sign in at the sign-in service.
     */
    public void signInWithBrowser(WelcomeSlideActivity welcome) throws Exception {
        click(welcome, R.id.sign_in_button_oauth_fragment);
        ActivityController<? extends Activity> authorization = AppHost.awaitNext(welcome);
        AppHost.playBrowser(authorization);
        AppHost.returnResult(authorization.get(), welcome);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }
}
