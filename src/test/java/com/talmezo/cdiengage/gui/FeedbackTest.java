/*
 * Tests the feedback form, reached from the settings tab of MainActivity and from the sign-in help
 * chat. Each sending test chooses a feedback type, types a summary, attaches items through the
 * options menu and sends. It then reads the one issue JiraService received and checks its project,
 * description and attachments. The third test checks that Send stays hidden and that a refused
 * storage permission shows an error and no picker. MediaStoreProvider answers the app's content
 * Uri lookups from a static map that picked() fills, so a picked Uri can be turned into a file
 * path.
 */
package com.talmezo.cdiengage.gui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.Session;
import com.talmezo.cdiengage.host.AppHost;
import com.talmezo.cdiengage.standin.HostRunner;
import com.talmezo.cdiengage.standin.JiraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class FeedbackTest {

    /**
     * The media store as the system picker sees it: each picked file has a content Uri whose row
     * gives the file's path.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Maps each registered content Uri to a file path. It is static so that picked() can fill
         * it and the provider instance Robolectric creates can read it. picked() numbers new Uris
         * by its size, so removing entries between picks could make a new Uri reuse an old one.
         */
        static final Map<Uri, String> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns and gets at most one row,
            // holding the path. A Uri not in the map gives an empty cursor. addRow needs as many
            // values as there are columns, so this only works when the caller asks for a single
            // column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (files.containsKey(uri)) {
                cursor.addRow(new Object[]{files.get(uri)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Opens the demo session, goes to the settings tab and taps the feedback entry. The form then
     * shows inside the returned MainActivity rather than in an activity of its own.
     */
    private static MainActivity feedbackScreen() throws Exception {
        MainActivity main = Session.demo().activity();
        Session.click(main, R.id.navigation_settings);
        Session.click(main, R.id.feedback_txtview);
        return main;
    }

    /**
     * Idles after setting the text so the form has reacted before the caller reads the screen. The
     * third test uses this to see Send hidden again after the text is cleared.
     */
    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.feedback_summary_edit_text)).setText(text);
        AppHost.idle();
    }

    /**
     * Consumes recorded started-for-result intents until one has ACTION_PICK, and drops any it
     * skips. It returns null when none is left, which the last test uses to show that no picker
     * was launched.
     */
    private static Intent nextPick(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && !Intent.ACTION_PICK.equals(next.intent.getAction())) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next == null ? null : next.intent;
    }

    /**
     * Writes the content to a real file in the app's external files directory and registers its
     * path under a new Uri below the store Uri. The Uri is numbered size+1, so the first pick
     * under EXTERNAL_CONTENT_URI gets ".../1".
     */
    private static Uri picked(Activity activity, Uri store, String name, String content) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.withAppendedPath(store, String.valueOf(MediaStoreProvider.files.size() + 1));
        MediaStoreProvider.files.put(uri, file.getPath());
        return uri;
    }

    /**
     * Walks the view tree depth-first and clicks every Button whose text equals the given text, so
     * several matches are all clicked. Each call idles at its end, so a click's effects run before
     * later siblings are checked.
     */
    private static void press(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                press(((ViewGroup) view).getChildAt(i), text);
            }
        }
        AppHost.idle();
    }

    /**
     * With RECORD_AUDIO granted this leads to the recorder dialog; without it the form asks for
     * the permission first, as the second test shows.
     */
    private static void record(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.jconnect_droid_attach_record_audio);
        AppHost.idle();
    }

    /**
     * Presses Record, Stop and Done in that order in the latest dialog. Because press idles each
     * time, each handler has finished before the next button is looked up.
     */
    private static void recordInDialog() {
        View recorder = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        press(recorder, "Record");
        press(recorder, "Stop");
        press(recorder, "Done");
    }

    /**
     * The wait only ends once there is exactly one issue carrying the expected number of
     * attachments. A second issue or a different count keeps the condition false.
     */
    private static JiraService.Issue filed(int attachments) {
        AppHost.waitFor("the feedback issue", () -> JiraService.issues().size() == 1
                && JiraService.issues().get(0).attachments.size() == attachments);
        return JiraService.issues().get(0);
    }

    @Test
    public void problemWithPickedAndRecordedAttachmentsIsFiledFromSettings() throws Exception {
        // The provider is registered under MediaStore.AUTHORITY before the activity starts, so the
        // app's lookups of picked image Uris reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity main = feedbackScreen();
        Session.click(main, R.id.having_problem_btn);
        type(main, "Queries do not load");
        assertTrue(AppHost.screenText(main).contains("Send"));

        // Both permissions are granted up front, so the attach-image and record items go straight
        // to the picker and the recorder without a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(main).clickMenuItem(R.id.jconnect_droid_attach_image);
        Intent pick = nextPick(main);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The result carries the Uri that picked() registered, and its row gives the path of
        // screen.png.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(picked(main, pick.getData(), "screen.png", "image bytes")));
        // an item the store has no row for is left out
        shadowOf(main).clickMenuItem(R.id.jconnect_droid_attach_image);
        // A Uri ending in 404 was never registered by picked(), so the provider answers with an
        // empty cursor.
        shadowOf(main).receiveResult(nextPick(main), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(pick.getData(), "404")));
        record(main);
        recordInDialog();
        // Lets 100 ms of main-looper time pass before the attachment names are read from the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> screen = AppHost.screenText(main);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("screen.png", "recording.mp3")));

        shadowOf(main).clickMenuItem(R.id.action_send_query);
        AppHost.idle();
        // Two attachments means the unknown item added none. The names sent differ from those
        // shown: screen.png goes out as screenshot0.png and the recording as
        // recordedAudioFeedback.mp3.
        JiraService.Issue issue = filed(2);
        assertEquals("CDIE", issue.project);
        assertTrue(issue.description, issue.description.startsWith("Problem-"));
        assertTrue(issue.description.contains("Message : Queries do not load"));
        assertEquals("screenshot0.png", issue.attachments.get(0).filename);
        assertEquals("image bytes", issue.attachments.get(0).content);
        assertEquals("recordedAudioFeedback.mp3", issue.attachments.get(1).filename);
        // Sent from inside MainActivity, the form leaves the back stack empty and the settings
        // screen with its tenant spinner is showing again.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(main.getString(R.string.title_settings), main.getTitle().toString());
        assertTrue(main.findViewById(R.id.tenants_list_spinner).isShown());
    }

    @Test
    public void signInHelpChatFilesASuggestionFromItsOwnScreen() throws Exception {
        Session.aqmData();
        Session session = Session.launch();
        WelcomeSlideActivity welcome = session.toSignInPage(1);
        Session.click(welcome, R.id.help_sign_in);
        // Each startNext call yields the activity that the given screen launched. The instanceof
        // check confirms that the chat button leads to FeedbackActivity.
        Activity help = AppHost.startNext(welcome).get();
        Session.click(help, R.id.chat_button);
        Activity feedback = AppHost.startNext(help).get();
        assertTrue(feedback instanceof FeedbackActivity);

        Session.click(feedback, R.id.have_suggestion_button);
        ((EditText) feedback.findViewById(R.id.phone_option_editText)).setText("555-0100");
        type(feedback, "Add a dark theme");
        record(feedback);
        // Without RECORD_AUDIO, record() produced a permission request instead of the recorder.
        // The test grants the permission and replays a granted result through
        // onRequestPermissionsResult before recording.
        ShadowActivity.PermissionsRequest request = shadowOf(feedback).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(feedback.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        feedback.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        recordInDialog();

        shadowOf(feedback).clickMenuItem(R.id.action_send_query);
        AppHost.idle();
        // Sent from its own activity, the form finishes that activity.
        assertTrue(feedback.isFinishing());
        JiraService.Issue issue = filed(1);
        assertTrue(issue.description, issue.description.startsWith("Suggestion-Phone : 555-0100"));
        assertTrue(issue.description.contains("Message : Add a dark theme"));
        assertEquals("recordedAudioFeedback.mp3", issue.attachments.get(0).filename);
    }

    @Test
    public void sendStaysHiddenWithoutTextAndDeniedStorageShowsWhy() throws Exception {
        MainActivity main = feedbackScreen();
        // The summary box stays disabled until a feedback type is chosen with the problem button.
        assertFalse(main.findViewById(R.id.feedback_summary_edit_text).isEnabled());
        Session.click(main, R.id.having_problem_btn);
        type(main, "x");
        // Typing and then clearing the text checks that Send hides again once the box is empty,
        // not only before anything has been typed.
        type(main, "");
        assertFalse(AppHost.screenText(main).contains("Send"));

        shadowOf(main).clickMenuItem(R.id.jconnect_droid_attach_image);
        AppHost.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The denial is set both in the application and in the result array. The alert must then
        // show the storage error and no pick intent may have been started.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        assertEquals(main.getString(R.string.error_read_storage_permission_denied),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextPick(main));
    }
}
