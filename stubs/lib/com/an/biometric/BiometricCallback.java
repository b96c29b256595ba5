// Stand-in for com.an.biometric.BiometricCallback (a biometric prompt library no registry serves):
// receives the outcome of BiometricManager.authenticate. Holds exactly the methods the app implements.
package com.an.biometric;

public interface BiometricCallback {

    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    void onBiometricAuthenticationInternalError(String error);

    void onAuthenticationFailed();

    void onAuthenticationCancelled();

    void onAuthenticationSuccessful();

    /**
     * androidx.biometric 1.1.0 reports no help messages, so BiometricManager never calls this.
     */
    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationError(int errorCode, CharSequence errString);
}
