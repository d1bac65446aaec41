/*
 * Static helpers for the cache directory, file sizes and images prepared for upload.
 * getNormalBitmap decodes a file at a reduced size that fits the upload resolution from the system
 * settings. The two compress methods turn a bitmap into JPEG bytes, one as Base64 text and one as
 * a stream. cachePath must be set before createRootDir or anything else builds paths from it.
 */
package cn.telvador.yuepai.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;

/**
 * 文件、图片工具
 */
public class FileUtil {
	/**
	 * 应用缓存目录，以"/"结尾，由XApplication.onCreate设置
	 */
	public static String cachePath;

	/**
	 * 创建缓存目录
	 */
	public static void createRootDir() {
		// mkdirs also creates missing parents. Its result is ignored, so calling this when the
		// directory already exists changes nothing.
		new File(cachePath).mkdirs();
	}

	/**
	 * 文件或目录（递归）的大小，单位字节
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		// A plain file returns its length. A path that does not exist is not a directory either,
		// so it lands here and File.length gives 0.
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] files = file.listFiles();
		// listFiles returns null when the directory cannot be read, and that directory then counts
		// as 0 bytes.
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f.getAbsolutePath());
			}
		}
		return size;
	}

	/**
	 * 图片压缩为JPEG后转成Base64字符串（上传用）
	 */
	public static String bitmapCovertToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 of 100 is used; any transparency is lost in JPEG.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps the Base64 text on one line, without line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 图片压缩为JPEG后转成输入流（分享上传用）
	 */
	public static InputStream bitmapCovertToInputStream(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * 读取图片并缩小到上传分辨率（系统设置upload_resolution_android，默认640）以内，失败返回null
	 */
	public static Bitmap getNormalBitmap(Context context, String path) {
		SystemSettings settings = ((XApplication) context.getApplicationContext()).getSystemSettings(context);
		// Falls back to 640 when there are no settings or the setting is zero or negative.
		int maxSize = settings != null && settings.getUploadResolutionAndroid() > 0 ? settings.getUploadResolutionAndroid() : 640;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// decoded. A file that is not an image leaves them non-positive, which returns null below.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sampleSize = 1;
		// Doubles the sample size while the halved long side still reaches maxSize, so the decoded
		// long side stays at or above maxSize. Example: 3000x2000 with maxSize 640 goes 1→2→4 and
		// stops, because 3000/8 = 375 is below 640.
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		// The second pass decodes the pixels at the chosen sample size; with 4, the 3000x2000
		// example decodes to about 750x500.
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Only the remaining excess is scaled away, keeping the aspect. For 750x500 this gives
		// 750*640/750 = 640 and 500*640/750 = 426, using integer division.
		if (max > maxSize) {
			bitmap = Util.zoomImg(bitmap, bitmap.getWidth() * maxSize / max, bitmap.getHeight() * maxSize / max);
		}
		return bitmap;
	}
}
