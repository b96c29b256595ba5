// Stand-in for the jconnect-droid library's RemoteFeedbackServiceBinder
// (com.atlassian.jconnect.droid.service), which no registry serves. Only the members the app calls.
package com.atlassian.jconnect.droid.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives access to the FeedbackService, which files feedback in the JIRA server configured for the
 * app. The configuration comes from the application's manifest meta-data:
 * com.atlassian.jconnect.droid.config.SERVER_URL (base URL of the JIRA server),
 * com.atlassian.jconnect.droid.config.PROJECT_KEY (key of the project the issues go to),
 * com.atlassian.jconnect.droid.config.ISSUE_TYPE (optional, issue type name, "Task" if absent) and
 * com.atlassian.jconnect.droid.config.AUTHORIZATION (optional, Authorization header value).
 */
public class RemoteFeedbackServiceBinder {

    private static final Logger logger = LoggerFactory.getLogger(RemoteFeedbackServiceBinder.class);

    static final String META_SERVER_URL = "com.atlassian.jconnect.droid.config.SERVER_URL";
    static final String META_PROJECT_KEY = "com.atlassian.jconnect.droid.config.PROJECT_KEY";
    static final String META_ISSUE_TYPE = "com.atlassian.jconnect.droid.config.ISSUE_TYPE";
    static final String META_AUTHORIZATION = "com.atlassian.jconnect.droid.config.AUTHORIZATION";
    private static final String DEFAULT_ISSUE_TYPE = "Task";

    private final Context context;
    private ExecutorService executor;
    private FeedbackService service;

    public RemoteFeedbackServiceBinder(Context context) {
        this.context = context;
    }

    /**
     * Reads the configuration and starts the worker thread that files the feedback.
     */
    public synchronized void init() {
        if (service != null) {
            return;
        }
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Cannot read the feedback configuration: " + e.getMessage());
        }
        String serverUrl = metaValue(metaData, META_SERVER_URL);
        while (serverUrl != null && serverUrl.endsWith("/")) {
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        }
        String projectKey = metaValue(metaData, META_PROJECT_KEY);
        String issueType = metaValue(metaData, META_ISSUE_TYPE);
        if (issueType == null || issueType.isEmpty()) {
            issueType = DEFAULT_ISSUE_TYPE;
        }
        String authorization = metaValue(metaData, META_AUTHORIZATION);
        if (serverUrl == null || serverUrl.isEmpty() || projectKey == null || projectKey.isEmpty()) {
            logger.error("Feedback server not configured: " + META_SERVER_URL + " and " + META_PROJECT_KEY
                    + " are required in the application's meta-data");
        }

        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "feedback-sender");
                thread.setDaemon(true);
                return thread;
            }
        });
        service = new FeedbackService(new OkHttpClient(), executor, serverUrl, projectKey, issueType,
                authorization);
    }

    /**
     * Stops the worker thread once the feedback already handed over has been filed.
     */
    public synchronized void destroy() {
        if (executor != null) {
            executor.shutdown();
        }
        executor = null;
        service = null;
    }

    /**
     * Initialises on demand when init() has not run or destroy() has.
     */
    public synchronized FeedbackService getService() {
        if (service == null) {
            init();
        }
        return service;
    }

    private static String metaValue(Bundle metaData, String name) {
        if (metaData == null) {
            return null;
        }
        // Numeric-looking values are stored by aapt as numbers, so the value is read untyped.
        Object value = metaData.get(name);
        return value == null ? null : String.valueOf(value).trim();
    }
}
