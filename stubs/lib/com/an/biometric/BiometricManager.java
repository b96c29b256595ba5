// Stand-in for com.an.biometric.BiometricManager (a biometric prompt library no registry serves):
// built through BiometricBuilder, authenticate hands on to androidx.biometric.BiometricPrompt and
// maps its outcomes to the BiometricCallback methods.
package com.an.biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricManager {

    private static final int AUTHENTICATORS =
            androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;

    private final Context context;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String negativeButtonText;

    private BiometricManager(BiometricBuilder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.description = builder.description;
        this.negativeButtonText = builder.negativeButtonText;
    }

    /**
     * Checks, in this order, the SDK version, the biometric permission and the device's biometric
     * state, reporting the first problem to the callback; then shows the prompt from the main thread's
     * queue. The context given to the builder must be a FragmentActivity, and this must be called on
     * the main thread.
     */
    public void authenticate(final BiometricCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onSdkVersionNotSupported();
            return;
        }

        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Manifest.permission.USE_BIOMETRIC : Manifest.permission.USE_FINGERPRINT;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }

        switch (androidx.biometric.BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)) {
            case androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS:
                break;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                callback.onBiometricAuthenticationNotAvailable();
                return;
            default:
                // no hardware, unsupported, security update required or unknown
                callback.onBiometricAuthenticationNotSupported();
                return;
        }

        if (!(context instanceof FragmentActivity)) {
            callback.onBiometricAuthenticationInternalError("The biometric prompt needs a FragmentActivity");
            return;
        }

        BiometricPrompt.PromptInfo promptInfo;
        try {
            promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(emptyToNull(subtitle))
                    .setDescription(emptyToNull(description))
                    .setNegativeButtonText(negativeButtonText)
                    .setAllowedAuthenticators(AUTHENTICATORS)
                    .build();
        } catch (IllegalArgumentException e) {
            // e.g. an empty title or negative button text
            callback.onBiometricAuthenticationInternalError(e.getMessage());
            return;
        }

        final Executor mainThread = ContextCompat.getMainExecutor(context);
        // androidx's prompt is a fragment of the activity, so it is shown once the fragment
        // transaction that may be running now (the caller may be a fragment's onCreateView) is done.
        mainThread.execute(() -> show((FragmentActivity) context, mainThread, promptInfo, callback));
    }

    private static void show(FragmentActivity activity, Executor mainThread, BiometricPrompt.PromptInfo promptInfo,
                             final BiometricCallback callback) {
        if (activity.isFinishing()) {
            return;
        }
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, mainThread,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSuccessful();
                    }

                    /**
                     * A biometric that was read but not recognised; the prompt stays up.
                     */
                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    /**
                     * The negative button and a user cancel count as cancelled; every other error
                     * ends the prompt and is passed on as it is.
                     */
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            callback.onAuthenticationCancelled();
                        } else {
                            callback.onAuthenticationError(errorCode, errString);
                        }
                    }
                });
        biometricPrompt.authenticate(promptInfo);
    }

    private static String emptyToNull(String text) {
        return TextUtils.isEmpty(text) ? null : text;
    }

    public static class BiometricBuilder {

        private final Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
