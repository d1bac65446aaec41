/*
 * Drives third-party sign-in through QQ or Sina Weibo and, when needed, logs in to the app's own
 * server with the token obtained. onClickQQLogin and onClickWeiboLogin start the provider flow;
 * its listener stores the provider token through Util and then either reports success directly
 * (isOuath true) or calls loginWithSSO. loginWithSSO posts a login_with_sso command, and
 * updateUserInfo saves the returned user and server token to the "user_info" preferences before
 * setting the user on the application. loginOut posts logout_user with the token saved there. The
 * context passed in must be an Activity, because it is cast to one for the SSO handler, the QQ
 * login and the application lookup.
 */
package cn.telvador.yuepai.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
	/**
	 * Static, so the last Weibo token is shared by every LoginModel instance and outlives any one
	 * of them.
	 */
	private static Oauth2AccessToken accessToken;
	private WeiboAuth mWeibo;
	private SsoHandler mSsoHandler;// 新浪绑定相关
	private Tencent mTencent;// qq绑定相关
	private Context mContext;
	private LoginListener loginListener;
	/**
	 * Read only when an authorization completes: true means just keep the provider token and
	 * report success; false means go on to the server login.
	 */
	private boolean isOuath;// 是否为oath 认证

	public LoginModel(Context context, LoginListener loginListener) {
		this.mContext = context;
		this.loginListener = loginListener;
		mWeibo = new WeiboAuth(mContext, "WEIBO_APP_KEY", "http://app.example/sina",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// Throws ClassCastException here if the context is not an Activity.
		mSsoHandler = new SsoHandler((Activity) mContext, mWeibo);
		mTencent = Tencent.createInstance("QQ_APP_ID", mContext);
	}

	/**
	 * Exposes the same handler that onClickWeiboLogin authorizes with.
	 */
	public SsoHandler getSsoHandler() {
		return this.mSsoHandler;
	}

	public Tencent getTencent() {
		return this.mTencent;
	}

	/**
	 * @Title: onClickQQLogin
	 * @Description: QQ登录
	 */
	public void onClickQQLogin() {
		// Handles only completion; errors and cancellation come from BaseUiListener, which reports
		// failure with a null response.
		IUiListener listener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				Util.showXgtLog("QQ login complete");
				String access_token = values.optString("access_token");
				String uid = values.optString("openid");
				// Turns the relative lifetime into an absolute time in seconds; with the clock at
				// 1,000,000 s and expires_in "7776000", the result is "8776000".
				String expires_in = (System.currentTimeMillis() / 1000 + Long.parseLong(values.optString("expires_in"))) + "";
				Util.keepQQAccessToken(mContext, uid, access_token, expires_in);
				if (isOuath) {
					loginListener.loginOnSuccess();
				} else {
					loginWithSSO("qq", access_token, uid, expires_in);
				}
			}
		};
		mTencent.login((Activity) mContext,
				"get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo",
				listener);
	}

	/**
	 * Casts each QQ response to JSONObject and passes it to doComplete, which subclasses override;
	 * the base doComplete does nothing.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
			Util.showXgtLog("onError:" + "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
			loginListener.loginonFailure(null);
		}

		@Override
		public void onCancel() {
			Util.showXgtLog("on cancel");
			loginListener.loginonFailure(null);
		}
	}

	/**
	 * @Title: onClickWeiboLogin
	 * @Description: 微博登录
	 */
	public void onClickWeiboLogin() {
		mSsoHandler.authorize(new AuthDialogListener());
	}

	/**
	 * @Title: AuthDialogListener
	 * @Description: 新浪微博授权监听器
	 */
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			Util.showXgtLog("weibo auth complete");
			String uid = values.getString("uid");
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			LoginModel.accessToken = new Oauth2AccessToken(token, expires_in);

			if (LoginModel.accessToken.isSessionValid()) {
				Util.keepWeiboAccessToken(mContext, accessToken);
				if (isOuath) {
					loginListener.loginOnSuccess();
				} else {
					// Passes the token object's expiry time, not the raw expires_in string from
					// the bundle.
					loginWithSSO("sina", token, uid, accessToken.getExpiresTime() + "");
				}
			} else {
				loginListener.loginonFailure(null);
			}
		}

		@Override
		public void onCancel() {
			Util.showXgtLog("Auth cancel");
			loginListener.loginonFailure(null);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Util.showXgtLog("Auth exception : " + e.getMessage());
			loginListener.loginonFailure(null);
		}
	}

	/**
	 * @Title: updateUserInfo
	 * @Description: 更新用户个人信息
	 * @param jObject
	 */
	private void updateUserInfo(JSONObject jObject) {
		User user = new User(jObject.optJSONObject("user"));
		JSONObject tokenObject = jObject.optJSONObject("token");
		if (tokenObject != null) {
			XgtToken token = new XgtToken();
			token.setAccess_token(tokenObject.optString("access_token"));
			token.setZone(tokenObject.optInt("zone"));
			token.setExpirs_on(tokenObject.optString("expires_on", "0"));

			// save user info to sharedpreferences
			SharedPreferences preferences = mContext.getSharedPreferences("user_info", Context.MODE_APPEND);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("user_id", user.getId());
			editor.putString("access_token", token.getAccess_token());
			editor.putString("expires_on", token.getExpirs_on());
			editor.putString("user_info", jObject.optJSONObject("user").toString());
			String secretKey = tokenObject.optString("secret_key", "");
			// The secret key is written only when non-empty, so an earlier stored key stays when
			// the server sends none.
			if (secretKey.length() > 0)
				editor.putString("secret_key", secretKey);
			editor.commit();
		}
		((XApplication) ((Activity) mContext).getApplication()).setUser(user);
		loginListener.loginOnSuccess();
	}

	/**
	 * 
	 * @Title: loginWithSSO
	 * @Description: SSO登录
	 * @param type
	 *            新浪微博：sina QQ：qq
	 * @param token
	 *            授权access_token
	 * @param uid
	 *            授权用户id
	 * @param expires_on
	 *            过期时间
	 */
	private void loginWithSSO(String type, String token, String uid, String expires_on) {
		// When offline, shows a toast and returns without calling loginListener, so no success or
		// failure callback follows.
		if (!Util.isNetWorkAvailable(mContext)) {
			Util.showShortToast(mContext, "当前网络不可用！");
			return;
		}
		// The provider credentials travel as a nested "oauth" object inside the request.
		String[] aKeys = { "type", "access_token", "uid", "expires_on" };
		Object[] aValues = { type, token, uid, expires_on };
		try {
			JSONObject aJsonObject = JsonUtil.makeJsonObject(aKeys, aValues);
			Object devicejObject = Util.getDevicejObject(mContext);
			String[] keys = { "cmd", "access_token", "oauth", "device_info" };
			// The request carries "anonymous" as its access_token because no server session exists
			// yet, and an empty string replaces missing device info.
			Object[] jvalues = { "login_with_sso", "anonymous", aJsonObject, devicejObject == null ? "" : devicejObject };
			HttpEntity entity = JsonUtil.jsonToEntity(keys, jvalues);
			XHttpClient.post(mContext, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("response error: " + response.optString("error"));
					// A non-empty "error" field means the server refused the login, so the whole
					// response goes to loginonFailure.
					if (!response.optString("error").equals("")) {
						loginListener.loginonFailure(response);
					} else {
						updateUserInfo(response);
					}
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					loginListener.loginonFailure(errorResponse);
				}

			}, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The host is told of login success, logout success or login failure; the failure response is
	 * null when the failure came from the provider rather than the server.
	 */
	public interface LoginListener {
		public void loginOnSuccess();

		public void loginOUtSuccess();

		public void loginonFailure(JSONObject response);
	}

	/**
	 * 退出登录请求
	 */
	public void loginOut() {
		final SharedPreferences sp = mContext.getSharedPreferences("user_info", Context.MODE_APPEND);
		// Falls back to "anonymous", the same token the login request uses, when no server token
		// was saved.
		String accessToken = sp.getString("access_token", "anonymous");
		String[] keys = { "cmd", "access_token", "device_info" };
		Object devicejObject = Util.getDevicejObject(mContext);
		Object[] values = { "logout_user", accessToken, devicejObject == null ? "" : devicejObject };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(mContext, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					// Only a true "result" reports logout success; a false result or a failed
					// request produces no callback.
					if (response.optBoolean("result", false)) {
						loginListener.loginOUtSuccess();
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param isOauth
	 *            是否是oauth认证
	 */
	public void setIsOauth(boolean isOauth) {
		this.isOuath = isOauth;
	}

	public boolean isOuath() {
		return this.isOuath;
	}
}
