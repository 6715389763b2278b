/*
 * Shows the device list layout; back(View) returns to MeActivity and closes this screen.
 */
package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrilix.ileberryapk.R;

/**
 * Device list screen; back returns to MeActivity.
 */
public class DeviceListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
    }

    public void back(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MeActivity.class);
        // With CLEAR_TOP, an existing MeActivity in the task has the activities above it finished
        // instead of getting a second copy stacked on top. finish() then ends this screen too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
