/*
 * Composes a share of an item, a work or an activity page and sends it to Sina Weibo, QQ or
 * WeChat. onCreate builds the share URL and editable text from intent extras and sets up the
 * WeChat, QQ and Weibo login helpers. initNav titles the screen by share type and wires the share
 * button to one of three send methods. Weibo is posted directly over HTTP, while QQ and WeChat go
 * through their SDKs. Their results come back through onActivityResult, and through onResp via
 * handleIntent. A Weibo share without a stored token first starts a login, and loginOnSuccess
 * retries the share.
 */
package cn.telvador.yuepai.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.activity.BaseActivity;
import cn.telvador.yuepai.models.LoginModel;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler, LoginModel.LoginListener {
	
	private IWXAPI weixin;
	private Tencent mTencent;
	private LoginModel loginModel;
	private EditText shareEditText;
	
	/**
	 * Null when the launching intent has no "share_type" extra, which hides the share button in
	 * initNav.
	 */
	private String shareType;
	private String shareUrl;
	private String imageUrl;
	/**
	 * True for an activity page share, which takes its URL and text from extras and uses fixed
	 * images instead of imageUrl.
	 */
	private boolean isShareActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_review);
		dialog = Util.createLoadingDialog(this, "正在分享...");
		shareEditText = (EditText)findViewById(R.id.add_review_editText);
		shareType = getIntent().getStringExtra("share_type");
		isShareActivity = getIntent().getBooleanExtra("share_activity", false);
		if (isShareActivity) {
			try {
				// The URL arrives URL-encoded. Java always supports UTF-8, so in practice the
				// catch does not run and shareUrl is set.
				shareUrl = URLDecoder.decode(getIntent().getStringExtra("share_url"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			shareEditText.setText(getIntent().getStringExtra("share_text")+" "+shareUrl);
		}else {
			boolean isShareItem = getIntent().getBooleanExtra("isShareItem", false);
			if (isShareItem) {
				// The link is the item base URL from system settings, a slash and the item id:
				// base B and id 42 give B/42. The work branch below builds its link the same way
				// from the works base URL.
				shareUrl = ((XApplication)getApplication()).getSystemSettings(this).getItemUrl()+"/"+getIntent().getStringExtra("item_id");
				shareEditText.setText("我在 @约拍 中看到 "+ getIntent().getStringExtra("name")+" 的一个服务，感觉不错！点击这里查看" + shareUrl);
			}else {
				shareUrl = ((XApplication)getApplication()).getSystemSettings(this).getWorksUrl()+"/"+getIntent().getStringExtra("work_id");
				shareEditText.setText("我在 @约拍 中看到 "+ getIntent().getStringExtra("name")+" 的摄影作品，真心拍的好美！点击这里查看" + shareUrl);
			}
			// Only set here, so for activity shares imageUrl stays null and every send method gets
			// its image another way.
			imageUrl = getIntent().getStringExtra("image_url");
		}
		loginModel = new LoginModel(this, this);
		loginModel.setIsOauth(true);
		weixin = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// Passing the launch intent lets a WeChat response that started this activity reach onResp
		// right away.
		weixin.handleIntent(getIntent(), this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		initNav();
	}

	@Override
	protected void initNav() {
		super.initNav();
		// Any type other than sina, qq or wechat_timeline gets the WeChat friend title. Without a
		// type (WeChat's answer to a share started elsewhere) there is nothing to share to, so the
		// share button below is not shown.
		if (shareType != null) {
			if (shareType.equals("sina")) {
				textView.setText("分享到新浪微博");
			}else if (shareType.equals("qq")) {
				textView.setText("分享给QQ好友");
			}else if (shareType.equals("wechat_timeline")) {
				textView.setText("分享到微信朋友圈");
			}else {
				textView.setText("分享给微信好友");
			}
		}
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(WXEntryActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);			
			}
		});
		rightBtn.setVisibility(shareType != null ? View.VISIBLE : View.INVISIBLE);
		rightBtn.setText("分享");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shareType cannot be null here, because the button is invisible, and so not
				// clickable, when it is. Any type other than sina or qq, including wechat, goes to
				// WeChat.
				if (shareType.equals("sina")) {
					shareToSina();
				}else if (shareType.equals("qq")) {
					shareToQQ();
				}else {
					shareToWeChat();
				}
				
			}
		});
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent rather than the one that
		// first launched the activity.
		setIntent(intent);
		weixin.handleIntent(intent, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The QQ SDK needs the result forwarded here to deliver its outcome to the BaseUiListener
		// passed in shareToQQ.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}
	
	private void shareToSina() {
		if (!Util.isSinaLogin(this)) {
			Util.showShortToast(getApplicationContext(), "需要先授权，才能发送微博!");
			// The share is dropped here; loginOnSuccess calls this method again once authorization
			// completes.
			loginModel.onClickWeiboLogin();
			return;
		}
		// Spaces are stripped only to test for blank text, so "   " counts as empty; the text
		// actually posted keeps its spaces.
		String shareText = shareEditText.getText().toString().replace(" ", "");
		if (shareText.length() <=0) {
			Util.showShortToast(this, "分享内容不能为空！");
		}else {
			dialog.show();
			// Weibo's upload endpoint takes the status text and a picture in one multipart post.
			String url = "https://upload.api.weibo.com/2/statuses/upload.json";
			String token = Util.readWeiboAccessToken(this).getToken();
			RequestParams params = new RequestParams();
			params.put("access_token", token);
			params.put("status", shareEditText.getText().toString());
			if (isShareActivity) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				params.put("pic", FileUtil.bitmapCovertToInputStream(bitmap));
			}else {
				// loadImageSync blocks the calling thread until the image is loaded. A device refuses
				// the UI thread the network, so an image not yet cached (or one that fails) loads as
				// null, and the launcher icon goes instead.
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
				if (bitmap == null) bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				params.put("pic", FileUtil.bitmapCovertToInputStream(bitmap));
			}
			
			XHttpClient.postThird(url, params, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					dialog.dismiss();
					// Success is judged by the reply holding created_at. A JSON reply without it
					// counts as failure and leaves the screen open for another try.
					if (response.opt("created_at") != null) {
						Util.showShortToast(getApplicationContext(),"分享成功！");
						Util.finishActivityWithAnmationType(WXEntryActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
					}else {
						Util.showShortToast(getApplicationContext(), "分享失败！");
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					dialog.dismiss();
					Util.showShortToast(getApplicationContext(), "分享失败！");
				}

				// A reply that is not JSON (e.g. a gateway's error page) arrives here.
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					super.onFailure(e, errorResponse);
					dialog.dismiss();
					Util.showShortToast(getApplicationContext(), "分享失败！");
				}
				
			});
		}
	}
	
	private void shareToQQ() {
		String shareText = shareEditText.getText().toString().replace(" ", "");
		if (shareText.length() <=0) {
			Util.showShortToast(this, "分享内容不能为空！");
		}else {
			Bundle params = new Bundle();
			params.putString("title", "约拍");
			// Activity shares use a fixed image URL; item and work shares send the image URL from
			// the intent.
			params.putString("imageUrl", isShareActivity? "http://photo-share.example/static/images/footerSummary.png" : imageUrl);
			params.putString("targetUrl", shareUrl);
			params.putString("summary", shareEditText.getText().toString());
			params.putString("site", "约拍YOUR_QQ_APP_ID");
			// The listener only logs the outcome, so a QQ share never closes this screen.
			mTencent.shareToQQ(this, params, new BaseUiListener());
		}		
	}
	
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			Util.showXgtLog("Share QQ: "+response.toString());
		}

		@Override
		public void onError(UiError e) {
			Util.showXgtLog("onError:" + "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Util.showXgtLog("on cancel");
		}

	}
	
	private void shareToWeChat() {
		String shareText = shareEditText.getText().toString().replace(" ", "");
		if (shareText.length() <=0) {
			Util.showShortToast(this, "分享内容不能为空！");
		}else {
			Util.showXgtLog("share to weixin...");
			WXMediaMessage msg = new WXMediaMessage();
			WXWebpageObject webObject = new WXWebpageObject();
			webObject.webpageUrl = shareUrl;
			msg.mediaObject = webObject;
			msg.title = "约拍";
			msg.description = shareEditText.getText().toString();
			Bitmap bitmap;
			if (isShareActivity) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			}else {
				bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
				// As for Weibo, an image that cannot be loaded gives way to the launcher icon.
				if (bitmap == null) bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 20 keeps the thumbnail bytes small.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
			msg.thumbData = baos.toByteArray();
			SendMessageToWX.Req reg = new SendMessageToWX.Req();
			if (shareType.equals("wechat_timeline")) {
				reg.scene = SendMessageToWX.Req.WXSceneTimeline;
			}else {
				reg.scene = SendMessageToWX.Req.WXSceneSession;
			}
			// On the timeline the title carries the whole text; a friend chat keeps the fixed
			// title and carries the text as its description.
			if (shareType.equals("wechat_timeline")) {
				msg.title = shareEditText.getText().toString();
			}
			reg.message = msg;
			// sendReq only hands the message to WeChat; the result arrives later through
			// handleIntent and onResp.
			weixin.sendReq(reg);
		}		
		
	}

	/**
	 * Requests started from WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any code other than OK or user cancel keeps the failure text. Only OK finishes the
		// activity, so after a cancel or error the user can edit and retry.
		String result = "分享失败！";
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "分享成功！";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "您取消了分享";
			break;
		default:
			break;
		}
		Util.showShortToast(getApplicationContext(), result);
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Util.finishActivityWithAnmationType(this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		}
	}

	@Override
	public void loginOnSuccess() {
		Util.showShortToast(this, "授权成功！");
		// Retries the Weibo share that was waiting on this login.
		shareToSina();
	}

	/**
	 * A failed login does nothing, so the pending Weibo share is simply not sent.
	 */
	@Override
	public void loginonFailure(JSONObject jObject) {
		
	}

	@Override
	public void loginOUtSuccess() {
		
	}
	
}
