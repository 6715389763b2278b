/*
 * One timing record: a creation timestamp that can be overwritten, start and stop times that use
 * -1 as the unset value, and an IP string.
 */
package com.zenrilix.ileberryapk.controller;

public class TimeInfo {
    private long mTimestamp = System.currentTimeMillis();
    private long mStartTime = -1;
    private long mStopTime = -1;
    private String mIP = "";

    public void setStartTime(long time) {
        mStartTime = time;
    }

    public void setStopTime(long time) {
        mStopTime = time;
    }

    public void setIP(String ip) {
        mIP = ip;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getStopTime() {
        return mStopTime;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getIP() {
        return mIP;
    }

    /**
     * Stop minus start: a start of 1000 and a stop of 1250 give 250. With stop unset, the result
     * is -1 minus start.
     */
    public long getTime() {
        return mStopTime - mStartTime;
    }

    @Override
    public String toString() {
        return "ts=" + getTimestamp() + " tm=" + getTime() + " ip=" + getIP();
    }
}
