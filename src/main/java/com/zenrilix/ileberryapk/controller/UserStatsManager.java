/*
 * Keeps per-day usage statistics in one shared, lazily created instance and decides when they
 * should be fetched again. Callers ask needUpdate, then store each day's figures with
 * addUsageData, keyed by its date string, which also stamps today as the last update day.
 * getSortedData reads the figures back as date-ordered pairs. A separate atomic flag lets one part
 * of the app tell another that the view may be refreshed, and reset clears the map, the date and
 * the flag together.
 */
package com.zenrilix.ileberryapk.controller;

import android.util.Pair;

import com.zenrilix.ileberryapk.utils.general.ILBUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class UserStatsManager {
	
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static UserStatsManager mInstance = null;
	private Map<String, ILBUserStatsInfo> mDataMap;
	private Logger mLogger;
	/**
	 * Null until the first needUpdate or addUsageData call, and a null value makes needUpdate
	 * return true.
	 */
	private Date mUpdatedDate;
	private AtomicBoolean mCanUpdateView;
	
	private UserStatsManager() {
		this.mDataMap = new HashMap<String, ILBUserStatsInfo>();
		this.mLogger = Logger.getLogger(UserStatsManager.class);
		this.mUpdatedDate = null;
		this.mCanUpdateView = new AtomicBoolean(false);
	}
	
	public static UserStatsManager getInstance() {
		if (mInstance == null) {
			mInstance = new UserStatsManager();
		}
		return mInstance;
	}
	
	public void reset() {
		this.mLogger.info("reset UserStats");
		// New objects are assigned here, so the next needUpdate behaves exactly like the very
		// first call.
		this.mDataMap = new HashMap<String, ILBUserStatsInfo>();
		this.mUpdatedDate = null;
		this.mCanUpdateView = new AtomicBoolean(false);
	}
	
	public boolean needUpdate() {
		boolean result = false;
		if (this.mUpdatedDate == null) {
			this.mLogger.info("first time to call UserStatsManager so need update date");
			// The first call records the current moment and reports true without comparing any
			// dates.
			this.mUpdatedDate = new Date();
			result = true;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				// each time call this function to check if we need update stats data
				// or update date
				Date today = sdf.parse(sdf.format(new Date()));
				System.out.println("today date time=" + today.getTime());
				Date lastUpdateDate = sdf.parse(sdf.format(this.mUpdatedDate));
				System.out.println("lastUpdate date time=" + lastUpdateDate.getTime());
				// Both values are cut down to midnight by the format-then-parse step, so only the
				// calendar day counts: a last update yesterday at 23:59 with now at 00:01 gives
				// true, while two times on the same day give false.
				if (today.getTime() > lastUpdateDate.getTime()) {
					result = true;
				}
			} catch (ParseException ex) {
				this.mLogger.error("needUpdate occur ParseException ", ex);
			}
		}
		
		return result;
	}
	
	public void addUsageData(String date, int user, int avg) {
		ILBUserStatsInfo statsInfo = new ILBUserStatsInfo(user, avg);
		
		this.mDataMap.put(date, statsInfo);
		
		updateLastUpdatedDate();
	}
	
	public void updateLastUpdatedDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			// Stored as today's midnight rather than the exact time, matching the truncation used
			// in needUpdate.
			this.mUpdatedDate = sdf.parse(sdf.format(new Date()));
		} catch (ParseException ex) {
			this.mLogger.error("update last update date occur ParseException ", ex);
		}
	}
	
	public void setCanUpdateView(boolean canUpdate) {
		this.mCanUpdateView.set(canUpdate);
	}
	
	public boolean canUpdateView() {
		return this.mCanUpdateView.get();
	}
	
	public List<Pair<Date, ILBUserStatsInfo>> getSortedData() {
		Iterator<String> iterator = this.mDataMap.keySet().iterator();
		List<Date> dates = new ArrayList<Date>();
		while (iterator.hasNext()) {
			String currentDateStr = iterator.next();
			try {
				// Keys that ILBUtils cannot parse are logged and left out of the result.
				Date currentDate = ILBUtils.string2Date(currentDateStr);
				dates.add(currentDate);
			} catch (ParseException ex) {
				this.mLogger.error("sort date occur ParseException", ex);
			}
		}
		List<Pair<Date, ILBUserStatsInfo>> result = new ArrayList<Pair<Date, ILBUserStatsInfo>>();
		Collections.sort(dates);
		
		for(Date d : dates) {
			// The stored entry is found again by turning the date back into a string with
			// ILBUtils, so each sorted date is paired with its map value.
			Pair<Date, ILBUserStatsInfo> pair = new Pair<Date, ILBUserStatsInfo>(d, this.mDataMap.get(ILBUtils.date2String(d)));
			result.add(pair);
		}
		return result;
	}

}
