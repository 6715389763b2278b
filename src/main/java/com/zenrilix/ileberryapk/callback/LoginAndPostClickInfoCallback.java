/*
 * Handles the server's reply to a click-info post. On success it re-posts any phone info and click
 * info that were buffered in the user's directory, each through a new async task with its own
 * callback. It then resets the click retry counter and deletes the click buffer file. On failure
 * it buffers click data with an incremented retry count, either by appending the manager's current
 * clicks to the existing buffer or by writing the posted message the first time. After either
 * branch, unless an exception was thrown earlier, the manager's in-memory click info is cleared.
 * The user id that locates the buffer files is read from the status file, which must already hold
 * it.
 */
package com.zenrilix.ileberryapk.callback;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.controller.ILBClickInfo;
import com.zenrilix.ileberryapk.controller.ILBClickInfoManager;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncTask;
import com.zenrilix.ileberryapk.utils.io.network.ILBHttpParam;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener given to an async task; the task's HTTP result arrives in callback, and progress is
 * ignored.
 */
public class LoginAndPostClickInfoCallback implements ILBAsyncCallbackListener {

    private Logger mLogger;
    /**
     * The form data that was posted, keyed by form name. It is read only on the failure path when
     * no buffer file exists yet, to write the first buffered copy.
     */
    private Map<String, Map<String, String>> mReqMap;

    public LoginAndPostClickInfoCallback(Map<String, Map<String,String>> reqmap) {
        mLogger = Logger.getLogger(LoginAndPostClickInfoCallback.class);
        mReqMap = reqmap;
    }

    @Override
    public void callback(String httpResult) {
        // Any exception, such as a status file without a uid or a buffered message without the
        // click array, is caught below. In that case the remaining steps are skipped, including
        // the final clearClickInfo.
        try {
            // A null result does nothing at all: nothing is buffered and the in-memory click info
            // is not cleared.
            if (httpResult != null) {
                int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
                // read uid from status file to locate the buffered info files
                JSONObject jsonObj = new JSONObject(
                    ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
                String uid = jsonObj.getString(
                    ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));

                String fileNamePhoneInfo =
                    ILBFileUtils.getUserDir(uid)+ File.separator + ILBConfig.instance().getPhoneInfo();
                String fileNameClickInfo =
                    ILBFileUtils.getUserDir(uid)+ File.separator + ILBConfig.instance().getClickInfo();
                File filePhoneInfo = new File(fileNamePhoneInfo);
                File fileClickInfo = new File(fileNameClickInfo);
                // Codes below 303, such as 200 or 302, count as success. Codes of 303 and above,
                // such as 303, 404 or 500, take the buffering branch.
                if (statusCode < 303) {
                    // send buffered info to server
                    mLogger.info("send ClickInfo success so check to send buffered info");
                    if (filePhoneInfo.exists()) {
                        mLogger.info("there are buffered PhoneInfo to send");
                        String msgJSONStr = ILBFileUtils.readFromFile(fileNamePhoneInfo);
                        // The phone buffer is deleted right after reading and before the repost.
                        // If that repost fails, LoginAndPostPhoneInfoCallback finds no file and
                        // rebuilds the buffer from mapPhoneInfo instead.
                        filePhoneInfo.delete();
                        // prepare data
                        Map<String, Map<String, String>> mapPhoneInfo = new HashMap<String, Map<String, String>>();
                        Map<String, String> data = new HashMap<String, String>();
                        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID), uid);
                        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg), msgJSONStr);
                        mapPhoneInfo.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormNameWriteInfoForm), data);
                        // generate http parameter
                        ILBHttpParam httpParam =
                            new ILBHttpParam(
                                ILBContextUtil.getInstance(),
                                ILBContextUtil.getInstance().getResources().getString(R.string.URLWriteInfo),
                                true,
                                mapPhoneInfo);
                        // post data
                        ILBAsyncTask taskPhoneInfo = new ILBAsyncTask(ILBContextUtil.getInstance());
                        // The callback receives the same map that is being posted, so a failed
                        // repost can buffer its message again.
                        taskPhoneInfo.setCallbackListener(new LoginAndPostPhoneInfoCallback(mapPhoneInfo));
                        taskPhoneInfo.execute(new ILBHttpParam[] { httpParam });
                    }

                    if (fileClickInfo.exists()) {
                        mLogger.info("there are buffered ClickInfo to send");
                        // The click buffer is not deleted here; it is removed further down, after
                        // this task has been started with the content already copied into
                        // mapClickInfo.
                        String existMsgJSONStr = ILBFileUtils.readFromFile(fileNameClickInfo);
                        // prepare data
                        Map<String, Map<String, String>> mapClickInfo = new HashMap<String, Map<String, String>>();
                        Map<String, String> data = new HashMap<String, String>();
                        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg), existMsgJSONStr);
                        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID), uid);
                        mapClickInfo.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormNameWriteInfoForm), data);
                        // generate http parameter
                        ILBHttpParam httpParam =
                            new ILBHttpParam(
                                ILBContextUtil.getInstance(),
                                ILBContextUtil.getInstance().getResources().getString(R.string.URLWriteInfo),
                                true,
                                mapClickInfo);
                        // post data
                        ILBAsyncTask taskClickInfo = new ILBAsyncTask(ILBContextUtil.getInstance());
                        // A failed resend re-enters this class's failure branch with mapClickInfo
                        // as its request map. Because the file is deleted below, that branch
                        // writes the message from the map.
                        taskClickInfo.setCallbackListener(new LoginAndPostClickInfoCallback(mapClickInfo));
                        taskClickInfo.execute(new ILBHttpParam[] { httpParam });
                    }

                    // reset retry mechanism
                    ILBClickInfoManager.getInstance().resetClickInfoRetryNum();

                    // delete clickinfo file
                    if (ILBFileUtils.fileExists(fileNameClickInfo)) {
                        // The deletion comes after both reposts were started, so their payloads
                        // are already in memory and the file is no longer needed for them.
                        new File(fileNameClickInfo).delete();
                    }
                } else {
                    // need to buffer the failed request
                    mLogger.warn("post ClickInfo form fail. will write it down. statusCode=" + statusCode);
                    // Append path: the existing buffered JSON is kept, and the clicks currently
                    // held by the manager are added to its array.
                    if (fileClickInfo.exists()) {
                        mLogger.warn("append clickinfo to exist buffered file");
                        String existMsgJSONStr = ILBFileUtils.readFromFile(fileNameClickInfo);
                        JSONObject existMsgJSON = new JSONObject(existMsgJSONStr);

                        // Overwrites the stored retry count with the manager's incremented
                        // counter, which the success branch resets.
                        existMsgJSON.put(
                            ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryRetryNum), 
                            ILBClickInfoManager.getInstance().incrementClickInfoRetryNum());

                        // getJSONArray throws if the buffered message has no click array. The
                        // catch below then skips the write and the clearing of clicks.
                        JSONArray clickInfoJSONArray =
                           existMsgJSON.getJSONArray(
                               ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryClickInfo));

                        // Each map entry becomes a one-key object appended to the array. For
                        // entries "a" and "b", the array gains two items, {"a":...} and {"b":...},
                        // after whatever it already held.
                        for (Map.Entry<String, ILBClickInfo> entry
                            : ILBClickInfoManager.getInstance().getClickInfoMap().entrySet()) {
                            JSONObject entryJSON = new JSONObject();
                            entryJSON.put(entry.getKey(), entry.getValue().toJSONObject());
                            clickInfoJSONArray.put(entryJSON);
                        }

                        // The array was modified in place, so this put stores the same instance
                        // under the same key again.
                        existMsgJSON.put(
                            ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryClickInfo), 
                            clickInfoJSONArray);
                        // write to file
                        ILBFileUtils.writeToFile(fileNameClickInfo, existMsgJSON.toString());
                    } else {
                        // First failure with no buffer file: the posted message itself is stored,
                        // with a retry count added.
                        mLogger.warn("write down buffered clickInfo for the first time " + mReqMap.size());
                        // write down
                        Iterator<String> iter = mReqMap.keySet().iterator();
                        // Each form entry increments the click retry counter once and writes to
                        // the same buffer path.
                        while (iter.hasNext()) {
                            String currentKey = iter.next();
                            Map<String, String> dataMap = mReqMap.get(currentKey);
                            String msgJSONStr =
                                dataMap.get(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg));
                            JSONObject msgJSON = new JSONObject(msgJSONStr);
                            msgJSON.put(ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryRetryNum), 
                                ILBClickInfoManager.getInstance().incrementClickInfoRetryNum());
                            mLogger.warn(
                                 "will write down clickInfo to file "
                                    + fileNameClickInfo
                                    + " with content="
                                    + msgJSON.toString());
                            ILBFileUtils.writeToFile(fileNameClickInfo, msgJSON.toString());
                        }
                    }
                }
                // clear clickinfo
                ILBClickInfoManager.getInstance().clearClickInfo();
            }
        } catch (Exception e) {
            // The log text mentions JSONException, but this catch handles every exception type.
            mLogger.error("parse http result occur JSONException ", e);
        }

    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void updateProgress(Integer progress) {
    }

    /**
     * Inverse of the maps built in callback: it reads uid and msg from the nested write-info form
     * object and rebuilds the form-name to {uid, msg} map. A missing key makes getString throw
     * JSONException, and a non-object form value fails the cast.
     */
    private Map<String, Map<String, String>> json2WriteInfoMap(JSONObject jsonObject) throws JSONException {
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
        Map<String, String> data = new HashMap<String, String>();

        JSONObject dataJSON =
            (JSONObject)jsonObject.get(
                ILBContextUtil.getInstance().getResources().getString(R.string.FormNameWriteInfoForm));
        String uid = dataJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID));
        String msg = dataJSON.getString(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg));

        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryUID), uid);
        data.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormEntryMsg), msg);
        map.put(ILBContextUtil.getInstance().getResources().getString(R.string.FormNameWriteInfoForm), data);
        return map;
    }

}
