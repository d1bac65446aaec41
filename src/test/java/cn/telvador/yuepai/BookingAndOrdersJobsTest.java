/*
 * Robolectric tests that drive the item detail, booking, order detail and system message screens,
 * checking their text, toasts, started intents and dialogs against a backend reached through
 * server.handle. Fixtures are built through that backend: cmd wraps a command name, an access
 * token and key/value pairs into one JSON request, and order uses it to send a phone code and
 * place an order as a given buyer. Screens load their data asynchronously, so each test asserts
 * only after waitFor sees the loaded text or the expected toast. signIn and switchUser set the
 * current user before a screen that needs one is opened.
 */
package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import cn.telvador.yuepai.activity.BookItemActivity;
import cn.telvador.yuepai.activity.ItemDetailActivity;
import cn.telvador.yuepai.activity.LoginActivity;
import cn.telvador.yuepai.activity.MainActivity;
import cn.telvador.yuepai.activity.MyOrdersActivity;
import cn.telvador.yuepai.activity.OrderDetailActivity;
import cn.telvador.yuepai.activity.OrderDetailPhActivity;
import cn.telvador.yuepai.activity.PhotographerActivity;
import cn.telvador.yuepai.activity.SystemMsgActivity;

/** Item detail, booking with a phone code, the customer's and the photographer's orders. */
public class BookingAndOrdersJobsTest extends JobTestBase {
	/**
	 * Phone number for every booking here; the UI tests and order share it, and each reads the
	 * code sent to it from server.getVerificationCode.
	 */
	private static final String TEL = "13900000000";

	@Test
	public void itemDetailShowsTheServiceAndOpensItsSeller() throws Exception {
		// detail returns only once the title shows, so every field checked below is already
		// filled.
		ItemDetailActivity a = detail("清新人像写真");
		assertEquals(" 人像 写真", text(a, R.id.item_tags_textView));
		assertEquals("800元/次", text(a, R.id.item_price_textV));
		assertEquals("林小满", text(a, R.id.order_seller_name_textV));
		assertEquals("任意日期拍摄, 至少提前3天预约", text(a, R.id.item_simple_des_textV));
		// Six service options are joined with | so one assertion shows which of them differs; the
		// fourth is the wording for an album option that is not known.
		assertEquals("不提供相框|提供化妆|不提供服装|是否提供相册：未知|双机位拍摄|全送", text(a, R.id.item_frame_textV) + "|"
				+ text(a, R.id.item_makeup_textV) + "|" + text(a, R.id.item_costume_textV) + "|" + text(a, R.id.item_album_textV) + "|"
				+ text(a, R.id.item_taken_positions_textV) + "|" + text(a, R.id.item_is_giving_origins_textV));
		// The gallery pager holds two pages for this item.
		assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.activity_viewpager)).getAdapter().getCount());
		// Tapping the seller's avatar must start PhotographerActivity with the id of the item's
		// user in the "id" extra.
		a.findViewById(R.id.order_seller_avatar_imageV).performClick();
		Intent seller = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotographerActivity.class.getName(), seller.getComponent().getClassName());
		assertEquals(item("清新人像写真").getJSONObject("user").getString("id"), seller.getStringExtra("id"));
		// An item from another seed shows the negotiable price text instead of a number with 元/次.
		assertEquals("面议", text(detail("儿童成长纪念照"), R.id.item_price_textV));
	}

	@Test
	public void bookingNeedsALoginAndRefusesPhotographers() throws Exception {
		// Nobody is signed in yet, so the first tap shows a login toast and starts LoginActivity.
		ItemDetailActivity a = detail("清新人像写真");
		a.findViewById(R.id.item_order_btn).performClick();
		assertEquals("预约服务需要登录，请先登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Signed in as the photographer seed1, the same button only toasts; getNextStartedActivity
		// returns null because the login intent was already consumed and nothing new was started.
		signIn("seed1");
		a.findViewById(R.id.item_order_btn).performClick();
		assertEquals("摄影师不能预约服务！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void bookingPlacesAnOrderWithThePhoneCode() throws Exception {
		// signIn(null) gives a user who may book, unlike seed1 in the test above.
		signIn(null);
		ItemDetailActivity d = detail("清新人像写真");
		d.findViewById(R.id.item_order_btn).performClick();
		BookItemActivity b = next(d, BookItemActivity.class);
		b.findViewById(R.id.item_book_date_btn).performClick();
		// The month is zero-based: (2030, 4, 6) shows as 2030/5/6.
		pickDate(2030, 4, 6);
		assertEquals("2030/5/6", text(b, R.id.item_book_date_textview));
		// Adding one raises the quantity from 1 to 2, so the total is 2 × 800元 = 1600元.
		b.findViewById(R.id.item_book_add_btn).performClick();
		assertEquals("1600元", text(b, R.id.item_book_total_price_textV));
		type(b, R.id.item_name_editText, "王五");
		type(b, R.id.item_contact_tel_editText, TEL);
		TextView codeBtn = (TextView) b.findViewById(R.id.item_get_verifi_btn);
		codeBtn.performClick();
		// Both conditions are awaited: the backend has stored a code for TEL and the success toast
		// has appeared.
		waitFor(() -> server.getVerificationCode(TEL) != null && "验证码获取成功，请检查短信并输入验证码。".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful send the button is disabled and shows a countdown label starting with
		// 重新获取(.
		assertFalse(codeBtn.isEnabled());
		assertTrue(codeBtn.getText().toString().startsWith("重新获取("));
		type(b, R.id.item_verifi_code_editText, server.getVerificationCode(TEL));
		b.findViewById(R.id.item_book_btn).performClick();
		// A successful booking finishes the screen.
		waitFor(() -> b.isFinishing());
		assertEquals("预约成功！", ShadowToast.getTextOfLatestToast());
		// The new order is read back through the backend as the signed-in user's first placed
		// order.
		JSONObject o = cmd(token(), "list_orders", "order_type", "placed").getJSONArray("orders").getJSONObject(0);
		// Fields joined by spaces: contact, phone, quantity 2, the picked date without zero
		// padding as 2030-5-6, and the trade state a new order starts in.
		assertEquals("王五 13900000000 2 2030-5-6 WAIT_SELLER_SERVICE_GOODS", o.getString("name") + " " + o.getString("telephone") + " "
				+ o.getInt("quantity") + " " + o.getString("service_date") + " " + o.getString("trade_state"));
	}

	@Test
	public void bookingChecksThePhoneTheFieldsAndTheCode() throws Exception {
		// Opened directly with the item id while nobody is signed in; a filled title shows that
		// the item has loaded.
		BookItemActivity b = start(BookItemActivity.class, new Intent().putExtra("item_id", item("清新人像写真").getString("id")));
		waitFor(() -> text(b, R.id.item_title_textV).length() > 0);
		View codeBtn = b.findViewById(R.id.item_get_verifi_btn), bookBtn = b.findViewById(R.id.item_book_btn);
		codeBtn.performClick();
		// These checks run before any request: first an empty phone, then a seven-digit one of the
		// wrong form, and both leave the button enabled.
		assertEquals("请输入手机号！", ShadowToast.getTextOfLatestToast());
		type(b, R.id.item_contact_tel_editText, "1234567");
		codeBtn.performClick();
		assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
		assertTrue(codeBtn.isEnabled());
		type(b, R.id.item_contact_tel_editText, TEL); // logged out: the code is still sent
		codeBtn.performClick();
		waitFor(() -> server.getVerificationCode(TEL) != null);
		// From here a user is signed in and the phone is cleared, so the missing-field toasts
		// appear one at a time: contact, then phone, then code, then a wrong code.
		signIn(null);
		type(b, R.id.item_contact_tel_editText, "");
		refused(bookBtn, "联系人不能为空！");
		type(b, R.id.item_name_editText, "王五");
		refused(bookBtn, "联系电话不能为空！");
		type(b, R.id.item_contact_tel_editText, TEL);
		refused(bookBtn, "验证码不能为空！");
		// Types a code that cannot match: 111111 if the real one is 000000, otherwise 000000.
		type(b, R.id.item_verifi_code_editText, server.getVerificationCode(TEL).equals("000000") ? "111111" : "000000");
		refused(bookBtn, "验证码错误");
		// None of the refusals closes the screen.
		assertFalse(b.isFinishing());
	}

	@Test
	public void bookingAnItemThatDidNotLoadReportsIt() throws Exception {
		signIn(null);
		// Item id 0 names no item, so loading ends with the not-found toast.
		BookItemActivity b = start(BookItemActivity.class, new Intent().putExtra("item_id", "0"));
		waitForToast("内容不存在或已删除");
		// With no item loaded, the add button leaves the quantity at 1.
		b.findViewById(R.id.item_book_add_btn).performClick();
		assertEquals("1", text(b, R.id.item_num_book_textV));
		type(b, R.id.item_name_editText, "王五");
		type(b, R.id.item_contact_tel_editText, TEL);
		type(b, R.id.item_verifi_code_editText, "000000");
		// Even with every field filled, booking reports failure and the screen stays open.
		refused(b.findViewById(R.id.item_book_btn), "亲，预约失败了哦！");
		assertFalse(b.isFinishing());
	}

	@Test
	public void customerSeesAndCancelsAnOrder() throws Exception {
		// The order is made as buyer b1 through the backend before b1 signs in; myOrders then
		// opens its first row, which for a buyer is OrderDetailActivity.
		order("b1");
		signIn("b1");
		OrderDetailActivity o = next(myOrders(), OrderDetailActivity.class);
		waitFor(() -> text(o, R.id.order_state_textV).length() > 0);
		assertEquals("订单状态：等待摄影师拍摄", text(o, R.id.order_state_textV));
		// The total is quantity 2 × 800元.
		assertEquals("总计：1600元", text(o, R.id.item_book_total_price_textV));
		o.findViewById(R.id.cancle_order_btn).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("亲，确定要取消订单吗？", shadowOf(dlg).getMessage());
		// Confirming the dialog cancels the order; the state text changes and the cancel button is
		// hidden.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("取消订单成功！");
		assertEquals("订单状态：订单已经由客户取消", text(o, R.id.order_state_textV));
		assertEquals(View.INVISIBLE, o.findViewById(R.id.cancle_order_btn).getVisibility());
		JSONObject r = cmd(token(), "list_orders", "order_type", "placed").getJSONArray("orders").getJSONObject(0);
		// The backend records the order as closed, with the buyer as the one who closed it.
		assertEquals("TRADE_CLOSED buyer", r.getString("trade_state") + " " + r.getString("closed_by"));
	}

	@Test
	public void customerChangesTheDateOfAnOpenOrder() throws Exception {
		// orderScreen opens the order by id and waits until its state text is filled.
		String id = order("b1");
		signIn("b1");
		OrderDetailActivity o = orderScreen(OrderDetailActivity.class, id);
		o.findViewById(R.id.item_book_date_btn).performClick();
		// Month 0 is January, so the order is stored as 2031-1-9; the screen finishes once the
		// change is saved.
		pickDate(2031, 0, 9);
		waitFor(() -> o.isFinishing());
		assertEquals("修改订单日期成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("2031-1-9", cmd(token(), "get_order", "order_id", id).getString("service_date"));
	}

	@Test
	public void photographerShootsAndDeliversAReceivedOrder() throws Exception {
		// The same order seen by seed0, who receives it, opens the photographer's detail screen.
		order("b1");
		signIn("seed0");
		OrderDetailPhActivity o = next(myOrders(), OrderDetailPhActivity.class);
		waitFor(() -> text(o, R.id.order_state_textV).length() > 0);
		// Contact, phone and note are the values order placed.
		assertEquals("联系人：王五|联系电话：13900000000|备注：白天拍", text(o, R.id.item_book_contact_user_name_textV) + "|"
				+ text(o, R.id.item_contact_tel_textview) + "|" + text(o, R.id.order_mark_textV));
		// The deliver button only appears after the shoot is marked done.
		assertEquals(View.INVISIBLE, o.findViewById(R.id.deliver_order_btn).getVisibility());
		o.findViewById(R.id.done_order_btn).performClick();
		waitForToast("拍摄完成！");
		assertEquals(View.VISIBLE, o.findViewById(R.id.deliver_order_btn).getVisibility());
		o.findViewById(R.id.deliver_order_btn).performClick();
		waitForToast("完成交片！");
		// After delivery, the received order waits for the buyer's confirmation.
		assertEquals("WAIT_BUYER_CONFIRM_GOODS", cmd(token(), "list_orders", "order_type", "received").getJSONArray("orders")
				.getJSONObject(0).getString("trade_state"));
	}

	@Test
	public void photographerChangesTheDateAndTheBuyersNoticeOpensTheOrder() throws Exception {
		String id = order("b1");
		signIn("seed0");
		OrderDetailPhActivity o = orderScreen(OrderDetailPhActivity.class, id);
		o.findViewById(R.id.order_book_date_btn).performClick();
		// (2031, 1, 3) is stored as 2031-2-3.
		pickDate(2031, 1, 3);
		waitFor(() -> o.isFinishing());
		assertEquals("2031-2-3", cmd(token(), "get_order", "order_id", id).getString("service_date"));
		// The buyer then signs in, and the first row of the system messages opens
		// OrderDetailActivity for the same order id.
		switchUser("b1");
		SystemMsgActivity s = start(SystemMsgActivity.class, new Intent());
		ListView lv = (ListView) s.findViewById(R.id.base_listView);
		// Waits for at least one data row beyond header and footer; position getHeaderViewsCount()
		// is the first of them.
		waitFor(() -> lv.getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		assertEquals(id, next(s, OrderDetailActivity.class).getIntent().getStringExtra("order_id"));
	}

	@Test
	public void orderButtonsFollowTheTradeState() throws Exception {
		// Three orders by b1, each driven to a different state: served through service_order,
		// closed by the photographer's cancel below, and open left as placed.
		String closed = order("b1"), served = order("b1"), open = order("b1");
		signIn("seed0");
		cmd(token(), "service_order", "order_id", served);
		OrderDetailPhActivity ph = orderScreen(OrderDetailPhActivity.class, served);
		assertEquals("订单状态：拍摄完成，等待摄影师交片", text(ph, R.id.order_state_textV));
		// Visibility codes: 4 is View.INVISIBLE and 0 is View.VISIBLE, so after the shoot only the
		// deliver button shows.
		assertEquals("4 4 0", ph.findViewById(R.id.cancle_order_btn).getVisibility() + " "
				+ ph.findViewById(R.id.done_order_btn).getVisibility() + " " + ph.findViewById(R.id.deliver_order_btn).getVisibility());
		ph.findViewById(R.id.order_book_date_btn).performClick();
		// On a served order the date button opens no date picker.
		assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		ph = orderScreen(OrderDetailPhActivity.class, closed);
		ph.findViewById(R.id.cancle_order_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("取消订单成功！");
		// switchUser clears the stored login, so b1 sees the order closed by the photographer,
		// with no cancel button and no date picker.
		switchUser("b1");
		OrderDetailActivity c = orderScreen(OrderDetailActivity.class, closed);
		assertEquals("订单状态：订单已经被摄影师取消", text(c, R.id.order_state_textV));
		assertEquals(View.INVISIBLE, c.findViewById(R.id.cancle_order_btn).getVisibility());
		c.findViewById(R.id.item_book_date_btn).performClick();
		assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		// An order that is still open keeps its cancel button for the buyer.
		assertEquals(View.VISIBLE, orderScreen(OrderDetailActivity.class, open).findViewById(R.id.cancle_order_btn).getVisibility());
	}

	@Test
	public void orderButtonsWaitForTheOrder() throws Exception {
		signIn("seed0");
		// One screen gets no order id and the other an id with no order; every button is tapped
		// before any order has loaded, and none may start a screen or finish one.
		OrderDetailActivity c = start(OrderDetailActivity.class, new Intent());
		OrderDetailPhActivity ph = start(OrderDetailPhActivity.class, new Intent().putExtra("order_id", "0"));
		waitForToast("内容不存在或已删除");
		for (int id : new int[] { R.id.order_call_ph_btn, R.id.order_seller_avatar_imageV, R.id.order_item_detatil_btn, R.id.item_book_date_btn,
				R.id.cancle_order_btn })
			c.findViewById(id).performClick();
		for (int id : new int[] { R.id.order_tel_btn, R.id.order_item_detatil_btn, R.id.order_book_date_btn, R.id.cancle_order_btn,
				R.id.done_order_btn, R.id.deliver_order_btn })
			ph.findViewById(id).performClick();
		assertNull(shadowOf(c).getNextStartedActivity());
		assertNull(shadowOf(ph).getNextStartedActivity());
		assertFalse(c.isFinishing() || ph.isFinishing());
	}

	// helpers

	private JSONObject cmd(String token, String cmd, Object... kv) throws Exception {
		// The request is a single JSON object holding cmd, access_token, then kv read as key/value
		// pairs, so kv needs an even length and String keys; e.g. cmd(t, "get_order", "order_id",
		// id) sends {"cmd":"get_order","access_token":t,"order_id":id}. The reply string is parsed
		// back as JSON.
		JSONObject b = new JSONObject().put("cmd", cmd).put("access_token", token);
		for (int i = 0; i < kv.length; i += 2)
			b.put((String) kv[i], kv[i + 1]);
		return new JSONObject(server.handle(b.toString()));
	}

	private JSONObject item(String title) throws Exception {
		// Lists items by title without a user and returns the first; an empty result makes
		// getJSONObject(0) throw JSONException.
		org.json.JSONArray items = cmd("anonymous", "list_items", "title", title).getJSONArray("items");
		return items.getJSONObject(0);
	}

	/** A buyer (sina uid) books 林小满's service twice over, through the backend. */
	private String order(String uid) throws Exception {
		// A code is sent to TEL first so place_order can pass the code the backend just stored,
		// with quantity 2 and date 2030-1-2; the new order's id is returned.
		String t = token(as(uid));
		cmd(t, "send_verification", "mobile", TEL);
		return cmd(t, "place_order", "item_id", item("清新人像写真").getString("id"), "name", "王五", "telephone", TEL, "description", "白天拍",
				"verification_code", server.getVerificationCode(TEL), "service_date", "2030-1-2", "quantity", 2).getString("id");
	}

	private void switchUser(String uid) throws Exception {
		// The stored login and the application's user are both cleared before signing in, so the
		// next screen sees only the new user; commit writes synchronously.
		app().getSharedPreferences("user_info", 0).edit().clear().commit();
		((XApplication) app()).setUser(null);
		signIn(uid);
	}

	private ItemDetailActivity detail(String title) throws Exception {
		ItemDetailActivity a = start(ItemDetailActivity.class, new Intent().putExtra("item_id", item(title).getString("id")));
		// Returns once the title view shows the requested title.
		waitFor(() -> text(a, R.id.item_title_textView).equals(title));
		return a;
	}

	private <T extends Activity> T orderScreen(Class<T> cls, String id) throws Exception {
		T a = start(cls, new Intent().putExtra("order_id", id));
		// Returns once the order's state text is filled, i.e. the order has loaded.
		waitFor(() -> text(a, R.id.order_state_textV).length() > 0);
		return a;
	}

	/** The side menu's "我的", then MyFragment's order button, then the first row of MyOrdersActivity. */
	private MyOrdersActivity myOrders() throws Exception {
		MainActivity main = home();
		// The tab is found by its text; idling the main looper lets the fragment show before its
		// order button is looked up.
		assertTrue(click(main.getWindow().getDecorView(), "我的"));
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.item_order_btn).performClick();
		MyOrdersActivity m = next(main, MyOrdersActivity.class);
		ListView lv = (ListView) m.findViewById(R.id.base_listView);
		waitFor(() -> lv.getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		// Header and footer are tapped first, then the first data row.
		tapHeaderAndFooter(lv);
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		return m;
	}

	/** Clicks the view, or the nearest parent that listens, showing this text. */
	private static boolean click(View root, String text) {
		// Returns false only when no view shows the text; otherwise it climbs from the matching
		// view to the first ancestor with a click listener and returns performClick's result.
		View v = byText(root, text);
		if (v == null)
			return false;
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v.performClick();
	}

	private static void refused(View button, String toast) throws Exception {
		// Taps the button and waits for the toast that names the refusal.
		button.performClick();
		waitForToast(toast);
	}
}
