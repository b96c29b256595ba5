package com.talmezo.cdiengage.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.common.RxActionBarActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the feedback screen on its own, as opened from the sign-in help's chat option.
 */
public class FeedbackActivity extends RxActionBarActivity {

    private static final Logger logger = LoggerFactory.getLogger(FeedbackActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_feedback);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.feedback_container, new FeedbackSettingFragment())
                    .commit();
        }
    }

    /**
     * The menu items start hidden; FeedbackSettingFragment shows the ones it needs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            logger.debug("Leaving feedback screen");
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
