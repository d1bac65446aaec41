// Stand-in for com.sina.weibo.sdk.auth.Oauth2AccessToken of the Sina Weibo Android SDK (v2.x),
// which no package registry serves: the Weibo OAuth2 access token (token and expiry
// time in ms) with the members the app calls.
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mAccessToken = "";
	private long mExpiresTime = 0;

	public Oauth2AccessToken() {
	}

	/**
	 * @param accessToken the token
	 * @param expiresIn   lifetime in seconds, as a numeric string
	 */
	public Oauth2AccessToken(String accessToken, String expiresIn) {
		setToken(accessToken);
		setExpiresIn(expiresIn);
	}

	/**
	 * Valid when the token is not empty and it has not expired (0 means no expiry).
	 */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && (mExpiresTime == 0 || System.currentTimeMillis() < mExpiresTime);
	}

	public String getToken() {
		return mAccessToken;
	}

	public void setToken(String token) {
		mAccessToken = token;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}

	public void setExpiresIn(String expiresIn) {
		if (!TextUtils.isEmpty(expiresIn) && !expiresIn.equals("0")) {
			setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
		}
	}
}
