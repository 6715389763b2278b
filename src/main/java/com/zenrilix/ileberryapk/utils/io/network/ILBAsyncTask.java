/*
 * Runs signed HTTP requests off the UI thread and hands a JSON-packaged result to a listener. For
 * each ILBHttpParam, doInBackground builds the URL from the configured host and port and signs the
 * verb, body MD5, content type, date and path with the configured secret key. It attaches the
 * persistent cookie store when that store holds cookies, then executes the request. The first
 * request that ends with a non-200 status, a body or an exception decides the return value; a 200
 * reply without a content stream moves on to the next param. When the first cookies of a session
 * arrive, the CSRF token from the reply body is saved to the status file, and the listener
 * receives progress and the result.
 */
package com.zenrilix.ileberryapk.utils.io.network;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrilix.ileberryapk.R;
import com.zenrilix.ileberryapk.config.ILBConfig;
import com.zenrilix.ileberryapk.utils.crypt.ILBMD5Util;
import com.zenrilix.ileberryapk.utils.crypt.ILBSignature;
import com.zenrilix.ileberryapk.utils.general.ILBContextUtil;
import com.zenrilix.ileberryapk.utils.general.ILBUtils;
import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters are request descriptions, progress is the percentage of the body read, and the result
 * is the JSON string built by packageResult.
 */
public class ILBAsyncTask extends AsyncTask<ILBHttpParam, Integer, String> {
    Logger mLogger;
    Context mContext;
    ILBAsyncCallbackListener mListener;
    boolean mForceUpdate;

    public ILBAsyncTask(Context context) {
        this(context, false);
    }

    public ILBAsyncTask(Context context, boolean forceUpdate) {
        this.mContext = context;
        this.mForceUpdate = forceUpdate;
        this.mLogger = Logger.getLogger(ILBAsyncTask.class);
    }

    /**
     * Returns the text between the marker "csrf-token" content=" and the next ">, or null when a
     * reply such as a plain data reply has no marker, which leaves no token stored.
     */
    private String getCSRFToken(String content) {
        String startMarker = "\"csrf-token\" content=\"";
        int start = content.indexOf(startMarker);
        if (start < 0) {
            return null;
        }
        String token = content.substring(start + startMarker.length());
        String endMarker = "\">";
        int end = token.indexOf(endMarker);
        return token.substring(0, end);
    }

    /**
     * Wraps a reply in a two-level JSON object whose keys come from string resources: the outer
     * key holds an object with the status code and the trimmed text. For example, code 404 with
     * text "HTTP/1.1 404 Not Found" gives {result: {code: 404, value: "HTTP/1.1 404 Not Found"}},
     * with the resource strings as the real keys. A JSONException is logged and returns the object
     * as filled so far.
     */
    private String packageResult(String result, int httpStatusCode) {
        JSONObject mainObject = new JSONObject();
        JSONObject valueObject = new JSONObject();
        try {
            valueObject.put(ILBContextUtil.getInstance().getString(R.string.JSONEntryHttpStatusCode), httpStatusCode);
            valueObject.put(
                    ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryHttpResultValue),
                    result.trim()
            );
            mainObject.put(
                    ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryHttpResult),
                    valueObject
            );
        } catch (JSONException e) {
            mLogger.error("packageResult occur JSONException ", e);
        }
        return mainObject.toString();
    }

    @Override
    protected String doInBackground(ILBHttpParam... params) {
        for (int i = 0; i < params.length; i++) {
            // Without a configured host the URL is the param's URL alone, so it must then be
            // absolute. With a host it becomes prefix + host, plus a colon and the port when a
            // port is set, followed by the param's path.
            String url = "";
            if (!ILBConfig.instance().getHost().equals("")) {
                url += ILBContextUtil.getInstance().getResources().getString(R.string.URLPrefix);
                url += ILBConfig.instance().getHost();
                if (!ILBConfig.instance().getPort().equals("")){
                    url += ILBContextUtil.getInstance().getResources().getString(R.string.colon);
                    url += ILBConfig.instance().getPort();
                }
            }
            url += params[i].getUrl();
            try {
                HttpUriRequest httpRequest = null;
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // The persistent store is attached only when it already holds cookies. Otherwise
                // the client keeps its own store, whose cookies are copied over after the reply.
                if (ILBPersistentCookieStore.getInstance().getCookies().size() > 0) {
                    httpClient.setCookieStore(ILBPersistentCookieStore.getInstance());
                }
                // The body is built even for GET, and its MD5 goes into both the signature and the
                // Content-MD5 header, so the server must hash the same query string.
                String httpBody = ILBNetworkUtils.httpBuildQuery(
                        params[i].getData(), params[i].isPost());
                String httpBodyMD5 = ILBMD5Util.MD5(httpBody);
                // One date value is used in the signature and in both the Date and X-Date headers,
                // so the server can rebuild the signature from what it receives.
                String httpDate = ILBUtils.getRFC822Date();
                String requestSign = null;
                if (params[i].isPost()) {
                    httpRequest = new HttpPost(url);
                    // The signature covers the secret key, the verb, canonical headers made of
                    // body MD5, content type and date, and a canonical resource made from the
                    // param's path without host or port.
                    requestSign = ILBSignature.calculateSign(
                            ILBConfig.instance().getSecretKey(),
                            ILBContextUtil.getInstance().getResources().getString(R.string.HttpVerbPost),
                            ILBSignature.genCanonicalizedHeaders(httpBodyMD5,
                                    ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderValueContentType),
                                    httpDate),
                            ILBSignature.genCanonicalizedResource(params[i].getUrl()));
                } else {
                    httpRequest = new HttpGet(url);
                    requestSign = ILBSignature.calculateSign(
                            ILBConfig.instance().getSecretKey(),
                            ILBContextUtil.getInstance().getResources().getString(R.string.HttpVerbGet),
                            ILBSignature.genCanonicalizedHeaders(httpBodyMD5,
                                    ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderValueContentType),
                                    httpDate),
                            ILBSignature.genCanonicalizedResource(params[i].getUrl()));
                }

                httpRequest.addHeader(
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderDate), httpDate);
                httpRequest.addHeader(
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderXDate), httpDate);

                // The header value is the prefix, the configured version, a colon and the
                // signature.
                String authorization =
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderAuPrefix) +
                        ILBConfig.instance().getVersion() +
                        ILBContextUtil.getInstance().getResources().getString(R.string.colon) +
                        requestSign;
                httpRequest.addHeader(
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderAU),authorization);
                httpRequest.addHeader(
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderContentType),
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderValueContentType));
                httpRequest.addHeader(
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderContentMD5),
                        httpBodyMD5);
                httpRequest.addHeader(
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderConnection),
                        ILBContextUtil.getInstance().getString(R.string.HttpHeaderClose));
                httpRequest.addHeader(
                        ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderUserAgent),
                        ILBContextUtil.getInstance().getString(R.string.HttpUserAgentApp));
                // Only POST carries an entity. An encoding failure while building it ends in a 502
                // result.
                if (params[i].isPost()) {
                    ((HttpPost) httpRequest).setEntity(new StringEntity(httpBody));
                }
                HttpResponse httpResponse = httpClient.execute(httpRequest);

                boolean updateCSRFToken = false;
                // Cookies are copied only while the persistent store is empty, so they come from
                // the first reply of a session, and only that reply triggers a CSRF token update.
                // In that case the client used its own fresh store, so its cookies are exactly
                // those this reply set.
                if (ILBPersistentCookieStore.getInstance().getCookies().size() <= 0) {
                    for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
                        mLogger.info("update cookie : " + cookie.getName());
                        ILBPersistentCookieStore.getInstance().addCookie(cookie);
                        updateCSRFToken = true;
                    }
                }
                // Any status other than 200 skips body reading and returns the status line text
                // with its code.
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    long contentLength = -1;
                    // Content-Length is used only to compute progress; without it no progress is
                    // published.
                    for (Header h : httpResponse.getAllHeaders()) {
                        if (h.getName().equals(ILBContextUtil.getInstance().getResources().getString(R.string.HttpHeaderContentLength))) {
                            contentLength = Long.parseLong(h.getValue());
                            break;
                        }
                    }
                    HttpEntity httpEntity = httpResponse.getEntity();
                    InputStream inputStream = httpEntity.getContent();
                    if (inputStream != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[128];
                        int bytesRead, count = 0;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                            count += bytesRead;
                            if (contentLength > 0) {
                                // The float division avoids integer truncation; for example, 64 of
                                // 256 bytes gives 0.25, and times 100 gives 25.
                                int percent = (int) (((float) count / contentLength) * 100);
                                this.publishProgress(percent);
                            }
                        }
                        if (updateCSRFToken) {
                            JSONObject statusObj;
                            // The existing status JSON is loaded so that its other entries
                            // survive, and only the CSRF entry is replaced. The whole object is
                            // written back as a single line, which fits readFromFile returning
                            // just the first line.
                            if (ILBFileUtils.fileExists(
                                    ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance()))) {
                                statusObj = new JSONObject(ILBFileUtils.readFromFile(
                                        ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance())));
                            } else {
                                statusObj = new JSONObject();
                            }
                            String token = getCSRFToken(new String(baos.toByteArray()));
                            mLogger.info("update csrf token");
                            statusObj.put(
                                    ILBContextUtil.getInstance().getResources().getString(R.string.JSONEntryCsrfToken),
                                    token);
                            ILBFileUtils.writeToFile(
                                    ILBFileUtils.getStatusFilePath(ILBContextUtil.getInstance()),
                                    statusObj.toString());
                        }

                        // The body is decoded with the platform default charset before packaging.
                        return packageResult(new String(baos.toByteArray()), HttpStatus.SC_OK);
                    }
                    // no response body: go on with the next request
                    continue;
                }
                return packageResult(httpResponse.getStatusLine().toString(),
                        httpResponse.getStatusLine().getStatusCode());
            } catch (ClientProtocolException e) {
                mLogger.error("ClientProtocolException", e);
                // Failures become a result with the same JSON shape as a reply, so the listener
                // handles them like an HTTP error code.
                return packageResult("ClientProtocolException", HttpStatus.SC_BAD_GATEWAY);
            } catch (UnsupportedEncodingException e) {
                mLogger.error("UnsupportedEncodingException", e);
                return packageResult("UnsupportedEncodingException", HttpStatus.SC_BAD_GATEWAY);
            } catch (IOException e) {
                mLogger.error("IOException", e);
                return packageResult("IOException", HttpStatus.SC_BAD_GATEWAY);
            } catch (JSONException e) {
                mLogger.error("JSONException", e);
                return packageResult("IOException", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            }
        }
        // Reached only when params is empty or every request got a 200 reply without a content
        // stream; the listener then receives null.
        return null;
    }

    /**
     * Runs on the UI thread after publishProgress, and only the first value is passed on.
     */
    protected void onProgressUpdate(Integer... progress) {
        this.mListener.updateProgress(progress[0]);
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground, which may be null.
     */
    protected void onPostExecute(String result) {
        this.mListener.callback(result);
    }

    /**
     * Must be called before execute, because onProgressUpdate and onPostExecute use the listener
     * without a null check.
     */
    public void setCallbackListener(ILBAsyncCallbackListener listener) {
        this.mListener = listener;
    }
}
