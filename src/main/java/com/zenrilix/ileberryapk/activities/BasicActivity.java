package com.zenrilix.ileberryapk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import org.apache.log4j.Logger;

/**
 * Base of the login, registration and privacy code screens: no title bar, and a logger named
 * after the concrete activity.
 */
public class BasicActivity extends Activity {

    protected Logger mLogger = Logger.getLogger(getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }
}
