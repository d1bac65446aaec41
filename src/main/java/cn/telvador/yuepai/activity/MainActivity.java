/*
 * Runs the app's main screen: a side reside menu whose items depend on the cached login state, a
 * fragment area that swaps between the home, item and personal fragments, and share actions for
 * Weibo, QQ and WeChat. onCreate builds the dialogs, login model and menu, shows the home
 * fragment, then starts one GPS fix and the share SDKs, and finally routes any deep link or
 * notification extras in the launch intent to a detail screen. Menu contents are rebuilt by
 * updateMenus whenever an update-menu broadcast arrives, so other screens can refresh it after
 * changing the user. Login screens are started for a result; onActivityResult replays the action
 * that asked for login. The avatar flow chains camera or gallery, then crop, then upload.
 */
package cn.telvador.yuepai.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telvador.yuepai.Constants;
import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.XgtService;
import cn.telvador.yuepai.models.LoginModel;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.models.XMessage;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.ShareMenu;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;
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
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		IWXAPIEventHandler, ShareMenu.ShareBtnListener, LoginModel.LoginListener, LocationListener {

	/**
	 * Login request codes tell onActivityResult which action to resume once LoginActivity returns
	 * RESULT_OK: apply, open "my" page, or tap on the nickname.
	 */
	private static final int MY_LOGIN_CODE = 999;
	private static final int APPLY_LOGIN_CODE = 998;
	private static final int UNDO_LOGIN_CODE = 997;
	/**
	 * Avatar flow codes: gallery pick and camera capture both lead to the crop screen, whose
	 * result comes back under RESET_REQUEST_CODE.
	 */
	private static final int IMAGE_REQUEST_CODE = 299;
	private static final int CAMERA_REQUEST_CODE = 300;
	private static final int RESET_REQUEST_CODE = 301;
	
	private ImageView userImageV;
	private TextView nameTextV;
	private TextView creditTextV;
	private ImageView zoneImageV;

	/**
	 * Its background switches to the "new" selector while the logged-in user has unread messages.
	 */
	private Button menuBtn;

	// resideMenu items
	private ResideMenuItem homeItem;
	/**
	 * Menu items are created lazily by updateMenus and then reused on every rebuild; onClick tells
	 * them apart by reference.
	 */
	private ResideMenuItem myItem;
	private ResideMenuItem shareItem;
	private ResideMenuItem applyItem;
	private ResideMenuItem inviteItem;
	private ResideMenuItem settingsItem;
	private ResideMenuItem exitItem;

	/**
	 * Created in initMenu, which must run before updateMenus, dispatchTouchEvent or changeFragment
	 * touch it.
	 */
	private ResideMenu resideMenu;

	private Button rightBtn;
	private TextView titleTextV;
	private RelativeLayout switchLayout;
	private Button photographerBtn;
	private Button activityBtn;


	/**
	 * Each fragment is created once and reused when the user switches back to it.
	 */
	private HomeFragment homeFragment;
	// flag means is itemfragment or not
	private boolean isItem = false;

	/**
	 * Created on first use by myItemOnClick.
	 */
	private MyFragment myFragment;
	/**
	 * Created on first tap of the activity button; shown while isItem is true.
	 */
	private ItemsFragment activityFragment;
	/**
	 * Registered in onCreate and unregistered in onDestroy; each update-menu broadcast rebuilds
	 * the menu.
	 */
	private UpdateMenuReceiver receiver;
	/**
	 * Loading dialog for login and avatar upload; the other one is shown only while a Weibo post
	 * is in flight.
	 */
	private Dialog dlg;
	private Dialog dialog;

	// location manager
	private LocationManager locationManager;
	/**
	 * The camera writes its capture to this name under FileUtil.cachePath, and the same Uri is
	 * read back for cropping.
	 */
	private static final String IMAGE_FILE_NAME = "avatar.jpg";

	private ShareMenu shareMenu;
	private IWXAPI weixin;

	/**
	 * Its isOuath flag tells the login callbacks whether a result belongs to a Weibo authorization
	 * made for sharing or to an ordinary login.
	 */
	private LoginModel loginModel;

	// QQ utility
	private Tencent mTencent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The activity joins the service's shared list here and leaves it in onDestroy.
		XgtService.allActivity.add(this);

		// set broadcast receiver
		receiver = new UpdateMenuReceiver();
		IntentFilter filter = new IntentFilter(); // intent filtration
		filter.addAction(Constants.XGT_ACTION_UPDATE_MENU);
		registerReceiver(receiver, filter);

		shareMenu = new ShareMenu(this);
		shareMenu.setShareBtnListener(this);
		// main fragment area
		switchLayout = (RelativeLayout) findViewById(R.id.switch_layout);
		photographerBtn = (Button) findViewById(R.id.photograher_btn);
		photographerBtn.setOnClickListener(this);
		activityBtn = (Button) findViewById(R.id.activity_btn);
		activityBtn.setOnClickListener(this);
		titleTextV = (TextView) findViewById(R.id.title_text_view);

		// create dialogs
		dlg = Util.createLoadingDialog(this, "正在登录...");
		dialog = Util.createLoadingDialog(this, "正在分享...");

		loginModel = new LoginModel(this, this);

		initMenu();

		// fragments
		homeFragment = new HomeFragment();
		// The home fragment is the default; setting homeItem selected keeps the menu highlight in
		// step with it.
		changeFragment(homeFragment); // default fragment
		updateMenus();
		resideMenu.setSelectedItem(homeItem);

		// check updates
		if ((((XApplication) getApplication()).hasNewVersion(this))) {
			Util.showNewVersionDlg(this,
					((XApplication) getApplication()).shouldForceUpdate(this));
		}

		initLocationManager();
		initShare();
		// Runs last, so menus, fragments and share SDKs already exist when a deep link or
		// notification opens another screen on top.
		redirect();

	}

	/**
	 * 处理系统通知跳转
	 */
	private void redirect() {
		// Deep links take priority: a non-null data string is matched by prefix, and notification
		// extras are read only when there is none.
		Intent intent = getIntent();
		String dataStr = intent.getDataString();

		if (dataStr != null) {
			Util.showXgtLog("data:" + dataStr);
			if (dataStr.contains("xgtyuepai://item?id=")) {
				Intent i = new Intent(this, ItemDetailActivity.class);
				i.putExtra("item_id", dataStr.subSequence(
						dataStr.indexOf("?id=") + 4, dataStr.length() - 1));
				Util.startActivityWithIntent(this, i,
						Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			} else if (dataStr.contains("xgtyuepai://photographer?id=")) {
				Intent i = new Intent(this, PhotographerActivity.class);
				i.putExtra("id", dataStr.subSequence(
						dataStr.indexOf("?id=") + 4, dataStr.length() - 1));
				Util.startActivityWithIntent(this, i,
						Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			} else if (dataStr.contains("xgtyuepai://review?id=")) {
				Intent i = new Intent(this, ReviewsActivity.class);
				i.putExtra("work_id", dataStr.subSequence(
						dataStr.indexOf("?id=") + 4, dataStr.length() - 1));
				Util.startActivityWithIntent(this, i,
						Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			} else if (dataStr.contains("xgtyuepai://place_order?item_id=")) {
				// "?item_id=" is nine characters long, hence the offset of 9 rather than the 4
				// used for "?id=".
				Intent i = new Intent(this, BookItemActivity.class);
				i.putExtra(
						"item_id",
						dataStr.subSequence(dataStr.indexOf("?item_id=") + 9,
								dataStr.length() - 1));
				Util.startActivityWithIntent(this, i,
						Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		} else {
			// 9999 marks an intent that carries no event code; such intents open nothing.
			int eventCode = intent.getIntExtra("event_code", 9999);
			if (eventCode != 9999) {
				if (eventCode == XMessage.EVENT_CODE_IM_RECEIVED) {

					Util.startIntent(MainActivity.this, MsgActivity.class,
							Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
				} else if (eventCode <= XMessage.EVENT_SYS_NOTIFICATION) {
					Util.startIntent(MainActivity.this,
							SystemMsgActivity.class,
							Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
				} else {
					// The user is read from the application; with none cached (logged out) an order
					// opens the buyer's screen and no unread count is changed.
					User user = ((XApplication)getApplicationContext()).getCurrentUser();
					if (eventCode == XMessage.EVENT_CODE_ADD_REVIEW
							|| eventCode == XMessage.EVENT_CODE_REPLY_REVIEW) {
						Intent rIntent = new Intent(this, ReviewsActivity.class);
						rIntent.putExtra("work_id",
								intent.getStringExtra("work_id"));
						Util.startActivityWithIntent(this, rIntent,
								Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
					}else if(eventCode == XMessage.EVENT_CODE_REG_APPROVED||eventCode == XMessage.EVENT_CODE_REG_APPROVED){
						Intent wIntent = new Intent(this, WebViewActivity.class);
						wIntent.putExtra("url", intent.getStringExtra("url"));
						Util.startActivityWithIntent(this, wIntent,
								Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
					}else if(eventCode == XMessage.EVENT_CODE_JOIN_APP){
						Intent pIntent = new Intent(this, PhotographerActivity.class);
						pIntent.putExtra("id", intent.getStringExtra("user_id"));
						Util.startActivityWithIntent(this, pIntent,
								Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
					}else if(eventCode == XMessage.EVENT_BUYER_MODIFY_ORDER  ||eventCode == XMessage.EVENT_SERVICE_ORDER ||eventCode == XMessage.EVENT_DELIVER_ORDER
							||eventCode == XMessage.EVENT_RECEIVE_ORDER ||eventCode == XMessage.EVENT_PAY_ORDER ||eventCode == XMessage.EVENT_BUYER_CLOSE_ORDER
							||eventCode == XMessage.EVENT_SELLER_CLOSE_ORDER||eventCode == XMessage.EVENT_SELLER_CLOSE_ORDER ||eventCode == XMessage.EVENT_BUYER_PLACE_ORDER){
						
						// Photographers open the seller's order screen and everyone else the
						// buyer's screen; both receive the same order_id extra.
						boolean isPhotographer = user != null && user.getUserType().equals("Photographer");
						Class c = isPhotographer?OrderDetailPhActivity.class:OrderDetailActivity.class;
						Intent oIntent = new Intent(this, c);
						oIntent.putExtra("order_id",intent.getStringExtra("order_id"));
						Util.startActivityWithIntent(this, oIntent,Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
						
					}

					// Opening a notification counts as reading one message, so the cached unread
					// count is lowered.
					if (user != null)
						refreshUnRead(user);
				}
			}
		}
	}

	/*
	 * refresh unread msg
	 */
	private void refreshUnRead(User user) {
		// Lowers the cached unread count by one, e.g. from 3 to 2, then broadcasts so
		// UpdateMenuReceiver rebuilds the menu badge and icon.
		int unReadMsg = user.getNumUnReads() - 1;
		user.setNumUnReads(unReadMsg);
		  Intent intent = new Intent(Constants.XGT_ACTION_UPDATE_MENU);
		  sendBroadcast(intent);
	}

	private void initMenu() {
		// The header views are looked up on the menu's own layout, not on the activity's content
		// view.
		resideMenu = new ResideMenu(this);

		userImageV = (ImageView) resideMenu.findViewById(R.id.user_avatar_image_view);
		userImageV.setOnClickListener(this);
		zoneImageV = (ImageView) resideMenu.findViewById(R.id.photographer_icon);
		nameTextV = (TextView) resideMenu.findViewById(R.id.user_nickname_text_view);
		nameTextV.setOnClickListener(this);
		creditTextV = (TextView) resideMenu.findViewById(R.id.user_credit_text_view);

		// set background
		resideMenu.setBackground(R.drawable.menu_background);
		// Attaching lets the menu wrap the activity's window content so it can slide the screen
		// aside.
		resideMenu.attachToActivity(this);
		resideMenu.setMenuListener(menuListener);

		menuBtn = (Button) findViewById(R.id.left_bar_menu);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during the open or close animation are ignored, so a quick double tap can't
				// reverse the menu midway.
				if (!resideMenu.isAnimationing()) {
					if (resideMenu.isOpened()) {
						resideMenu.closeMenu();
					} else {
						resideMenu.openMenu();
					}
				}
			}
		});

		rightBtn = (Button) findViewById(R.id.right_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.nav_search_btn_selector));
		rightBtn.setOnClickListener(this);

	}

	/**
	 * Rebuilds the menu from scratch: all items are removed, then re-added in a fixed order (home,
	 * my, apply or invite, share, settings, exit). Both the login flag and a cached user are
	 * needed to be treated as logged in.
	 */
	public void updateMenus() {

		resideMenu.removeMenuItems();

		boolean islogin = Util.isLogin(this);
		User user = ((XApplication) getApplication()).getCurrentUser();
		if (!islogin || user == null) {
			menuBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlebar_menu_selector));
			userImageV.setImageDrawable(getResources().getDrawable(R.drawable.menu_icon_avatar));
			nameTextV.setText("未登录");
			creditTextV.setVisibility(View.INVISIBLE);
			// The zone icon always follows the credit text's visibility, so it shows only for
			// logged-in photographers.
			zoneImageV.setVisibility(creditTextV.getVisibility());
		} else {
			Util.showXgtLog("~!@#$");
			if (user.getNumUnReads() > 0) {
				menuBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlebar_menu_new_selector));
			} else {
				menuBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlebar_menu_selector));
			}

			// refresh user avatar image
			Util.loadAvatarImage(user.getAvatar(), userImageV);
			nameTextV.setText(user.getNickname());
			if (!user.getUserType().equals("Photographer")) {
				creditTextV.setVisibility(View.INVISIBLE);
			} else {
				creditTextV.setVisibility(View.VISIBLE);
				creditTextV.setText("积分：" + user.getScore());
			}

			zoneImageV.setVisibility(creditTextV.getVisibility());
		}

		// create menu items;
		String home = "";
		// Items are only built on the first call; later calls just add the existing instance back.
		if (homeItem == null) {
			home = "首页";
			homeItem = new ResideMenuItem(this, R.drawable.menu_icon_home, home);
			homeItem.setOnClickListener(this);
		}
		resideMenu.addMenuItem(homeItem);

		String my = "";
		if (myItem == null) {
			my = "我的";
			myItem = new ResideMenuItem(this, R.drawable.menu_icon_authenticate, my);
			myItem.setOnClickListener(this);
		}
		// The "my" item's small title shows the unread count, e.g. "(3)", and is hidden at zero or
		// when logged out.
		if(islogin && user != null){
			
			if(user.getNumUnReads() > 0){
				myItem.setSmallTitle("("+user.getNumUnReads()+")");
				myItem.setSmallTitleVisibility(View.VISIBLE);
			}else{
				myItem.setSmallTitleVisibility(View.INVISIBLE);
			}
		}else{
			myItem.setSmallTitleVisibility(View.INVISIBLE);
		}
		
		resideMenu.addMenuItem(myItem);

		// Logged-out users see the apply item with its plain title; setTitle resets any state
		// suffix left from an earlier login.
		if (!islogin || user == null) {

			String apply = "申请为认证摄影师";

			if (applyItem == null) {
				applyItem = new ResideMenuItem(this,
						R.drawable.menu_icon_invite, apply);
				applyItem.setOnClickListener(this);
			} else {
				applyItem.setTitle(apply);
			}
			resideMenu.addMenuItem(applyItem);

		} else {
			// Only a certified photographer gets the invite item; every other logged-in user gets
			// the apply item, titled by the account state.
			if (user.getUserType().equals("Photographer")
					&& user.getState().equals("Certified")) {
				if (inviteItem == null) {
					String invite = "邀请摄影师朋友加入";
					inviteItem = new ResideMenuItem(this,
							R.drawable.menu_icon_invite, invite);
					inviteItem.setOnClickListener(this);
				}
				resideMenu.addMenuItem(inviteItem);
			} else {
				String apply = "申请为认证摄影师";
				if (user.getState().equals("Unapproved")) {
					apply = "申请为认证摄影师(审核中)";
				} else if (user.getState().equals("Rejected")) {
					apply = "申请为认证摄影师(未通过)";
				} else if (user.getState().equals("Uncertified")) {
					apply = "申请为认证摄影师(未认证)";
				}

				if (applyItem == null) {
					applyItem = new ResideMenuItem(this,
							R.drawable.menu_icon_invite, apply);
					applyItem.setOnClickListener(this);
				} else {
					applyItem.setTitle(apply);
				}
				resideMenu.addMenuItem(applyItem);
			}
		}

		if (shareItem == null) {
			String share = "分享约拍给好友";
			shareItem = new ResideMenuItem(this, R.drawable.menu_icon_share,
					share);
			shareItem.setOnClickListener(this);
		}
		resideMenu.addMenuItem(shareItem);

		if (settingsItem == null) {
			String settings = "设置";
			settingsItem = new ResideMenuItem(this,
					R.drawable.menu_icon_setting, settings);
			settingsItem.setOnClickListener(this);
		}
		resideMenu.addMenuItem(settingsItem);

		// The exit item depends on the login flag alone, not on a cached user.
		if (islogin) {

			if (exitItem == null) {
				String exit = "退出登录";
				exitItem = new ResideMenuItem(this, R.drawable.menu_icon_quit,
						exit);
				exitItem.setOnClickListener(this);
			}
			resideMenu.addMenuItem(exitItem);
		}

		// When the menu is already open, the new items are laid out in place so the change is
		// visible at once.
		if (resideMenu.isOpened()) {
			resideMenu.showOpenMenuRelative();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the menu is open or animating it takes every touch; otherwise it may intercept a
		// swipe first, and the normal window dispatch runs only when it doesn't.
		return resideMenu.isOpened() || resideMenu.isAnimationing()
				? resideMenu.dispatchTouchEvent(ev) : resideMenu.onInterceptTouchEvent(ev) 
						|| super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// The receiver, location updates and registry entry made in onCreate are released here so
		// the activity is not kept alive by them.
		XgtService.allActivity.remove(this);
		unregisterReceiver(receiver);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Views are matched by reference; the reside menu items and the header views share this
		// one listener.
		if (view == homeItem) {

			if (homeFragment == null)
				homeFragment = new HomeFragment();
			titleTextV.setText("约拍");
			titleTextV.setVisibility(View.INVISIBLE);
			switchLayout.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
			resideMenu.setSelectedItem(homeItem);
			photographerBtn.setTextColor(getResources().getColor(
					R.color.nav_btn_textcolor));
			activityBtn.setTextColor(getResources().getColor(
					R.color.home_user_des_color));
			isItem = false;
			changeFragment(homeFragment);

		} else if (view == myItem) {
			myItemOnClick();
		} else if (view == inviteItem) {
			Util.startIntent(this, InviteActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN);
		} else if (view == applyItem) {
			applyPhotographer();
		} else if (view == userImageV) {
			Util.showXgtLog("....avatar....");
			// Changing the avatar is offered only to logged-in users; a logged-out tap does
			// nothing.
			if (Util.isLogin(this)) {
				// check login
				showPhotoMenu();
			}
		} else if (view == nameTextV) {
			nameTextVOnClick();
		} else if (view == settingsItem) {
			Util.startIntent(this, SettingsActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN);
		} else if (view == exitItem) {
			showExitDlg();
		} else if (view == rightBtn) {
			// Search is told whether the item list or the photographer list is showing, through
			// the isItem flag.
			rightBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.nav_search_btn_selector));
			Intent sIntent = new Intent(this, SearchActivity.class);
			sIntent.putExtra("isItem", isItem);
			Util.startActivityWithIntent(this, sIntent,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN);
		} else if (view == photographerBtn) {
			isItem = false;
			if (homeFragment == null)
				homeFragment = new HomeFragment();
			titleTextV.setText("约拍");
			titleTextV.setVisibility(View.INVISIBLE);
			switchLayout.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText("");
			rightBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.nav_search_btn_selector));
			photographerBtn.setTextColor(getResources().getColor(
					R.color.nav_btn_textcolor));
			activityBtn.setTextColor(getResources().getColor(
					R.color.home_user_des_color));
			// Switching to photographers slides the fragment in from the left and to items from
			// the right, matching the two buttons' order.
			changeFragment(homeFragment, false);
		} else if (view == activityBtn) {
			isItem = true;
			if (activityFragment == null) {
				activityFragment = new ItemsFragment();
			}

			titleTextV.setText("约拍");
			titleTextV.setVisibility(View.INVISIBLE);
			switchLayout.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText("");
			rightBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.nav_search_btn_selector));
			resideMenu.setSelectedItem(homeItem);
			photographerBtn.setTextColor(getResources().getColor(
					R.color.home_user_des_color));
			activityBtn.setTextColor(getResources().getColor(
					R.color.nav_btn_textcolor));
			changeFragment(activityFragment, true);
		} else if (view == shareItem) {
			shareMenu.showAtLocation(resideMenu, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * A logged-in photographer opens their own profile page; other logged-in users get nothing,
	 * and a logged-out tap asks for login and comes back here on success.
	 */
	private void nameTextVOnClick() {
		User user = ((XApplication) getApplication()).getCurrentUser();
		if (Util.isLogin(this)) {
			// check login
			if (user.getUserType().equals("Photographer")) {
				Intent intent = new Intent(this, PhotographerActivity.class);
				intent.putExtra("id", user.getId());
				Util.startActivityWithIntent(this, intent,
						Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		} else {
			Util.startIntentForResult(this, LoginActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					UNDO_LOGIN_CODE);
		}
	}

	/**
	 * Opens the personal page only after login; otherwise LoginActivity is started and
	 * onActivityResult calls this again under MY_LOGIN_CODE.
	 */
	private void myItemOnClick() {
		if (Util.isLogin(this)) {
			isItem = false;
			if (myFragment == null)
				myFragment = new MyFragment();
			titleTextV.setText("我的");
			titleTextV.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.INVISIBLE);
			switchLayout.setVisibility(View.INVISIBLE);
			resideMenu.setSelectedItem(myItem);
			changeFragment(myFragment);
		} else {
			Util.startIntentForResult(this, LoginActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, MY_LOGIN_CODE);
		}
	}

	/**
	 * Opens registration unless the user is a photographer whose state is Certified or Unapproved;
	 * logged-out users are first sent to login and resumed under APPLY_LOGIN_CODE.
	 */
	private void applyPhotographer() {
		User user = ((XApplication) getApplication()).getCurrentUser();
		if (!Util.isLogin(this) || user == null) {
			Util.startIntentForResult(this, LoginActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					APPLY_LOGIN_CODE);
		} else {
			if (!user.getUserType().equals("Photographer")
					|| (!user.getState().equals("Certified") && !user.getState()
							.equals("Unapproved"))) {
				Util.startIntent(this, RegisterActivity.class,
						Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		}
	}

	/**
	 * Both callbacks are empty; the listener is only set so the menu has one.
	 */
	private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
		@Override
		public void openMenu() {
		}

		@Override
		public void closeMenu() {
		}
	};

	private void showExitDlg() {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle("温馨提示").setMessage("亲，您确定要退出吗？")
				.setCancelable(true)
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
						exit();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				}).create();

		dlg.show();
	}

	/**
	 * Logout clears the login model, the stored "user_info" preferences, the application's cached
	 * user and the bind flag, then returns to the home fragment and rebuilds the menu for the
	 * logged-out state.
	 */
	private void exit() {
		loginModel.loginOut();
		SharedPreferences pref = getSharedPreferences("user_info",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
		((XApplication) getApplicationContext()).setUser(null);
		Util.setBind(this, false);
		if (homeFragment == null) {
			homeFragment = new HomeFragment();
		}

		titleTextV.setVisibility(View.INVISIBLE);
		switchLayout.setVisibility(View.VISIBLE);
		resideMenu.closeMenu();
		resideMenu.setSelectedItem(homeItem);
		changeFragment(homeFragment);
		updateMenus();
		Util.showShortToast(MainActivity.this, "退出成功！");
	}

	private void changeFragment(Fragment targetFragment) {
		// The ignored-view list is cleared before each swap, so views registered by the outgoing
		// fragment don't stay exempt from menu swipes.
		resideMenu.clearIgnoredViewList();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_fragment, targetFragment, "fragment")
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}

	/**
	 * fromLeft chooses the animation pair: true slides the new fragment in from the right and the
	 * old one out to the left, false the reverse.
	 */
	private void changeFragment(Fragment targetFragment, boolean fromLeft) {
		resideMenu.clearIgnoredViewList();
		if (fromLeft) {
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.base_slide_right_in,
							R.anim.base_slide_left_out)
					.replace(R.id.main_fragment, targetFragment, "fragment")
					.commit();
		} else {
			getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.base_slide_left_in,
							R.anim.base_slide_right_out)
					.replace(R.id.main_fragment, targetFragment, "fragment")
					.commit();
		}
	}

	public ResideMenu getResideMenu() {
		return resideMenu;
	}

	public class UpdateMenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateMenus();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys handled here return true so the system doesn't act on them too.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the share popup first, then the open menu, and only then goes to the
			// double-tap-to-exit check.
			if (shareMenu.isShowing()) {
				shareMenu.dismiss();
			} else if (resideMenu.isOpened()) {
				resideMenu.closeMenu();
			} else {
				XgtService.doubleTapToExit(this);
			}
			
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (resideMenu.isOpened()) {
				resideMenu.closeMenu();
			} else {
				resideMenu.openMenu();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void loginOnSuccess() {
		dlg.dismiss();
		if (loginModel.isOuath()) {
			Util.showShortToast(this, "授权成功！");
			shareToSina();

			loginModel.setIsOauth(false);

		} else {
			Util.showShortToast(this, "登录成功！");
			updateMenus();

			// First-time users are sent to complete their profile, with the menu closed first so
			// it doesn't stay open behind it.
			if (((XApplication) getApplication()).getCurrentUser().isFirstLogin()) {

				// if first login, go completion activity
				resideMenu.closeMenu();
				Util.startIntent(this, FirstLoginActivity.class,
						Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}

		}

	}

	@Override
	public void loginonFailure(JSONObject jObject) {
		dlg.dismiss();
		if (loginModel.isOuath()) {
			loginModel.setIsOauth(false);
			Util.showShortToast(this, "授权失败！");
		} else {
			if (jObject != null) {
				// Server errors carry the user message in "message"; error and error_code are only
				// logged.
				String errorMsg = jObject.optString("message", "");
				String errorDev = jObject.optString("error", "");
				String errorCode = jObject.optString("error_code", "");

				Util.showXgtLog("errorCode: " + errorCode + " " + errorDev);

				Util.showShortToast(MainActivity.this, "登录失败！" + errorMsg);
			} else {
				Util.showShortToast(MainActivity.this, "登录失败！");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Util.showXgtLog("requestCode:" + requestCode + "result: " + resultCode);

		// Cancelled or failed results are dropped, so an aborted login, pick or crop leaves
		// everything unchanged.
		if (resultCode == RESULT_OK) {

			// in this case result code is not Result_CANCLE
			switch (requestCode) {
			case APPLY_LOGIN_CODE:
				applyPhotographer();
				break;
			case MY_LOGIN_CODE:
				myItemOnClick();
				break;
			case UNDO_LOGIN_CODE:
				nameTextVOnClick();
				// The QQ SDK also gets this result, as login can go through QQ.
				loginModel.getTencent().onActivityResult(requestCode,
						resultCode, data);
				break;

			case IMAGE_REQUEST_CODE:
				if (data != null)
					resizeImage(data.getData());
				break;

			case CAMERA_REQUEST_CODE:
				// The camera result carries no data; the image is read from the file Uri given to
				// the camera as output.
				resizeImage(getImageUri());
				break;

			case RESET_REQUEST_CODE:
				// The crop screen returns the bitmap under the "data" extra because resizeImage
				// asks for return-data.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					// Wide bitmaps are scaled to 640 px wide keeping the ratio, e.g. 1280x960
					// becomes 640x480.
					if (photo.getWidth() > 640) {
						photo = Util.zoomImg(photo, 640,
								photo.getHeight() * 640 / photo.getWidth());
					}

					userImageV.setImageBitmap(photo);
					uploadAvatar(photo);
				} else {
					Util.showShortToast(MainActivity.this, "好像出错了哦！");
				}
				break;

			default:
				// sina call back,qq auth callback
				if (requestCode == 32973) {
					if (loginModel.getSsoHandler() != null) {
						loginModel.getSsoHandler().authorizeCallBack(
								requestCode, resultCode, data);
					} else {
						Util.showXgtLog("null ...... ");
					}
				} else {
					loginModel.getTencent().onActivityResult(requestCode,
							resultCode, data);
				}
				break;
			}
		}
	}

	/*
	 * get photo
	 */
	private void showPhotoMenu() {
		// Builds a dialog with camera, gallery and cancel choices, then widens its window to three
		// quarters of the device width after show().
		View menuV = View.inflate(this, R.layout.select_photo_menu, null);
		final Dialog menuDialog = new Dialog(this);
		menuDialog.setContentView(menuV);
		menuDialog.setTitle("设置头像");
		menuDialog.show();
		WindowManager.LayoutParams lp = menuDialog.getWindow().getAttributes(); // dialog window attributes
		lp.width = Util.getDeviceWidth(this) * 3 / 4; // set width
		menuDialog.getWindow().setAttributes(lp);

		menuV.findViewById(R.id.select_photo_camera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// call camera
						menuDialog.dismiss();
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the full image to the cache file instead of returning
						// a thumbnail.
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								getImageUri());
						cameraIntent.putExtra(
								MediaStore.EXTRA_VIDEO_QUALITY, 0);
						startActivityForResult(cameraIntent,
								CAMERA_REQUEST_CODE);
					}
				});

		menuV.findViewById(R.id.select_photo_lib).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// call photo lib
						menuDialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");

						startActivityForResult(intent, IMAGE_REQUEST_CODE);
					}
				});

		menuV.findViewById(R.id.select_photo_cancle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menuDialog.dismiss();
					}
				});
	}

	/**
	 * Starts the system crop screen at a 1:1 aspect and 240x240 output, returning the bitmap
	 * inline; the result comes back as RESET_REQUEST_CODE.
	 */
	public void resizeImage(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // width
		intent.putExtra("aspectY", 1); // height
		intent.putExtra("outputX", 240); // 输出 图片大小
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESET_REQUEST_CODE);
	}

	/**
	 * 获取uri地址
	 * 
	 */
	private Uri getImageUri() {

		// Always the same file, so each capture overwrites the previous one.
		return Uri.fromFile(new File(FileUtil.cachePath,
				MainActivity.IMAGE_FILE_NAME));
	}

	/**
	 * Sends the bitmap as Base64 in a modify_user JSON command signed with the stored access token
	 * ("anonymous" when none is stored). Nothing is sent and no dialog is shown when the network
	 * is down.
	 */
	private void uploadAvatar(Bitmap bitmap) {

		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}

		dlg.show();
		SharedPreferences settings = getSharedPreferences("user_info",
				Context.MODE_APPEND);
		String accessToken = settings.getString("access_token", "anonymous");

		String[] keys = { "cmd", "access_token", "avatar_base64" };
		Object[] values = { "modify_user", accessToken,
				FileUtil.bitmapCovertToBase64(bitmap) };

		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);

			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("modify_user: " + response);

					dlg.dismiss();
					// A non-empty "error" field marks a failure even on an HTTP success.
					if (!response.optString("error").equals("")) {
						// ERROR
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(
								MainActivity.this,
								response.optString("message", ""), error_code);

					} else {
						// The reply is parsed as the updated user; without an avatar it is treated
						// as a failure and the cached user is kept.
						User user = new User(response);

						if (user.getAvatar() != null) {
							((XApplication) getApplication()).setUser(user);
							// The avatar URL's cache entries are removed from memory and disc so
							// the new image is fetched instead of the stale copy at the same URL.
							MemoryCacheUtil.removeFromCache(user.getAvatar(),
									ImageLoader.getInstance().getMemoryCache());
							DiscCacheUtil.removeFromCache(user.getAvatar(),
									ImageLoader.getInstance().getDiscCache());

							Util.loadAvatarImage(user.getAvatar(), userImageV);
							Util.showShortToast(getApplicationContext(),
									"修改成功！");
						} else {
							Util.showShortToast(getApplicationContext(),
									"修改失败！");
							// 修改失败
						}
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					dlg.dismiss();
					Util.showShortToast(getApplicationContext(),
							"修改失败！");
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			dlg.dismiss();
			Util.showShortToast(getApplicationContext(), "修改失败！");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics sessions are tied to resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void loginOUtSuccess() {
		
	}

	/**
	 * Asks GPS for updates at least 2000 ms apart with no minimum distance; onLocationChanged
	 * stops them after the first fix.
	 */
	private void initLocationManager() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				2000, 0, this);
	}

	/**
	 * Reverse-geocodes to one address and saves city, latitude and longitude as strings in the
	 * "location_city" preferences; an I/O failure of the geocoder only logs.
	 */
	private void getCity(Location location) {
		// process location
		Geocoder geocoder = new Geocoder(this);
		try {
			List<Address> addresses = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			Util.showXgtLog("locaiton: " + addresses);
			if (addresses != null && addresses.size() > 0 && addresses.get(0).getLocality() != null) {
				// Only an address with a city is saved; the "市" suffix is stripped before saving, so
				// e.g. "北京市" is stored as "北京".
				String city = addresses.get(0).getLocality().replace("市", "");
				SharedPreferences preferences = getSharedPreferences(
						"location_city", Context.MODE_APPEND);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("city", city);
				editor.putString("lat", location.getLatitude() + "");
				editor.putString("lng", location.getLongitude() + "");
				editor.commit();
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		getCity(location);
		// Updates are removed after the first fix, so the city is looked up once per launch.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void shareBtnOnClick(String shareType) {
		if (shareType.equals("sina")) {
			shareToSina();
		} else if (shareType.equals("qq")) {
			shareToQQ();
		} else {
			shareToWeChat(shareType);
		}

	}

	/**
	 * Sends a webpage message with the launcher icon as a JPEG thumbnail at quality 80.
	 * "wechat_timeline" posts to the timeline and any other type to a chat.
	 */
	private void shareToWeChat(String shareType) {

		String shareText = "我正在使用@约拍手机客户端App，这里有好多自由摄影师，可以提供完全个性化的定制拍摄服务，婚纱、旅拍、儿童、宠物拍摄，应有尽有，推荐你也用一下。点击下载：http://www.photo-booking.example/download";

		if (shareText.length() <= 0) {
			Util.showShortToast(this, "分享内容不能为空！");
		} else {
			Util.showXgtLog("share to weixin...");
			WXMediaMessage msg = new WXMediaMessage();
	        WXWebpageObject webObject = new WXWebpageObject();
	        webObject.webpageUrl = "http://www.photo-booking.example/download";
	        msg.mediaObject = webObject;

	        msg.title = "约拍";
	        msg.description = shareText;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
	        msg.thumbData = baos.toByteArray();
			// 构造一个Req
			SendMessageToWX.Req reg = new SendMessageToWX.Req();
			reg.scene = shareType.equals("wechat_timeline")?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			if(shareType.equals("wechat_timeline")){
				// On the timeline the full share text replaces the short title.
				msg.title = shareText;
			}
			reg.message = msg;
			weixin.sendReq(reg);
		}
	}

	/**
	 * Creates the WeChat and QQ handles and passes the launch intent to the WeChat SDK; it also
	 * sets the oauth flag, so the next login result is treated as a Weibo authorization.
	 */
	private void initShare() {
		String APP_ID = "YOUR_WECHAT_APP_ID";
		weixin = WXAPIFactory.createWXAPI(this, APP_ID, true);
		weixin.handleIntent(this.getIntent(), this);
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		
		loginModel.setIsOauth(true);
	}

	@Override
	public void onReq(BaseReq arg0) {

	}

	/**
	 * Reports the WeChat result as a toast: success, user cancel, or a generic failure for every
	 * other error code.
	 */
	@Override
	public void onResp(BaseResp resp) {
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
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The new intent is stored so getIntent reflects it, and WeChat gets it to deliver its
		// response to onResp.
		setIntent(intent);
		weixin.handleIntent(intent, this);

	}

	/**
	 * 到QQ分享
	 */
	private void shareToQQ() {
		String shareText = "我正在使用@约拍手机客户端App，这里有好多自由摄影师，可以提供完全个性化的定制拍摄服务，婚纱、旅拍、儿童、宠物拍摄，应有尽有，推荐你也用一下。点击下载：http://www.photo-booking.example/download";

		Bundle params = new Bundle();
		params.putString("title", "约拍");
		params.putString("targetUrl", "http://www.photo-booking.example/download");
		params.putString("summary", shareText);
		params.putString("site", "约拍YOUR_QQ_APP_ID");
		mTencent.shareToQQ(this, params, new BaseUiListener());
	}

	private class BaseUiListener implements IUiListener {
		@Override
		public void onCancel() {
			Util.showXgtLog("on cancel");
		}

		@Override
		public void onComplete(Object response) {
			Util.showXgtLog("Share QQ: " + response.toString());
		}

		@Override
		public void onError(UiError e) {
			Util.showXgtLog("onError:" + "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);

		}
	}

	/**
	 * 新浪微博分享
	 */
	private void shareToSina() {
		if (!Util.isSinaLogin(this)) {
			// 未授权
			Util.showShortToast(getApplicationContext(), "需要先授权，才能发送微博!");
			loginModel.setIsOauth(true);
			loginModel.onClickWeiboLogin();

		} else {

			String shareText = "我正在使用@约拍手机客户端App，这里有好多自由摄影师，可以提供完全个性化的定制拍摄服务，婚纱、旅拍、儿童、宠物拍摄，应有尽有，推荐你也用一下。点击下载：http://www.photo-booking.example/download";

			dialog.show();
			// Posts the text and launcher icon as a status with image through the Weibo upload
			// API, using the stored token.
			String url = "https://upload.api.weibo.com/2/statuses/upload.json";
			String token = Util.readWeiboAccessToken(this).getToken();

			RequestParams params = new RequestParams();
			params.put("access_token", token);
			params.put("status", shareText);
			params.put("pic", FileUtil.bitmapCovertToInputStream(BitmapFactory
					.decodeResource(getResources(), R.drawable.ic_launcher)));

			XHttpClient.postThird(url, params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					dialog.dismiss();
					// A reply with "created_at" counts as a successful post; anything else is
					// shown as a failure.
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
