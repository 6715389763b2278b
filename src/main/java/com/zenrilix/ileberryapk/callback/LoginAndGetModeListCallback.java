/*
 * Parses the mode-list response requested by GetUserInfoCallback: each entry's Base64 picture is
 * saved as a PNG in the user's img folder and a ModeItem is added to the shared ModeManager,
 * followed by one extra "more modes" item. The data-on-flight flag is cleared whatever the
 * outcome, and the background mode-info timing entry is stopped only after a successful parse.
 */
package com.zenrilix.ileberryapk.callback;

import android.content.Context;
import android.util.Base64;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.controller.ModeItem;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.controller.TimeInfo;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAndGetModeListCallback implements ILBAsyncCallbackListener {

	Context mContext = ILBContextUtil.getInstance();
	Logger mLogger = Logger.getLogger(LoginAndGetModeListCallback.class);
	/**
	 * Selects the user folder that receives the mode images.
	 */
	String mUID = null;
	ModeManager mModeManager = null;

	public LoginAndGetModeListCallback(String uid) {
		this.mUID = uid;
		mModeManager = ModeManager.getInstance();
	}

	@Override
	public void callback(String httpResult) {
		ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
		TimeInfo timeInfo = timekeeper.getTimeInfo(mContext.getResources().getString(R.string.TimeFlagGetUserInfo));
		timekeeper.addStartTime(mContext.getResources().getString(R.string.TimeFlagReceiveAndParseModeResponse));
		timekeeper.setIP(mContext.getResources().getString(R.string.TimeFlagReceiveAndParseModeResponse), timeInfo.getIP());
		timekeeper.setTimestamp(mContext.getResources().getString(R.string.TimeFlagReceiveAndParseModeResponse),
				timeInfo.getTimestamp());

		// Cleared before the result is checked, so a null or failed response also resets it.
		mModeManager.setDataOnFlight(false);
		if (httpResult != null) {
			try {
				int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
				// Only exactly 200 is accepted here; any other status is ignored without a log
				// entry.
				if (statusCode == HttpStatus.SC_OK) {
					String jsonValue = ILBNetworkUtils.getResponseData(httpResult);
					JSONObject valueParser = new JSONObject(jsonValue);
					JSONArray modeList = valueParser
							.getJSONArray(mContext.getResources().getString(R.string.JSONEntryModeList));
					for (int i = 0; i < modeList.length(); i++) {
						JSONObject modeObj = modeList.getJSONObject(i);
						// The first mode in the list is marked selected and all later ones are
						// not.
						boolean selected = (i == 0);

						// save mode photo
						String fileName = ILBFileUtils.getUserDir(this.mUID) + File.separator 
								+ "img" + File.separator  
								+ mContext.getResources().getString(R.string.modeFileNamePrefix) 
								+ modeObj.getInt(mContext.getResources().getString(R.string.JSONEntryModeID))
								+ ".png";
						mLogger.info("in LoginAndGetModeListCallback filename="+fileName);
						// If decoding or writing fails, the exception leaves the loop, so modes
						// already added stay in ModeManager and the "more modes" item is not
						// added.
						ILBFileUtils.savePNGFile(
								Base64.decode(
										modeObj.getString(mContext.getResources().getString(R.string.JSONEntryModePic)),
										Base64.DEFAULT),
								fileName);

						ModeItem modeItem = new ModeItem(
								modeObj.getInt(mContext.getResources().getString(R.string.JSONEntryModeID)),
								modeObj.getString(mContext.getResources().getString(R.string.JSONEntryModeName)),
								modeObj.getString(mContext.getResources().getString(R.string.JSONEntryModeDesc)),
								modeObj.getInt(mContext.getResources().getString(R.string.JSONEntryModePrice)),
								modeObj.getString(mContext.getResources().getString(R.string.JSONEntryModePublicTimestamp)),
								fileName, 
								modeObj.getString(mContext.getResources().getString(R.string.JSONEntryModeCmd)), 
								selected, 0);

						mModeManager.addMode(modeItem);
					}
					
					// add more mode list card to mode card set
					mModeManager.addMode(new ModeItem(
							mContext.getResources().getString(R.string.ListEntryMoreMode), false));
					mModeManager.dump();

					timekeeper.addStopTime(
							mContext.getResources().getString(R.string.TimeFlagReceiveAndParseModeResponse));

					mLogger.info("receive and parse mode response "
							+ timekeeper.toString(mContext.getResources().getString(R.string.TimeFlagReceiveAndParseModeResponse)));
					
					// Stops the entry started in GetUserInfoCallback.callback, so the logged time
					// covers both the request and this parse.
					timekeeper.addStopTime(mContext.getResources().getString(R.string.TimeFlagGetModeInfoBackground));
					mLogger.info("finish getModeInfoBackground " + ILBTimekeeper.getInstance().toString(
							mContext.getResources().getString(R.string.TimeFlagGetModeInfoBackground)));

				}
			} catch (JSONException e) {
				mLogger.error("parse http result occur JSONException ", e);
			} catch (FileNotFoundException e) {
				mLogger.error("LoginAndGetModeListCallback occur FileNotFoundException ", e);
			} catch (IOException e) {
				mLogger.error("LoginAndGetModeListCallback occur IOException ", e);
			}
		}
	}

	@Override
	public void updateProgress(Integer progress) {}

}
