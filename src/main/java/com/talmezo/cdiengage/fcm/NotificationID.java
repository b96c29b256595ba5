/*
 * Hands out notification IDs taken from the current millisecond time, truncated to int.
 */
package com.talmezo.cdiengage.fcm;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {
    private final static AtomicInteger counter = new AtomicInteger(0);
    public static int getID() {
        return (int) System.currentTimeMillis();
    }
}
