/*
 * Holds two minute counts, one for the user and one for an average, set by constructor or setters;
 * the no-argument constructor starts both at zero.
 */
package com.zenrilix.ileberryapk.controller;

public class ILBUserStatsInfo {

    private int mUserUsageInMin = 0;

    private int mAvgUsageInMin = 0;

    public ILBUserStatsInfo() {
        this(0, 0);
     }

    public ILBUserStatsInfo(int user, int avg) {
        mUserUsageInMin = user;
        mAvgUsageInMin = avg;
    }

    public void setUserUsageInMin(int userUsageInMin) {
        mUserUsageInMin = userUsageInMin;
    }

    public void setAvgUsageInMin(int avgUsageInMin) {
        mAvgUsageInMin = avgUsageInMin;
    }

    public int getUserUsageInMin() {
        return mUserUsageInMin;
    }

    public int getAvgUsageInMin() {
        return mAvgUsageInMin;
    }
}
