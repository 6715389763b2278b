/*
 * Exposes the running Application through a static field set in onCreate; getInstance returns null
 * until then.
 */
package com.zenrilix.ileberryapk.utils.general;

import android.app.Application;

public class ILBContextUtil extends Application {
    private static ILBContextUtil mInstance = null;

    public static ILBContextUtil getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
    }
}
