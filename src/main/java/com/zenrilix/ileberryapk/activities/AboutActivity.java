/*
 * Shows the app version on a screen with its action bar hidden, and its two click handlers open
 * either the user-agreement screen or the options screen. Both handlers use
 * FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of the target is brought forward and the
 * activities above it are finished, rather than a new copy being stacked.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBActivityManager;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;

import org.apache.log4j.Logger;

/**
 * AboutActivity
 * 用于展示当前版本号的 activity
 */
public class AboutActivity extends Activity {

    private TextView textView;

    private Logger mLogger;

    /**
     * Bound from the layout by its View parameter; it logs the click before opening the agreement
     * screen.
     */
    public void showUserAgreement(View v) {
        mLogger.info("click \u5a09\u66de\u7de5\u93c9\u2103\ue0d9");
        Intent intent =new Intent(this, ShowUserAgreementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void back(View v) {
        Intent intent = new Intent(this, OptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, or the version view would not be
        // found.
        setContentView(R.layout.activity_about_activity);
        // add activity to activity association list
        ILBActivityManager.getInstance().addActivity(this);
        // The logger is only created here, after addActivity, so nothing earlier in onCreate may
        // log.
        mLogger = Logger.getLogger(AboutActivity.class);
        // Hide the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        textView = findViewById(R.id.value_version);
        textView.setText(ILBUtils.getVersion(this));
    }
}
