package cn.telvador.yuepai;

import java.net.URI;

import org.apache.http.HttpEntity;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求：所有接口以JSON格式POST到同一个地址，由cmd区分。
 * 服务器地址取系统属性yuepai.server，默认http://127.0.0.1:8080/。
 */
public class XHttpClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setTimeout(30 * 1000);
	}

	public static void post(Context context, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		client.post(context, System.getProperty("yuepai.server", "http://127.0.0.1:8080/"), entity, "application/json", responseHandler);
	}

	/**
	 * isLogin: 登录请求（login_with_sso），与普通请求发往同一地址
	 */
	public static void post(Context context, HttpEntity entity, AsyncHttpResponseHandler responseHandler, boolean isLogin) {
		post(context, entity, responseHandler);
	}

	/**
	 * 第三方接口（如微博分享图片）。设置了系统属性yuepai.third时，用它替换url的协议和主机，保留路径。
	 */
	public static void postThird(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		String third = System.getProperty("yuepai.third");
		if (third != null) {
			URI uri = URI.create(url);
			url = third.replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		}
		client.post(url, params, responseHandler);
	}

	/**
	 * @param seconds 超时时间（秒）
	 */
	public static void setTimeOut(int seconds) {
		client.setTimeout(seconds * 1000);
	}
}
