// Stand-in for the Tencent QQ connect SDK: the signed-in QQ user's profile, made locally.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		Handler handler = new Handler(Looper.getMainLooper());
		if (mToken == null || !mToken.isSessionValid()) {
			handler.post(() -> listener.onError(new UiError(-1, "not signed in", null)));
			return;
		}
		// Built locally, not fetched from QQ's server as in the SDK: nickname from the openid,
		// gender fixed.
		final JSONObject response = new JSONObject();
		try {
			response.put("nickname", "QQ" + mToken.getOpenId().substring(0, 6));
			response.put("gender", "男");
			response.put("figureurl_qq_2", System.getProperty("ileberry.wx.api", "http://127.0.0.1:8080") + "/wx/headimg");
		} catch (JSONException e) {
			handler.post(() -> listener.onError(new UiError(-1, e.getMessage(), null)));
			return;
		}
		handler.post(() -> listener.onComplete(response));
	}
}
