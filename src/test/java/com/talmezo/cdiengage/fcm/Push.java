/*
 * Delivers intents to the app's FirebaseMessagingService as the platform would. message() and
 * newToken() build the intent for a data message or a new token. deliver() finds the service class
 * by resolving the MESSAGING_EVENT action within the app's package, then calls handleIntent on a
 * newly created instance.
 */
package com.talmezo.cdiengage.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * Hands the app's messaging service, as the manifest names it, what Google's messaging service
 * delivers: messages and new tokens.
 */
final class Push {
    private Push() {
    }

    static void message(String... data) throws Exception {
        // Each message gets a new random id.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", UUID.randomUUID().toString());
        // data holds key, value pairs in turn; an odd count makes data[i + 1] run past the end.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        deliver(intent);
    }

    static void newToken(String token) throws Exception {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    private static void deliver(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Throws if the resolved service is not a FirebaseMessagingService.
        Class<? extends FirebaseMessagingService> type = Class.forName(service.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        // A new service instance is built for each delivery.
        Robolectric.buildService(type).create().get().handleIntent(intent);
    }
}
