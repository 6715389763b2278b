/*
 * Parses a usage-statistics response into the shared UserStatsManager singleton and then asks the
 * registered view callback to redraw. Each JSON key is a date whose value holds two integers, and
 * every pair is added before updateView runs. A non-200 status or any exception instead sets the
 * manager's canUpdateView flag to false; a null result is ignored.
 */
package com.zenrilix.ileberryapk.callback;

import com.zenrilix.ileberryapk.controller.ILBUpdateUsageStatsViewCallback;
import com.zenrilix.ileberryapk.controller.UserStatsManager;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.util.Iterator;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class GetUsageStatusCallback implements ILBAsyncCallbackListener{
	Logger mLogger = Logger.getLogger(GetUsageStatusCallback.class);
	/**
	 * Optional; while it stays null the data is still stored but no view is notified.
	 */
	ILBUpdateUsageStatsViewCallback	mUpdateView = null;
	
	public void setUpdateViewCallback(ILBUpdateUsageStatsViewCallback callback) {
		this.mUpdateView = callback;
	}
	
	@Override
	public void callback(String httpResult) {
		if (httpResult != null) {
			try {
				int statusCode = ILBNetworkUtils
						.getResponseStatusCode(httpResult);
				if (statusCode == HttpStatus.SC_OK) {					
					String jsonValue = ILBNetworkUtils.getResponseData(httpResult);
					// A body of two characters or fewer, such as "{}", has no entries, so parsing
					// and the view update are both skipped.
					if (jsonValue.length() > 2) {
						JSONObject valueParser = new JSONObject(jsonValue);
						mLogger.info("receive data=" + valueParser.toString());
						// add data to UserStatsManager
						Iterator<String> iter = valueParser.keys();
						while (iter.hasNext()) {
							String currentDate = iter.next();
							// each value has the form "first:second"
							String[] userAndAvg = valueParser.getString(currentDate).split(":");
							UserStatsManager.getInstance().addUsageData(currentDate, 
									Integer.parseInt(userAndAvg[0]), Integer.parseInt(userAndAvg[1]));
						}
						
						if (mUpdateView != null)
						    mUpdateView.updateView();
					}
				} else {
					mLogger.error("get user usage status failed statusCode=" + statusCode);
					UserStatsManager.getInstance().setCanUpdateView(false);
				}
			} catch (Exception e) {
				mLogger.error("UsageStatusActivity callback occur Exception ", e);
				UserStatsManager.getInstance().setCanUpdateView(false);
			}
		}
	}

	@Override
	public void updateProgress(Integer progress) {}

}
