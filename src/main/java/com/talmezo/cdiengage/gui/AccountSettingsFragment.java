/*
 * Shows the signed-in username and the environment platform, both read from the PreferenceManager
 * singleton. It also offers a sign-out card and a biometric-login switch. Sign-out clears the
 * stored auth state and the key state, then asks MainActivity to show the welcome screen. The
 * switch's card appears only when BiometricUtils reports fingerprint support, and each toggle is
 * written straight to preferences.
 */
package com.talmezo.cdiengage.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.an.biometric.BiometricUtils;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.common.AuthStateManager;
import com.talmezo.cdiengage.common.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountSettingsFragment extends Fragment {

    /**
     * Log lines from this fragment are tagged with SignInFragment's class name.
     */
    private static final Logger logger = LoggerFactory.getLogger(SignInFragment.class);

    public AccountSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_settings, container, false);
        TextView username = v.findViewById(R.id.username_value);
        TextView envLabel = v.findViewById(R.id.environment_display_lbl);
        TextView env = v.findViewById(R.id.environment_value);

        // getEnvironmentInfo() and getSavedUserProfile() are dereferenced directly, so both must
        // return non-null values by the time this view is created.
        PreferenceManager pmanager = PreferenceManager.getInstance();
        env.setText(pmanager.getEnvironmentInfo().getPlatform());

        username.setText(pmanager.getSavedUserProfile().getLoginUsername());

        CardView signOutCard = v.findViewById(R.id.sign_out_card);
        signOutCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored auth state is cleared first, then the key state, and only then is the
                // welcome screen shown. The cast means the host activity must be a MainActivity.
                AuthStateManager.getInstance(getContext()).replace(null);
                pmanager.removeKeyState();
                ((MainActivity)getActivity()).showWelcomeScreen();
            }
        });

        SwitchCompat enableBioMetrics = v.findViewById(R.id.enable_touchid_switch);

        // When fingerprint support is not reported, the whole card is hidden and the switch gets
        // no listener, so the preference cannot be changed from here.
        if (!BiometricUtils.isFingerprintAvailable(getActivity())){
            v.findViewById(R.id.touch_id_card).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.touch_id_card).setVisibility(View.VISIBLE);
            // The saved value is applied before the listener is attached, so setting the initial
            // state does not write the preference back.
            enableBioMetrics.setChecked(pmanager.useBiometrics());
            enableBioMetrics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Each toggle is saved at once; no confirmation or biometric check happens
                    // here.
                    pmanager.setUseBiometrics(b);
                }
            });
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on each resume so that it is correct whenever this screen returns to
        // the front.
        getActivity().setTitle(R.string.title_account_);
    }
}
