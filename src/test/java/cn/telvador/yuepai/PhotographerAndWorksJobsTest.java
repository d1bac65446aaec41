/*
 * Tests the photographer page, the works browser, following, likes, reports and reviews against
 * the backend started in-process. Each test seeds data through direct backend commands, then opens
 * screens and waits for their asynchronous answers. The helpers look up seeded photographers and
 * their newest work by list position, and open a page or browser only after its first load has
 * arrived. A login that a screen asks for mid-action is completed on the LoginActivity it started,
 * and the result is handed back so the screen can retry.
 */
package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import cn.telvador.yuepai.activity.AddReviewActivity;
import cn.telvador.yuepai.activity.BrowerActivity;
import cn.telvador.yuepai.activity.LoginActivity;
import cn.telvador.yuepai.activity.MainActivity;
import cn.telvador.yuepai.activity.MyFollowingActivity;
import cn.telvador.yuepai.activity.PhotographerActivity;
import cn.telvador.yuepai.activity.ReviewsActivity;

/** The photographer page, follow, works browser, like, report, reviews. */
public class PhotographerAndWorksJobsTest extends JobTestBase {

	/**
	 * Photographer 1 has three seeded works, and four are added here: seven in all. The extra item
	 * makes two items in the pager. The first page of the list shows five works, and the load-more
	 * brings it to seven.
	 */
	@Test
	public void photographerPageShowsHeaderItemsAndWorksWithLoadMore() throws Exception {
		addWorks("seed1", 4);
		as("seed1", "add_item", "\"title\":\"棚拍\",\"price\":300,\"price_unit\":\"次\"");
		PhotographerActivity page = page(1);
		assertEquals("苏青的空间", text(page, R.id.title_text_view));
		assertEquals("上海", text(page, R.id.photographer_location_textV));
		assertEquals("十年婚纱摄影经验，外景内景都可以。", text(page, R.id.photographer_description_textV));
		assertEquals("0", text(page, R.id.photographer_follow_textV));
		assertEquals(R.drawable.personal_icon_female, shadowOf(((ImageView) page.findViewById(R.id.photographer_gender_imageV)).getDrawable()).getCreatedFromResId());
		assertEquals(2, ((ViewPager) page.findViewById(R.id.photographer_item_viewpager)).getAdapter().getCount());
		ListView works = page.findViewById(R.id.base_listView);
		// count reads the wrapped adapter, so 5 is data rows only, with the refresh header and the
		// footer left out.
		assertEquals(5, count(works));
		// Scrolling to the last position, where the load-more footer sits, asks for the next page.
		works.setSelection(works.getCount() - 1);
		waitFor(() -> count(works) == 7);
		assertEquals("(7)", text(page, R.id.work_num_textV));
		// The test expects list position 3 to open the browser at work index 1; with works newest
		// first, that is 新作2, the second newest of the four added.
		works.performItemClick(null, 3, 0);
		BrowerActivity brower = next(page, BrowerActivity.class);
		assertEquals(1, brower.getIntent().getIntExtra("position", -1));
		waitFor(() -> text(brower, R.id.work_des_textV).equals("新作2"));
	}

	/**
	 * Signed in as seed0, page(0) is the user's own page. The toast is asserted without waiting,
	 * so the refusal happens on the tap itself and the button keeps its follow image.
	 */
	@Test
	public void ownPageIsMySpaceAndFollowingYourselfIsRefused() throws Exception {
		signIn("seed0");
		PhotographerActivity page = page(0);
		assertEquals("我的空间", text(page, R.id.title_text_view));
		page.findViewById(R.id.follow_pg_btn).performClick();
		assertEquals("亲，不能自己关注自己哦！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.personal_button_follow, followImage(page));
	}

	/**
	 * seed0 follows photographers 1 and 2. The following screen lists the later follow first. The
	 * row's button unfollows, and the list reloads to one. A second tap on the page still open
	 * unfollows photographer 1.
	 */
	@Test
	public void followFlipsAndMyFollowingListsAndUnfollows() throws Exception {
		// Settings must be stored before MainActivity is built, as home() also does.
		loadSettings();
		signIn("seed0");
		PhotographerActivity su = page(1), chen = page(2);
		follow(su, R.drawable.personal_button_unfollow);
		follow(chen, R.drawable.personal_button_unfollow);
		MainActivity main = start(MainActivity.class, new Intent());
		((View) byText(main.getWindow().getDecorView(), "我的").getParent().getParent()).performClick();
		// The tap above is on the row that holds the "我的" text two levels up. Idling lets the side
		// menu show that page, so item_following_btn can be found.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.item_following_btn).performClick();
		MyFollowingActivity following = next(main, MyFollowingActivity.class);
		ListView list = following.findViewById(R.id.base_listView);
		waitFor(() -> count(list) == 2);
		tapHeaderAndFooter(list);
		assertEquals("陈默", text(row(list, 0), R.id.user_nickname_text_view));
		// The row's own follow button unfollows the newest follow, and the list reloads without
		// it.
		row(list, 0).findViewById(R.id.follow_pg_btn).performClick();
		waitFor(() -> count(list) == 1);
		assertEquals("苏青", text(row(list, 0), R.id.user_nickname_text_view));
		follow(su, R.drawable.personal_button_follow);
	}

	/**
	 * Anonymous taps start LoginActivity for a result. After the result comes back, the screen
	 * repeats the action itself, so the follow and the like each land with no second tap.
	 */
	@Test
	public void loginThenRetryFollowsAndLikes() throws Exception {
		PhotographerActivity page = page(1);
		page.findViewById(R.id.follow_pg_btn).performClick();
		loginAndReturn(page, "seed0");
		waitFor(() -> followImage(page) == R.drawable.personal_button_unfollow);
		// Clearing user_info signs out again, so the like below has to go through login too, this
		// time as seed1.
		app().getSharedPreferences("user_info", 0).edit().clear().commit();
		BrowerActivity brower = brower(2);
		brower.findViewById(R.id.add_like_btn).performClick();
		loginAndReturn(brower, "seed1");
		waitFor(() -> text(brower, R.id.like_num_textV).equals("1"));
	}

	/**
	 * Photographer 2 has three seeded works plus the nine added, twelve in all. The browser's
	 * first page holds ten, opening on the newest; after the preload, index 11 is the oldest
	 * seeded work.
	 */
	@Test
	public void browserPagesThroughWorksAndPreloadsNearTheEnd() throws Exception {
		addWorks("seed2", 9);
		BrowerActivity brower = brower(2);
		assertEquals("新作8", text(brower, R.id.work_des_textV));
		// Each label is written after a space, hence the leading blank.
		assertEquals(" 夜景 街拍", text(brower, R.id.work_tags_text_view));
		ViewPager pager = brower.findViewById(R.id.brower_pager);
		assertEquals(10, pager.getAdapter().getCount());
		// Index 8 is within two of the end of the ten loaded, which is enough to trigger the
		// preload; the adapter then grows to 12.
		pager.setCurrentItem(8);
		waitFor(() -> pager.getAdapter().getCount() == 12);
		pager.setCurrentItem(11);
		assertEquals("陈默的作品1", text(brower, R.id.work_des_textV));
		assertEquals(" 儿童 写真", text(brower, R.id.work_tags_text_view));
		assertEquals("0", text(brower, R.id.like_num_textV));
		assertEquals("0", text(brower, R.id.review_num_textV));
	}

	@Test
	public void likeCountsOnceThenSaysAlreadyLiked() throws Exception {
		signIn("seed0");
		BrowerActivity brower = brower(1);
		brower.findViewById(R.id.add_like_btn).performClick();
		waitFor(() -> text(brower, R.id.like_num_textV).equals("1"));
		// The second like is answered with a toast, and the count stays at 1.
		brower.findViewById(R.id.add_like_btn).performClick();
		waitForToast("亲，您已经喜欢过了！");
		assertEquals("1", text(brower, R.id.like_num_textV));
	}

	@Test
	public void reportAnswersReported() throws Exception {
		BrowerActivity brower = brower(1);
		brower.findViewById(R.id.report_button).performClick();
		waitForToast("举报成功！");
		// The backend records exactly one report, and its id is the work at browser position 0,
		// photographer 1's newest.
		assertEquals(Arrays.asList(workId(1)), server.getReports());
	}

	@Test
	public void browserWithoutWorksHasNothingToLikeReviewShareOrReport() throws Exception {
		signIn("seed0");
		// A uid that is not seeded signs in as a user with no works; its id becomes the
		// photographer_id passed to the browser.
		String none = as("nowork").getJSONObject("user").getString("id");
		BrowerActivity brower = start(BrowerActivity.class, new Intent().putExtra("photographer_id", none).putExtra("position", 0));
		// The latest dialog is the browser's loading dialog; once it is dismissed, the empty
		// answer has been handled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		for (int id : new int[] { R.id.add_like_btn, R.id.add_review_btn, R.id.add_share_btn, R.id.report_button })
			brower.findViewById(id).performClick();
		// No button started an activity or opened a popup, because there is no work behind them.
		assertNull(shadowOf(brower).peekNextStartedActivity());
		assertNull(shadowOf(app()).getLatestPopupWindow());
	}

	/**
	 * seed1 reviews photographer 0's newest work. As seed2, the test adds a review, then replies
	 * to seed1's. After each reload the newest review shows at row 0.
	 */
	@Test
	public void reviewsListAddAndReply() throws Exception {
		signIn("seed2");
		as("seed1", "add_review", "\"work_id\":\"" + workId(0) + "\",\"text\":\"光线真好\"");
		BrowerActivity brower = brower(0);
		brower.findViewById(R.id.add_review_btn).performClick();
		// The controller keeps the lifecycle in the test's hands, so pause().resume() can bring
		// about the reload that follows a return from AddReviewActivity.
		ActivityController<ReviewsActivity> c = Robolectric.buildActivity(ReviewsActivity.class, shadowOf(brower).getNextStartedActivity()).setup();
		ListView list = c.get().findViewById(R.id.base_listView);
		waitFor(() -> count(list) == 1);
		c.get().findViewById(R.id.right_btn).performClick();
		review(next(c.get(), AddReviewActivity.class), "构图不错", "评论成功！");
		c.pause().resume();
		waitFor(() -> count(list) == 2);
		// Behind the refresh header at 0, position 1 holds seed2's new review and position 2 holds
		// seed1's older one, so the reply goes to seed1.
		list.performItemClick(null, 2, 0);
		AddReviewActivity reply = next(c.get(), AddReviewActivity.class);
		assertEquals("回复苏青", text(reply, R.id.title_text_view));
		review(reply, "谢谢", "回复成功！");
		c.pause().resume();
		waitFor(() -> count(list) == 3);
		// The reply is now the newest review. Its text carries the replied-to nickname as a
		// prefix.
		assertEquals("回复 苏青：谢谢", text(row(list, 0), R.id.msg_textView));
	}

	@Test
	public void onlyOwnReviewCanBeDeletedAndEmptyReviewIsRefused() throws Exception {
		signIn("seed2");
		String work = workId(0);
		as("seed1", "add_review", "\"work_id\":\"" + work + "\",\"text\":\"光线真好\"");
		as("seed2", "add_review", "\"work_id\":\"" + work + "\",\"text\":\"构图不错\"");
		ReviewsActivity reviews = start(ReviewsActivity.class, new Intent().putExtra("work_id", work));
		ListView list = reviews.findViewById(R.id.base_listView);
		waitFor(() -> count(list) == 2);
		// A long press on a row ends in showContextMenuForChild: no menu for another's review.
		Dialog before = ShadowDialog.getLatestDialog();
		// Row 1 is seed1's review, which is not the signed-in user's, so no menu may open.
		list.showContextMenuForChild(row(list, 1));
		assertSame(before, ShadowDialog.getLatestDialog());
		// Nor for the refresh header and the load-more footer, which are no review to reply to either.
		list.showContextMenuForChild(row(list, -1));
		// row(list, -1) is the refresh header and row(list, 2) is the footer after the two
		// reviews.
		list.showContextMenuForChild(row(list, 2));
		assertSame(before, ShadowDialog.getLatestDialog());
		// Position 0 is the header and the last position is the footer; neither one opens a reply
		// screen.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(shadowOf(reviews).peekNextStartedActivity());
		list.showContextMenuForChild(row(list, 0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// For the user's own review, the menu holds a single entry.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		assertEquals("删除", menu.getListView().getAdapter().getItem(0).toString());
		// Choosing delete removes seed2's review; after the reload only seed1's review remains.
		shadowOf(menu).clickOnItem(0);
		waitFor(() -> count(list) == 1);
		assertEquals("光线真好", text(row(list, 0), R.id.msg_textView));
		AddReviewActivity add = start(AddReviewActivity.class, new Intent().putExtra("work_id", work));
		((EditText) add.findViewById(R.id.add_review_editText)).setText("  ");
		// Text that is only blanks counts as empty. The screen toasts at once and stays open.
		add.findViewById(R.id.right_btn).performClick();
		assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	// Helpers

	/** Runs a command on the backend stand-in as the seeded Weibo user uid. */
	private JSONObject as(String uid, String cmd, String fields) throws Exception {
		// Signs in anew for every command. The comma is added here, so callers write fields
		// without a leading one.
		return call(token(as(uid)), cmd, "," + fields);
	}

	/**
	 * Every work has an empty image and the same two labels. Descriptions run from 新作0 to 新作n-1 in
	 * the order they were added, so the last one added is the newest.
	 */
	private void addWorks(String uid, int n) throws Exception {
		for (int k = 0; k < n; k++)
			as(uid, "add_work", "\"image_base64\":\"\",\"description\":\"新作" + k + "\",\"labels\":[\"夜景\",\"街拍\"]");
	}

	/** The id of seeded photographer i (0 林小满, 1 苏青, 2 陈默). */
	private String pid(int i) throws Exception {
		// The order comes from list_photographers. An index beyond the array throws JSONException.
		return new JSONObject(server.handle("{\"cmd\":\"list_photographers\"}")).getJSONArray("photographers").getJSONObject(i).getString("id");
	}

	private String workId(int i) throws Exception {
		// Index 0 of list_works is what the tests open at browser position 0, the newest work.
		return new JSONObject(server.handle("{\"cmd\":\"list_works\",\"photographer_id\":\"" + pid(i) + "\"}")).getJSONArray("works")
				.getJSONObject(0).getString("id");
	}

	private PhotographerActivity page(int i) throws Exception {
		PhotographerActivity page = start(PhotographerActivity.class, new Intent().putExtra("id", pid(i)));
		// The page is returned only once its works list has its first data rows.
		waitFor(() -> count(page.findViewById(R.id.base_listView)) > 0);
		return page;
	}

	private BrowerActivity brower(int i) throws Exception {
		BrowerActivity b = start(BrowerActivity.class, new Intent().putExtra("photographer_id", pid(i)).putExtra("position", 0));
		// The browser opens at position 0 and is returned only after the pager has pages.
		waitFor(() -> ((ViewPager) b.findViewById(R.id.brower_pager)).getAdapter().getCount() > 0);
		return b;
	}

	private static void follow(PhotographerActivity page, int image) throws Exception {
		page.findViewById(R.id.follow_pg_btn).performClick();
		// image is the background the button is expected to show once the backend's answer
		// arrives.
		waitFor(() -> followImage(page) == image);
	}

	private static int followImage(PhotographerActivity page) {
		// The resource the background was loaded from tells the follow state from the unfollow
		// state.
		return shadowOf(page.findViewById(R.id.follow_pg_btn).getBackground()).getCreatedFromResId();
	}

	/** Signs in on the LoginActivity the screen started for a result, then hands the result back. */
	private static void loginAndReturn(Activity screen, String uid) throws Exception {
		// The request is peeked, not taken, so next() below can still consume it; receiveResult
		// later matches on this intent.
		Intent request = shadowOf(screen).peekNextStartedActivity();
		// The uid has to be stored before the login button is tapped, as signIn also does.
		app().getSharedPreferences("weibo_stub", 0).edit().putString("uid", uid).commit();
		LoginActivity login = next(screen, LoginActivity.class);
		login.findViewById(R.id.login_weibo_btn).performClick();
		// LoginActivity finishes itself once signed in. Its result code is handed back with no
		// data.
		waitFor(() -> login.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(login).getResultCode(), null);
	}

	private static void review(AddReviewActivity add, String text, String toast) throws Exception {
		((EditText) add.findViewById(R.id.add_review_editText)).setText(text);
		add.findViewById(R.id.right_btn).performClick();
		// The add screen finishes after a successful post; only then is the toast text checked.
		waitFor(() -> add.isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static int count(ListView list) {
		// Unwraps the adapter that carries the header and footer, so 0 means no data rows; the
		// cast fails on a list with neither.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static View row(ListView list, int i) {
		// Idles so that fresh rows are laid out. i counts data rows, offset by the header count
		// and the scroll position: with one header and no scroll, row 0 is child 1, -1 is the
		// header, and count is the footer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}
}
