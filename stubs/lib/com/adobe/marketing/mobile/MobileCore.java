// Stand-in for the Adobe Experience Platform mobile SDK (v1), which no registry serves: keeps what
// it is given and sends nothing.
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobileCore {
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static String appId;
    private static boolean lifecycleRunning;
    private static final List<String> trackedActions = new ArrayList<>();
    private static final List<String> trackedStates = new ArrayList<>();

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    public static void start(AdobeCallback callback) {
        if (callback != null) {
            callback.call(null);
        }
    }

    public static void configureWithAppID(String id) {
        appId = id;
    }

    /**
     * This stub only records the action name and drops the context data, whereas the real
     * MobileCore.trackAction dispatches both as an event.
     */
    public static synchronized void trackAction(String action, Map<String, String> contextData) {
        trackedActions.add(action);
    }

    public static synchronized void trackState(String state, Map<String, String> contextData) {
        trackedStates.add(state);
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        lifecycleRunning = true;
    }

    public static void lifecyclePause() {
        lifecycleRunning = false;
    }
}
