/*
 * Handles the reply to a page fetched before login. If the status is below 204, it cuts the CSRF
 * token out of the returned HTML and stores it in the JSON status file. When no status file exists
 * yet, it creates one holding only the token. When a status file already has a non-null token,
 * that file is left untouched, so an earlier token is kept. Parse and encoding errors are logged
 * and the token is not recorded.
 */
package com.zenrilix.ileberryapk.callback;

import android.content.Context;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;
import com.zenrilix.ileberryapk.utils.io.network.ILBAsyncCallbackListener;
import com.zenrilix.ileberryapk.utils.io.network.ILBNetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoginGetCookieAndCsrfTokenCallback implements ILBAsyncCallbackListener {

    Logger mLogger;
    /**
     * Taken once in the constructor and used for the status file path and the resource key
     * strings.
     */
    Context mContext;

    public PreLoginGetCookieAndCsrfTokenCallback() {
        mLogger = Logger.getLogger(PreLoginGetCookieAndCsrfTokenCallback.class);
        mContext = ILBContextUtil.getInstance();
    }

    @Override
    public void callback(String httpResult) {

        try {
            // check http status code
            int statusCode = ILBNetworkUtils.getResponseStatusCode(httpResult);
            // Only codes such as 200 are parsed. 204 and higher, including redirects and errors,
            // are dropped without logging.
            if (statusCode < 204) {
                String html = ILBNetworkUtils.getResponseData(httpResult);

                // record csrf to local
                String csrf = getCSRFToken(html);
                // getCSRFToken already returns null for tokens under 32 characters, so the length
                // check only guards the empty case.
                if (csrf != null && csrf.length() > 0) {
                    recordCsrfToken(csrf);
                } else {
                    // give up recording
                    mLogger.error("csrf is null and give up recording csrf to local");
                }
            }

        } catch (JSONException e) {
            mLogger.error("callback occur JSONException", e);
        } catch (UnsupportedEncodingException e) {
            mLogger.error("callback occur UnsupportedEncodingException", e);
        }
    }

    @Override
    public void updateProgress(Integer progress) {
    }

    /**
     * Writes the token to the status file under the CSRF key. The file is read and rewritten as a
     * whole, and other entries already in it are kept.
     */
    private void recordCsrfToken(String content) {

        try {
            JSONObject jsonObj = new JSONObject();
            if (!ILBFileUtils.fileExists(ILBFileUtils.getStatusFilePath(mContext))) {
                // no status file yet so create it with the token
                jsonObj.put(mContext.getResources().getString(R.string.JSONEntryCsrfToken), content);
                ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mContext), jsonObj.toString());
                mLogger.info("status file not exist. write csrf token=" + content);
            } else {
                // status file exist so modify
                JSONObject statusJson = new JSONObject(
                    ILBFileUtils.readFromFile(ILBFileUtils.getStatusFilePath(mContext)));
                // isNull is true when the key is absent or holds JSON null. In every other case
                // the stored token stays and the new one is discarded.
                if (statusJson.isNull(mContext.getResources().getString(R.string.JSONEntryCsrfToken))) {
                    statusJson.put(mContext.getResources().getString(R.string.JSONEntryCsrfToken), content);
                    ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(mContext), statusJson.toString());
                }
            }
        } catch (JSONException e) {
            mLogger.error("recordLoginStatus occur JSONException ", e);
        } catch (IOException e) {
            mLogger.error("recordLoginStatus occur IOException ", e);
        }
    }

    /**
     * Finds the text between the attribute marker and the next closing quote-bracket. For example,
     * in a meta tag with name "csrf-token" and a 40-character content value, it returns those 40
     * characters. It returns null when either marker is missing or the value is shorter than 32
     * characters.
     */
    private String getCSRFToken(String input) {
        String startFlag = "\"csrf-token\" content=\"";
        int startPos = input.indexOf(startFlag);
        if (startPos < 0) {
            mLogger.error("Elliss failed to get correct csrf token");
            return null;
        }
        // Cuts the input just after the marker, so endPos below is measured from the first
        // character of the value.
        String subStr = input.substring(startPos + startFlag.length());
        String endFlag = "\">";
        int endPos = subStr.indexOf(endFlag);
        if (endPos < 0) {
            mLogger.error("Elliss failed to get correct csrf token");
            return null;
        }
        String result = subStr.substring(0, endPos);
        // The token must have at least 32 characters; shorter values are treated as a failed
        // match.
        if (result.length() >= 32) {
            mLogger.info("Elliss succeeded in getting csrf token");
            return result;
        } else {
            mLogger.error("Elliss failed to get correct csrf token");
            return null;
        }

    }
}
