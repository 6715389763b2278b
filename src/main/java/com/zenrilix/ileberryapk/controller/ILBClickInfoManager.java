/*
 * Collects click records in a map keyed by a millisecond-timestamp string, and also holds two
 * retry counters and a playing flag. clickStart opens a record under the current key only if none
 * exists. updateClickInfo fills in the mode on that record. clickStop sets the end time and
 * position, then moves the key to a fresh timestamp so the next clickStart opens a new record.
 * Records stay in the map until clearClickInfo or reset runs. updateClickInfo and clickStop do
 * nothing unless clickStart has opened a record under the current key.
 */
package com.zenrilix.ileberryapk.controller;

import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ILBClickInfoManager {
    
    private Map<String, ILBClickInfo> mClickInfoMap;
    /**
     * Key of the record currently open, or of the next one to open.
     */
    private String                    mTimestamp;
	private AtomicInteger             mClickInfoRetryNum;
    private AtomicInteger             mPhoneInfoRetryNum;
    private AtomicBoolean 			  mPlaying;

    private static ILBClickInfoManager mInstance;
    
    /**
     * The constructor is public as well, so instances created directly keep their own map,
     * separate from the getInstance one.
     */
    public ILBClickInfoManager() {
        mClickInfoMap = new HashMap<String, ILBClickInfo>();
        mTimestamp    = Long.toString(System.currentTimeMillis());
        mClickInfoRetryNum = new AtomicInteger(0);
        mPhoneInfoRetryNum = new AtomicInteger(0);

        mPlaying = new AtomicBoolean(false);
        }
    
    public static ILBClickInfoManager getInstance(){
        if( null == mInstance){
            mInstance = new ILBClickInfoManager();
        }
        
        return mInstance;
    }

    public void startPlaying(){
        // compareAndSet flips the flag only from the opposite value, so repeated calls leave it
        // unchanged.
        mPlaying.compareAndSet(false, true);
    }

    public void stopPlaying(){
        mPlaying.compareAndSet(true, false);
    }

    public boolean isPlaying(){
        return mPlaying.get();
    }

	/**
	 * Returns the new count. For example, the first call after a reset returns 1.
	 */
	public int incrementClickInfoRetryNum() {
		return mClickInfoRetryNum.incrementAndGet();
	}

    public int incrementPhoneInfoRetryNum() {
        return mPhoneInfoRetryNum.incrementAndGet();
    }

	public int getClickInfoRetryNum() {
		return mClickInfoRetryNum.get();
	}

    public int getPhoneInfoRetryNum() {
        return mPhoneInfoRetryNum.get();
    }

    public void clearClickInfo() {
        mClickInfoMap.clear();
    }

	public void resetClickInfoRetryNum() {
		mClickInfoRetryNum.set(0);
	}

    public void resetPhoneInfoRetryNum() {
        mPhoneInfoRetryNum.set(0);
    }
    
    /**
     * Returns the live map, so changes made by callers affect this manager.
     */
    public Map<String, ILBClickInfo> getClickInfoMap() {
        return mClickInfoMap;
    }
    
    public void clickStart ( long time ) {
        // A second clickStart before clickStop keeps the first start time.
        if ( !mClickInfoMap.containsKey( mTimestamp ) ){
            ILBClickInfo info = new ILBClickInfo();
            info.setStartTime( time );
            mClickInfoMap.put( mTimestamp, info );
        }
    }
    
    public void clickStop ( long time ) {
        if ( mClickInfoMap.containsKey( mTimestamp ) ) {
            ILBClickInfo info = mClickInfoMap.get( mTimestamp );
            info.setEndTime( time );
            info.setPosition(ILBParamStatus.getInstance().getPosition());
            mClickInfoMap.put( mTimestamp, info );
            // The new key comes from the current millisecond. If it equals the old key, the next
            // clickStart finds the finished record and leaves it in place.
            updateTimestamp();
        }
    }
    
    public void updateClickInfo ( int modeID, int modeLevel ) {
        if ( mClickInfoMap.containsKey( mTimestamp ) ) {
            ILBClickInfo info = mClickInfoMap.get( mTimestamp );
            info.setModeID( modeID );
            info.setModeLevel( modeLevel );
        }
    }
    
    private void updateTimestamp() {
        mTimestamp = Long.toString(System.currentTimeMillis());
    }

    /**
     * True while at least one record, finished or open, is in the map.
     */
    public boolean needPostUserClickInfo() { return !mClickInfoMap.isEmpty(); }

    /**
     * Clears the records and both counters, and leaves mTimestamp and the playing flag unchanged.
     */
    public void reset() {
		clearClickInfo();
		resetClickInfoRetryNum();
        resetPhoneInfoRetryNum();
	}
}
