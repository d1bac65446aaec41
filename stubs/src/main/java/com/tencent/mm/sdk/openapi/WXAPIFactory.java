// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (libammsdk.jar), which no registry serves.
// No WeChat app is reached: sendReq takes the message as WeChat would, keeps it in sentReqs
// and answers ERR_OK to the handler given to handleIntent, on the main looper.
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class WXAPIFactory {

	/** Every request WeChat accepted, oldest first (for tests). */
	public static final List<BaseReq> sentReqs = new ArrayList<BaseReq>();

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi();
	}

	private static class WXApi implements IWXAPI {
		private IWXAPIEventHandler handler;

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// An ordinary launch carries no WeChat answer; the handler is kept to answer sendReq.
			this.handler = handler;
			return false;
		}

		@Override
		public boolean sendReq(final BaseReq req) {
			if (req instanceof SendMessageToWX.Req && !checkArgs(((SendMessageToWX.Req) req).message)) {
				Log.e("MicroMsg.SDK", "sendReq checkArgs fail");
				return false;
			}
			sentReqs.add(req);
			if (handler != null) {
				final IWXAPIEventHandler h = handler;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
						resp.errCode = BaseResp.ErrCode.ERR_OK;
						resp.transaction = req.transaction;
						// Always ERR_OK, sent to the last handleIntent's handler; real WeChat can
						// answer ERR_USER_CANCEL, through an intent to the app's entry activity.
						h.onResp(resp);
					}
				});
			}
			return true;
		}

		// The limits WeChat puts on a shared message.
		private static boolean checkArgs(WXMediaMessage msg) {
			if (msg == null || msg.mediaObject == null) {
				return false;
			}
			if (msg.thumbData != null && msg.thumbData.length > 32768) {
				return false;
			}
			if (msg.title != null && msg.title.length() > 512) {
				return false;
			}
			if (msg.description != null && msg.description.length() > 1024) {
				return false;
			}
			if (msg.mediaObject instanceof WXWebpageObject) {
				String url = ((WXWebpageObject) msg.mediaObject).webpageUrl;
				return url != null && url.length() > 0 && url.length() <= 10240;
			}
			return true;
		}
	}
}
