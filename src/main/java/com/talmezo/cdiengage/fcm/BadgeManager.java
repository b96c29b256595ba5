/*
 * Posts a high-importance notification carrying a count for the launcher badge, only on API 26 and
 * later. Each call rebuilds and registers the DocumentCount channel, then posts under a fixed ID,
 * so a new post replaces the previous one. The static fields keep the last count and the channel
 * and manager used.
 */
package com.talmezo.cdiengage.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadgeManager {

  private static final Logger logger = LoggerFactory.getLogger("BadgeManager");
  /**
   * Constant ID, so each notify call replaces the earlier notification instead of adding another.
   */
  static int notificationId = 1;
  static String channelId = "DocumentCount";
  /**
   * Last count posted, read by getCurrentCount; it changes only when a post is attempted on API 26
   * or later.
   */
  static int currentCount = 0;

  // Create the NotificationChannel, but only on API 26+ because
  // the NotificationChannel class is new and not in the support library
  static NotificationChannel mChannel;
  static NotificationManager notificationManager;

  public static void  notifyCountChange(int count, String alertText , String  alertTitle ,Context context) {

    try {

      // Below API 26 the method returns without posting anything or updating currentCount.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code comes from the clock, so each PendingIntent is distinct; FLAG_ONE_SHOT
        // lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder = null;
        String contentTitle = "";
        if(alertTitle != null && alertTitle.length() > 0){
          contentTitle = alertTitle;
        }

        // The badge shows the count passed in. For example, a count of 4 posts 4.
        currentCount = count;

        // Registering a channel whose ID already exists updates only its name and description. The
        // light and vibration settings below therefore take effect only when the channel is first
        // created.
        mChannel = new NotificationChannel(channelId, "Document Count" , NotificationManager.IMPORTANCE_HIGH);


        String defaultConText = context.getString(R.string.strings_badge_manager);

        // A null or empty alertText falls back to the string resource, which also becomes the
        // notification's text.
        if(alertText != null && alertText.length() > 0){
          mChannel.setDescription(alertText);
        }
        else
        {
          alertText = defaultConText;
          mChannel.setDescription(alertText);
        }

        // Configure the notification channel.
        mChannel.setShowBadge(true);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

        builder = new Notification.Builder(context, channelId)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(contentTitle)
          .setContentText(alertText)
          .setAutoCancel(true)
          .setNumber(currentCount)
          .setBadgeIconType(Notification.BADGE_ICON_LARGE)
          .setSound(defaultSoundUri, AudioManager.STREAM_NOTIFICATION)
          .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
          .setContentIntent(pendingIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(mChannel);
        notificationManager.notify(notificationId, builder.build());
      }
    } catch (Exception e) {
      // Any exception, such as a failed system call, is logged here and not passed to the caller.
      logger.error("Error somehow in notification:", e);
    }
  }

  public static int getCurrentCount() {
    return currentCount;
  }
}
