/*
 * Handles the user-info response: it times the parse with the shared ILBTimekeeper, saves the
 * profile fields and photo under the user's folder, and, when the user's mode database file is
 * absent, starts a second asynchronous request for the mode list. That request's form takes its
 * uid from the status file and its timestamp from the background timing entry, and its answer goes
 * to LoginAndGetModeListCallback with the uid returned by saveUserInfo. Timing entries copy the IP
 * and timestamp recorded under the get-user-info flag, so that entry must exist before this
 * callback runs.
 */
package com.zenrilix.ileberryapk.callback;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.controller.ModeManager;
import com.zenrilix.ileberryapk.controller.TimeInfo;
import com.zenrilix.ileberryapk.utils.cosapi.ILBTencentCosUtils;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoCallback implements ILBAsyncCallbackListener{
	Logger mLogger = Logger.getLogger(GetUserInfoCallback.class);
	ModeManager mModeManager = ModeManager.getInstance();
	Context mContext = ILBContextUtil.getInstance();
	
	@Override
	public void callback(String httpResult) {
		ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
		// The get-user-info entry supplies the timestamp copied into the parse entry here and into
		// the background mode-info entry further down.
		TimeInfo timeInfo = timekeeper.getTimeInfo(mContext.getResources()
				.getString(R.string.TimeFlagGetUserInfo));

		timekeeper.addStartTime(mContext.getResources().getString(
				R.string.TimeFlagParseUserInfoResponse));
		timekeeper.setIP(mContext.getResources().getString(R.string.TimeFlagParseUserInfoResponse), ILBUtils.getIP());
		timekeeper.setTimestamp(mContext.getResources().getString(R.string.TimeFlagParseUserInfoResponse),
				timeInfo.getTimestamp());
		
		mLogger.info("getUserInfo receive response " + (httpResult != null));
		
		if (httpResult == null) {
			return;
		}
		
		try {
			int statusCode = ILBNetworkUtils
					.getResponseStatusCode(httpResult);
			// Same rule as the verify-code callback: any status below 303 is treated as success.
			if (statusCode < 303) {					
				String jsonValue = ILBNetworkUtils.getResponseData(httpResult);
				JSONObject valueParser = new JSONObject(jsonValue);
				// Writes the profile and returns the uid, which then locates the user directory
				// and its mode database file.
				String uid = saveUserInfo(valueParser);
				
				mLogger.info("uid=" + uid + " dbfile="
						+ ILBFileUtils.getUserDir(uid) + "/"
						+ ILBConfig.instance().getModeDB() + " exists="
						+ ILBFileUtils.fileExists(ILBFileUtils.getUserDir(uid)
								+ File.separator + ILBConfig.instance().getModeDB()));

				// The parse entry is stopped first, then the overall get-user-info entry, so the
				// second log spans the whole request plus parsing.
				timekeeper.addStopTime(mContext.getResources().getString(
						R.string.TimeFlagParseUserInfoResponse));

				mLogger.info("parse get user info response "
						+ timekeeper.toString(mContext.getResources()
								.getString(R.string.TimeFlagParseUserInfoResponse)));

				timekeeper.addStopTime(mContext.getResources().getString(
						R.string.TimeFlagGetUserInfo));
				mLogger.info("parse and save user info "
						+ timekeeper.toString(mContext.getResources()
								.getString(R.string.TimeFlagGetUserInfo)));

				// Only when the mode database file is missing is the mode list requested; if it
				// exists, no further request is made.
				if (!ILBFileUtils.fileExists(ILBFileUtils.getUserDir(uid)
						+ File.separator + ILBConfig.instance().getModeDB())) {
					//got user info and start to get ModeInfo to update or construct our database
					mLogger.info("start get Mode info in background");
					
					// This entry is stopped by LoginAndGetModeListCallback after it parses the
					// mode list, so its time covers the whole background round trip.
					timekeeper
					.addStartTime(mContext
							.getResources()
							.getString(
									R.string.TimeFlagGetModeInfoBackground));
					timekeeper
					.setIP(mContext
							.getResources()
							.getString(
									R.string.TimeFlagGetModeInfoBackground),
							ILBUtils.getIP());
					timekeeper
					.setTimestamp(
							mContext.getResources()
									.getString(
											R.string.TimeFlagGetModeInfoBackground),
									timeInfo.getTimestamp());

					// Must follow the setTimestamp call above, because buildModeSelectForm reads
					// that timestamp into the form.
					getModeInfoInBackground(uid);
					
				}
			} else {
				mLogger.error("get user info error statusCode="+statusCode+" "+httpResult);		
			}
		} catch (JSONException e) {
			mLogger.error("parse http result occur JSONException ", e);
		} catch (UnsupportedEncodingException e) {
			mLogger.error("parse http result occur UnsupportedEncodingException",e);
		}
		catch (IOException e) {
			mLogger.error(e.getMessage(),e);
		}
		
	}

	@Override
	public void updateProgress(Integer progress) {}
	
	
	/**
	 * Builds a map holding one form, keyed by the mode-select form name, with the uid, a number
	 * field of "6", an empty exclude field and the background entry's timestamp. Throws
	 * IOException when the status file does not exist; a JSONException while reading it is only
	 * logged, leaving uid null, and the form is still returned.
	 */
	private Map<String, Map<String, String>> buildModeSelectForm()
			throws IOException {
		String uid = null;
		if (!ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(mContext))) {
			throw new IOException("can't found status file, login first");
		}

		try {
			JSONObject jsonObj = new JSONObject(ILBFileUtils.readFromFile(
					ILBFileUtils.getStatusFilePath(mContext)));
			uid = (String) jsonObj.get(mContext.getResources().getString(
					R.string.JSONEntryUID));
		} catch (JSONException e) {
			mLogger.error("buildModeSelectForm occur JSONException ", e);
		}

		Map<String, Map<String, String>> modeSelectForm = new HashMap<String, Map<String, String>>();
		Map<String, String> data = new HashMap<String, String>();
		data.put(mContext.getResources().getString(R.string.FormEntryUID), uid);
		data.put(mContext.getResources().getString(R.string.FormEntryNum),
				Integer.toString(6));
		data.put(mContext.getResources().getString(R.string.FormEntryExclude),
				"");
		data.put(
				mContext.getResources().getString(
						R.string.FormEntryTimestamp),
				""
						+ ILBTimekeeper
								.getInstance()
								.getTimeInfo(
										mContext.getResources()
												.getString(
														R.string.TimeFlagGetModeInfoBackground))
								.getTimestamp());

		modeSelectForm.put(mContext.getResources().getString(R.string.FormNameModeSelect),
				data);

		return modeSelectForm;
	}

	/**
	 * Posts the mode-select form asynchronously and hands the uid to LoginAndGetModeListCallback
	 * so mode images are saved in this user's folder. The data-on-flight flag set here is cleared
	 * at the start of that callback.
	 */
	private void getModeInfoInBackground(String uid)
			throws IOException {
		Map<String, Map<String, String>> modeSelectForm = buildModeSelectForm();
		ILBHttpParam httpParam = new ILBHttpParam(mContext,
				mContext.getResources().getString(R.string.URLModeSelect), true, modeSelectForm);

		// start an asynchronous task to get mode info
		ILBAsyncTask task = new ILBAsyncTask(mContext);
		task.setCallbackListener(new LoginAndGetModeListCallback(uid));
		task.execute(httpParam);
		mModeManager.setDataOnFlight(true);
	}

	/**
	 * Reads eight string fields with getString, so a missing key throws JSONException before
	 * anything is written. Its own timing entry reuses the get-user-info IP and timestamp. The
	 * photo is not part of the saved JSON; it goes to img/photo.png instead.
	 */
	private String saveUserInfo(JSONObject jsonObj) throws JSONException, IOException {
		ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
		TimeInfo timeInfo = timekeeper.getTimeInfo(this.mContext.getResources()
				.getString(R.string.TimeFlagGetUserInfo));

		timekeeper.addStartTime(mContext.getResources().getString(
				R.string.TimeFlagOnlySaveUserInfo));
		timekeeper.setIP(mContext.getResources().getString(R.string.TimeFlagOnlySaveUserInfo), timeInfo.getIP());
		timekeeper.setTimestamp(mContext.getResources().getString(R.string.TimeFlagOnlySaveUserInfo),
				timeInfo.getTimestamp());

		String uid = jsonObj.getString(mContext.getResources().getString(
				R.string.FormEntryUID));
		String email = jsonObj.getString(mContext.getResources().getString(
				R.string.FormEntryEmail));
		String mobile = jsonObj.getString(mContext.getResources().getString(
				R.string.FormEntryMobile));
		String gender = jsonObj.getString(mContext.getResources().getString(
				R.string.FormEntryGender));
		String money = jsonObj.getString(mContext.getResources().getString(
				R.string.FormEntryMoney));
		String nickname = jsonObj.getString(mContext.getResources().getString(
				R.string.FormEntryNickname));
		String photo = jsonObj
				.getString(this.mContext.getResources().getString(
				R.string.FormEntryPhoto));
		String birthday = jsonObj.getString(mContext.getResources().getString(
				R.string.FormEntryBirth));

		// save user image to folder
		if (ILBFileUtils.initUserFileDirs(mContext, uid)) {
			String userPhotoName = ILBFileUtils.getUserDir(uid)
					+ "/img/photo.png";
			if (photo == null || photo.equals("")) {
				mLogger.warn("unable to get user photo from server");
			} else {
				// long values carry the photo itself as Base64, short ones name a stored file
				if (photo.length() > 50)
				{
					try {
						ILBFileUtils.savePNGFile(Base64.decode(photo, Base64.DEFAULT),
								userPhotoName);
					} catch (IOException e) {
						// A failed PNG write is only logged, so saving the profile goes on.
						mLogger.error("GetUserInfoCallback save user photo png occur IOException", e);
					}
				} else { // real data are cached in TencentCloud
					// The short value is appended to a fixed base location and handed to
					// ILBTencentCosUtils.download; nothing here waits for or checks that download.
					final String photoUrl = "http://userphoto.example/" + photo;
					ILBTencentCosUtils tc = new ILBTencentCosUtils();
					tc.download(photoUrl);
				}
			}
		}

		// An empty value and the text "null" in any case both mean absent; absent money is 0.
		if (email.equals("") || email.toLowerCase().equals("null"))
			email = "";
		if (mobile.equals("") || mobile.toLowerCase().equals("null"))
			mobile = "";
		if (gender.equals("") || gender.toLowerCase().equals("null"))
			gender = "";
		// Absent money becomes "0" so Integer.parseInt below gets a number; any other non-numeric
		// text makes it throw NumberFormatException.
		if (money.equals("") || money.toLowerCase().equals("null"))
			money = "0";
		if (nickname.equals("") || nickname.toLowerCase().equals("null"))
			nickname = "";
		// A missing birthday becomes today's date; Calendar months start at zero, hence the plus
		// one, and no part is zero-padded, so March 5 ends in "-3-5".
		if (birthday.equals("") || birthday.toLowerCase().equals("null")) {
			Calendar cal = Calendar.getInstance();
			birthday = cal.get(Calendar.YEAR) + "-"
					+ (cal.get(Calendar.MONTH) + 1) + "-"
					+ cal.get(Calendar.DAY_OF_MONTH);
		}

		JSONObject readyToWrite = new JSONObject();
		readyToWrite.put(
				mContext.getResources().getString(R.string.FormEntryUID), uid);
		readyToWrite.put(
				mContext.getResources().getString(
						R.string.FormEntryEmail), email);
		readyToWrite.put(
				mContext.getResources().getString(
						R.string.FormEntryMobile), mobile);
		readyToWrite.put(
				mContext.getResources().getString(
						R.string.FormEntryGender), gender);
		readyToWrite.put(
				mContext.getResources().getString(
						R.string.FormEntryMoney),
				Integer.parseInt(money));
		readyToWrite.put(
				mContext.getResources().getString(
						R.string.FormEntryNickname),
				nickname);
		readyToWrite.put(
				mContext.getResources().getString(
						R.string.FormEntryBirth),
				birthday);

		// The path is built from external storage, the app directory and the uid, while the
		// existence check below uses getUserDir(uid).
		String fileName = Environment.getExternalStorageDirectory()
				+ File.separator
				+ ILBConfig.instance().getAppDir()
				+ File.separator
				+ uid
				+ File.separator
				+ ILBConfig.instance().getUserInfoDB();

		if (ILBFileUtils
				.fileExists(ILBFileUtils.getUserDir(uid))) {
			
			// Writes only when the directory exists and the file does not, so an existing user
			// info file is never replaced by newer server values.
			if (!ILBFileUtils.fileExists(fileName))
				ILBFileUtils.writeToFile(fileName, readyToWrite.toString());
		}

		timekeeper.addStopTime(mContext.getResources().getString(R.string.TimeFlagOnlySaveUserInfo));
		mLogger.info("update file " + fileName + " with content "
				+ readyToWrite.toString() + " "
				+ timekeeper.toString(mContext.getResources().getString(R.string.TimeFlagOnlySaveUserInfo)));
		
		return uid;
	}	
}
