/*
 * Shows help for users who cannot sign in, with two working actions: chat opens FeedbackActivity,
 * and reset asks for confirmation in a bottom sheet. Confirming clears all stored preferences,
 * turns demo mode off and finishes with RESULT_OK and the MainActivity.RESET_APP extra set to
 * true. The back key finishes with RESULT_CANCELED.
 */
package com.talmezo.cdiengage.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.common.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity to display Common sign in sub menu functions
 */
public class HelpSignInActivity extends AppCompatActivity {

    /**
     * Logger variable
     */
    private static Logger logger = LoggerFactory.getLogger(HelpSignInActivity.class.getName());
    /**
     * Feedback related
     */
    public static String FEEDBACK_SUCCESSFUL = "feedback_successful";




    /**
     * This is kept as a field so the click handlers inside the sheet can dismiss it.
     */
    BottomSheetDialog mBottomDialogNotificationAction;


    //  Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_sign_in);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.cant_sign_in);
        getSupportActionBar().setElevation(0);

       
        // The email and call buttons are hidden, so only chat and reset are offered.
        findViewById(R.id.email_button).setVisibility(View.GONE);
        findViewById(R.id.call_button).setVisibility(View.GONE);
        // for chat button
        findViewById(R.id.chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showFeedbackScreen();
            }
        });
        // for reset button
        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showDialogNotificationAction();
            }
        });
    }

 
     /* Show Feedback Screen when called.
     *
      */
     public void showFeedbackScreen() {
         // The feedback screen is started as a separate activity, and this one stays underneath
         // it.
         Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
         startActivity(intent);
     }



    private void showDialogNotificationAction() {
        try {
            // Inflated without a parent because the bottom sheet supplies its own container.
            View view = getLayoutInflater().inflate(R.layout.dialog_bottom_notification_action, null);

            // A new sheet is built on every reset tap and stored in the field, so both handlers
            // below dismiss that same instance.
            mBottomDialogNotificationAction = new BottomSheetDialog(HelpSignInActivity.this);
            mBottomDialogNotificationAction.setContentView(view);
            mBottomDialogNotificationAction.show();
            LinearLayout reset_btn_layout = view.findViewById(R.id.reset_btn_layout);
            reset_btn_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Preferences are cleared first and the demo flag is then written as false, so
                    // the flag ends up false rather than whatever clearing leaves.
                    PreferenceManager.getInstance().clearAllPreferences();
                    PreferenceManager.getInstance().setIsInDemoMode(false);
                    mBottomDialogNotificationAction.dismiss();
                    Intent data = new Intent();
                    // Marks the returned intent as a reset, under the key defined in MainActivity.
                    data.putExtra(MainActivity.RESET_APP, true);
                    // Activity finished ok, return the data
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            LinearLayout cancel_btn_layout = view.findViewById(R.id.cancel_btn_layout);
            cancel_btn_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBottomDialogNotificationAction.dismiss();
                }
            });
        } catch (Exception e) {
            // Any failure while building the sheet is only printed, and no reset happens.
            e.printStackTrace();
        }
    }


    /**
     * Handle back pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // identify that the procedure has been canceled
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Menu of option item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button finishes without calling setResult, so the caller gets the default
        // RESULT_CANCELED.
        if (itemId == android.R.id.home) {
            // Exit the screen
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

   
}
