/*
 * Shows an about screen with a fixed version string and the app name, plus a control that opens a
 * dialog rendering a bundled attribution HTML page in a WebView. Whether that dialog should be
 * open is kept in showAttribution. The flag is written to the instance state and read back in
 * onCreateView, and onStart reopens the dialog when it is set. showAttributionScreen sets the
 * flag. The dialog's button or a cancel clears it.
 */
package com.talmezo.cdiengage.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talmezo.cdiengage.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutFragment extends Fragment {

    /**
     * The logger is named by a plain string rather than by a class.
     */
    private static final Logger logger = LoggerFactory.getLogger("AboutFragment");

    /**
     * True from the moment the dialog is shown until it is dismissed by its button or cancelled.
     * It survives recreation through the "showAttribution" bundle key.
     */
    private boolean showAttribution = false;
    /**
     * The most recent dialog built by showAttributionScreen. onStart checks it so that a dialog
     * already on screen is not shown a second time.
     */
    private AlertDialog attributionDialog;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        TextView versionText = v.findViewById(R.id.about_version);
        TextView productText = v.findViewById(R.id.product_name);

        // The version is a literal, not read from the package, so it changes only when this string
        // is edited.
        String version = "2.0.0(5) - release";
        versionText.setText(version);

        productText.setText(getString(R.string.app_name));

        v.findViewById(R.id.open_source_libraries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.info("Will show attribution screen");
                showAttributionScreen();
            }
        });

        // The key check leaves the default of false on a fresh create, where there is no saved
        // state.
        if (savedInstanceState != null && savedInstanceState.containsKey("showAttribution")) {
            showAttribution = savedInstanceState.getBoolean("showAttribution");
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so coming back to this screen restores it. This needs
        // the fragment to be attached to an activity.
        getActivity().setTitle(R.string.title_about);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so a flag restored there reopens the dialog here. A
        // dialog still open from before this start is not opened twice.
        if (showAttribution && (attributionDialog == null || !attributionDialog.isShowing())) {
            showAttributionScreen();
        }
    }

    private void showAttributionScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The flag is cleared by this button, and by back or a tap outside the dialog.
        builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showAttribution = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                showAttribution = false;
            }
        });
        // The flag is set before the dialog is shown, so a state save that happens while the
        // dialog is up records it as open.
        showAttribution = true;
        AlertDialog alertObj = builder.create();
        attributionDialog = alertObj;
        // The layout is inflated with no parent because the dialog supplies its own container
        // through setView.
        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View alertDialogLayout = layoutInflater.inflate(R.layout.attribution_alert, null);
        LinearLayout layout = alertDialogLayout.findViewById(R.id.attribution_layout);
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView webView = layout.findViewById(R.id.attribution_webview);
        // The page is read from the app's assets folder, not from the network.
        webView.loadUrl("file:///android_asset/attribution.html");
        alertObj.setView(alertDialogLayout);
        alertObj.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This writes the flag under the same key that onCreateView reads back.
        outState.putBoolean("showAttribution", showAttribution);
    }
}
