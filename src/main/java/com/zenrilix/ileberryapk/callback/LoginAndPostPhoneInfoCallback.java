/*
 * Handles the server's reply to a phone-info post. On failure it writes the message to the phone
 * buffer file in the user's directory with an incremented retry count, reusing any content already
 * buffered. On success it resets the phone retry counter and deletes that file. The uid that
 * locates the file is read from the status file.
 */
package com.zenrilix.ileberryapk.callback;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class LoginAndPostPhoneInfoCallback implements ILBAsyncCallbackListener {

    /**
     * The form data that was posted, keyed by form name. Its message is used only on failure when
     * no buffer file exists yet.
     */
    Map<String, Map<String,String>> mReqMap;
    private Logger mLogger;

    public LoginAndPostPhoneInfoCallback(Map<String, Map<String,String>> dataMap) {
        mReqMap = dataMap;
        mLogger = Logger.getLogger(LoginAndPostPhoneInfoCallback.class);
    }

    @Override
    public void callback(String httpResult) {
        // The null and non-null paths both end here without rethrowing; errors are only logged.
        if (httpResult != null) {
            try {
                int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
                // read uid from status file to locate the buffered phone info file
                JSONObject jsonObj = new JSONObject(
                    ILBFileUtils.readFromFile(
                        ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
                String fileName =
                    ILBFileUtils.getUserDir(
                        jsonObj.getString(ILBContextUtil.getInstance().getString(R.string.FormEntryUID))
                    ) + File.separator + ILBConfig.instance().getPhoneInfo();

                // Only codes above 303 are buffered, for example 404 or 500. A status of exactly
                // 303 is handled as success here.
                if (statusCode > 303) {
                    mLogger.warn("post PhoneInfo failed. buffer it. statusCode=" + statusCode);
                    Iterator<String> iter = mReqMap.keySet().iterator();
                    while (iter.hasNext()) {
                        String currentKey = iter.next();
                        Map<String, String> dataMap = mReqMap.get(currentKey);

                        // read buffered file if present, otherwise the request message
                        String contentToWrite = ILBFileUtils.fileExists(fileName)
                            ? ILBFileUtils.readFromFile(fileName)
                            : dataMap.get(
                                ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg));

                        JSONObject msgJSON = new JSONObject(contentToWrite);
                        msgJSON.put(
                            ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryRetryNum),
                            ILBClickInfoManager.getInstance().incrementPhoneInfoRetryNum());

                        contentToWrite = msgJSON.toString();
                        mLogger.warn("ready to buffer file " + fileName + " content=" + contentToWrite);
                        // Every entry in the request map writes to the same path, and each one
                        // increments the phone retry counter once.
                        ILBFileUtils.writeToFile(fileName, contentToWrite);
                    }

                } else {
                    mLogger.info("post PhoneInfo succeed statusCode=" + statusCode);
                    ILBClickInfoManager.getInstance().resetPhoneInfoRetryNum();
                    // input file exist -> delete it
                    if (ILBFileUtils.fileExists(fileName)) {
                        File file = new File(fileName);
                        file.delete();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a missing uid in the status file, is logged and nothing
                // is buffered or deleted.
                mLogger.error("parse http result occur JSONException ", e);
            }
        } else {
            // A null result is only logged; the retry counter and the buffer file are left
            // unchanged.
            mLogger.error("LoginAndPostPhoneInfoCallback httpResult is null");
        }
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void updateProgress(Integer progress) {

    }
}
