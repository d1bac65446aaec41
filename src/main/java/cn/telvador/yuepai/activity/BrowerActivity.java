/*
 * Shows a photographer's works full-screen in a swipeable pager, fetching them page by page with
 * list_works requests, and lets the user like, review, share or report the work on screen.
 * onCreate reads the photographer id and start position from the intent, then loadData(true)
 * fetches the first page. Each response is added to the adapter's workList, and every action reads
 * that list at the pager's current item. onPageSelected fills the bottom info through updateWork
 * and preloads the next page near the end of the list. page, isLoading and canLoadMore are shared
 * between it and the request callbacks.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.BrowerAdapter;
import cn.telvador.yuepai.libs.photoview.HackyViewPager;
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.ShareMenu;
import cn.telvador.yuepai.wxapi.WXEntryActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大图浏览类
 *
 */
public class BrowerActivity extends Activity implements View.OnClickListener, ShareMenu.ShareBtnListener, ViewPager.OnPageChangeListener {

	/**
	 * page is the last page number requested; pageLimit is the base page size sent as limit.
	 */
	private int page = 1, pageLimit = 10;
	/**
	 * canLoadMore comes from the server's next_page; isLoading stops overlapping list_works
	 * requests and is cleared on every exit path of loadData.
	 */
	private boolean canLoadMore = false, isLoading = false;

	private HackyViewPager viewPage;
	private BrowerAdapter adapter;
	private RelativeLayout navBarLayout, bottomLayout;
	private Button leftBtn;
	private Button likeBtn, reviewBtn, shareBtn;
	private TextView numLikeTextV, numReviewTextV, workDesTextV, workTagTextV;
	
	private Button reportBtn;

	private Dialog dialog;
	private ShareMenu shareMenu;
	/**
	 * Request code for the login screen, so onActivityResult can recognise its result and retry
	 * the like.
	 */
	private static final int LOGIN_CODE = 222;

	private String photographerId;
	/**
	 * Index of the work to open on. It also widens the limit of list requests so that this index
	 * is inside the loaded list (see loadData).
	 */
	private int currentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brower_image);

		shareMenu = new ShareMenu(this);
		shareMenu.setShareBtnListener(this);

		dialog = Util.createLoadingDialog(this, "加载中...");

		initNav();

		navBarLayout = (RelativeLayout) findViewById(R.id.nav_bar);
		bottomLayout = (RelativeLayout) findViewById(R.id.brower_bottom_layout);
		likeBtn = (Button) findViewById(R.id.add_like_btn);
		likeBtn.setOnClickListener(this);
		reviewBtn = (Button) findViewById(R.id.add_review_btn);
		reviewBtn.setOnClickListener(this);
		shareBtn = (Button) findViewById(R.id.add_share_btn);
		shareBtn.setOnClickListener(this);
		reportBtn = (Button) findViewById(R.id.report_button);
		reportBtn.setOnClickListener(this);
		numLikeTextV = (TextView) findViewById(R.id.like_num_textV);
		numReviewTextV = (TextView) findViewById(R.id.review_num_textV);
		workDesTextV = (TextView) findViewById(R.id.work_des_textV);
		workTagTextV = (TextView) findViewById(R.id.work_tags_text_view);

		viewPage = (HackyViewPager) findViewById(R.id.brower_pager);
		viewPage.setOnPageChangeListener(this);
		adapter = new BrowerAdapter(this);
		viewPage.setAdapter(adapter);

		photographerId = getIntent().getStringExtra("photographer_id");
		currentPosition = getIntent().getIntExtra("position", 0);

		// loadData dismisses this dialog on every path: no network, success, server error, failure
		// and JSON error.
		dialog.show();
		loadData(true);
	}

	private void initNav() {
		leftBtn = (Button) findViewById(R.id.left_bar_btn);
		leftBtn.setOnClickListener(this);
	}

	/**
	 * Hides and shows the top and bottom bars together; INVISIBLE keeps their layout space.
	 */
	public void showOrHiddenNavBar() {
		if (navBarLayout.getVisibility() == View.VISIBLE) {
			navBarLayout.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.INVISIBLE);
		} else {
			navBarLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the bottom text for one work, using a placeholder text when the description is empty
	 * or there are no labels. Each label gets a leading space, so labels [a, b] give " a b".
	 */
	private void updateWork(Work work) {
		numLikeTextV.setText(work.getNumLikes() + "");
		numReviewTextV.setText(work.getNumReviews() + "");

		workDesTextV.setText(work.getDescription().equals("") ? "TA还没有添加作品描述" : work.getDescription());

		String tags = "";
		int count = work.getLabels().size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				tags += " " + work.getLabels().get(i);
			}
		} else {
			tags = "TA还没有添加作品标签";
		}
		workTagTextV.setText(tags);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the share menu if it is showing, and otherwise finishes with no animation.
		// Either way it returns true so the key is consumed; other keys go to super.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (shareMenu.isShowing())
				shareMenu.dismiss();
			else
				Util.finishActivityWithAnmationType(BrowerActivity.this, Util.ActivityFinishAnmationType.ANMATION_NONE);
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		// The back button is handled before the empty-list check, so it still works when nothing
		// has loaded.
		if (v == leftBtn) {
			Util.finishActivityWithAnmationType(BrowerActivity.this, Util.ActivityFinishAnmationType.ANMATION_NONE);
		} else if (adapter.workList.isEmpty()) {
			// No works (none published, or the first load failed): like, review, share and report
			// have no work to act on.
		} else if (v == likeBtn) {
			addLike();
		} else if (v == reviewBtn) {
			Intent intent = new Intent(BrowerActivity.this, ReviewsActivity.class);
			// Reads the work at the pager's current item; an empty list is turned away above, as
			// for addLike, reportWork and the share menu.
			intent.putExtra("work_id", adapter.workList.get(viewPage.getCurrentItem()).getId());
			Util.startActivityWithIntent(BrowerActivity.this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == shareBtn) {
			shareMenu.showAtLocation(bottomLayout, Gravity.BOTTOM, 0, 0);
		} else if (v == reportBtn) {
			reportWork();
		}
	}

	private void reportWork(){
		if(!Util.isNetWorkAvailable(BrowerActivity.this)){
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		// The stored token, or "anonymous" when none is saved, goes into the report request.
		String accessToken = getSharedPreferences("user_info", MODE_APPEND).getString("access_token", "anonymous");
		final Work work = adapter.workList.get(viewPage.getCurrentItem());

		// Keys and values are listed in matching order, e.g. cmd with report_abuse.
		String[] name = { "cmd", "access_token", "work_id" };
		Object[] value = { "report_abuse", accessToken, work.getId() };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(name, value);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("report_abuse: " + response.toString());

					// An absent or empty error field counts as a handled request, and result then
					// says whether the report was accepted; optBoolean gives false when it is
					// missing.
					if (response.optString("error").equals("")) {
						Boolean result = response.optBoolean("result", false);
						if (result == true) {
							Util.showShortToast(getApplicationContext(), "举报成功！");
						} else {
							Util.showShortToast(getApplicationContext(), "举报失败！");
						}
					} else {
						// optInt gives 0 when error_code is absent; the message defaults to an
						// empty string.
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), error_code);
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					 Util.showShortToast(getApplicationContext(), "举报失败！");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Util.showShortToast(getApplicationContext(), "举报失败！");
		}
	}
	
	private void addLike() {
		if(!Util.isNetWorkAvailable(BrowerActivity.this)){
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		// Checked after the network test. The login screen's result comes back through
		// onActivityResult under LOGIN_CODE.
		if (!Util.isLogin(BrowerActivity.this)) {
			Util.showShortToast(getApplicationContext(), "喜欢需要登录，请先登录！");
			Util.startIntentForResult(BrowerActivity.this, LoginActivity.class, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, LOGIN_CODE);
			return;
		}

		String accessToken = getSharedPreferences("user_info", MODE_APPEND).getString("access_token", "anonymous");
		// Captured as final so the callback can read this work's like count.
		final Work work = adapter.workList.get(viewPage.getCurrentItem());

		String[] name = { "cmd", "access_token", "work_id" };
		Object[] value = { "like_work", accessToken, work.getId() };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(name, value);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("like_work: " + response.toString());

					if (response.optString("error").equals("")) {
						Boolean result = response.optBoolean("result", false);
						if (result == true) {
							// Shows the stored count plus one but leaves the Work object
							// unchanged, so swiping away and back shows the old number again
							// through updateWork.
							numLikeTextV.setText((work.getNumLikes() + 1) + "");
							showLikeSuccessAnimation();
						} else {
							// A false result is read as "already liked". The failure and
							// JSON-error paths show the same message.
							Util.showShortToast(getApplicationContext(), "亲，您已经喜欢过了！");
						}
					} else {
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), error_code);
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					 Util.showShortToast(getApplicationContext(), "亲，您已经喜欢过了！");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Util.showShortToast(getApplicationContext(), "亲，您已经喜欢过了！");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from login retries the like; a cancelled login does nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == LOGIN_CODE) {
				addLike();
			}
		}
	}

	@Override
	public void shareBtnOnClick(String shareType) {
		Util.showXgtLog("share ... ");

		// The share menu opens only from onClick after the empty-list check, so the list has an
		// item here.
		Work work = adapter.workList.get(viewPage.getCurrentItem());

		Intent intent = new Intent(BrowerActivity.this, WXEntryActivity.class);
		intent.putExtra("work_id", work.getId());
		// The shared image is the work's base URL with "-thumbnail" appended.
		intent.putExtra("image_url", work.getImageBaseUrl() + "-thumbnail");
		intent.putExtra("share_type", shareType);
		// Passes on the "name" extra from the intent that opened this activity.
		intent.putExtra("name", getIntent().getStringExtra("name"));
		Util.startActivityWithIntent(BrowerActivity.this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
	}

	/**
	 * Two-phase pulse on the like button. It grows to 1.4x while fading from 0.5 to 1.0 over 750
	 * ms, then the end listener reverses both over another 750 ms, about 1.5 s in all.
	 * clearAnimation after each phase drops the transform, so the button ends at its normal size
	 * and opacity.
	 */
	private void showLikeSuccessAnimation() {
		AnimationSet animationSetIn = new AnimationSet(true);
		// A pivot of 0.5 relative to itself centers the scale on the button.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(750);
		animationSetIn.addAnimation(scaleAnimation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
		alphaAnimation.setDuration(750);
		animationSetIn.addAnimation(alphaAnimation);
		animationSetIn.setFillEnabled(true);
		animationSetIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clears the first set before starting the reverse set on the same button.
				likeBtn.clearAnimation();
				AnimationSet animationSet = new AnimationSet(true);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.4f, 1.0f, 1.4f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(750);
				animationSet.addAnimation(scaleAnimation);
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
				alphaAnimation.setDuration(750);
				animationSet.addAnimation(alphaAnimation);
				animationSet.setFillEnabled(true);
				animationSet.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						likeBtn.clearAnimation();
					}
				});
				likeBtn.startAnimation(animationSet);
			}
		});
		likeBtn.startAnimation(animationSetIn);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Updates the counts, description and tags for the work just selected.
		updateWork(adapter.workList.get(position));
		
		//预加载下一页数据
		if (!isLoading && canLoadMore && position > adapter.workList.size() - 3) {
			loadData(false);
		}
	}

	private void loadData(final boolean isRefresh) {
		isLoading = true;
		if (!Util.isNetWorkAvailable(BrowerActivity.this)) {
			isLoading = false;
			dialog.dismiss();
			Util.showShortToast(BrowerActivity.this, "当前网络不可用！");
			return;
		}
		// A refresh restarts at page 1 and a load-more moves to the next page. Every failed
		// load-more steps page back, so it stays at the last page that loaded.
		if (isRefresh) {
			page = 1;
		} else {
			page = page + 1;
		}

		String accessToken = getSharedPreferences("user_info", BrowerActivity.MODE_APPEND).getString("access_token", "anonymous");
		String[] name = { "cmd", "access_token", "photographer_id", "page", "limit" };
		// If currentPosition is below 5, the limit is pageLimit (10). Otherwise it is
		// currentPosition + 6, so the start item and five after it fit, e.g. position 12 gives 18.
		// The same limit is sent for every page.
		Object[] value = { "list_works", accessToken, photographerId, page, pageLimit - currentPosition > 5 ? pageLimit : (currentPosition + 1 + 5) };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(name, value);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					dialog.dismiss();
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("works: " + response);

					if (response.optString("error").equals("")) {
						List<Work> workList = JsonUtil.jsonToWorkList(response.optJSONArray("works"));

						// A missing next_page reads as -1, so loading more stops.
						canLoadMore = response.optInt("next_page", -1) > 0;
						if (isRefresh) {
							// A refresh replaces the list; a load-more appends to it.
							adapter.workList.clear();
						}

						adapter.workList.addAll(workList);
						adapter.notifyDataSetChanged();

						if (isRefresh) {// 第一次加载
							// Jumps to the start work without a scroll animation. At position 0
							// the bottom info is filled in directly here instead of by
							// onPageSelected.
							viewPage.setCurrentItem(currentPosition, false);
							if (currentPosition == 0 && !workList.isEmpty())
								updateWork(workList.get(0));
						}
					} else {
						// Undoes the page step so the next load-more asks for the same page again.
						if (!isRefresh) {
							page = page - 1;
						}

						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(BrowerActivity.this, response.optString("message", ""), error_code);
					}

					// Reached after both a good and an error response, so the next preload is
					// allowed.
					isLoading = false;
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					dialog.dismiss();

					isLoading = false;
					if (!isRefresh) {
						page = page - 1;
					}
					super.onFailure(throwable, errorResponse);
				}
			});
		} catch (JSONException e) {
			dialog.dismiss();
			isLoading = false;
			if (!isRefresh) {
				page = page - 1;
			}
			e.printStackTrace();
		}
	}
}
