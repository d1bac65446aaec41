/*
 * Hosts the web page named by the url extra and bridges it to native screens. XgtWebViewClient
 * intercepts links with the xgtyuepai: scheme: share opens ShareMenu, login either starts
 * LoginActivity or loads the redirect URL, and place_order opens BookItemActivity. After each page
 * load, JavaScript calls back into InJavaScriptLocalObj, exposed to the page as local_obj. That
 * object stores the share text and passes the document title through mHandler to the title view on
 * the main thread. The login round-trip keeps state: partyInUrl is saved when the login link is
 * hit and loaded in onActivityResult once LoginActivity returns RESULT_OK for LOGIN_CODE.
 */
package cn.telvador.yuepai.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;
import cn.telvador.yuepai.widget.ShareMenu;
import cn.telvador.yuepai.widget.ShareMenu.ShareBtnListener;
import cn.telvador.yuepai.wxapi.WXEntryActivity;

import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class WebViewActivity extends BaseActivity implements ShareBtnListener{

	private WebView webView;
	private static final int LOGIN_CODE = 222;
	// tid holds the stored access token; partyInUrl, shareText and shareUrl are filled from the
	// page and read later by onActivityResult and shareBtnOnClick.
	private String tid, partyInUrl, shareText, shareUrl;
	private Handler mHandler;
	private ShareMenu shareMenu;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		// JavaScript interface methods are called on a WebView background thread, so getTitle
		// sends the title here to be set on the main thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				textView.setText((String) msg.obj);
			}

		};

		shareMenu = new ShareMenu(this);
		shareMenu.setShareBtnListener(this);

		initNav();

		String url = this.getIntent().getStringExtra("url");
		Util.showXgtLog("Url: " + url);
		if (Util.isLogin(this)) {
			tid = this.getSharedPreferences("user_info",
					Activity.MODE_APPEND).getString("access_token",
					"anonymous");
			// The token is appended only when the URL ends with login=1; for example, a URL ending
			// in ?login=1 ends in ?login=1&tid= followed by the token afterwards.
			if (url.endsWith("login=1")) {
				url += "&tid=" + tid;
			}

		}

		webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置是否支持js（javascript）

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		// Registered before the first loadUrl so that window.local_obj exists when onPageFinished
		// calls into it.
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		// 加载 URL 地址
		webView.loadUrl(url);

		webView.setWebViewClient(new XgtWebViewClient());
	}

	protected void initNav() {
		super.initNav();
		this.leftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The nav button steps back through web history first and finishes the activity
				// only when there is no history left.
				if (webView.canGoBack() == true) {
					webView.goBack();
				} else {

					Util.finishActivityWithAnmationType(WebViewActivity.this,
							ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
				}
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open share menu takes the back key first, then web history, then finishing; true
			// is returned in all three cases, so the default back handling never runs.
			if (shareMenu.isShowing()) {
				shareMenu.dismiss();
			} else if (webView.canGoBack()) {
				webView.goBack();
			} else {
				Util.finishActivityWithAnmationType(
						WebViewActivity.this,
						ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == LOGIN_CODE) {

			if (partyInUrl != null) {

				// The token is added only when the redirect stays on the same host as the starting
				// url; a redirect to another host is loaded unchanged.
				if (isSameHost(partyInUrl, getIntent().getStringExtra("url"))) {
					SharedPreferences prf = this.getSharedPreferences("user_info",
							Activity.MODE_APPEND);

					partyInUrl += "?tid=" + prf.getString("access_token", "anonymous");
				}

				webView.loadUrl(partyInUrl);
			}
		}
	}

	// Compares hosts case-insensitively; a null argument or a first URL without a host gives
	// false.
	private boolean isSameHost(String first, String second) {
		if (first == null || second == null) {
			return false;
		}
		String firstHost = Uri.parse(first).getHost();
		String secondHost = Uri.parse(second).getHost();
		return firstHost != null && firstHost.equalsIgnoreCase(secondHost);
	}
	private class XgtWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.showXgtLog("@@@@: " + url);

			if (url.startsWith("xgtyuepai:")) {

				// Both field_text= and &url= must be present, with field_text first: the text
				// between them is an element id, and everything after &url= becomes the share
				// link.
				if (url.startsWith("xgtyuepai://share?")) {
					int idIndex = url.indexOf("field_text=");
					int len = "field_text=".length();
					int urlIndex = url.indexOf("&url=");

					String id = url.substring(idIndex + len, urlIndex);
					shareUrl = url.substring(urlIndex + "&url=".length());
					Util.showXgtLog("id = " + id);
					Util.showXgtLog("url = " + shareUrl);
					// quote turns the id into a JavaScript string literal with its quotes escaped;
					// the element's value then comes back through getSource into shareText.
					webView.loadUrl("javascript:window.local_obj.getSource(document.getElementById("
							+ JSONObject.quote(id) + ").value);");
					shareMenu.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
				} else if (url.startsWith("xgtyuepai://login?")) {
					int start = url.indexOf("redirect_url=");
					int len = "redirect_url=".length();
					// Everything after redirect_url= is taken as the target, including any later
					// parameters.
					partyInUrl = url.substring(start + len);
					if (!Util.isLogin(WebViewActivity.this)) {
						Util.showShortToast(getApplicationContext(),"报名需要登录，请先登录！");
						Util.startIntentForResult(WebViewActivity.this,
								LoginActivity.class,
								ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
								LOGIN_CODE);
					} else {
						// 已登录：直接打开跳转地址，与登录后一样带上tid
						String token = getSharedPreferences("user_info", Activity.MODE_APPEND).getString("access_token", "anonymous");
						// Uses the same rule as onActivityResult: tid is appended only when the
						// redirect has the same host as the starting url.
						webView.loadUrl(isSameHost(partyInUrl, getIntent().getStringExtra("url")) ? partyInUrl + "?tid=" + token : partyInUrl);
					}
					
				} else if(url.startsWith("xgtyuepai://place_order?")){
					int start = url.indexOf("item_id=");
					int len = "item_id=".length();
					// item_id is read to the end of the URL, so it must be the last parameter.
					String itemId = url.substring(start + len);
					
					Intent intent = new Intent(WebViewActivity.this,BookItemActivity.class);
					intent.putExtra("item_id", itemId);
					Util.startActivityWithIntent(WebViewActivity.this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
					
				}
				// Returning true for every xgtyuepai: URL, including unrecognised ones, keeps the
				// WebView from navigating to it.
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Loads a fixed element's value into shareText after each page load; a later share
			// link replaces it with its own element's value.
			webView.loadUrl("javascript:window.local_obj.getSource(document.getElementById('xxoo').value);");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:window.local_obj.getTitle(document.title);");
				}
			});
			super.onPageFinished(view, url);
		}}

	/** 解决JavaScript回调调用方法 **/

	final class InJavaScriptLocalObj {

		@SuppressWarnings("unused")
		public void getSource(String value) {
			// Runs on the bridge thread; shareBtnOnClick reads this value when a share button is
			// tapped.
			shareText = value;
			Util.showXgtLog("value: " + value);

		}

		@SuppressWarnings("unused")
		public void getTitle(String value) {
			Util.showXgtLog("title: " + value);
			Message msg = new Message();
			msg.obj = value;
			mHandler.sendMessage(msg);

		}
	}

	@Override
	public void shareBtnOnClick(String type) {
		// Hands the text and link captured from the page to WXEntryActivity, together with
		// share_activity set to true and the chosen share type.
		Intent intent = new Intent(this,WXEntryActivity.class);
		intent.putExtra("share_activity", true);
		intent.putExtra("share_type", type);
		intent.putExtra("share_text", shareText);
		intent.putExtra("share_url", shareUrl);
		Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		
	}
	

}
