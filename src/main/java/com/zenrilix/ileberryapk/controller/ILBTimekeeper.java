/*
 * Keeps named timing records in one process-wide map from a flag string to a TimeInfo. A caller
 * opens a record with addStartTime and closes it with addStopTime, and may attach an IP or a
 * timestamp to it. The getters read that same record and return -1 or null when the flag was never
 * started.
 */
package com.zenrilix.ileberryapk.controller;

import java.util.HashMap;
import java.util.Map;

public class ILBTimekeeper {

    /**
     * Keyed by flag, so starting the same flag again replaces its earlier record.
     */
    private Map<String, TimeInfo> mTimeRecord = new HashMap<String, TimeInfo>();

    private static ILBTimekeeper mInstance = null;

    /**
     * Creates the single instance on first call, so every caller shares mTimeRecord.
     */
    public static ILBTimekeeper getInstance() {
        if (mInstance == null) {
            mInstance = new ILBTimekeeper();
        }
        return mInstance;
    }

    private ILBTimekeeper() {
    }
    /**
     * Starts a fresh TimeInfo, which discards any IP, stop time or timestamp set earlier under
     * this flag.
     */
    public void addStartTime(String flag) {
        TimeInfo ti = new TimeInfo();
        ti.setStartTime(System.currentTimeMillis());
        mTimeRecord.put(flag, ti);
    }

    /**
     * Returns false and records nothing when the flag has no start record.
     */
    public boolean addStopTime(String flag) {
        boolean stopped = false;

        if (!mTimeRecord.containsKey(flag)) {
            stopped = false;
        } else {
            mTimeRecord.get(flag).setStopTime(System.currentTimeMillis());
            stopped = true;
        }

        return stopped;
    }

    /**
     * Elapsed milliseconds, stop minus start; if addStopTime was never called, the stop value -1
     * makes the result negative.
     */
    public long getTime(String flag) {
        long time = -1;

        if (mTimeRecord.containsKey(flag)) {
            time = mTimeRecord.get(flag).getTime();
        }

        return time;
    }

    public long getTimestamp(String flag) {
        long time = -1;

        if (mTimeRecord.containsKey(flag)) {
            time = mTimeRecord.get(flag).getTimestamp();
        }

        return time;
    }

    public void setIP(String flag, String ip) {
        if (mTimeRecord.containsKey(flag)) {
            mTimeRecord.get(flag).setIP(ip);
        }
    }
    public void setTimestamp(String flag, long timestamp) {
        if (mTimeRecord.containsKey(flag)) {
            mTimeRecord.get(flag).setTimestamp(timestamp);
        }
    }

    public TimeInfo getTimeInfo(String flag) {
        TimeInfo ti = null;

        if (mTimeRecord.containsKey(flag)) {
            ti = mTimeRecord.get(flag);
        }

        return ti;
    }


    public String toString(String flag) {
        String str = null;

        if (mTimeRecord.containsKey(flag)) {
            str = mTimeRecord.get(flag).toString();
        }

        return str;
    }
    public void loopTimer() {

        for(String key: mTimeRecord.keySet()){
            System.out.println(key + " ts=" + mTimeRecord.get(key).getTimestamp() +
                    " st=" + mTimeRecord.get(key).getStartTime() +
                    " et=" + mTimeRecord.get(key).getStopTime() +
                    " ip=" + mTimeRecord.get(key).getIP());
        }
    }
}
