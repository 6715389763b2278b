package com.zenrilix.ileberryapk.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;

import org.apache.log4j.Logger;

/**
 * Asks for the privacy code on the next resume once the home key is pressed or the screen goes
 * off. Whether a privacy code is switched on is checked by each screen against the status file.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private Logger mLogger = Logger.getLogger(HomeWatcherReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
                mLogger.info("home key pressed");
                ILBParamStatus.getInstance().setFlagPrivacyCode(true);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            mLogger.info("screen off");
            ILBParamStatus.getInstance().setFlagPrivacyCode(true);
        }
    }
}
