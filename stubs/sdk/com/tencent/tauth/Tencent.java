// Stand-in for the Tencent QQ connect SDK: signs in one local QQ account per app, no network.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static final String PREFS_NAME = "tencent_qq_stub";
	private static final String PREF_ACCOUNT = "account";
	private static final String EXPIRES_IN = "7776000";

	private Context mContext;
	private QQToken mToken;

	private Tencent(String appId, Context context) {
		mContext = context;
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	/**
	 * Unlike the real SDK, which opens QQ or a web page and answers through onActivityResultData,
	 * this posts success at once with a random token and ignores activity and scope.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		final JSONObject response = new JSONObject();
		try {
			response.put("openid", localOpenId());
			response.put("access_token", randomHex());
			response.put("expires_in", EXPIRES_IN);
			setAccessToken(response.getString("access_token"), EXPIRES_IN);
			setOpenId(response.getString("openid"));
		} catch (JSONException e) {
			handler.post(() -> listener.onError(new UiError(-1, e.getMessage(), null)));
			return -1;
		}
		handler.post(() -> listener.onComplete(response));
		return 0;
	}

	/**
	 * Always false, since this login starts no Activity whose result could arrive.
	 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}

	public QQToken getQQToken() {
		return mToken;
	}

	private String localOpenId() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String account = prefs.getString(PREF_ACCOUNT, null);
		if (account == null) {
			account = randomHex();
			prefs.edit().putString(PREF_ACCOUNT, account).commit();
		}
		UUID id = UUID.nameUUIDFromBytes((mToken.getAppId() + ":" + account).getBytes(StandardCharsets.UTF_8));
		return id.toString().replace("-", "").toUpperCase();
	}

	private static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
