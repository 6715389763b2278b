/*
 * Describes one request for ILBAsyncTask: a path or URL, the verb as a POST flag, and form data
 * grouped by form name into field maps. toString gives a one-line text summary of all three.
 */
package com.zenrilix.ileberryapk.utils.io.network;

import android.content.Context;

import java.util.Map;

public class ILBHttpParam {
    Context mContext = null;
    String mUrl = "";
    boolean mIsPost;
    /**
     * Outer keys name forms and inner maps hold field name to value; null means no data.
     */
    Map<String, Map<String, String>> mData = null;

    /**
     * The no-argument form is a POST with an empty URL and no data. The verb cannot change
     * afterwards, since it has no setter.
     */
    public ILBHttpParam() {
        this.mIsPost = true;
    }

    public ILBHttpParam(Context context, String url, boolean isPost,
                        Map<String, Map<String, String>> data) {
        this.mContext = context;
        this.mUrl = url;
        this.mIsPost = isPost;
        this.mData = data;
    }

    public Context getContext() {
        return this.mContext;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public boolean isPost() {
        return mIsPost;
    }

    public boolean isGet() {
        return !mIsPost;
    }

    public Map<String, Map<String, String>> getData() {
        return mData;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setData(Map<String, Map<String, String>> data) {
        this.mData = data;
    }

    /**
     * For url "/a", POST and {user: {id: 7}}, the result is "URL=/a isPost=true Data={user [id :
     * 7] }".
     */
    public String toString() {
        String content = "";
        content += "URL=" + mUrl + " isPost=" + mIsPost;
        if (mData != null) {
            for (Map.Entry<String, Map<String, String>> formEntry : mData.entrySet()) {
                content += " Data={" + formEntry.getKey();
                for (Map.Entry<String, String> fieldEntry : formEntry.getValue().entrySet()) {
                    content += " [" + fieldEntry.getKey() + " : " + fieldEntry.getValue() + "] ";
                }
                content += "}";
            }
        } else {
            content += " data is null";
        }
        return content;
    }
}
