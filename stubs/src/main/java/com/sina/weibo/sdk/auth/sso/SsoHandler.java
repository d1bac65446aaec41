// Stand-in for the Sina Weibo v2 SDK's com.sina.weibo.sdk.auth.sso.SsoHandler, which no registry serves.
// No Weibo app is reached: authorize answers at once with a uid made once for this install and
// kept in the stand-in's own preferences, and a fresh token.
package com.sina.weibo.sdk.auth.sso;

import java.util.Random;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private Activity activity;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.activity = activity;
	}

	/**
	 * Never calls onCancel or onWeiboException, unlike the real SDK, where the user may cancel or
	 * the login may fail.
	 */
	public void authorize(final WeiboAuthListener listener) {
		SharedPreferences pref = activity.getSharedPreferences("weibo_stub", Context.MODE_PRIVATE);
		String uid = pref.getString("uid", null);
		if (uid == null) {
			uid = String.valueOf(1000000000L + new Random().nextInt(1000000000));
			pref.edit().putString("uid", uid).commit();
		}
		final Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "157679999");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// The stand-in never starts the Weibo app, so no result comes back here.
	}
}
