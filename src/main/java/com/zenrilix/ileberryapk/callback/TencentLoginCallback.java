/*
 * Handles the server's reply to a QQ or WeChat login. On a 200 status it records the login in the
 * local status file, opens the next screen, and requests the user's info, timing each stage under
 * its own timekeeper flag. When the reply's "update" is false, the profile is first fetched from
 * QQ through the Tencent SDK or from WeChat on a background thread. Those results come back
 * through mHandler, which posts the profile with sendTencentUserInfoToDB and then calls
 * getUserInfo. Steps share state through the ILBParamStatus singleton and the uid field.
 */
package com.zenrilix.ileberryapk.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.activities.ControlPanelActivity;
import com.zenrilix.ileberryapk.activities.LoginActivity;
import com.zenrilix.ileberryapk.activities.PrivacyCodeActivity;
import com.zenrilix.ileberryapk.controller.ILBTimekeeper;
import com.zenrilix.ileberryapk.controller.TimeInfo;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBTencentGet;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentLoginCallback implements ILBAsyncCallbackListener {
    /**
     * Activity used for resources, toasts, starting the next screen and building the network
     * tasks.
     */
    Activity mContext;
    private UserInfo mInfo;
    Logger mLogger = Logger.getLogger(TencentLoginCallback.class);
    /**
     * Set from the login reply in callback before any profile fetch starts, so mHandler reads the
     * current login's uid when its messages arrive.
     */
    private String uid;
    public TencentLoginCallback(Activity act){
        mContext = act;
    }
    @Override
    public void callback(String httpResult) {
        // loginTi carries the IP and timestamp of the whole login; each sub-stage below copies
        // both, so every stage record shares the same values.
        ILBTimekeeper timekeeper = ILBTimekeeper.getInstance();
        TimeInfo loginTi = timekeeper.getTimeInfo(mContext.getResources().getString(R.string.TimeFlagLogin));
        try {
            // A null result is treated as a failed login and only shows the generic failure toast.
            if (httpResult != null) {
                timekeeper.addStartTime(mContext.getResources().getString(R.string.TimeFlagLoginRecordLoginStatus));
                timekeeper.setIP(mContext.getResources().getString(R.string.TimeFlagLoginRecordLoginStatus), loginTi.getIP());
                timekeeper.setTimestamp(mContext.getResources().getString(R.string.TimeFlagLoginRecordLoginStatus), loginTi.getTimestamp());
                int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
                if (statusCode == HttpStatus.SC_OK) {
                    String jsonValue = ILBNetworkUtils.getResponseData(httpResult);
                    // getString and getBoolean throw JSONException when "uid" or "update" is
                    // missing; that ends in the catch below, with the failure toast and no
                    // navigation.
                    uid = new JSONObject(jsonValue).getString("uid");
                    Boolean update = new JSONObject(jsonValue).getBoolean("update");
                    // Must run before startNextActivity, which reads the status file and navigates
                    // only if it exists; writing it first lets a first-ever login still reach the
                    // next screen.
                    recordLoginStatus(jsonValue, uid);
                    // With update false and neither a QQ openid nor a WeChat unionid set, no
                    // profile fetch starts and getUserInfo is never called for this login.
                    if (!update) {
                        // No stored profile yet: fetch it from QQ or WeChat first
                        if(ILBParamStatus.getInstance().getOpenid_qq() != null && ILBParamStatus.getInstance().getOpenid_qq().length() > 0){
                            updateTencentUserInfo();
                        }
                        else if ((ILBParamStatus.getInstance().getUnionid_wx() != null && ILBParamStatus.getInstance().getUnionid_wx().length() > 0)){
                            // Network calls run off this thread; message 2 then brings the work
                            // back to mHandler, whose Looper is that of the thread that created
                            // this object.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ILBTencentGet wxGet = new ILBTencentGet(mContext);
                                    ILBParamStatus.getInstance().setTencentUserInfo(wxGet.getUserInfo(ILBParamStatus.getInstance().getAccess_token(), ILBParamStatus.getInstance().getUnionid_wx()));
                                    wxGet.downloadHeadImgFromWX();
                                    Message msgWeChat = new Message();
                                    msgWeChat.what = 2;
                                    mHandler.sendMessage(msgWeChat);
                                }
                            }).start();
                        }
                    }

                    // The record stage is stopped here even while a QQ or WeChat profile fetch may
                    // still be running.
                    timekeeper.addStopTime(mContext.getResources().getString(R.string.TimeFlagLoginRecordLoginStatus));
                    timekeeper.addStartTime(mContext.getResources().getString(R.string.TimeFlagStartNextActivity));
                    timekeeper.setIP(mContext.getResources().getString(R.string.TimeFlagStartNextActivity), loginTi.getIP());
                    timekeeper.setTimestamp(mContext.getResources().getString(R.string.TimeFlagStartNextActivity), loginTi.getTimestamp());
                    // Navigation happens before user info is requested; the request is
                    // asynchronous and its reply goes to GetUserInfoCallback.
                    startNextActivity();
                    timekeeper.addStopTime(mContext.getResources().getString(R.string.TimeFlagStartNextActivity));
                    timekeeper.addStartTime(mContext.getResources().getString(R.string.TimeFlagGetUserInfo));
                    timekeeper.setIP(mContext.getResources().getString(R.string.TimeFlagGetUserInfo), loginTi.getIP());
                    timekeeper.setTimestamp(mContext.getResources().getString(R.string.TimeFlagGetUserInfo), loginTi.getTimestamp());
                    // When update is true the server already holds the profile, so user info is
                    // requested at once; otherwise the request waits for mHandler message 1 or 2.
                    if (update) {
                        getUserInfo(uid);
                    }
                    timekeeper.addStopTime(mContext.getResources().getString(R.string.TimeFlagLogin));
                    mLogger.info("finish wx login and send getUserInfo req" + timekeeper.toString(mContext.getResources().getString(R.string.TimeFlagLogin)));
                } else {
                    // Any status other than 200, such as 302 or 500, is logged with its code and
                    // ends with the generic failure toast.
                    mLogger.warn("login fail status code=" + statusCode);
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.toast_txt_login_fail_unknown), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.toast_txt_login_fail_unknown), Toast.LENGTH_LONG)
                        .show();
            }
        } catch (JSONException e) {
            // Parse, encoding and file errors from reading the reply or writing the status file
            // all end with the same toast; navigation and the user-info request are skipped.
            mLogger.error("LoginActivity callback occur JSONException ", e);
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.toast_txt_login_fail_unknown), Toast.LENGTH_LONG)
                    .show();
        } catch (UnsupportedEncodingException e) {
            mLogger.error("LoginActivity callback occur UnsupportedEncodingException ", e);
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.toast_txt_login_fail_unknown), Toast.LENGTH_LONG)
                    .show();
        } catch (IOException e) {
            mLogger.error("LoginActivity callback occur IOException ", e);
            Toast.makeText(mContext,
                    mContext.getResources().getString(R.string.toast_txt_login_fail_unknown), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void updateProgress(Integer progress) {

    }

    /**
     * With no status file, the whole reply plus a login flag set to true becomes the file. With a
     * file whose flag is missing or false, it sets the flag, copies uid, and copies the openid if
     * present, otherwise the unionid. If the flag is already true, the file is left unchanged, so
     * its stored uid stays as it was.
     */
    public void recordLoginStatus(String ret, String strUid) throws JSONException, IOException {
        if (!ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(mContext))) {
            JSONObject jsonObj = new JSONObject(ret);
            jsonObj.put(mContext.getResources().getString(R.string.JSONEntryLoginStatus), true);
            ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mContext), jsonObj.toString());
        } else {
            JSONObject retJSON = new JSONObject(ret);
            JSONObject statusFileJSON = new JSONObject(
                    ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(mContext)));
            if (statusFileJSON.isNull(mContext.getResources().getString(R.string.JSONEntryLoginStatus))
                    || !statusFileJSON.getBoolean(mContext.getResources().getString(R.string.JSONEntryLoginStatus))) {
                statusFileJSON.put(mContext.getResources().getString(R.string.JSONEntryLoginStatus), true);
                statusFileJSON.put(mContext.getResources().getString(R.string.JSONEntryUID),
                    retJSON.getString(mContext.getResources().getString(R.string.JSONEntryUID)));
                if (retJSON.has(mContext.getResources().getString(R.string.JSONEntryOpenid)))
                    statusFileJSON.put(mContext.getResources().getString(R.string.JSONEntryOpenid),
                        retJSON.getString(mContext.getResources().getString(R.string.JSONEntryOpenid)));
                else if (retJSON.has(mContext.getResources().getString(R.string.JSONEntryUnionid)))
                    statusFileJSON.put(mContext.getResources().getString(R.string.JSONEntryUnionid),
                        retJSON.getString(mContext.getResources().getString(R.string.JSONEntryUnionid)));
                ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mContext),
                    statusFileJSON.toString());
            }
        }
    }

    /**
     * Builds a form keyed by the get-user-info form name, holding the uid and the login timestamp
     * as a string. ILBAsyncTask posts it to URLGetUserInfo and hands the reply to a new
     * GetUserInfoCallback.
     */
    private void getUserInfo(String uid) throws JSONException {
        Map<String, Map<String, String>> getUserInfoForm = new HashMap<String, Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();
        data.put(mContext.getResources().getString(R.string.FormEntryUID), uid);
        data.put(mContext.getResources().getString(R.string.FormEntryTimestamp),
                "" + ILBTimekeeper.getInstance().getTimestamp(mContext.getResources().getString(R.string.TimeFlagLogin)));
        getUserInfoForm.put(mContext.getResources().getString(R.string.FormNameGetUserInfo), data);
        ILBHttpParam httpParam = new ILBHttpParam(mContext,
                mContext.getResources().getString(R.string.URLGetUserInfo), true, getUserInfoForm);
        ILBAsyncTask task = new ILBAsyncTask(mContext);
        task.setCallbackListener(new GetUserInfoCallback());
        mLogger.info("start execute getUserInfo");
        task.execute(httpParam);
    }


    // 0: QQ profile received, 1: QQ head image downloaded, 2: WeChat profile and head image ready
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 comes from the QQ SDK's onComplete; the cast assumes the SDK delivered a
            // JSONObject.
            if(msg.what == 0)
            {
                JSONObject response = (JSONObject) msg.obj;
                JSONObject jsonObject = new JSONObject();
                try {
                    // Maps QQ keys to the keys used here: figureurl_qq_2 becomes headimgurl. A
                    // gender equal to the genderMale string becomes "M", and any other value
                    // becomes "F".
                    if (response.has("nickname")){
                        jsonObject.put("nickname", response.getString("nickname"));
                    }
                    if (response.has("figureurl_qq_2")) {
                        jsonObject.put("headimgurl", response.getString("figureurl_qq_2"));
                    }
                    if (response.has("gender")) {
                        if(response.getString("gender").equals(mContext.getResources().getString(R.string.genderMale)))
                            jsonObject.put("gender", "M");
                        else
                            jsonObject.put("gender", "F");
                    }
                    // Only the keys found in the QQ response are stored. sendTencentUserInfoToDB()
                    // sends a missing gender or nickname as empty.
                    ILBParamStatus.getInstance().setTencentUserInfo(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The head image download runs on its own thread even if building the profile
                // failed. Message 1 then continues on the handler thread.
                new Thread() {
                    @Override
                    public void run() {
                        new ILBTencentGet(mContext).downloadHeadImgFromWX();
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                }.start();
            }else if (msg.what == 1){
                // The save flag is set only when some profile string is stored.
                if (ILBParamStatus.getInstance().getTencentUserInfo().length() > 0)
                    ILBParamStatus.getInstance().setFlagSaveTencent(true);
                try {
                    // If the stored profile is not valid JSON, sendTencentUserInfoToDB throws and
                    // getUserInfo is skipped in this branch, unlike message 2, which still
                    // requests user info.
                    sendTencentUserInfoToDB(uid);
                    getUserInfo(uid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(msg.what == 2) {

                try {
                    // Same order as message 1: send the profile first, then request user info. A
                    // stored profile that cannot be read is logged, and user info is still requested.
                    try {
                        sendTencentUserInfoToDB(uid);
                    } catch (JSONException e) {
                        mLogger.error("Fail to send Tencent User Info To DB in TencentLoginCallback", e);
                    }
                    getUserInfo(uid);
                } catch (JSONException e) {
                    mLogger.error("Fail to request user info in TencentLoginCallback", e);
                }
            }
        }
    };


    /**
     * Posts uid, the QQ openid or else the WeChat unionid, gender, nickname and the stored photo
     * name as the update-personal-info form. optString turns missing profile keys into empty
     * strings, and UpdatePersonalInfoCallback handles the reply.
     */
    public void sendTencentUserInfoToDB(String uid) throws JSONException {
        JSONObject tencentUserInfo = new JSONObject(ILBParamStatus.getInstance().getTencentUserInfo());
        Map<String, Map<String, String>> updatePersonalInfoForm = new HashMap<String, Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();
        data.put(mContext.getResources().getString(R.string.FormEntryUID), uid);
        if(ILBParamStatus.getInstance().getOpenid_qq() != null && ILBParamStatus.getInstance().getOpenid_qq().length() > 0){
            data.put(mContext.getResources().getString(R.string.JSONEntryOpenid), ILBParamStatus.getInstance().getOpenid_qq());
        }
        else if(ILBParamStatus.getInstance().getUnionid_wx() != null && ILBParamStatus.getInstance().getUnionid_wx().length() > 0){
            data.put(mContext.getResources().getString(R.string.JSONEntryUnionid), ILBParamStatus.getInstance().getUnionid_wx());
        }

        data.put(mContext.getResources().getString(R.string.FormEntryGender),
                tencentUserInfo.optString(mContext.getResources().getString(R.string.FormEntryGender)));
        data.put(mContext.getResources().getString(R.string.FormEntryNickname),
                tencentUserInfo.optString(mContext.getResources().getString(R.string.FormEntryNickname)));
        data.put(mContext.getResources().getString(R.string.FormEntryPhoto),
                ILBParamStatus.getInstance().getCosPhotoName());
        updatePersonalInfoForm.put(mContext.getResources()
                .getString(R.string.FormNameUpdatePersonalInfoForm), data);
        ILBHttpParam httpParam = new ILBHttpParam(mContext,
                mContext.getResources().getString(R.string.URLUpdatePersonalInfoForm), true,
                updatePersonalInfoForm);
        ILBAsyncTask task = new ILBAsyncTask(mContext);
        task.setCallbackListener(new UpdatePersonalInfoCallback());
        task.execute(httpParam);
    }

    /**
     * Opens PrivacyCodeActivity when the status file's check-privacy-code flag is true, and
     * ControlPanelActivity when the flag is false or missing. A missing file or a file that is not
     * valid JSON starts no activity; the parse error is only logged.
     */
    private void startNextActivity() {
        Intent intent;
        boolean fileExists = ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(mContext));
        JSONObject jsonObj;
        try {
            if (fileExists) {
                jsonObj = new JSONObject(ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(mContext)));
                if (!jsonObj.isNull(mContext.getResources().getString(R.string.JSONEntryCheckPrivacyCode))
                        && jsonObj.getBoolean(mContext.getResources().getString(R.string.JSONEntryCheckPrivacyCode))) {
                    intent = new Intent(mContext, PrivacyCodeActivity.class);
                } else {
                    intent = new Intent(mContext, ControlPanelActivity.class);
                }
                mContext.startActivity(intent);
            }
        } catch (JSONException e) {
            mLogger.error("startNextActivity occur JSONException ", e);
        }
    }

    /**
     * Requests the QQ profile with the token from LoginActivity.mTencent. Only onComplete posts
     * message 0; cancel and error do nothing, so after either one no profile is sent and user info
     * is not requested.
     */
    private void updateTencentUserInfo() {
        IUiListener listener = new IUiListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onComplete(Object response) {
                Message msg = new Message();
                msg.obj = response;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(UiError e) {

            }

        };
        mInfo = new UserInfo(mContext, LoginActivity.mTencent.getQQToken());
        mInfo.getUserInfo(listener);
    }
}
