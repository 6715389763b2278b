// Stand-in for the Tencent QQ connect SDK: the QQ session (openid, access token, expiry).
package com.tencent.connect.auth;

public class QQToken {
	private String mAppId;
	private String mOpenId;
	private String mAccessToken;
	private long mExpireTime;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		mAccessToken = accessToken;
		mExpireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public boolean isSessionValid() {
		return mOpenId != null && mOpenId.length() > 0 && mAccessToken != null && mAccessToken.length() > 0
				&& System.currentTimeMillis() < mExpireTime;
	}
}
