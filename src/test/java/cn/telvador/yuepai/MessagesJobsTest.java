package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import cn.telvador.yuepai.activity.*;
import cn.telvador.yuepai.adapter.IMAdapter;
import cn.telvador.yuepai.adapter.MessageAdapter;
import cn.telvador.yuepai.adapter.PrivateMsgAdapter;
import cn.telvador.yuepai.adapter.ReviewsAdapter;
import cn.telvador.yuepai.models.XMessage;

import com.special.ResideMenu.ResideMenuItem;

/** Message channels, private chat and system notices. */
public class MessagesJobsTest extends JobTestBase {
	/**
	 * Each chat's controller is kept so its poll timer can be stopped after the test.
	 */
	private final List<ActivityController<?>> chats = new ArrayList<ActivityController<?>>();

	@After
	public void stopPolls() {
		for (ActivityController<?> c : chats)
			c.destroy();
	}

	// the other parties, as the backend sees them

	private static String id(JSONObject login) throws Exception {
		return login.getJSONObject("user").getString("id");
	}

	/** uid sends the texts to user `to`; returns their channel id. */
	private String say(String uid, String to, String... texts) throws Exception {
		// The channel is asked for with the sender's token, naming the receiver.
		String t = token(as(uid)), c = call(t, "get_instant_channel", ",\"user_id\":\"" + to + "\"").getString("id");
		for (String text : texts)
			call(t, "send_instant_message", ",\"channel_id\":\"" + c + "\",\"text\":\"" + text + "\"");
		return c;
	}

	// screens

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.base_listView);
	}

	@SuppressWarnings("unchecked")
	private static <T> T adapter(Activity a) {
		// The list carries a header and a footer, so its adapter is wrapped; the cast fails on a
		// list without them.
		return (T) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	/** Taps data row i (row 0 of the list is the pull header). */
	private static void tap(Activity a, int i) {
		list(a).performItemClick(null, i + 1, 0);
	}

	private static List<String> texts(List<XMessage> l) {
		List<String> out = new ArrayList<String>();
		for (XMessage m : l)
			out.add(m.getContent());
		return out;
	}

	/** Starts the chat as Android would, and stops its poll timer after the test. */
	private PrivateMsgActivity chat(Intent intent) {
		ActivityController<PrivateMsgActivity> c = Robolectric.buildActivity(PrivateMsgActivity.class, intent);
		chats.add(c);
		return c.setup().get();
	}

	/** The unread count MyFragment shows once the home screen is back in front. */
	private static String unread(ActivityController<MainActivity> home) {
		// Leaving and re-entering the home screen makes the count shown there refresh.
		home.pause().resume();
		return text(home.get(), R.id.item_msg_title);
	}

	@Test
	public void channelsOpenChatOrNoticesAndDropTheUnreadCount() throws Exception {
		// seed2 is signed in on the backend first only to learn its id for the senders.
		String me = id(as("seed2"));
		say("seed0", me, "在吗？");
		say("seed1", me, "你好");
		loadSettings();
		signIn("seed2");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = home.get();
		View my = byText(main.getWindow().getDecorView(), "我的");
		// The text sits inside the menu item; the click must go to the item itself.
		while (!(my instanceof ResideMenuItem))
			my = (View) my.getParent();
		my.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 2 system notices (welcome, approved) + 2 private messages
		assertEquals("(4)", ((TextView) main.findViewById(R.id.item_msg_title)).getText().toString());
		main.findViewById(R.id.item_msg_btn).performClick();
		MsgActivity msgs = next(main, MsgActivity.class);
		PrivateMsgAdapter channels = adapter(msgs);
		// 3 channels: the system notices first (type s2p), then one per sender.
		waitFor(() -> channels.channelList.size() == 3);
		tapHeaderAndFooter(msgs.findViewById(R.id.base_listView));
		assertEquals("s2p", channels.channelList.get(0).getType());
		assertEquals("苏青", channels.channelList.get(1).getUser().getNickname());
		tap(msgs, 2);
		assertEquals("林小满", shadowOf(msgs).peekNextStartedActivity().getStringExtra("name"));
		PrivateMsgActivity chat = chat(shadowOf(msgs).getNextStartedActivity());
		IMAdapter im = adapter(chat);
		waitFor(() -> im.messageList.size() == 1);
		assertEquals("在吗？", im.messageList.get(0).getContent());
		// Opening seed0's chat reads its one message: 4 drops to 3.
		assertEquals("(3)", unread(home));
		tap(msgs, 0);
		SystemMsgActivity notices = next(msgs, SystemMsgActivity.class);
		MessageAdapter sys = adapter(notices);
		waitFor(() -> sys.messageList.size() == 2);
		// Opening the notices reads both of them: 3 drops to 1.
		assertEquals("(1)", unread(home));
		tapHeaderAndFooter(notices.findViewById(R.id.base_listView));
	}

	@Test
	public void chatFromPhotographerPagePagesHistoryAndSends() throws Exception {
		JSONObject lin = as("seed0");
		// 12 messages against pages of 10: the chat opens with 3 to 12, and pulling adds 1 and 2.
		String[] old = new String[12];
		for (int i = 0; i < old.length; i++)
			old[i] = "第" + (i + 1) + "条";
		say("seed0", id(as("seed2")), old);
		loadSettings();
		signIn("seed2");
		PhotographerActivity page = start(PhotographerActivity.class, new Intent().putExtra("id", id(lin)));
		waitFor(() -> text(page, R.id.title_text_view).equals("林小满的空间"));
		page.findViewById(R.id.personal_send_letter_btn).performClick();
		PrivateMsgActivity chat = chat(shadowOf(page).getNextStartedActivity());
		// No channel id is passed, so the chat starts from the other user alone.
		assertNull(chat.getIntent().getStringExtra("channel_id"));
		IMAdapter im = adapter(chat);
		waitFor(() -> im.messageList.size() == 10);
		assertEquals("第3条", im.messageList.get(0).getContent());
		ListView l = list(chat);
		l.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			l.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10, a == MotionEvent.ACTION_DOWN ? 1 : 1500, 0));
		waitFor(() -> im.messageList.size() == 12);
		assertEquals("第1条", im.messageList.get(0).getContent());
		EditText box = (EditText) chat.findViewById(R.id.send_msg_edittext);
		box.setText("周六可以拍吗");
		box.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> im.messageList.size() == 13);
		View row = im.getView(12, null, l);
		assertEquals("周六可以拍吗", ((TextView) row.findViewById(R.id.msg_textView)).getText().toString());
		// Own messages sit on the right.
		assertEquals(Gravity.RIGHT, ((LinearLayout) row.findViewById(R.id.msg_textView).getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals("", box.getText().toString());
	}

	@Test
	public void pollBringsOnlyTheOtherPartysMessagesAfterLastId() throws Exception {
		String me = id(as("seed2")), lin = id(as("seed0"));
		String channel = say("seed0", me, "旧消息");
		loadSettings();
		SharedPreferences p = app().getSharedPreferences("system_settings", 0);
		// Every "interval_im_<name>":<n> in the stored settings becomes 1, so the chat polls every
		// second.
		p.edit().putString("settings", p.getString("settings", "").replaceAll("(interval_im_\\w+)\":\\d+", "$1\":1")).commit();
		signIn("seed2");
		IMAdapter im = adapter(chat(new Intent(app(), PrivateMsgActivity.class).putExtra("channel_id", channel).putExtra("name", "林小满")));
		waitFor(() -> im.messageList.size() == 1);
		say("seed0", me, "新1", "新2");
		// Sent by seed2 itself, this message must not come in through the poll.
		say("seed2", lin, "别处发的"); // my own message, sent from elsewhere
		// At least, not exactly, so an extra message is caught by the last assertion instead of a
		// timeout.
		waitFor(() -> im.messageList.size() >= 3);
		say("seed0", me, "新3");
		waitFor(() -> im.messageList.size() >= 4);
		// Lets any late answer land before the whole list is compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[旧消息, 新1, 新2, 新3]", texts(im.messageList).toString());
	}

	@Test
	public void historyGoesOnAfterAPoll() throws Exception {
		// 25 messages make pages of 10, 10 and 5.
		String[] old = new String[25];
		for (int i = 0; i < old.length; i++)
			old[i] = "第" + (i + 1) + "条";
		String channel = say("seed0", id(as("seed2")), old);
		loadSettings();
		SharedPreferences p = app().getSharedPreferences("system_settings", 0);
		p.edit().putString("settings", p.getString("settings", "").replaceAll("(interval_im_\\w+)\":\\d+", "$1\":3")).commit();
		signIn("seed2");
		PrivateMsgActivity chat = chat(new Intent(app(), PrivateMsgActivity.class).putExtra("channel_id", channel).putExtra("name", "林小满"));
		long polled = System.currentTimeMillis() + 3500; // the first poll runs 3 s after the chat opened, the next 3 s later
		IMAdapter im = adapter(chat);
		waitFor(() -> im.messageList.size() == 10);
		pull(list(chat));
		waitFor(() -> im.messageList.size() == 20);
		// The second pull comes after a poll, to show the poll left the history paging where it
		// was.
		waitFor(() -> System.currentTimeMillis() > polled);
		pull(list(chat));
		waitFor(() -> im.messageList.size() == 25); // page 3, not page 2 again
		assertEquals("第1条", im.messageList.get(0).getContent());
	}

	/** Pulls the list down from its top. */
	private static void pull(ListView l) {
		l.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			l.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10, a == MotionEvent.ACTION_DOWN ? 1 : 1500, 0));
	}

	/**
	 * Set by notices(); read by the routing test.
	 */
	private String order;

	/** Notices to seed2, newest first: seller changed the date (115), join (103), review (106), approved (101), welcome (100). */
	private SystemMsgActivity notices() throws Exception {
		JSONObject chen = as("seed2"), lin = as("seed0");
		// The first of seed2's works, reviewed by seed0 for the review notice (106).
		String work = call(token(lin), "list_works", ",\"photographer_id\":\"" + id(chen) + "\"").getJSONArray("works").getJSONObject(0).getString("id");
		call(token(lin), "add_review", ",\"work_id\":\"" + work + "\",\"text\":\"拍得真好\"");
		// A new user joins with seed2's invite code, giving the join notice (103).
		call(token(as("fan")), "apply_photographer", ",\"realname\":\"小范\",\"join_code\":\"" + chen.getJSONObject("user").getString("invite_code") + "\"");
		String item = call("", "list_items", ",\"title\":\"清新人像\"").getJSONArray("items").getJSONObject(0).getString("id");
		// A code must be sent to the number before an order can use it.
		call(token(chen), "send_verification", ",\"mobile\":\"13900000000\"");
		order = call(token(chen), "place_order", ",\"item_id\":\"" + item + "\",\"name\":\"陈\",\"telephone\":\"13900000000\",\"verification_code\":\""
				+ server.getVerificationCode("13900000000") + "\"").getString("id");
		// The date change gives the notice 115.
		call(token(lin), "modify_order", ",\"order_id\":\"" + order + "\",\"service_date\":\"2030-06-01\"");
		loadSettings();
		signIn("seed2");
		SystemMsgActivity a = start(SystemMsgActivity.class, new Intent());
		MessageAdapter sys = adapter(a);
		// The 5 notices described above.
		waitFor(() -> sys.messageList.size() == 5);
		return a;
	}

	@Test
	public void noticesListAndAReviewNoticeOpensTheReviews() throws Exception {
		SystemMsgActivity a = notices();
		// Row 2 is the review notice.
		tap(a, 2);
		ReviewsAdapter reviews = adapter(next(a, ReviewsActivity.class));
		waitFor(() -> reviews.reviewList.size() == 1);
		assertEquals("拍得真好", reviews.reviewList.get(0).getText());
	}

	@Test
	public void noticesRouteByEventCode() throws Exception {
		SystemMsgActivity a = notices();
		tap(a, 0); // 115: the seller changed the date; seed2 is a photographer
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailPhActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(order, i.getStringExtra("order_id"));
		tap(a, 1); // 103: join
		PhotographerActivity fan = next(a, PhotographerActivity.class);
		waitFor(() -> text(fan, R.id.title_text_view).equals("微博用户fan的空间"));
		tap(a, 3); // 101: approved
		assertEquals("http://www.photo-booking.example", next(a, WebViewActivity.class).getIntent().getStringExtra("url"));
		tap(a, 4); // 100: welcome opens nothing
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anOrderNoticeTappedSignedOutOpensTheOrder() throws Exception {
		loadSettings();
		// Nobody is signed in: this is the extra a notice tap brings the home screen.
		Intent notice = new Intent().putExtra("event_code", XMessage.EVENT_SELLER_CLOSE_ORDER).putExtra("order_id", "1");
		MainActivity main = start(MainActivity.class, notice);
		assertEquals(OrderDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
