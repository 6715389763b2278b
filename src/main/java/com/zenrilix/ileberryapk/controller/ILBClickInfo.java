/*
 * One click record: start and end times, mode id and level, and a position string. toJSONObject
 * turns it into a JSONObject. ILBClickInfoManager creates records with the default constructor,
 * sets the start time, fills the mode through updateClickInfo, and sets the end time and position
 * on stop.
 */
package com.zenrilix.ileberryapk.controller;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ILBClickInfo {
	
	public long    mStartTime;
	public long    mEndTime  ;
	public int     mModeID   ;
	public int     mModeLevel;
	public String  mPosition ;
	
	public ILBClickInfo() {
		// Defaults are zero times, mode id -1, level 0 and an empty position. The id stays -1 if
		// updateClickInfo never runs for the record.
		this(0, 0, -1, 0, "");
	}
	
	public ILBClickInfo(long startTime, long endTime,
			    int modeID, int modeLevel,
				String position) {
		mStartTime = startTime;
		mEndTime   = endTime  ;
		mModeID    = modeID   ;
		mModeLevel = modeLevel;
		mPosition  = position ;
	}
	
	public void setStartTime( long time ){ this.mStartTime = time; }
	public void setEndTime( long time ){ this.mEndTime = time; }
	public void setModeID( int modeID ){ this.mModeID = modeID; }
	public void setModeLevel( int modeLevel ){ this.mModeLevel = modeLevel; }
	public long getEndTime(){ return mEndTime; }
	public void setPosition(String position) { this.mPosition = position; }
	
	/**
	 * Key names come from string resources through ILBContextUtil, so that context must be
	 * available. Renaming a resource changes the JSON keys.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put (ILBContextUtil.getInstance().getString(R.string.JSONEntryClickStartTime), this.mStartTime);
		jsonObject.put (ILBContextUtil.getInstance().getString(R.string.JSONEntryClickStopTime ), this.mEndTime  );
		jsonObject.put (ILBContextUtil.getInstance().getString(R.string.JSONEntryModeID       ), this.mModeID   );
		jsonObject.put (ILBContextUtil.getInstance().getString(R.string.JSONEntryModeStrength ), this.mModeLevel);
		jsonObject.put (ILBContextUtil.getInstance().getString(R.string.JSONEntryPosition     ), this.mPosition);
		
		return jsonObject;
	}
}
