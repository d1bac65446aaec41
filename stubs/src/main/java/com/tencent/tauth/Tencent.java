// Stand-in for the QQ connect SDK's com.tencent.tauth.Tencent (open_sdk jar), which no registry serves.
// No QQ app is reached: login answers at once with an openid made once for this install and kept
// in the stand-in's own preferences; shareToQQ keeps the share in shares and answers onComplete.
package com.tencent.tauth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

	/** Every share QQ accepted, oldest first (for tests). */
	public static final List<Bundle> shares = new ArrayList<Bundle>();

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		SharedPreferences pref = activity.getSharedPreferences("tencent_stub", Context.MODE_PRIVATE);
		String openid = pref.getString("openid", null);
		if (openid == null) {
			openid = randomHex();
			pref.edit().putString("openid", openid).commit();
		}
		final JSONObject values = new JSONObject();
		try {
			values.put("ret", 0);
			values.put("openid", openid);
			values.put("access_token", randomHex());
			values.put("expires_in", "7776000");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
		return 0;
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		shares.add(params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(new JSONObject());
			}
		});
	}

	/**
	 * Always false and calls no listener; the real SDK passes the QQ result from here on to the
	 * pending listener.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private static String randomHex() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
