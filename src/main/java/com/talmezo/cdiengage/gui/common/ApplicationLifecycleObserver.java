/*
 * Tracks how long the app spends in the background. The ON_STOP handler stores the current time in
 * a static field, and the static getHasBkgrndIntervalExpired compares the whole minutes elapsed
 * since then against the timeout preference. Each check clears the stored time, so one background
 * period is judged at most once.
 */
package com.talmezo.cdiengage.gui.common;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.Date;

public class ApplicationLifecycleObserver implements LifecycleObserver {

    public static final String TAG = ApplicationLifecycleObserver.class.getName();
    private static Boolean hasBkgrndIntervalExpired = false;
    private static Date lastBacgroundTime = null;

    /**
     * Returns false if no background time is stored, which is the case before the first ON_STOP or
     * after an earlier call has consumed it.
     */
    public static Boolean getHasBkgrndIntervalExpired() {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        Boolean hasBkgrndIntervalExpired = false;
        if (lastBacgroundTime != null) {
            Date currentTime = new Date();
            long diff = currentTime.getTime() - lastBacgroundTime.getTime();
            // Integer division floors the minutes. For example, 179,999 ms gives 2, so a timeout
            // of 2 does not expire because the test is strictly greater than.
            long diffMinutes = diff / 1000 / 60;
            lastBacgroundTime = null;
            if (diffMinutes > preferenceManager.getTimeOutPreference()) {
                System.out.println("timeout");
                hasBkgrndIntervalExpired = true;
            }
        }
        return hasBkgrndIntervalExpired;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        System.out.println("backgrounding");
        // This is overwritten on every stop, so only the most recent backgrounding counts.
        lastBacgroundTime = new Date();
    }

}
