/*
 * Settles a single Android runtime permission and reports each decision as a (permission, Result)
 * pair on a relay. checkPermission either answers at once or shows a rationale dialog, a settings
 * dialog or the system request. A preference records whether the system request was shown before,
 * which separates a first request from a permanent refusal. The host activity must pass its
 * onRequestPermissionsResult arguments on to this object, and each instance's random request code
 * filters out results from other checkers.
 */
package com.talmezo.cdiengage.gui.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.jakewharton.rxrelay.PublishRelay;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class PermissionChecker {
    private static final Logger logger = LoggerFactory.getLogger("PermissionChecker");

    /**
     * RetryNeeded is sent when the user is sent to the settings screen, where the final choice is
     * not yet known.
     */
    public enum Result {
        Allowed,
        Denied,
        RetryNeeded
    }

    private final int requestCode;

    /**
     * A PublishRelay replays nothing, so listeners must subscribe through getPermissionObservable
     * before checkPermission. The early answers below are emitted synchronously and would
     * otherwise be lost.
     */
    private final PublishRelay<Pair<String, Result>> decisionSubject;

    private PreferenceManager preferenceManager;

    public PermissionChecker() {
        this.decisionSubject = PublishRelay.create();
        this.preferenceManager = PreferenceManager.getInstance();
        // Each instance draws its own code, so two checkers in one activity usually ignore each
        // other's results.
        this.requestCode = getSecureRandom();
    }

    /**
     * Falls back to the default SecureRandom when the SHA1PRNG algorithm is unavailable. The 128
     * bytes and the extra int drawn first are discarded, and only the final draw, from 0 to 253,
     * is returned.
     */
    private int getSecureRandom() {
        SecureRandom rand = null;
        try {
            rand = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            PermissionChecker.logger.error(e.getMessage());
        }

        // Fall back to the default SecureRandom provider
        if (rand == null) {
            rand = new SecureRandom();
        }

        // Consume 128 random bytes
        byte[] bytes = new byte[128];
        rand.nextBytes(bytes);
        rand.nextInt();

        // Return an integer between 0 and 253
        return rand.nextInt(254);
    }

    public Observable<Pair<String, Result>> getPermissionObservable() {
        return decisionSubject.asObservable();
    }

    /**
     * The prefix opens the message of whichever dialog is shown, followed by a fixed string
     * resource.
     */
    public void checkPermission(final String permission, final Activity activity, String prefix) {

        // Check for Android SDK API Version. Permissions are introduced in 23. Below 23,
        // the application has all permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PermissionChecker.logger.info("Not checking for permission because SDK " + Build.VERSION.SDK_INT
                    + " is lower than 23: " + permission);
            decisionSubject.call(Pair.create(permission, Result.Allowed));
            return;
        }

        // The notification permission only exists as a runtime permission from API 33, so older
        // versions report it as allowed without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && permission.equalsIgnoreCase("android.permission.POST_NOTIFICATIONS")) {
            PermissionChecker.logger.info("Not checking for permission because SDK " + Build.VERSION.SDK_INT
                    + " is lower than 33: " + permission);
            decisionSubject.call(Pair.create(permission, Result.Allowed));
            return;
        }


        // Check for permission
        PermissionChecker.logger.info("Will check for permission: " + permission);
        int rc = ContextCompat.checkSelfPermission(activity, permission);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            PermissionChecker.logger.info("Have permission: " + permission);
            decisionSubject.call(Pair.create(permission, Result.Allowed));
        } else {
            // Android returns true here when the user has denied the permission before without
            // blocking further requests, so a rationale is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationaleAlert(permission, activity, prefix);
            } else {
                // No rationale, but the request was already shown before, is read as a permanent
                // refusal; only the settings screen can change that, so the settings dialog is
                // shown instead.
                if (this.preferenceManager.getShowedPermissionAlert(permission)) {
                    showRationaleAlertWithSetting(permission, activity, prefix);
                } else {
                    askForPermission(permission, activity);
                }
            }
        }
    }

    /**
     * Call this method from Activity.onRequestPermissionsResult with the request code, permissions, and results
     * to have this PermissionChecker object report to any object listening the permission check decision.
     *
     * @param requestCode  Request code that is returned. This must match this checker's request code or nothing will happen.
     * @param permissions  Current permissions requested.
     * @param grantResults Results of permission.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Results carrying another code belong to a different request and emit nothing.
        if (requestCode != this.requestCode) {
            // Request code doesnt match, do nothing
            return;
        }

        // This request code belongs to the permission request made by this PermissionChecker object.
        // Report the result.
        for (int i = 0; i < permissions.length; i++) {
            String thisPermission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                PermissionChecker.logger.info("User granted permission: " + thisPermission);
                decisionSubject.call(Pair.create(thisPermission, Result.Allowed));
            } else {
                PermissionChecker.logger.warn("User denied permission: " + thisPermission);
                decisionSubject.call(Pair.create(thisPermission, Result.Denied));
            }
        }
    }

    private void askForPermission(final String permission, final Activity activity) {
        PermissionChecker.logger.info("Will ask for permission: " + permission);
        // The flag is set before asking, so a later check with no rationale takes the settings
        // path.
        this.preferenceManager.setShowedPermissionAlert(permission, true);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    private void showRationaleAlert(final String permission, final Activity activity, String imperative) {
        PermissionChecker.logger.info("Will show the rationale for permission: " + permission);
        // Only the OK button leads on to the system request; the dialog itself emits no decision.
        AlertDialog alert = new AlertDialog.Builder(activity).setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                askForPermission(permission, activity);
            }
        }).create();
        alert.setMessage(imperative + " " + activity.getString(R.string.message_permission_ask_next));
        alert.show();
    }

    private void showRationaleAlertWithSetting(final String permission, final Activity activity, String imperative) {
        PermissionChecker.logger.info("User picked 'Never show' to our permission request. " +
                "Will ask to go to settings for permission: " + permission);
        // Cancel reports Denied.
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionChecker.logger.warn("User chose not to go to settings for permission: "
                                + permission);
                        decisionSubject.call(Pair.create(permission, Result.Denied));
                    }
                })
                .setNeutralButton(R.string.title_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionChecker.logger.info("Will show Settings for permission: " + permission);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package URI opens this app's own details page.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(intent);
                        // This is emitted as soon as settings are opened, before the user has
                        // changed anything there.
                        decisionSubject.call(Pair.create(permission, Result.RetryNeeded));
                    }
                })
                .create();
        alert.setMessage(imperative + " " + activity.getString(R.string.message_permission_go_to_settings));
        alert.show();
    }
}
