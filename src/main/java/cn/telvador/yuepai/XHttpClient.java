package cn.telvador.yuepai;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.LinkedList;

import org.apache.http.HttpEntity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求：所有接口以JSON格式POST到同一个地址，由cmd区分。
 * 服务器地址取系统属性yuepai.server，默认http://127.0.0.1:8080/。
 */
public class XHttpClient {
	/**
	 * One client for every request. setTimeOut changes the timeout for all later calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	// loopj 1.4.4 reaches a handler from its replies through a weak reference only: the latest
	// handlers are held here, so that a reply is not lost when the collector runs before the looper
	// has delivered it.
	private static final LinkedList<AsyncHttpResponseHandler> pending = new LinkedList<AsyncHttpResponseHandler>();

	static {
		// The default timeout is 30 s.
		client.setTimeout(30 * 1000);
	}

	private static synchronized void hold(AsyncHttpResponseHandler responseHandler) {
		pending.add(responseHandler);
		// Only the 20 newest handlers are held. The 21st request releases the hold on the oldest.
		if (pending.size() > 20)
			pending.removeFirst();
	}

	public static void post(final Context context, final HttpEntity entity, final AsyncHttpResponseHandler responseHandler) {
		if (Looper.myLooper() == null) {
			// loopj 1.4.4 answers through a Handler made on the caller's looper, and a JSON reply fails
			// without one (XgtService's thread): the handler is made on the main looper first.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						Constructor<?> responder = Class.forName(AsyncHttpResponseHandler.class.getName() + "$ResponderHandler")
								.getDeclaredConstructor(AsyncHttpResponseHandler.class);
						responder.setAccessible(true);
						Field handler = AsyncHttpResponseHandler.class.getDeclaredField("handler");
						handler.setAccessible(true);
						// This runs on the main thread, so the handler's replies are delivered on
						// the main looper. A reflection failure is rethrown there as a
						// RuntimeException.
						handler.set(responseHandler, responder.newInstance(responseHandler));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					// On the main thread myLooper is set, so this call goes on to send.
					post(context, entity, responseHandler);
				}
			});
			return;
		}
		hold(responseHandler);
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
			// Trailing slashes of yuepai.third are dropped so the path's leading "/" is not
			// doubled. The raw query is kept and the fragment is not.
			url = third.replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		}
		hold(responseHandler);
		client.post(url, params, responseHandler);
	}

	/**
	 * @param seconds 超时时间（秒）
	 */
	public static void setTimeOut(int seconds) {
		// seconds * 1000 is int arithmetic and overflows above 2,147,483 seconds.
		client.setTimeout(seconds * 1000);
	}
}
