/*
 * Holds process-wide state for the app. onCreate stores the instance in a static field and points
 * FileUtil and the image loader's disc cache at one cache directory. The other methods read JSON
 * kept in two SharedPreferences files. getAppVersion goes through the static instance, so it, and
 * hasNewVersion and shouldForceUpdate which call it, need onCreate to have run first. The current
 * user is cached in memory after the first successful read, and setUser replaces it.
 */
package cn.telvador.yuepai;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.FileUtil;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class XApplication extends Application {
	private static XApplication instance;
	private User user;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before anything else so the static getAppVersion can reach the package manager
		// from any later caller.
		instance = this;
		// 缓存目录（图片缓存、拍照临时文件）
		File cacheDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		FileUtil.cachePath = cacheDir.getAbsolutePath() + "/";
		// createRootDir runs only after cachePath is set, and the image loader's disc cache uses
		// the same directory.
		FileUtil.createRootDir();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.discCache(new UnlimitedDiscCache(new File(FileUtil.cachePath)))
				.build();
		// ImageLoader是单例：本进程已有的Application（如测试中）留下的配置指向旧目录，换成本次的
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 当前版本号（versionName）
	 */
	public static String getAppVersion() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取保存的系统设置，没有则返回null
	 */
	public SystemSettings getSystemSettings(Context context) {
		SharedPreferences prf = context.getSharedPreferences("system_settings", Context.MODE_APPEND);
		// Null when nothing has been saved yet; a saved value that fails to parse also ends in
		// null.
		String settings = prf.getString("settings", null);
		if (settings == null)
			return null;
		try {
			return new SystemSettings(new JSONObject(settings));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 当前登录用户，内存中没有时从保存的用户信息恢复，未登录返回null
	 */
	public User getCurrentUser() {
		// Preferences are read only while nothing is in memory. After a parse failure user stays
		// null, so the next call reads and parses again.
		if (user == null) {
			SharedPreferences prf = getSharedPreferences("user_info", Context.MODE_APPEND);
			String userInfo = prf.getString("user_info", null);
			if (userInfo != null) {
				try {
					user = new User(new JSONObject(userInfo));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * 服务器上的最新版本是否比当前版本新
	 */
	public boolean hasNewVersion(Context context) {
		SystemSettings settings = getSystemSettings(context);
		if (settings == null || settings.getLatestVersion() == null)
			return false;
		// Example: latest "1.10.0" against current "1.9.2" compares 1 = 1, then 10 > 9, returns 1,
		// so the result is true.
		return compareVersion(settings.getLatestVersion(), getAppVersion()) > 0;
	}

	/**
	 * 当前版本是否在强制升级的版本列表中
	 */
	public boolean shouldForceUpdate(Context context) {
		SystemSettings settings = getSystemSettings(context);
		if (settings == null || settings.getForceUpgradeV() == null)
			return false;
		// An exact string match of this build's versionName against the listed versions.
		return settings.getForceUpgradeV().contains(getAppVersion());
	}

	/**
	 * 按“.”分段逐段比较版本号，如1.10.0 > 1.9.2
	 */
	private static int compareVersion(String v1, String v2) {
		// The dot is escaped because split takes a regex. "1.2" against "1.2.0" pads the missing
		// segment with 0, so they compare equal and the result is 0.
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseInt(a[i]) : 0;
			int y = i < b.length ? parseInt(b[i]) : 0;
			if (x != y)
				return x > y ? 1 : -1;
		}
		return 0;
	}

	private static int parseInt(String s) {
		try {
			// A segment that is not a plain integer, such as "beta" or "2-rc", counts as 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
