package com.talmezo.cdiengage.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.PreferenceManager;

/**
 * Fragment for advanced setting  - environment reset
 **/
public class AdvancedSettingFragment extends Fragment {

    BottomSheetDialog mBottomDialogNotificationAction;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_advanced_setting, container, false);

        Button resetEnvButton = v.findViewById(R.id.reset_app_env_button);
        resetEnvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogNotificationAction();
            }
        });

        //set the environment name
        PreferenceManager prefManager = PreferenceManager.getInstance();
        UserLoginProfile loginProfile = prefManager.getEnvironmentInfo();
        // With no saved environment info, both text views keep whatever the layout gives them.
        if(loginProfile != null) {
            ((TextView) v.findViewById(R.id.env_name_txtvalue)).setText(loginProfile.getPlatform());
            // The platform match ignores case. Collaborate platforms take the server from the
            // profile's query endpoint, and all others take it from the stored AQM query URL.
            if(prefManager.getEnvironmentInfo().getPlatform().toLowerCase().contains("collaborate")) {
                if (loginProfile.getQueryEndpoint() != null && loginProfile.getQueryEndpoint().length() > 0) {
                    //keep only the server part of https://<server>/...
                    String serverUrl = loginProfile.getQueryEndpoint().replace("https://", "");
                    serverUrl = serverUrl.substring(0, serverUrl.indexOf("/"));
                    ((TextView) v.findViewById(R.id.server_txtvalue)).setText(serverUrl);
                }
            }else{
                // The server view is only filled when the AQM query URL is non-null and non-empty.
                if (prefManager.getAQMQueryUrl() != null && prefManager.getAQMQueryUrl().length() > 0) {
                    //keep only the server part of https://<server>/...
                    String serverUrl = prefManager.getAQMQueryUrl().replace("https://", "");
                    serverUrl = serverUrl.substring(0, serverUrl.indexOf("/"));
                    ((TextView) v.findViewById(R.id.server_txtvalue)).setText(serverUrl);
                }
            }
        }

        return v;
    }

    /**
     * A new bottom sheet is built on every tap and stored in the field, so the button listeners
     * dismiss the sheet that is currently shown. Any exception is printed and no dialog appears.
     */
    private void showDialogNotificationAction() {
        try {
            View view = (getActivity()).getLayoutInflater().inflate(R.layout.dialog_bottom_notification_action, null);
            mBottomDialogNotificationAction = new BottomSheetDialog(getActivity());
            mBottomDialogNotificationAction.setContentView(view);
            mBottomDialogNotificationAction.show();

            LinearLayout resetButton = view.findViewById(R.id.reset_btn_layout);

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset order: dismiss the sheet, wipe all preferences, drop the auth state,
                    // then go back to the welcome flow.
                    mBottomDialogNotificationAction.dismiss();
                    //clear any existing pref
                    PreferenceManager.getInstance().clearAllPreferences();
                    ((MainActivity) requireActivity()).clearAuthState();
                    ((MainActivity) requireActivity()).showWelcomeScreen();
                }
            });

            LinearLayout cancelButton = view.findViewById(R.id.cancel_btn_layout);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomDialogNotificationAction.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is set in onStart so it is restored each time the fragment becomes visible again.
     */
    @Override
    public void onStart() {
        super.onStart();
        //update actionbar title
        getActivity().setTitle("Advanced");
    }
}
