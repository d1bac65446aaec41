/*
 * Drives the app's share, invite, settings, update-check, terms and in-app web page screens under
 * Robolectric and checks what each action leaves behind. Evidence comes from Weibo statuses kept
 * by the base class's `server`, WeChat requests in `WXAPIFactory.sentReqs`, QQ shares in
 * `Tencent.shares` and `FeedbackAgent.calls`, all static lists that are emptied before every test.
 * `offline()` stops the backend, empties the image caches and aims the `yuepai.third` property at
 * a local server that answers 502, so later Weibo posts fail while WeChat shares still go out with
 * a thumbnail. Helpers click side-menu rows and share-popup targets, feed URLs to the web view's
 * client, and rewrite the stored release settings.
 */
package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import cn.telvador.yuepai.activity.BookItemActivity;
import cn.telvador.yuepai.activity.BrowerActivity;
import cn.telvador.yuepai.activity.FirstLoginActivity;
import cn.telvador.yuepai.activity.InviteActivity;
import cn.telvador.yuepai.activity.ItemDetailActivity;
import cn.telvador.yuepai.activity.LoginActivity;
import cn.telvador.yuepai.activity.MainActivity;
import cn.telvador.yuepai.activity.PhotographerActivity;
import cn.telvador.yuepai.activity.ProtocolActivity;
import cn.telvador.yuepai.activity.SettingsActivity;
import cn.telvador.yuepai.activity.WebViewActivity;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.wxapi.WXEntryActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.umeng.fb.FeedbackAgent;

/** Share, invite, settings and terms, web pages. */
public class ShareAndSettingsJobsTest extends JobTestBase {
	/**
	 * Base of every link the tests expect: share targets, invite, download, eula and web pages are
	 * all compared as full URLs built on it.
	 */
	static final String SITE = "http://www.photo-booking.example";
	/**
	 * Set only by `offline()` and left null otherwise, which is what `stopGateway` checks for.
	 */
	private HttpServer gateway;

	/**
	 * The recorded lists are static, so without clearing, `lastWx()` and index-0 reads would see
	 * requests from earlier tests.
	 */
	@Before
	public void clearStandIns() throws Exception {
		WXAPIFactory.sentReqs.clear();
		Tencent.shares.clear();
		FeedbackAgent.calls.clear();
		loadSettings();
	}

	/**
	 * `stop(0)` shuts the 502 server without waiting on open exchanges and frees its port before
	 * the next test.
	 */
	@After
	public void stopGateway() {
		if (gateway != null)
			gateway.stop(0);
	}

	@Test
	public void appShareFromSideMenuPostsToWeiboAndWeChat() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		menu(main, "分享约拍给好友");
		shareTo(R.id.share_to_sina_btn); // no Weibo token yet: authorises, then posts
		waitForToast("分享成功！");
		// Index 0 is this test's first Weibo post, made after the authorise step.
		assertTrue(server.getWeiboStatuses().get(0).startsWith("我正在使用@约拍手机客户端App"));
		menu(main, "分享约拍给好友");
		shareTo(R.id.share_to_wxf_btn);
		waitForToast("分享成功！");
		// The `wxf` target sends to the WeChat timeline scene, not to a chat.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastWx().scene);
		offline();
		menu(main, "分享约拍给好友");
		shareTo(R.id.share_to_sina_btn);
		waitForToast("分享失败！");
		// The progress dialog is dismissed on failure as well, so the screen is not left blocked.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void photographerPageAndItsWorkShareToQQAndWeChat() throws Exception {
		JSONObject ph = first("list_photographers", "photographers");
		PhotographerActivity page = start(PhotographerActivity.class, new Intent().putExtra("id", ph.getString("id")));
		// Waiting for the nickname means `get_photographer` has answered; the share buttons read
		// the loaded profile.
		waitFor(() -> ph.getString("nickname").equals(text(page, R.id.photographer_name_textV)));
		page.findViewById(R.id.right_btn).performClick();
		shareTo(R.id.share_to_qq_btn);
		// A QQ share is recorded straight into `Tencent.shares`, so no toast wait is needed before
		// reading it.
		assertEquals(SITE + "/photographers/" + ph.getString("id"), Tencent.shares.get(0).getString("targetUrl"));
		page.findViewById(R.id.right_btn).performClick();
		shareTo(R.id.share_to_wx_btn);
		waitForToast("分享成功！");
		assertEquals(SITE + "/photographers/" + ph.getString("id"), ((WXWebpageObject) lastWx().message.mediaObject).webpageUrl);
		String work = SITE + "/works/" + call("", "list_works", ",\"photographer_id\":\"" + ph.getString("id") + "\"").getJSONArray("works")
				.getJSONObject(0).getString("id");
		ListView works = page.findViewById(R.id.base_listView);
		// Position 2 is expected to open the first work from `list_works`, so rows 0 and 1 come
		// before the works; the count check ensures that row exists before the click.
		waitFor(() -> works.getCount() > 2);
		works.performItemClick(null, 2, 0);
		BrowerActivity brower = next(page, BrowerActivity.class);
		waitFor(() -> ((ViewPager) brower.findViewById(R.id.brower_pager)).getAdapter().getCount() > 0);
		// From the photo browser the WeChat target opens the editing screen instead of sending at
		// once as the page share did.
		brower.findViewById(R.id.add_share_btn).performClick();
		shareTo(R.id.share_to_wx_btn);
		WXEntryActivity share = next(brower, WXEntryActivity.class);
		// Prefilled text is the sentence with the nickname, followed directly by the work link
		// with no space.
		assertEquals("我在 @约拍 中看到 " + ph.getString("nickname") + " 的摄影作品，真心拍的好美！点击这里查看" + work, text(share, R.id.add_review_editText));
		share.findViewById(R.id.right_btn).performClick();
		waitForToast("分享成功！");
		assertEquals(work, ((WXWebpageObject) lastWx().message.mediaObject).webpageUrl);
		// The editing screen finishes itself once the share succeeds.
		assertTrue(share.isFinishing());
	}

	@Test
	public void photographerShareWaitsForThePageAndGoesWithoutAnAvatarItCannotLoad() throws Exception {
		signIn("seed1");
		PhotographerActivity gone = start(PhotographerActivity.class, new Intent().putExtra("id", "gone"));
		// The id "gone" matches no photographer, so loading fails and only the dialog closes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // get_photographer failed
		// With no profile loaded, the share, follow and letter buttons must each do nothing: no
		// popup and no new screen.
		for (int id : new int[] { R.id.right_btn, R.id.follow_pg_btn, R.id.personal_send_letter_btn })
			gone.findViewById(id).performClick();
		assertNull(shadowOf(app()).getLatestPopupWindow());
		assertNull(shadowOf(gone).peekNextStartedActivity());
		JSONObject ph = first("list_photographers", "photographers");
		PhotographerActivity page = start(PhotographerActivity.class, new Intent().putExtra("id", ph.getString("id")));
		waitFor(() -> ph.getString("nickname").equals(text(page, R.id.photographer_name_textV)));
		// Going offline after loading means the avatar cannot be fetched and none is cached.
		offline();
		page.findViewById(R.id.right_btn).performClick();
		shareTo(R.id.share_to_wx_btn);
		waitForToast("分享成功！");
		// A thumbnail is still sent, non-empty even though the avatar could not load.
		assertTrue(lastWx().message.thumbData.length > 0);
		page.findViewById(R.id.right_btn).performClick();
		shareTo(R.id.share_to_sina_btn);
		waitForToast("分享失败！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void itemShareScreenPostsTheEditedTextToWeibo() throws Exception {
		JSONObject item = first("list_items", "items");
		ItemDetailActivity detail = start(ItemDetailActivity.class, new Intent().putExtra("item_id", item.getString("id")));
		waitFor(() -> item.getString("title").equals(text(detail, R.id.item_title_textView)));
		detail.findViewById(R.id.right_btn).performClick();
		shareTo(R.id.share_to_sina_btn);
		WXEntryActivity share = next(detail, WXEntryActivity.class);
		EditText edit = share.findViewById(R.id.add_review_editText);
		// The prefilled text ends with the item link, which the user may then edit.
		assertTrue(text(share, R.id.add_review_editText).endsWith(SITE + "/items/" + item.getString("id")));
		edit.setText("好看 " + SITE + "/items/" + item.getString("id"));
		share.findViewById(R.id.right_btn).performClick();
		waitForToast("分享成功！");
		// The post carries the edited text exactly as typed, not the prefilled one.
		assertEquals("好看 " + SITE + "/items/" + item.getString("id"), server.getWeiboStatuses().get(0));
		assertTrue(share.isFinishing());
	}

	@Test
	public void itemShareWaitsForTheItemGoesWithoutAnImageItCannotLoadAndTellsAFailedUpload() throws Exception {
		ItemDetailActivity gone = start(ItemDetailActivity.class, new Intent().putExtra("item_id", "gone"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // get_item failed
		// Same check as for photographers: with no item loaded, share, call and seller avatar are
		// inert.
		for (int id : new int[] { R.id.right_btn, R.id.order_call_ph_btn, R.id.order_seller_avatar_imageV })
			gone.findViewById(id).performClick();
		assertNull(shadowOf(app()).getLatestPopupWindow());
		assertNull(shadowOf(gone).peekNextStartedActivity());
		JSONObject item = first("list_items", "items");
		ItemDetailActivity detail = start(ItemDetailActivity.class, new Intent().putExtra("item_id", item.getString("id")));
		waitFor(() -> item.getString("title").equals(text(detail, R.id.item_title_textView)));
		offline();
		detail.findViewById(R.id.right_btn).performClick();
		shareTo(R.id.share_to_wx_btn);
		// Unlike the photographer page, an item share to WeChat goes through the editing screen
		// and needs its send button.
		next(detail, WXEntryActivity.class).findViewById(R.id.right_btn).performClick();
		waitForToast("分享成功！");
		assertTrue(lastWx().message.thumbData.length > 0);
		detail.findViewById(R.id.right_btn).performClick();
		shareTo(R.id.share_to_sina_btn);
		next(detail, WXEntryActivity.class).findViewById(R.id.right_btn).performClick(); // authorises, then posts
		waitForToast("分享失败！");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// WeChat's answer to a share made elsewhere opens the screen with no share type: nothing to share to.
		assertNotEquals(View.VISIBLE, start(WXEntryActivity.class, new Intent()).findViewById(R.id.right_btn).getVisibility());
	}

	@Test
	public void inviteShowsCodeAndSendsLinkByWeChatOrSms() throws Exception {
		signIn("seed0");
		// The signed-in profile is a JSON string under key "user_info" in preferences of the same
		// name; the invite code is read from it.
		JSONObject me = new JSONObject(app().getSharedPreferences("user_info", 0).getString("user_info", null));
		MainActivity main = start(MainActivity.class, new Intent());
		menu(main, "邀请摄影师朋友加入");
		InviteActivity invite = next(main, InviteActivity.class);
		String code = me.getString("invite_code");
		assertEquals(code, text(invite, R.id.invite_code_textView));
		invite.findViewById(R.id.invite_wx_btn).performClick();
		// The invite link carries the user's name and code as query parameters, unencoded.
		assertEquals(SITE + "/invite?name=林小满&invite_code=" + code, ((WXWebpageObject) lastWx().message.mediaObject).webpageUrl);
		invite.findViewById(R.id.invite_msg_btn).performClick();
		// The SMS intent has no recipient; only the body carries the code.
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("邀请码" + code));
	}

	@Test
	public void settingsClearsCacheSendsFeedbackAndChecksUpdate() throws Exception {
		// `setLength` makes a 3 MiB file without writing data, so the settings screen reports 3MB
		// before clearing and 0MB after.
		File cached = new File(FileUtil.cachePath, "cached-image");
		try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
			f.setLength(3 * 1024 * 1024);
		}
		MainActivity main = start(MainActivity.class, new Intent());
		menu(main, "设置");
		SettingsActivity settings = next(main, SettingsActivity.class);
		assertEquals("清除缓存（3MB）", text(settings, R.id.setting_clear_cache_btn));
		assertEquals("V1.0", text(settings, R.id.settings_app_version_textview));
		settings.findViewById(R.id.setting_clear_cache_btn).performClick();
		waitForToast("缓存已清空！");
		assertFalse(cached.exists());
		assertEquals("清除缓存（0MB）", text(settings, R.id.setting_clear_cache_btn));
		settings.findViewById(R.id.settings_feedback_btn).performClick();
		// Exactly one call, so the feedback button opens the feedback screen once and does nothing
		// else.
		assertEquals(Arrays.asList("startFeedbackActivity"), FeedbackAgent.calls);
		settings.findViewById(R.id.settings_check_update_btn).performClick();
		// Installed V1.0 with no newer release gives a toast rather than a dialog.
		assertEquals("当前版本已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateIsOfferedOnlyForANewerLatestVersion() throws Exception {
		XApplication x = (XApplication) app();
		// "1.0" is equal, "1.0.0" differs only by a trailing zero part, and "0.9.12" is older;
		// none counts as newer than the installed 1.0.
		for (String older : new String[] { "1.0", "1.0.0", "0.9.12" }) {
			release(older);
			assertFalse(older, x.hasNewVersion(app()));
		}
		// 1.0.1 is newer; with no force list it is offered but not forced.
		release("1.0.1");
		assertTrue(x.hasNewVersion(app()));
		assertFalse(x.shouldForceUpdate(app()));
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_new_app_version_textview).getVisibility());
		settings.findViewById(R.id.settings_check_update_btn).performClick();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(dlg).getTitle());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button posted, so the download intent has been
		// started before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SITE + "/download", shadowOf(settings).getNextStartedActivity().getDataString());
		release("1.10", "1.0"); // compared part by part; 1.0 is listed as one that must upgrade
		// 1.10 against 1.0: second parts 10 > 0, so newer; forced because the installed 1.0 is
		// listed.
		assertTrue(x.hasNewVersion(app()) && x.shouldForceUpdate(app()));
		settings.findViewById(R.id.settings_check_update_btn).performClick();
		dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，需要升级后才能继续使用", shadowOf(dlg).getTitle());
		// A forced update dialog cannot be cancelled, so the user cannot dismiss it and go on.
		assertFalse(shadowOf(dlg).isCancelable());
	}

	@Test
	public void termsPageLoadsTheEulaUrl() throws Exception {
		LoginActivity login = signIn(null);
		FirstLoginActivity first = next(login, FirstLoginActivity.class);
		// The terms page is reached from the first-login screen's protocol button.
		first.findViewById(R.id.protocol_btn).performClick();
		ProtocolActivity terms = next(first, ProtocolActivity.class);
		assertEquals(SITE + "/eula", webOf(terms, R.id.protocol_webview).getLastLoadedUrl());
	}

	@Test
	public void webPageSharesItsTextAndBackStepsThroughHistory() throws Exception {
		WebViewActivity web = start(WebViewActivity.class, new Intent().putExtra("url", SITE + "/party"));
		ShadowWebView wv = webOf(web, R.id.webview);
		assertEquals(SITE + "/party", wv.getLastLoadedUrl());
		// The custom-scheme share link is intercepted (true) and opens the share popup; its text
		// comes next from the page.
		assertTrue(tap(web, "xgtyuepai://share?field_text=xxoo&url=http%3A%2F%2Fwww.photo-booking.example%2Fparty"));
		// The page's reply arrives through the `local_obj` JavaScript bridge; calling `getSource`
		// by reflection plays that reply, and `setAccessible` allows a non-public class.
		Object page = wv.getJavascriptInterface("local_obj"); // the page answers the bridge
		Method getSource = page.getClass().getMethod("getSource", String.class);
		getSource.setAccessible(true);
		getSource.invoke(page, "周末外拍活动");
		shareTo(R.id.share_to_wx_btn);
		WXEntryActivity share = next(web, WXEntryActivity.class);
		// The shared text is the page's text, a space, then the page URL.
		assertEquals("周末外拍活动 " + SITE + "/party", text(share, R.id.add_review_editText));
		share.findViewById(R.id.right_btn).performClick();
		waitForToast("分享成功！");
		assertEquals(SITE + "/party", ((WXWebpageObject) lastWx().message.mediaObject).webpageUrl);
		assertTrue(share.isFinishing());
		// Two history entries give the WebView a page to go back to.
		wv.pushEntryToHistory(SITE + "/party");
		wv.pushEntryToHistory(SITE + "/party/2");
		// A non-back key is ignored; the next tap then reopens the share popup.
		web.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(tap(web, "xgtyuepai://share?field_text=xxoo&url=" + SITE)); // back closes the share menu first
		// First back only closes the popup, with no history step.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shadowOf(app()).getLatestPopupWindow().isShowing());
		assertEquals(0, wv.getGoBackInvocations());
		// Second back steps the WebView back one page without closing the screen.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, wv.getGoBackInvocations());
		assertFalse(web.isFinishing());
		// With no earlier entry left, back finishes the screen.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void webLinksAskForLoginAndOpenBooking() throws Exception {
		WebViewActivity web = start(WebViewActivity.class, new Intent().putExtra("url", SITE + "/party"));
		// While signed out, the login link shows a toast and opens the login screen.
		assertTrue(tap(web, "xgtyuepai://login?redirect_url=" + SITE + "/party/join"));
		assertEquals("报名需要登录，请先登录！", ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(web).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		signIn("seed0");
		String token = token();
		// A RESULT_OK from login loads `redirect_url` with the session token appended as `tid`.
		shadowOf(web).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(SITE + "/party/join?tid=" + token, webOf(web, R.id.webview).getLastLoadedUrl());
		assertTrue(tap(web, "xgtyuepai://login?redirect_url=" + SITE + "/more"));
		assertNull(shadowOf(web).getNextStartedActivity()); // signed in: no login asked
		// `place_order` opens booking with the item id passed through unchanged.
		assertTrue(tap(web, "xgtyuepai://place_order?item_id=42"));
		assertEquals("42", next(web, BookItemActivity.class).getIntent().getStringExtra("item_id"));
		// Ordinary http links are not intercepted; the WebView loads them itself.
		assertFalse(tap(web, SITE + "/other"));
		web = start(WebViewActivity.class, new Intent().putExtra("url", SITE + "/party?login=1"));
		// The start URL already has a query, so `tid` is joined with "&" rather than "?".
		assertEquals(SITE + "/party?login=1&tid=" + token, webOf(web, R.id.webview).getLastLoadedUrl());
	}

	/** Clicks the side-menu row with this title. */
	private static void menu(Activity main, String title) {
		// Every row whose title matches is clicked; no match clicks nothing.
		ViewGroup rows = main.getWindow().getDecorView().findViewById(R.id.layout_menu);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (title.equals(text(rows.getChildAt(i), R.id.tv_title)))
				rows.getChildAt(i).performClick();
	}

	/** Clicks a target in the share popup that is showing. */
	private static void shareTo(int button) {
		// Resetting toasts lets `waitForToast` see only this share's result; the latest popup must
		// be the share popup or the lookup fails.
		ShadowToast.reset();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/**
	 * The backend and the images it serves can no longer be reached (none is cached), and Weibo's
	 * upload answers with a gateway's error page.
	 */
	private void offline() throws Exception {
		server.stop();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		// Port 0 lets the system pick a free port, read back for the property below.
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", ex -> {
			// Reading the whole request body first lets the upload finish before the error is
			// sent.
			ex.getRequestBody().readAllBytes();
			// Length 0 means the body is sent chunked, with no fixed length.
			ex.sendResponseHeaders(502, 0);
			ex.getResponseBody().write("Bad Gateway".getBytes());
			ex.close();
		});
		gateway.start();
		// Requests the app sends to the address in this property now reach the 502 server.
		System.setProperty("yuepai.third", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
	}

	private static boolean tap(WebViewActivity web, String url) {
		WebView view = web.findViewById(R.id.webview);
		// True means the app handled the URL itself; false means the WebView would load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private static ShadowWebView webOf(Activity a, int id) {
		return shadowOf((WebView) a.findViewById(id));
	}

	private static SendMessageToWX.Req lastWx() {
		// Most recent WeChat request; fails if none has been sent in this test.
		return (SendMessageToWX.Req) WXAPIFactory.sentReqs.get(WXAPIFactory.sentReqs.size() - 1);
	}

	private JSONObject first(String cmd, String key) throws Exception {
		// First entry of a list fetched anonymously from the backend, e.g. the first photographer
		// or item.
		return call("anonymous", cmd, "").getJSONArray(key).getJSONObject(0);
	}

	/** The backend publishes a release: its latest version and the versions that must upgrade. */
	private static void release(String latest, String... force) throws Exception {
		// Requires a stored "settings" JSON that holds an `android_app_update` object.
		SharedPreferences prefs = app().getSharedPreferences("system_settings", 0);
		JSONObject s = new JSONObject(prefs.getString("settings", null));
		// With no force versions given, an empty array is stored, so nothing is forced.
		s.getJSONObject("android_app_update").put("latest_version", latest).put("force_upgrade_versions", new JSONArray(Arrays.asList(force)));
		// `commit` writes synchronously, so the next version check reads the new release.
		prefs.edit().putString("settings", s.toString()).commit();
	}
}
