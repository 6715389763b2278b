package com.zenrilix.ileberryapk.controller;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks activities so exit() can finish them all before ending the process.
 */
public class ILBActivityManager extends Application {

    private static ILBActivityManager mInstance;

    private List<Activity> mActivityList = new ArrayList<Activity>();

    private ILBActivityManager(){};

    public static ILBActivityManager getInstance(){
        if( null == mInstance){
            mInstance = new ILBActivityManager();
        }
        return mInstance;
    }

    public void addActivity(Activity activity){
        // Activities already destroyed are dropped first, so the list does not keep them.
        for (Iterator<Activity> it = mActivityList.iterator(); it.hasNext(); ) {
            if (it.next().isDestroyed()) {
                it.remove();
            }
        }
        mActivityList.add(activity);
    }

    /**
     * Finishes every registered activity, then System.exit(0) ends the process. Destroyed
     * activities are dropped from the list whenever another one registers.
     */
    public void exit(){
        for(Activity activity:mActivityList){
            System.out.println("will finish " + activity.toString());
            activity.finish();
        }
        System.exit(0);
    }
}
