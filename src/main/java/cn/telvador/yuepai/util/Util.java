/*
 * Static helpers shared by the screens: toasts and dialogs, activity starts and finishes with a
 * chosen transition, network and login checks backed by SharedPreferences, device info, screen
 * metrics, image loading through Universal Image Loader, and date parsing and formatting. Each
 * activity helper starts or finishes first and only then calls overrideAnmation, because
 * overridePendingTransition takes effect only right after startActivity or finish. The keep and
 * set methods use commit, so values are on disk when they return.
 */
package cn.telvador.yuepai.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XgtService;
import cn.telvador.yuepai.models.SystemSettings;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 通用工具方法
 */
public class Util {
	/**
	 * Log tag used by showXgtLog for every debug message.
	 */
	private static final String TAG = "Yuepai";

	/**
	 * Activity切换动画
	 */
	public enum ActivityFinishAnmationType {
		/**
		 * Each value picks an enter and exit animation pair in overrideAnmation. ANMATION_NONE
		 * falls to the default branch, which turns the transition off.
		 */
		ANMATION_LEFT_IN_RIGHT_OUT, ANMATION_RIGHT_IN_LEFT_OUT, ANMATION_BOTTOM_IN, ANMATION_BOTTOM_OUT, ANMATION_NONE
	}

	/* ---------------- 日志、提示 ---------------- */

	public static void showXgtLog(String msg) {
		// Concatenating with "" turns a null msg into the text "null".
		Log.d(TAG, "" + msg);
	}

	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 显示服务器返回的错误信息，没有信息时按错误码显示
	 */
	public static void showToastWithErrorCode(Context context, String message, int errorCode) {
		// A null or empty message falls back by error code: 104 gets a fixed re-login message, and
		// any other code, for example 500, gets the generic text with "（500）" appended.
		if (message == null || message.length() == 0) {
			message = errorCode == 104 ? "登录已过期，请重新登录" : "好像出错了哦（" + errorCode + "）";
		}
		showShortToast(context, message);
	}

	/**
	 * 加载中对话框
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		final ImageView loadingImg = (ImageView) v.findViewById(R.id.loading_img);
		TextView msgText = (TextView) v.findViewById(R.id.loading_text_msg);
		final Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_animation);
		msgText.setText(msg);
		// The loading_dialog style themes the dialog that holds the inflated view.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setContentView(v);
		// 显示时才转动，关闭后停止
		loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				loadingImg.startAnimation(animation);
			}
		});
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				loadingImg.clearAnimation();
			}
		});
		return loadingDialog;
	}

	/**
	 * 新版本提示框；强制升级时不可取消，选择取消则退出程序
	 */
	public static void showNewVersionDlg(final Context context, final boolean force) {
		// settings must be non-null here, because its update log and update url fill the dialog
		// and the positive button's intent.
		final SystemSettings settings = ((XApplication) context.getApplicationContext()).getSystemSettings(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(force ? "发现新版本，需要升级后才能继续使用" : "发现新版本");
		builder.setMessage(settings.getUpdateLog());
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getUpdateUrl())));
				// When the upgrade is forced, the app exits right after opening the update url, so
				// the old version cannot keep running.
				if (force)
					XgtService.exitApp(context);
			}
		});
		builder.setNegativeButton(force ? "退出" : "以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (force)
					XgtService.exitApp(context);
			}
		});
		// A forced dialog cannot be dismissed with back or an outside tap, so the user has to pick
		// one of the two buttons.
		builder.setCancelable(!force);
		builder.create().show();
	}

	/* ---------------- Activity跳转 ---------------- */

	private static void overrideAnmation(Activity activity, ActivityFinishAnmationType type) {
		// The first argument animates the incoming activity and the second the outgoing one.
		// BOTTOM_IN slides the new one up while the old one stays; BOTTOM_OUT keeps the revealed
		// one still and slides the closing one down.
		switch (type) {
		case ANMATION_RIGHT_IN_LEFT_OUT:
			activity.overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
			break;
		case ANMATION_LEFT_IN_RIGHT_OUT:
			activity.overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
			break;
		case ANMATION_BOTTOM_IN:
			activity.overridePendingTransition(R.anim.base_slide_bottom_in, R.anim.base_stay_orig);
			break;
		case ANMATION_BOTTOM_OUT:
			activity.overridePendingTransition(R.anim.base_stay_orig, R.anim.base_slide_bottom_out);
			break;
		default:
			// Passing 0 for both resources means no animation at all.
			activity.overridePendingTransition(0, 0);
			break;
		}
	}

	public static void startIntent(Activity activity, Class<?> cls, ActivityFinishAnmationType type) {
		activity.startActivity(new Intent(activity, cls));
		// Must come after startActivity for the transition to apply.
		overrideAnmation(activity, type);
	}

	public static void startIntentForResult(Activity activity, Class<?> cls, ActivityFinishAnmationType type, int requestCode) {
		activity.startActivityForResult(new Intent(activity, cls), requestCode);
		overrideAnmation(activity, type);
	}

	public static void startActivityWithIntent(Activity activity, Intent intent, ActivityFinishAnmationType type) {
		activity.startActivity(intent);
		overrideAnmation(activity, type);
	}

	public static void startActivityForResultWithIntent(Activity activity, Intent intent, ActivityFinishAnmationType type, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
		overrideAnmation(activity, type);
	}

	public static void finishActivityWithAnmationType(Activity activity, ActivityFinishAnmationType type) {
		activity.finish();
		// Called after finish, so the pair animates the closing activity and the one it reveals.
		overrideAnmation(activity, type);
	}

	/* ---------------- 网络、登录状态 ---------------- */

	public static boolean isNetWorkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable.
		return info != null && info.isAvailable();
	}

	public static boolean isWifiNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// true only when the active network's type is Wi-Fi; mobile data and no network both give
		// false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 是否已登录（保存了access_token）
	 */
	public static boolean isLogin(Context context) {
		// Only the presence of access_token in "user_info" counts; its value is not checked.
		SharedPreferences prf = context.getSharedPreferences("user_info", Context.MODE_APPEND);
		return prf.getString("access_token", null) != null;
	}

	/**
	 * 新浪微博授权是否有效
	 */
	public static boolean isSinaLogin(Context context) {
		return readWeiboAccessToken(context).isSessionValid();
	}

	/**
	 * 保存新浪微博授权
	 */
	public static void keepWeiboAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences.Editor editor = context.getSharedPreferences("weibo_token", Context.MODE_APPEND).edit();
		// readWeiboAccessToken reads these same keys in "weibo_token", so the keys must change
		// together.
		editor.putString("access_token", token.getToken());
		editor.putLong("expires_time", token.getExpiresTime());
		editor.commit();
	}

	/**
	 * 读取新浪微博授权，没有保存时返回空的（无效的）授权
	 */
	public static Oauth2AccessToken readWeiboAccessToken(Context context) {
		SharedPreferences prf = context.getSharedPreferences("weibo_token", Context.MODE_APPEND);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setToken(prf.getString("access_token", ""));
		token.setExpiresTime(prf.getLong("expires_time", 0));
		return token;
	}

	/**
	 * 保存QQ授权
	 */
	public static void keepQQAccessToken(Context context, String openid, String token, String expiresAt) {
		SharedPreferences.Editor editor = context.getSharedPreferences("qq_token", Context.MODE_APPEND).edit();
		// The expiry is stored as the String it was given, not as a number.
		editor.putString("openid", openid);
		editor.putString("access_token", token);
		editor.putString("expires_at", expiresAt);
		editor.commit();
	}

	/**
	 * 百度推送绑定状态
	 */
	public static void setBind(Context context, boolean flag) {
		SharedPreferences.Editor editor = context.getSharedPreferences("push_info", Context.MODE_APPEND).edit();
		editor.putBoolean("bind_flag", flag);
		editor.commit();
	}

	/**
	 * 设备信息（型号、系统、版本号）
	 */
	public static JSONObject getDevicejObject(Context context) {
		// If put throws, the catch returns the object holding only the keys added so far.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("model", Build.MODEL);
			jObject.put("os", "Android");
			jObject.put("os_version", Build.VERSION.RELEASE);
			jObject.put("app_version", XApplication.getAppVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObject;
	}

	/* ---------------- 屏幕、图片 ---------------- */

	public static int getDeviceWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// widthPixels reflects the current orientation, so a rotated screen reports its wider
		// side.
		return dm.widthPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 缩放图片到指定宽高
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Matrix matrix = new Matrix();
		// The x and y scales are separate, so the aspect ratio changes unless the caller keeps it,
		// as getNormalBitmap does. Filtering is on for a smoother result.
		matrix.postScale(((float) newWidth) / width, ((float) newHeight) / height);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	/**
	 * 加载图片
	 * @param isAvatar 是否为头像（决定加载中、加载失败时显示的默认图）
	 */
	public static void loadImage(String url, ImageView imageView, boolean cacheInMemory, boolean cacheOnDisc, boolean isAvatar) {
		// One placeholder is used for loading, for an empty url and for a failure.
		int defaultIcon = isAvatar ? R.drawable.menu_icon_avatar : R.drawable.home_photographer_work_default_icon;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultIcon)
				.showImageForEmptyUri(defaultIcon)
				.showImageOnFail(defaultIcon)
				.cacheInMemory(cacheInMemory)
				.cacheOnDisc(cacheOnDisc)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * 加载头像，加载中、加载失败时显示默认头像
	 */
	public static void loadAvatarImage(String url, ImageView imageView, boolean cacheInMemory, boolean cacheOnDisc, boolean showDefault) {
		// Always passes isAvatar true, so the avatar placeholder is shown whatever the last
		// argument is.
		loadImage(url, imageView, cacheInMemory, cacheOnDisc, true);
	}

	public static void loadAvatarImage(String url, ImageView imageView) {
		// Caches in memory and on disc.
		loadAvatarImage(url, imageView, true, true, true);
	}

	/* ---------------- 时间、校验 ---------------- */

	/**
	 * 解析ISO 8601时间，如2014-02-10T14:43:38+08:00，失败返回null
	 */
	public static Date convertISODate(String isoDate) {
		// SimpleDateFormat的Z不接受"+08:00"中的冒号
		String str = isoDate.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		try {
			// Locale.US keeps parsing independent of the device locale. A null isoDate throws in
			// replaceAll before this try is reached.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
			// getMDTime and getFormatTime accept this null and return "".
			return null;
		}
	}

	/**
	 * 月-日 时:分
	 */
	public static String getMDTime(Date date) {
		if (date == null)
			return "";
		// Locale.CHINA fixes the digits; the pattern has no year.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/**
	 * 友好时间：刚刚、N分钟前、N小时前、N天前，超过一周显示日期
	 */
	public static String getFormatTime(Date date) {
		if (date == null)
			return "";
		// Age in whole seconds; a date in the future is negative and shows as just now. For
		// example, 3000 s gives 50 minutes and 90000 s gives 1 day, because 90000 / 86400 = 1.
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (diff < 60)
			return "刚刚";
		if (diff < 60 * 60)
			return diff / 60 + "分钟前";
		if (diff < 24 * 60 * 60)
			return diff / (60 * 60) + "小时前";
		if (diff < 7 * 24 * 60 * 60)
			return diff / (24 * 60 * 60) + "天前";
		// From seven days on, only the date is shown.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * 手机号码校验（11位，1开头）
	 */
	public static boolean isValidPhoneNum(String phoneNum) {
		// Exactly 11 digits, where the first is 1 and the second is 3 to 9. "15012345678" passes
		// and "12012345678" fails; null gives false.
		return phoneNum != null && phoneNum.matches("^1[3-9]\\d{9}$");
	}
}
