/*
 * Builds WeChat OAuth URLs against a base host, fetches them with the blocking httpGet, and copies
 * selected fields from the JSON replies. getAccessToken exchanges an authorization code for
 * access_token, openid and unionid. getUserInfo reshapes the profile into the JSON kept for
 * Tencent logins. downloadHeadImgFromWX reads headimgurl from that stored JSON in ILBParamStatus
 * and writes the image bytes and an upload name back there. Failures are logged, not thrown.
 */
package com.zenrilix.ileberryapk.utils.io.network;

import android.content.Context;

import com.zenrilix.ileberryapk.utils.crypt.ILBMD5Util;
import com.zenrilix.ileberryapk.utils.general.ILBParamStatus;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat OAuth calls (access token, user profile) and the Tencent head image download. Blocking:
 * call off the main thread.
 */
public class ILBTencentGet {

    /**
     * Read once when the class loads. A system property set before then redirects every call to
     * another host; otherwise the public API host is used.
     */
    private static final String WX_API = System.getProperty("ileberry.wx.api", "https://api.weixin.qq.com");

    private Context mContext;
    private Logger mLogger = Logger.getLogger(ILBTencentGet.class);

    public ILBTencentGet(Context context) {
        mContext = context;
    }

    /**
     * Never null; a failed request gives an empty map.
     */
    public Map<String, String> getAccessToken(String code) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            // The app id, secret and code are each URL-encoded before being joined into the query
            // string.
            String url = WX_API + "/sns/oauth2/access_token?appid="
                    + URLEncoder.encode(ILBParamStatus.getInstance().getAPP_ID_WX(), "UTF-8")
                    + "&secret=" + URLEncoder.encode(ILBParamStatus.getInstance().getAPP_SECRET_WX(), "UTF-8")
                    + "&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&grant_type=authorization_code";
            JSONObject json = new JSONObject(new String(httpGet(url), "UTF-8"));
            // Only the keys present in the reply are copied, so a reply without them leaves the
            // map empty or partial. Callers must check for each key.
            if (json.has("access_token")) {
                result.put("access_token", json.getString("access_token"));
            }
            if (json.has("openid")) {
                result.put("openid", json.getString("openid"));
            }
            if (json.has("unionid")) {
                result.put("unionid", json.getString("unionid"));
            }
        } catch (IOException e) {
            mLogger.error("get wx access token occur IOException ", e);
        } catch (JSONException e) {
            mLogger.error("get wx access token occur JSONException ", e);
        }
        return result;
    }

    /**
     * Returns the profile with the keys the QQ path stores: nickname, headimgurl and gender ("M"
     * for WeChat sex 1, otherwise "F"). An empty string on failure.
     */
    public String getUserInfo(String accessToken, String openid) {
        try {
            String url = WX_API + "/sns/userinfo?access_token=" + URLEncoder.encode(accessToken, "UTF-8")
                    + "&openid=" + URLEncoder.encode(openid, "UTF-8");
            JSONObject response = new JSONObject(new String(httpGet(url), "UTF-8"));
            // A new object keeps only three fields, renaming sex to gender.
            JSONObject userInfo = new JSONObject();
            if (response.has("nickname")) {
                userInfo.put("nickname", response.getString("nickname"));
            }
            if (response.has("headimgurl")) {
                userInfo.put("headimgurl", response.getString("headimgurl"));
            }
            if (response.has("sex")) {
                // sex 1 becomes "M"; any other value, such as 2 or 0, becomes "F".
                userInfo.put("gender", response.getInt("sex") == 1 ? "M" : "F");
            }
            return userInfo.toString();
        } catch (IOException e) {
            mLogger.error("get wx user info occur IOException ", e);
        } catch (JSONException e) {
            mLogger.error("get wx user info occur JSONException ", e);
        }
        return "";
    }

    /**
     * Fetches headimgurl of the stored Tencent profile as the photo to upload, named as
     * MeInfoActivity names a new photo.
     */
    public void downloadHeadImgFromWX() {
        try {
            // Needs getTencentUserInfo to hold JSON with a headimgurl field. Otherwise the
            // JSONException is logged and nothing is stored.
            JSONObject userInfo = new JSONObject(ILBParamStatus.getInstance().getTencentUserInfo());
            byte[] pic = httpGet(userInfo.getString("headimgurl"));
            ILBParamStatus.getInstance().setTencentPicByte(pic);
            // The name is the first 17 hex digits of the MD5 of the image content, so identical
            // images get the same name.
            ILBParamStatus.getInstance().setCosPhotoName(ILBMD5Util.MD5(new String(pic)).substring(0, 17));
        } catch (IOException e) {
            mLogger.error("download head image occur IOException ", e);
        } catch (JSONException e) {
            mLogger.error("download head image occur JSONException ", e);
        }
    }

    private byte[] httpGet(String url) throws IOException {
        // Each call uses a new client. The finally block shuts its connection manager down even
        // when the status check throws.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // A non-200 status becomes an IOException, so each caller's IOException branch
                // also covers HTTP errors.
                throw new IOException("GET " + url + " status code=" + statusCode);
            }
            return EntityUtils.toByteArray(httpResponse.getEntity());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
