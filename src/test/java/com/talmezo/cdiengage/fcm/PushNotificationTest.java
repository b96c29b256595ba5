/*
 * Delivers messages through Push and inspects what NotificationManager posted. On current devices,
 * a text with a query count posts a DocumentCount notification that carries the count as its
 * number. With SDK_INT set to 25, a tray notification is posted and BadgeManager stays at 0. A
 * text without a count posts nothing unless SDK_INT is 25. The text is taken from alertText before
 * message, and from the gcm.n body when neither key is present. Every posted notification must
 * open MainActivity.
 */
package com.talmezo.cdiengage.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;

import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.standin.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void queryCountPostsTheBadgeNotificationThatOpensTheApp() throws Exception {
        Session.launch();
        // The number inside the text becomes the notification's number, 3 here.
        Push.message("alertText", "You have a total of 3 queries");
        Notification posted = only();
        assertEquals("DocumentCount", posted.getChannelId());
        assertNotNull(manager.getNotificationChannel("DocumentCount"));
        assertEquals("You have a total of 3 queries", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, posted.number);
        assertOpensMain(posted);
    }

    @Test
    public void olderDevicesGetTheTrayNotification() throws Exception {
        // Reports API 25 so that the older-device path is taken.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Push.message("message", "You have a total of 2 queries");
        Notification posted = only();
        assertEquals(app.getString(R.string.notification_title), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a total of 2 queries", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, BadgeManager.getCurrentCount());
        assertOpensMain(posted);
    }

    @Test
    public void textComesFromAlertTextOverMessageElseFromTheNotificationBody() throws Exception {
        Session.launch();
        // With both keys present alertText wins, so the count is 5, not 9.
        Push.message("alertText", "You have a total of 5 queries", "message", "You have a total of 9 queries");
        assertEquals("You have a total of 5 queries", only().extras.getString(Notification.EXTRA_TEXT));
        // Without alertText or message, the title and text come from the gcm.n keys; only() then
        // still finds one notification, so the second post replaced the first.
        Push.message("gcm.n.e", "1", "gcm.n.title", "Queries", "gcm.n.body", "You have a total of 7 queries");
        Notification posted = only();
        assertEquals("You have a total of 7 queries", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Queries", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(7, posted.number);
    }

    @Test
    public void textWithoutACountPostsOnlyThePlainNotification() throws Exception {
        // On the default SDK, a text without a number posts nothing at all.
        Push.message("alertText", "A query was answered");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Push.message("alertText", "A query was answered");
        Notification posted = only();
        assertEquals("A query was answered", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, posted.number);
        assertEquals(0, BadgeManager.getCurrentCount());
        // The plain path never creates the DocumentCount channel.
        assertNull(manager.getNotificationChannel("DocumentCount"));
    }

    /**
     * Fails unless exactly one notification is showing, then returns it.
     */
    private Notification only() {
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private void assertOpensMain(Notification posted) throws Exception {
        // Fires the content intent and checks which activity it started.
        posted.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
