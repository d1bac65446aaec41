// Stand-in for the Sina Weibo v2 SDK's com.sina.weibo.sdk.auth.WeiboAuth, which no registry serves.
// It only carries the app's settings to SsoHandler; the stand-in never opens Weibo's web page.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
