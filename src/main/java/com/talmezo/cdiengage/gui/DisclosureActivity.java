/*
 * Displays the disclosure as a near full-width window that the user can close or acknowledge; only
 * acknowledging records in PreferenceManager that the disclosure was shown.
 */
package com.talmezo.cdiengage.gui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.common.PreferenceManager;

/**
 * Activity to handle show disclosure information
 */
public class DisclosureActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclosure);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Width is the screen width minus 20dp converted to pixels: on a 1080-pixel-wide screen
        // with density 3, 20dp is 60px, giving 1020.
        int width = dm.widthPixels - (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, dm); // 20dp padding

        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.disclosure_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes without setting the shown flag, so the disclosure is not
                // recorded as seen.
                finish();
            }
        });

        findViewById(R.id.acknowledge_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shown flag first and then finishes the activity.
                PreferenceManager.getInstance().setShownDisclosure(true);
                finish();
            }
        });
    }
}
