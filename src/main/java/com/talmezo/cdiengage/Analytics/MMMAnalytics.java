/*
 * Wraps the Adobe Mobile SDK so the app can send action and page-view events and lifecycle pause
 * and resume signals. The constructor flag decides once whether the SDK is set up; when it is
 * false nothing is registered and trackEvent and trackPage do nothing. When it is true, the
 * constructor binds the SDK to the Application, registers five extensions and starts the core,
 * which applies its configuration in the start callback.
 */
package com.talmezo.cdiengage.Analytics;

import android.app.Application;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMMAnalytics {

    /**
     * Fixed at construction and checked by both tracking methods on every call.
     */
    private boolean analyticsOn;
    private static final Logger logger = LoggerFactory.getLogger(MMMAnalytics.class);

    public MMMAnalytics(boolean analyticsOn, Application application) {
        this.analyticsOn = analyticsOn;
        if (analyticsOn) {
            MobileCore.setApplication(application);
            // Enable debug logging
            MobileCore.setLogLevel(LoggingMode.DEBUG);
            // Extensions are registered before MobileCore.start so the started core includes them;
            // an InvalidInitException skips start, yet analyticsOn stays true.
            try {
                // Register the Adobe extensions
                Analytics.registerExtension();
                Identity.registerExtension();
                Lifecycle.registerExtension();
                Signal.registerExtension();
                UserProfile.registerExtension();


                // Configuration is applied only inside the start callback, after the core has
                // finished starting.
                MobileCore.start(new AdobeCallback() {
                    @Override
                    public void call(Object o) {
                        MobileCore.configureWithAppID("ADOBE_APP_ID_PLACEHOLDER");
                    }
                });
            } catch (InvalidInitException e) {
                logger.error("Unable to init Adobe analytics - {}", e.getMessage());
            }

        }

    }

    public void trackEvent(String name) {
        if (analyticsOn)
            MobileCore.trackAction(name,null);
    }

    public void trackPage(String pageName) {
        if (analyticsOn)
            MobileCore.trackState(pageName, null);
    }
    public void onResume(Application application) {
        MobileCore.setApplication(application);
        MobileCore.lifecycleStart(null);
    }

    public void onPause() {
        MobileCore.lifecyclePause();
    }
}
