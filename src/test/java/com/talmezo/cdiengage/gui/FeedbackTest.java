package com.talmezo.cdiengage.gui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class FeedbackTest {

    /**
     * The media store as the system picker sees it: each picked file has a content Uri whose row
     * gives the file's path.
     */
    public static class MediaStoreProvider extends ContentProvider {
        static final java.util.Map<Uri, String> files = new java.util.HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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

    private static MainActivity feedbackScreen() throws Exception {
        MainActivity main = Session.demo().activity();
        Session.click(main, R.id.navigation_settings);
        Session.click(main, R.id.feedback_txtview);
        return main;
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.feedback_summary_edit_text)).setText(text);
        AppHost.idle();
    }

    private static Intent nextSystemRequest(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && next.intent.getComponent() != null) {
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next == null ? null : next.intent;
    }

    private static Uri picked(Activity activity, Uri store, String name, String content) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Uri uri = Uri.withAppendedPath(store, String.valueOf(MediaStoreProvider.files.size() + 1));
        MediaStoreProvider.files.put(uri, file.getPath());
        return uri;
    }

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

    private static void record(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.jconnect_droid_attach_record_audio);
        AppHost.idle();
    }

    @Test
    public void problemWithPickedAndRecordedAttachmentsIsFiledFromSettings() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity main = feedbackScreen();
        assertFalse(AppHost.screenText(main).contains("Send"));
        Session.click(main, R.id.having_problem_btn);
        type(main, "Queries do not load");
        assertTrue(AppHost.screenText(main).contains("Send"));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(main).clickMenuItem(R.id.jconnect_droid_attach_image);
        AppHost.idle();
        Intent pick = nextSystemRequest(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(picked(main, pick.getData(), "screen.png", "image bytes")));
        AppHost.idle();

        record(main);
        Dialog recorder = ShadowDialog.getLatestDialog();
        press(recorder.getWindow().getDecorView(), "Record");
        press(recorder.getWindow().getDecorView(), "Stop");
        press(recorder.getWindow().getDecorView(), "Done");
        System.out.println("SCREEN " + AppHost.screenText(main));

        shadowOf(main).clickMenuItem(R.id.action_send_query);
        AppHost.idle();
        AppHost.waitFor("the feedback issue", () -> JiraService.issues().size() == 1
                && JiraService.issues().get(0).attachments.size() == 2);
        JiraService.Issue issue = JiraService.issues().get(0);
        System.out.println("ISSUE " + issue.key + " " + issue.summary + " | " + issue.description);
        for (JiraService.Attachment a : issue.attachments) {
            System.out.println("ATT " + a.filename + " " + a.mimeType + " " + a.content.length());
        }
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        System.out.println("TITLE " + main.getTitle());
    }
}
