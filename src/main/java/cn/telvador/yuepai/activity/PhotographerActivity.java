/*
 * Shows one photographer's profile: a list whose header holds the avatar, names, gender, city,
 * bio, follow and message buttons and a pager of offered services, followed by a paged list of
 * works. onCreate builds the views and then posts get_photographer. Its reply fills the shared
 * photographer field, which the follow, message, browse and share actions all read, and it also
 * supplies the first page of works. Pull-to-refresh and load-more post list_works, using the page
 * counter and canLoadMore flag kept across calls. Follow and message start LoginActivity for a
 * result when the user is not logged in, and rerun on return. Sharing goes to WeChat, QQ or Weibo,
 * and Weibo first needs OAuth through LoginModel.
 */
package cn.telvador.yuepai.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.PhotographerItemsAdapter;
import cn.telvador.yuepai.adapter.WorkAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.libs.listview.PullToRefreshListView;
import cn.telvador.yuepai.models.LoginModel;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.PageControl;
import cn.telvador.yuepai.widget.ShareMenu;
import cn.telvador.yuepai.widget.XgtMsgDialog;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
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
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotographerActivity extends BaseActivity implements AbsListView.OnScrollListener, ViewPager.OnPageChangeListener, IWXAPIEventHandler,
		ShareMenu.ShareBtnListener,LoginModel.LoginListener {
	private PullAndLoadListView listView;
	private Dialog dialog;
	private TextView textV;
	/**
	 * Read from the intent extra "id" in init; sent in every request and appended to every share
	 * URL.
	 */
	private String photographerId;
	/**
	 * Null until get_photographer succeeds; the click handlers that read it are guarded or only
	 * reachable after it is set.
	 */
	private Photographer photographer;
	private View headerView;
	private ImageView photographerAvatar;// 摄影师头像
	private TextView nameTextV;
	private ImageView genderImageV;
	private TextView realNameTextV;
	private TextView locationTextV;
	private TextView desTextV;
	private TextView headerFollowNumTextV;
	private ViewPager bannerPager;
	private PhotographerItemsAdapter itemsAdapter;
	private PageControl pageControl;
	private Button followBtn;
	private WorkAdapter adapter;
	private TextView headerWorkNumTextV;
	private TextView workNumTextV;
	private LinearLayout workTitleLayout;
	private Button letterBtn;
	private LinearLayout itemEmptyLayout;// 服务为空时显示布局
	private ShareMenu shareMenu;
	private IWXAPI weixin;
	private Tencent mTencent;
	private ImageView scaleImageV;
	private RelativeLayout scaleLayout;
	private TextView scaleRealNameTextV;
	private LoginModel loginModel;

	/**
	 * Page of works last requested. get_photographer sends 1; loadData resets it to 1 on refresh,
	 * raises it on load-more and lowers it back when that load fails.
	 */
	private int page = 1;
	/**
	 * Works per page, sent as "limit" by both get_photographer and list_works.
	 */
	private int pageLimit = 5;
	/**
	 * Taken from "next_page" in the last list_works reply and mirrored into listView.canLoadMore.
	 */
	private boolean canLoadMore = true;

	/**
	 * Request codes matched in onActivityResult to rerun the action that needed login.
	 */
	private static final int IM_CODE = 221;// 私信时跳转
	private static final int FOLLOW_CODE = 222;// 关注摄影师是跳转

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getPhotographer runs last because it shows the dialog and fills the views that init
		// creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photographer);
		init();
		initNav();
		getPhotographer();
	}

	/**
	 * 获取摄影师详情
	 */
	private void getPhotographer() {
		// With no network only a toast appears; photographer stays null and the header stays
		// empty.
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
		} else {
			dialog.show();
			SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
			// Without a stored token the literal "anonymous" is sent.
			String token = preferences.getString("access_token", "anonymous");
			String[] names = { "cmd", "access_token", "photographer_id", "page", "limit" };
			// page and limit are sent here too, so the reply also carries the first page of works
			// that updatePhotographer appends.
			Object[] values = { "get_photographer", token, photographerId, page, pageLimit };
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(names, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						Util.showXgtLog("get photographer: " + response.toString());
						super.onSuccess(statusCode, response);
						dialog.dismiss();
						// optString yields "" when the key is absent, so a reply without "error"
						// counts as success.
						String error = response.optString("error");
						if (error.equals("")) {
							photographer = new Photographer(response);
							updatePhotographer();
						} else {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(PhotographerActivity.this, response.optString("message", ""),
									error_code);
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
					}

				});
			} catch (JSONException e) {
				// Building the entity failed, so no handler will run; the dialog is closed here
				// instead.
				dialog.dismiss();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置摄影师详情数据
	 */
	private void updatePhotographer() {
		if (photographer != null) {
			User user = ((XApplication) getApplication()).getCurrentUser();
			// The title "我的空间" marks the viewer's own profile; sendPrivateMsg compares the title
			// text to this string to refuse messaging oneself.
			if (user != null && user.getId().equals(photographer.getId())) {
				textView.setText("我的空间");

			} else {
				textView.setText(photographer.getNickname() + "的空间");
			}

			// The avatar is loaded twice: once into the small header image, and once by loadAvatar
			// into the full-width image of the enlarge overlay.
			Util.loadAvatarImage(photographer.getAvatar(), photographerAvatar, true, true, true);

			loadAvatar();

			if (photographer.isShowRealname()) {
				scaleRealNameTextV.setText(photographer.getRealname());
				scaleRealNameTextV.setVisibility(View.VISIBLE);
			}

			nameTextV.setText(photographer.getNickname());
			// Only the value "F" picks the female icon; any other gender value shows the male
			// icon.
			genderImageV.setImageDrawable(getResources().getDrawable(
					photographer.getGender().equals("F") ? R.drawable.personal_icon_female
							: R.drawable.personal_icon_male));
			if (photographer.isShowRealname()) {
				realNameTextV.setText(photographer.getRealname());
			}else {
				realNameTextV.setVisibility(View.INVISIBLE);
			}

			locationTextV.setText(photographer.getCity());

			// An empty bio shows placeholder text, but the click dialog still shows the raw
			// description.
			desTextV.setText(photographer.getDescription().length() > 0 ? photographer.getDescription() : "这个人很懒，暂无简介");
			desTextV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					XgtMsgDialog dialog = new XgtMsgDialog(PhotographerActivity.this, R.style.loading_dialog);
					dialog.setTitleMsg("个人简介", photographer.getDescription());
					dialog.show();
				}
			});
			
			// The background shows the action a tap will take: the unfollow art while already
			// following.
			if (photographer.isFollow()) {
				followBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_button_unfollow));
			} else {
				followBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_button_follow));
			}

			// Services are appended to the pager adapter, and the dot count is set to match.
			itemsAdapter.itemList.addAll(photographer.getServiceList());
			itemsAdapter.notifyDataSetChanged();
			pageControl.setCount(itemsAdapter.itemList.size());
			// With no services, the pager and dots are hidden and the empty-services layout is
			// shown in their place.
			if (itemsAdapter.itemList.size() > 0) {
				bannerPager.setVisibility(View.VISIBLE);
				pageControl.setVisibility(View.VISIBLE);
				itemEmptyLayout.setVisibility(View.INVISIBLE);
			} else {
				bannerPager.setVisibility(View.INVISIBLE);
				pageControl.setVisibility(View.INVISIBLE);
				itemEmptyLayout.setVisibility(View.VISIBLE);
			}
			headerWorkNumTextV.setText("(" + photographer.getNumWorks() + ")");
			headerFollowNumTextV.setText(photographer.getNumfollowers() + "");

			workNumTextV.setText("(" + photographer.getNumWorks() + ")");
			// Load-more is enabled here whatever the reply says; the canLoadMore field keeps its
			// value until a list_works reply sets it.
			listView.canLoadMore = true;
			adapter.workList.addAll(photographer.getWorkList());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 加载摄影师头像
	 */
	private void loadAvatar() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true).cacheInMemory(true)
				.showImageOnFail(R.drawable.menu_icon_avatar).build();
		// The avatar goes into the enlarge overlay's image, resized to the screen width minus 20dp
		// margins.
		imageLoader.displayImage(photographer.getAvatar(), scaleImageV, options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// 按屏幕宽度等比缩放图片
						((ImageView) view).setImageBitmap(Util.zoomImg(loadedImage,
								Util.getDeviceWidth(PhotographerActivity.this) - Util.dip2px(PhotographerActivity.this, 20),
								loadedImage.getHeight() * (Util.getDeviceWidth(PhotographerActivity.this) - Util.dip2px(
										PhotographerActivity.this, 20)) / loadedImage.getWidth()));
						super.onLoadingComplete(imageUri, view, loadedImage);
					}

				});
	}


	/**
	 * 初始化顶部导航栏
	 */
	@Override
	protected void initNav() {
		super.initNav();
		// Tapping the title jumps the list back to its first row.
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(PhotographerActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
		rightBtn.setText("分享");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sharing needs the photographer, which a failed get_photographer leaves null.
				if (photographer != null) shareMenu.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
			}
		});
	}

	/**
	 * 发私信
	 */
	private void sendPrivateMsg() {
		// The analytics event is counted before the login check, so attempts that end at the login
		// screen are counted as well.
		MobclickAgent.onEvent(this, "send_person_msg_num");
		if (!Util.isLogin(this)) {
			Util.showShortToast(getApplicationContext(), "发私信需要登录，请先登录！");
			// On RESULT_OK, onActivityResult calls this method again with IM_CODE, so the message
			// screen opens after login.
			Util.startIntentForResult(this, LoginActivity.class, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, IM_CODE);
		} else {
			// Self-detection relies on the title text set in updatePhotographer, not on comparing
			// ids.
			if (textView.getText().toString().equals("我的空间")) {
				Util.showShortToast(this, "不能给自己发私信哦！");
			} else {
				Intent intent = new Intent(this, PrivateMsgActivity.class);
				intent.putExtra("name", photographer.getNickname());
				intent.putExtra("photographer_id", photographer.getId());
				Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		shareMenu = new ShareMenu(this);
		shareMenu.setShareBtnListener(this);
		// loginModel must exist before initShare, which sets its OAuth flag.
		loginModel = new LoginModel(this, this);

		initShare();
		photographerId = getIntent().getStringExtra("id");

		scaleLayout = (RelativeLayout) findViewById(R.id.scale_image_layout);
		scaleRealNameTextV = (TextView) findViewById(R.id.scale_realname_textview);
		scaleImageV = (ImageView) findViewById(R.id.imageview_scale);
		// Tapping the enlarged avatar hides the overlay that a tap on the header avatar shows.
		scaleImageV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scaleLayout.setVisibility(View.INVISIBLE);
			}
		});

		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		// set pull refresh listener
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadData(true);
			}
		});

		listView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Once a reply reports no next page, further load-more gestures only show a toast.
				if (canLoadMore) {
					loadData(false);
				} else {
					Util.showShortToast(PhotographerActivity.this, "亲，没有更多了哦！");
				}
			}
		});
		dialog = Util.createLoadingDialog(this, "请稍候...");

		initEmpty();
		// initHeader calls listView.addHeaderView, so it needs listView found above and runs
		// before setAdapter below.
		initHeader();
		adapter = new WorkAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Util.showXgtLog("$$$$$$$$$: " + position);
				Intent intent = new Intent(PhotographerActivity.this, BrowerActivity.class);
				intent.putExtra("photographer_id", photographerId);
				// Row positions count rows ahead of the first work; subtracting 2 gives the work
				// index passed to BrowerActivity, and lower positions clamp to 0. For example,
				// position 4 opens index 2.
				intent.putExtra("position", ((position - 2) >= 0 ? position - 2 : 0));
				intent.putExtra("name", photographer.getNickname());
				Util.startActivityWithIntent(PhotographerActivity.this, intent, Util.ActivityFinishAnmationType.ANMATION_NONE);
			}
		});

		listView.setOnScrollListener(this);
		// A title bar outside the list that onScroll shows once the header's work count scrolls up
		// to it.
		workTitleLayout = (LinearLayout) findViewById(R.id.work_title_layout);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from LoginActivity reruns the follow or message action that
		// needed login.
		if (resultCode == RESULT_OK) {
			if (requestCode == FOLLOW_CODE) {
				followBtnDidClick();
			} else if (requestCode == IM_CODE) {
				sendPrivateMsg();
			}
		}
	};

	/**
	 * 初始化Header
	 */
	private void initHeader() {
		// Inflated without a parent; the list takes it as a header row at the end of this method.
		headerView = getLayoutInflater().inflate(R.layout.photographer_header, null);
		photographerAvatar = (ImageView) headerView.findViewById(R.id.photographer_avatar_imageV);
		photographerAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scaleLayout.setVisibility(View.VISIBLE);
			}
		});
		nameTextV = (TextView) headerView.findViewById(R.id.photographer_name_textV);
		genderImageV = (ImageView) headerView.findViewById(R.id.photographer_gender_imageV);
		realNameTextV = (TextView) headerView.findViewById(R.id.photographer_realname_textV);

		locationTextV = (TextView) headerView.findViewById(R.id.photographer_location_textV);
		desTextV = (TextView) headerView.findViewById(R.id.photographer_description_textV);
		headerFollowNumTextV = (TextView) headerView.findViewById(R.id.photographer_follow_textV);
		followBtn = (Button) headerView.findViewById(R.id.follow_pg_btn);
		followBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (photographer != null) followBtnDidClick();
			}
		});

		letterBtn = (Button) headerView.findViewById(R.id.personal_send_letter_btn);
		letterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (photographer != null) sendPrivateMsg();
			}
		});

		initItems();
		itemEmptyLayout = (LinearLayout) headerView.findViewById(R.id.item_empty_layout);

		headerWorkNumTextV = (TextView) headerView.findViewById(R.id.work_num_textV1);
		// Found in the activity layout rather than the header; onScroll compares the screen
		// positions of these two count labels.
		workNumTextV = (TextView) findViewById(R.id.work_num_textV);
		listView.addHeaderView(headerView);

	}

	/**
	 * 初始化服务展示viewPager
	 */
	private void initItems() {
		bannerPager = (ViewPager) headerView.findViewById(R.id.photographer_item_viewpager);
		itemsAdapter = new PhotographerItemsAdapter(this);
		// Page changes move the selected dot through onPageSelected.
		bannerPager.setAdapter(itemsAdapter);
		bannerPager.setOnPageChangeListener(this);
		pageControl = (PageControl) headerView.findViewById(R.id.activity_pagecontrol);
		pageControl.setIconId(R.drawable.item_gray_point, R.drawable.item_red_point);

	}

	/**
	 * 初始化空
	 */
	private void initEmpty() {
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，没有找到哦！");
	}

	/**
	 * 加载数据
	 * 
	 * @param isRefresh
	 */
	private void loadData(final boolean isRefresh) {
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(PhotographerActivity.this, "当前网络不可用！");
			loadEnd(isRefresh);
		} else {
			// Refresh restarts at page 1; load-more asks for the next page. Every failure path
			// below lowers a load-more page again. For example, page 2 becomes 3, the request
			// fails, and the counter returns to 2, so the retry asks for 3 again.
			if (isRefresh) {
				page = 1;
			} else {
				page++;
			}
			SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
			String token = preferences.getString("access_token", "anonymous");

			String[] names = { "cmd", "access_token", "photographer_id", "page", "limit" };
			Object[] values = { "list_works", token, photographerId, page, pageLimit };
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(names, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.showXgtLog("works: " + response);
						String error = response.optString("error");
						if (error.equals("")) {
							List<Work> works = JsonUtil.jsonToWorkList(response.optJSONArray("works"));
							// A missing "next_page" defaults to -1, so only a positive value
							// allows further pages.
							canLoadMore = response.optInt("next_page", -1) > 0 ? true : false;
							listView.canLoadMore = canLoadMore;

							if (isRefresh) {
								// The list is cleared only after a refresh succeeds, so a failed
								// refresh keeps the works already shown.
								adapter.workList.clear();
							}
							adapter.workList.addAll(works);
							adapter.notifyDataSetChanged();
						} else {
							if (!isRefresh) {
								page--;
							}
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(PhotographerActivity.this, response.optString("message", ""),
									error_code);
						}
						// Runs on both the error and the success branch, so the spinner always
						// stops.
						loadEnd(isRefresh);
					}

					@Override
					public void onFailure(Throwable throwable, JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						if (!isRefresh) {
							page--;
						}
						loadEnd(isRefresh);
					}

				});
			} catch (JSONException e) {
				e.printStackTrace();
				if (!isRefresh) {
					page--;
				}
				loadEnd(isRefresh);
			}
		}
	}

	/**
	 * Ends whichever indicator loadData started, using the current time as the refresh label, then
	 * updates the empty text and closes the dialog.
	 */
	private void loadEnd(boolean isRefresh) {
		if (isRefresh) {
			listView.onRefreshComplete("" + System.currentTimeMillis());
		} else {
			listView.onLoadMoreComplete();
		}
		onLoadDone();
		dialog.dismiss();
	}

	/**
	 * 刷新后
	 */
	private void onLoadDone() {
		// The "not found" text shows only when there are no works, whether or not a load failed.
		if (adapter.workList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Compares the vertical screen positions of the header's count label and the title bar's
		// label. When the header label has reached or passed above the bar, the bar is shown and
		// the header hidden; otherwise the reverse.
		int[] loc1 = new int[2];
		headerWorkNumTextV.getLocationOnScreen(loc1);

		int loc2[] = new int[2];
		workNumTextV.getLocationOnScreen(loc2);

		if (loc1[1] <= loc2[1]) {
			workTitleLayout.setVisibility(View.VISIBLE);
			headerView.setVisibility(View.INVISIBLE);
		} else {
			workTitleLayout.setVisibility(View.INVISIBLE);
			headerView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * 关注/取消点击事件
	 */
	private void followBtnDidClick() {
		// Checks run in order: network, login, then following oneself. Only if all three pass is a
		// request sent.
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
		} else if (!Util.isLogin(this)) {
			Util.showShortToast(this, "关注需要登录，请登录！");
			Util.startIntentForResult(this, LoginActivity.class, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, FOLLOW_CODE);
		} else if (((XApplication) getApplication()).getCurrentUser().getId().equals(photographerId)) {
			Util.showShortToast(this, "亲，不能自己关注自己哦！");
		} else {
			// The button is disabled until the reply, so repeated taps cannot send overlapping
			// requests; every path below enables it again.
			followBtn.setEnabled(false);
			SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
			String token = preferences.getString("access_token", "anonymous");
			String[] names = { "cmd", "access_token", "user_id" };
			// The command follows the current state: remove_follow while following, add_follow
			// otherwise.
			Object[] values = { photographer.isFollow() ? "remove_follow" : "add_follow", token, photographerId };

			try {
				HttpEntity entity = JsonUtil.jsonToEntity(names, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						Util.showXgtLog("add remove follow: " + response.toString());
						super.onSuccess(statusCode, response);
						String error = response.optString("error");
						if (error.equals("")) {
							// Local state and button art flip only when "result" is true; a false
							// or missing result leaves both unchanged.
							boolean result = response.optBoolean("result", false);
							if (result) {
								if (photographer.isFollow()) {
									photographer.setIsFollow(false);
									followBtn.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.personal_button_follow));
								} else {
									photographer.setIsFollow(true);
									followBtn.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.personal_button_unfollow));
								}
							}
						} else {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(PhotographerActivity.this, response.optString("message", ""),
									error_code);
						}
						followBtn.setEnabled(true);

					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						followBtn.setEnabled(true);
					}

				});
			} catch (JSONException e) {
				e.printStackTrace();
				followBtn.setEnabled(true);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the highlighted dot in line with the visible service page.
		pageControl.setSelected(position);
	}

	@Override
	public void shareBtnOnClick(String shareType) {
		// "sina" and "qq" have their own paths; any other type, such as "wechat_timeline", goes to
		// WeChat with the type passed through.
		if (shareType.equals("sina")) {
			shareToSina();
		} else if (shareType.equals("qq")) {
			shareToQQ();
		} else {
			shareToWeChat(shareType);
		}

	}

	/**
	 * 分享到微信
	 * 
	 * @param shareType
	 *            分享类型
	 */
	private void shareToWeChat(String shareType) {
		SystemSettings systemSettings = ((XApplication) getApplication()).getSystemSettings(this);
		// Without system settings there is no base for the profile URL, so nothing is shared.
		if (systemSettings == null) {
			Util.showShortToast(this, "好像出错了哦！");
		} else {
			// The shared link is the settings' photographer URL followed by "/" and the id.
			String url = systemSettings.getPhotographerUrl() + "/" + photographerId;
			String shareContent = "我在@约拍 上发现了这个摄影师，照片拍的还不错，如果想拍照片可以找他！";
			User user = ((XApplication) getApplication()).getCurrentUser();
			// When the viewer shares their own profile, the text is written in the first person.
			if (user != null && user.getId().equals(photographerId)) {
				shareContent = "这是我在@约拍 上的个人空间，里面有我的作品和服务内容，想找我拍照可以直接约我！";
			}
			Util.showXgtLog("share to weixin...");
			WXMediaMessage msg = new WXMediaMessage();
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			msg.mediaObject = webpage;
			msg.title = "约拍";
			msg.description = shareContent;

			ImageLoader imageLoader = ImageLoader.getInstance();
			// The avatar is loaded synchronously on the calling thread to build the thumbnail
			// before the request is sent. A device refuses the UI thread the network, so an avatar
			// not yet cached loads as null; the launcher icon is then the thumbnail.
			Bitmap thumb = imageLoader.loadImageSync(photographer.getAvatar());
			if (thumb == null) thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG quality 25 keeps the thumbnail bytes small.
			thumb.compress(Bitmap.CompressFormat.JPEG, 25, baos);// 压缩质量为25
			byte[] imageData = baos.toByteArray();// 转换成字节数组
			msg.thumbData = imageData;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// 微信朋友圈1， 微信好友0
			req.scene = shareType.equals("wechat_timeline") ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;
			// For the timeline, the share text is used as the title too.
			if (shareType.equals("wechat_timeline")) {
				msg.title = shareContent;
			}

			req.message = msg;
			// The outcome comes back through onResp once the WeChat app returns to this activity.
			weixin.sendReq(req);

		}

	}

	/**
	 * 初始化
	 */
	private void initShare() {
		weixin = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// Handling the launching intent lets this activity receive onReq/onResp; onNewIntent does
		// the same for later intents.
		weixin.handleIntent(getIntent(), this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// With the flag set, a login success reported by LoginModel is treated as Weibo
		// authorization for sharing.
		loginModel.setIsOauth(true);
	}

	/**
	 * 分享摄影师（QQ）
	 */
	private void shareToQQ() {
		SystemSettings systemSettings = ((XApplication) getApplication()).getSystemSettings(this);
		if (systemSettings == null) {
			Util.showShortToast(this, "好像出错了哦！");
		} else {
			String url = systemSettings.getPhotographerUrl() + "/" + photographerId;
			String shareContent = "我在@约拍 上发现了这个摄影师，照片拍的还不错，如果想拍照片可以找他！";
			User user = ((XApplication) getApplication()).getCurrentUser();
			if (user != null && user.getId().equals(photographerId)) {
				shareContent = "这是我在@约拍 上的个人空间，里面有我的作品和服务内容，想找我拍照可以直接约我！";
			}

			// The QQ share uses the avatar URL directly as its image. The result only reaches
			// BaseUiListener, which logs it.
			Bundle params = new Bundle();
			params.putString("title", "约拍");
			params.putString("imageUrl", photographer.getAvatar());
			params.putString("targetUrl", url);
			params.putString("summary", shareContent);
			params.putString("site", "约拍YOUR_QQ_APP_ID");
			mTencent.shareToQQ(this, params, new BaseUiListener());
		}

	}

	/**
	 * 分享到新浪微博
	 */
	private void shareToSina() {
		// Without Weibo authorization, a login is started instead; loginOnSuccess calls this
		// method again once it succeeds.
		if (!Util.isSinaLogin(this)) {
			Util.showShortToast(getApplicationContext(), "需要先授权，才能发送微博!");
			loginModel.setIsOauth(true);
			loginModel.onClickWeiboLogin();
		} else {
			SystemSettings systemSettings = ((XApplication) getApplication()).getSystemSettings(this);
			if (systemSettings == null) {
				Util.showShortToast(this, "好像出错了哦！");
			} else {
				String url = systemSettings.getPhotographerUrl() + "/" + photographerId;
				// The profile URL is appended to the status text, since this upload carries only
				// text and a picture.
				String shareContent = "我在@约拍 上发现了这个摄影师，照片拍的还不错，如果想拍照片可以找他！-" + url;
				User user = ((XApplication) getApplication()).getCurrentUser();
				if (user != null && user.getId().equals(photographerId)) {
					shareContent = "这是我在@约拍 上的个人空间，里面有我的作品和服务内容，想找我拍照可以直接约我！-" + url;
				}

				// The dialog stays up until one of the three handlers below closes it.
				dialog.show();
				String postUrl = "https://upload.api.weibo.com/2/statuses/upload.json";
				String token = Util.readWeiboAccessToken(this).getToken();
				ImageLoader imageLoader = ImageLoader.getInstance();

				// As for WeChat, an avatar that cannot be loaded gives way to the launcher icon.
				Bitmap pic = imageLoader.loadImageSync(photographer.getAvatar());

				RequestParams reqParams = new RequestParams();
				reqParams.put("access_token", token);
				reqParams.put("status", shareContent);
				reqParams.put("pic",
						FileUtil.bitmapCovertToInputStream(pic != null ? pic : BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)));

				XHttpClient.postThird(postUrl, reqParams, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						dialog.dismiss();
						// A reply holding "created_at" is taken as a posted status; any other JSON
						// counts as a failure.
						if (response.opt("created_at") != null) {
							Util.showShortToast(getApplicationContext(), "分享成功！");
						} else {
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

	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Maps the WeChat result code to a toast: success, user cancel, and every other code as a
		// failure.
		String result = "分享失败！";

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "分享成功！";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "您取消了分享";
			break;
		default:
			result = "分享失败！";
			break;
		}

		Util.showShortToast(getApplicationContext(), result);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent, which is then passed to the
		// WeChat API.
		setIntent(intent);
		weixin.handleIntent(intent, this);
	}

	/**
	 * 监听qq分享事件
	 * 
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onError(UiError e) {
			Util.showXgtLog("onError:" + "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:"
					+ e.errorDetail);
		}

		@Override
		public void onCancel() {
			Util.showXgtLog("on cancel");
		}

		@Override
		public void onComplete(Object response) {
			Util.showXgtLog("Share QQ: " + response.toString());

		}
	}

	@Override
	public void loginOnSuccess() {
		// Acts only while the OAuth flag is set. shareToSina runs before the flag is cleared, so
		// later logins do not trigger another share.
		if (loginModel.isOuath()) {
			Util.showShortToast(this, "授权成功！");
			shareToSina();// 授权成功后分享图片
			loginModel.setIsOauth(false);
		}
	}

	@Override
	public void loginonFailure(JSONObject errorJson) {
		// A failed authorization clears the flag, so a later ordinary login is not taken as share
		// authorization.
		if (loginModel.isOuath()) {
			loginModel.setIsOauth(false);
			Util.showShortToast(this, "授权失败！");
		}
	}

	@Override
	public void loginOUtSuccess() {
	}

}
