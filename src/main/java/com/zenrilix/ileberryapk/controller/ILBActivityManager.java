package com.zenrilix.ileberryapk.controller;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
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
        mActivityList.add(activity);
    }

    /**
     * Finishes every registered activity, then System.exit(0) ends the process. The list is never
     * pruned, so finished activities stay referenced.
     */
    public void exit(){
        for(Activity activity:mActivityList){
            System.out.println("will finish " + activity.toString());
            activity.finish();
        }
        System.exit(0);
    }
}
