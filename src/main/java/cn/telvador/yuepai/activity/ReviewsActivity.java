/*
 * Shows the reviews of one work, identified by the "work_id" extra, as a paged list fetched with
 * "list_reviews" posts. Tapping a row replies to that review, the nav button adds a new one, and
 * the context menu lets the logged-in author delete their own review. loadData either replaces the
 * list (on every resume and on pull-to-refresh) or appends the next page (on load-more), and
 * loadEnd then closes the matching list indicator and toggles the empty-state text. Adding and
 * replying need a login, and after a successful login onActivityResult resumes whichever action
 * replyTo points to. List rows sit one position after their reviewList index because of the
 * refresh header.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.ReviewsAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.libs.listview.PullToRefreshListView;
import cn.telvador.yuepai.models.Review;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsActivity extends BaseActivity {

	/**
	 * Request code for LoginActivity; onActivityResult only resumes an add or reply when the
	 * result carries this code and RESULT_OK.
	 */
	private static final int LOGIN_CODE = 222;

	private PullAndLoadListView listView;
	private ReviewsAdapter adapter;

	private String workId;

	/**
	 * page is the last page requested. It is reset to 1 on refresh, raised before a load-more
	 * request, and lowered again when that request fails.
	 */
	private int page = 1, pageLimit = 10;
	/**
	 * Mirrors the server's "next_page" flag; load-more shows a "no more" toast instead of
	 * requesting when this is false.
	 */
	private boolean canLoadMore = true;

	private TextView textV;

	/**
	 * reviewList index of the review being replied to. Any negative value, including the -1000
	 * resting value, means "add a new review" to onActivityResult.
	 */
	private int replyTo = -1000;

	private static final int MENU_REPLY_CODE = 320;
	private static final int MENU_DELETE_CODE = 321;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);
		initNav();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes from page 1 every time the screen comes back, including after returning from
		// AddReviewActivity or LoginActivity.
		loadData(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == LOGIN_CODE) {
			// 登录成功
			if (replyTo < 0) {
				// 添加评论
				addReview();
			} else {
				// 回复
				reply();
			}
		}
	}

	@Override
	protected void initNav() {
		super.initNav();

		textView.setText("评论");
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Jumps to the top first and then smooth-scrolls, so a tap on the title returns to
				// the first row even from far down the list.
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});

		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(ReviewsActivity.this,
						Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});

		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("添加");

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addReview();
			}
		});
	}

	/**
	 * When not logged in, opens the login screen for a result, and onActivityResult calls this
	 * again after a successful login; otherwise opens the editor with only the work id.
	 */
	private void addReview() {
		if (!Util.isLogin(this)) {
			Util.showShortToast(getApplicationContext(), "评论需要登录，请先登录！");
			Util.startIntentForResult(this, LoginActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, LOGIN_CODE);
		} else {
			Intent intent = new Intent(this, AddReviewActivity.class);
			intent.putExtra("work_id", workId);
			Util.startActivityWithIntent(ReviewsActivity.this, intent,
					Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}
	}

	private void init() {
		// The dialog is built once here and reused by every deleteReview call, which is why its
		// text is the deleting message.
		dialog = Util.createLoadingDialog(this, "正在删除...");
		workId = getIntent().getStringExtra("work_id");

		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		adapter = new ReviewsAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadData(true);
			}
		});

		listView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				if (canLoadMore) {
					loadData(false);
				} else {
					Util.showShortToast(ReviewsActivity.this, "亲，没有更多了哦！");
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are offset by one against adapter.reviewList (position 1 is
				// reviewList index 0), so the row position is shifted down before use. The refresh
				// header (position 0) and the load-more footer (one past the last review) are no
				// review to reply to.
				if (position < 1 || position > adapter.reviewList.size()) return;
				replyTo = position - 1;
				reply();
			}
		});

		listView.setOnCreateContextMenuListener(ReviewOnCreateContextMenuListener);

		initEmpty();
	}

	private void reply() {
		if (!Util.isLogin(this)) {
			Util.showShortToast(getApplicationContext(), "评论需要登录，请先登录！");
			Util.startIntentForResult(this, LoginActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, LOGIN_CODE);
		} else {
			// replyTo must be a valid reviewList index here. It is reset to -1000 only on this
			// path, after its review has been read.
			Review r = adapter.reviewList.get(replyTo);
			Intent intent = new Intent(this, AddReviewActivity.class);
			intent.putExtra("work_id", workId);
			intent.putExtra("review_id", r.getId());
			intent.putExtra("user_name", r.getUser().getNickname());
			replyTo = -1000;
			Util.startActivityWithIntent(ReviewsActivity.this, intent,
					Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}
	}

	private void loadData(final boolean isRefresh) {
		// With no network, loadEnd still runs so a pull or load-more indicator does not stay
		// spinning.
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
			loadEnd(isRefresh);
			return;
		}

		// page is changed before the request is built, so the request asks for the new value. For
		// example, a load-more from page 2 sends page 3.
		if (isRefresh) {
			page = 1;
		} else {
			page++;
		}

		SharedPreferences preferences = getSharedPreferences("user_info",
				MODE_APPEND);
		// Without a saved token the request goes out as "anonymous", so reviews can be listed
		// without logging in.
		String access_token = preferences.getString("access_token",
				"anonymous");

		String[] keys = new String[] { "cmd", "access_token", "work_id",
				"page", "limit" };
		Object[] objs = new Object[] { "list_reviews", access_token, workId,
				page, pageLimit };

		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, objs);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("reviews: " + response);

					// A non-empty "error" field marks a server-side failure. A load-more rolls
					// page back so the next attempt asks for the same page again.
					if (!response.optString("error").equals("")) {
						if (!isRefresh) {
							page--;
						}
						int eCode = response.optInt("error_code");
						Util.showToastWithErrorCode(ReviewsActivity.this, response.optString("message",
								""), eCode);
					} else {
						List<Review> list = JsonUtil
								.jsonToReviewList(response
										.optJSONArray("reviews"));
						// A missing "next_page" defaults to -1 and disables further loading, as
						// does 0.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;

						// The old rows are cleared only once a refresh has succeeded, so a failed
						// refresh keeps showing the previous list.
						if (isRefresh) {
							adapter.reviewList.clear();
						}
						adapter.reviewList.addAll(list);
						adapter.notifyDataSetChanged();
					}

					loadEnd(isRefresh);
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					if (!isRefresh) {
						page--;
					}
					loadEnd(isRefresh);
				}

			});
		} catch (JSONException e) {
			if (!isRefresh) {
				page--;
			}
			e.printStackTrace();
			loadEnd(isRefresh);
		}
	}

	private void initEmpty() {
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，还没有评论哦，赶快抢沙发！");
	}

	private void onLoadDone() {
		if (adapter.reviewList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
		}
	}

	private void loadEnd(boolean isRefresh) {
		if (isRefresh) {
			// The current time in milliseconds is passed as a string to the refresh-complete call.
			// The load-more branch only closes its footer.
			listView.onRefreshComplete(System.currentTimeMillis() + "");
		} else {
			listView.onLoadMoreComplete();
		}
		onLoadDone();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu position includes the header row, so both cases shift it down by one to get the
		// reviewList index.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = menuInfo.position;
		switch (item.getItemId()) {
		case MENU_REPLY_CODE:
			replyTo = position - 1;
			reply();
			break;
		case MENU_DELETE_CODE:
			deleteReview(position - 1);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * position is already a reviewList index, not a list row. The review is looked up before the
	 * network check, so the index must be valid either way.
	 */
	private void deleteReview(final int position) {
		final Review review = adapter.reviewList.get(position);
		SharedPreferences preferences = getSharedPreferences("user_info",
				MODE_APPEND);
		String access_token = preferences.getString("access_token",
				"anonymous");

		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
		} else {
			// The loading dialog is dismissed on every outcome below: server answer, transport
			// failure or JSON error.
			dialog.show();
			String[] keys = new String[] { "cmd", "access_token", "review_id" };
			Object[] objs = new Object[] { "delete_review", access_token,
					review.getId() };
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, objs);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.showXgtLog("delete_reivew: " + response);
						dialog.dismiss();
						// Only an explicit true "result" counts as deleted. A missing field is
						// treated as a failure.
						if (response.optBoolean("result", false)) {
							// 删除成功
							deleteSuccess(position);
						} else {
							// 删除失败
							Util.showShortToast(ReviewsActivity.this, "删除失败！");
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Util.showShortToast(ReviewsActivity.this, "删除失败！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(this, "删除失败！");
			}
		}
	}

	private void deleteSuccess(int position) {
		// The row is removed locally by the index captured when the delete started, with no reload
		// from the server.
		adapter.reviewList.remove(position);
		adapter.notifyDataSetChanged();
		Util.showShortToast(this, "删除成功！");
	}

	View.OnCreateContextMenuListener ReviewOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("选择操作");
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;

			SharedPreferences preferences = getSharedPreferences("user_info",
					MODE_APPEND);
			// An empty default user id keeps the ownership check below from matching when nothing
			// is stored.
			String user_id = preferences.getString("user_id", "");

			// Same one-row offset as the click handlers: position 1 maps to reviewList index 0. The
			// header and footer rows get no menu.
			if (position < 1 || position > adapter.reviewList.size()) return;
			Review review = adapter.reviewList.get(position - 1);

			// 只有自己的评论才能删除
			if (Util.isLogin(ReviewsActivity.this)
					&& review.getUser().getId().equals(user_id)) {
				// The delete item is the only one added, so the menu only offers deletion on one's
				// own reviews and otherwise has just its title.
				menu.add(0, MENU_DELETE_CODE, 0, "删除");
			}
		}
	};
}
