// Stand-in for com.an.biometric.BiometricUtils (a biometric prompt library no registry serves):
// only isFingerprintAvailable, answered by androidx.biometric.BiometricManager.
package com.an.biometric;

import android.content.Context;

public class BiometricUtils {

    /**
     * True when the device has biometric hardware with at least one enrolled biometric that
     * androidx.biometric can use (BIOMETRIC_WEAK or stronger).
     */
    public static boolean isFingerprintAvailable(Context context) {
        return androidx.biometric.BiometricManager.from(context)
                .canAuthenticate(androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
    }
}
