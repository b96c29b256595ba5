/*
 * Handles incoming Firebase Cloud Messaging messages and token refreshes. onMessageReceived takes
 * the body and title from the notification payload. A non-empty data entry replaces the body,
 * taken from alertText or else from message. It then pulls a query count out of that text for
 * BadgeManager and passes the text to sendGcmNotification. sendGcmNotification posts a tray
 * notification only below API 26, where BadgeManager posts nothing. onNewToken hands each
 * refreshed token to CDIEngageApplication.
 */
package com.talmezo.cdiengage.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FCMListenerService extends FirebaseMessagingService {

    private static final Logger logger = LoggerFactory.getLogger("FCMListenerService");

    private PreferenceManager preferenceManager = PreferenceManager.getInstance();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        logger.info("message notification received ");

        boolean playSound = false;

        // Sound is requested only when the notification payload names one; data-only messages stay
        // silent.
        if (remoteMessage != null && remoteMessage.getNotification() != null) {

            if (remoteMessage.getNotification().getSound() != null) {
                playSound = true;
            }
        }

        String alertText = "";
        String alertTitle = "";
        if (remoteMessage != null && remoteMessage.getNotification() != null) {
            alertText = remoteMessage.getNotification().getBody();
            alertTitle = remoteMessage.getNotification().getTitle();
            // The body is normalised to empty, but a null title is passed on unchanged.
            if (alertText == null) {
                alertText = "";
            }
        }
        Map<String, String> message = remoteMessage.getData();


        if (message != null) {
            String queryCount = null;
            String dataAlertText = message.get("message");

            // When both keys exist, alertText takes precedence over message.
            if (message.containsKey("alertText")) {
                dataAlertText = message.get("alertText").toString();
            }
            // The data payload text replaces the notification body only when it is present
            if (dataAlertText != null && !dataAlertText.isEmpty()) {
                alertText = dataAlertText;
            }

            try {
                if (alertText != null && alertText.length() > 0) {
                    String countLable = "total of";
                    // Takes the text between "total of" and "queries". For "You have a total of 5
                    // queries", the start is indexOf plus 8, giving " 5 ", which is trimmed to 5
                    // below. If "queries" is missing, indexOf returns -1, substring throws, and
                    // the catch logs it.
                    queryCount = alertText.substring(alertText.indexOf(countLable) + countLable.length(), alertText.indexOf("queries"));
                }
                // Without a count the badge can't be changed
                if (queryCount != null && !queryCount.isEmpty()) {
                    // Notify the user about the badge count change and update the count
                    BadgeManager.notifyCountChange(Integer.parseInt(queryCount.trim()), alertText, alertTitle, CDIEngageApplication.getAppContext());
                }


            } catch (Exception e) {

                logger.error("Exception in modifying the badge:", e);
            }

            // Runs even when count parsing failed, using the text after any replacement from the
            // data payload.
            sendGcmNotification(alertText, playSound);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // CDIEngageApplication keeps the token, and RegisterDeviceService reads it to compare with
        // the persisted one.
        CDIEngageApplication.setCurrentDeviceToken(token);
        logger.info("new device token received for FCM - "+token);
    }

    /**
     * Display GCM Notification on the
     * notification tray
     *
     * @param alertText        - The actual Message
     * @param playNotification - Emit sound or not;
     */
    private void sendGcmNotification(String alertText, boolean playNotification) {

        logger.info("Display GCM Notification with alertText: " + alertText);

        // With no text there is nothing to show, so no notification is posted.
        if (alertText == null || alertText.isEmpty()) {
            return;
        }

        // Launch home screen if user taps notification
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE);
        }


        // On API 26 and later this method posts nothing. There, a notification appears only
        // through BadgeManager, which needs a parsed count.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "DocumentCount")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.notification_title))
                    .setContentText(alertText)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                    .setContentIntent(pendingIntent);

            if (playNotification) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setSound(defaultSoundUri, AudioManager.STREAM_NOTIFICATION);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A time-based ID gives each message its own tray entry instead of replacing the last
            // one.
            notificationManager.notify(NotificationID.getID() /* ID of notification */,
                    notificationBuilder.build());
        }
    }
}
