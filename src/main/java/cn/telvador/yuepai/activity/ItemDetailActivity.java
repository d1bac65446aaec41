/*
 * Shows one photography service item. It takes a serialized item or a bare item id from the
 * launching intent and posts a get_item request. On success it rebuilds the item from the JSON and
 * fills the image pager and text views in update. When only an id was given the item stays null
 * until that answer arrives, so the share button and the click handler check it first. Booking and
 * private messages need a login; without one they open LoginActivity for a result, and
 * onActivityResult replays the same action once that returns RESULT_OK.
 */
package cn.telvador.yuepai.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.SimpleAdapter;
import cn.telvador.yuepai.models.SimpleInfo;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;
import cn.telvador.yuepai.widget.PageControl;
import cn.telvador.yuepai.widget.ShareMenu;
import cn.telvador.yuepai.widget.ShareMenu.ShareBtnListener;
import cn.telvador.yuepai.wxapi.WXEntryActivity;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailActivity extends BaseActivity implements OnClickListener, OnPageChangeListener, ShareBtnListener {

    private PageControl pageContorl;
    private SimpleAdapter simpleAdapter;
    /**
     * Holds whatever the intent carried until get_item answers, then is replaced by the item built
     * from the response; the click handlers and the share menu read it.
     */
    private XItem item;
    private TextView titleTextView;
    private TextView numPhotoTxtView;
    private TextView numProcessedTxtView;
    private TextView isGivingOriginsTxtView;
    private TextView tagTxtView;
    private TextView dateTxtView;
    private TextView userNameTxtView;
    private ImageView avatarImgView;
    private TextView sellerLocationTextV;
    private TextView sellerFollowingsTextV;
    private TextView priceTxtView;
    private TextView desTextView;
    private TextView detailDesTextView;
    private TextView albumTextV;
    private TextView frameTextV;
    private TextView makeUpTextV;
    private TextView costumeTextV;
    private TextView takenPositionsTextV;
    private Button contactBtn;
    private Button applyBtn;
    /**
     * The key for the get_item request; taken from the item's service id when an item was passed,
     * otherwise from the "item_id" extra, and null when neither is present.
     */
    private String itemId;
    private ShareMenu shareMenu;

    /**
     * Request codes for LoginActivity, telling onActivityResult whether to resume the private
     * message or the booking after login.
     */
    private final static int IM_CODE = 221;
    private final static int APPLY_CODE = 223;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_detail);
        shareMenu = new ShareMenu(this);
        shareMenu.setShareBtnListener(this);
        // A passed item is not displayed directly; update runs only after the fetch, so the item
        // here mainly supplies the id and lets the buttons work early.
        item = (XItem) getIntent().getSerializableExtra("item");
        if (item != null) {
            itemId = item.getServiceId();
        } else {
            itemId = getIntent().getStringExtra("item_id");
        }
        // Built before initData, which shows it, and dismissed on every path out of the request.
        // It uses the inherited dialog field.
        dialog = Util.createLoadingDialog(this, "请稍候...");
        initNav();
        initHeaderView();
        titleTextView = (TextView) findViewById(R.id.item_title_textView);
        numPhotoTxtView = (TextView) findViewById(R.id.item_num_taken_photo_textV);
        numProcessedTxtView = (TextView) findViewById(R.id.item_num_processed_photo_textV);
        isGivingOriginsTxtView = (TextView) findViewById(R.id.item_is_giving_origins_textV);
        tagTxtView = (TextView) findViewById(R.id.item_tags_textView);
        dateTxtView = (TextView) findViewById(R.id.item_service_time_textV);
        userNameTxtView = (TextView) findViewById(R.id.order_seller_name_textV);
        avatarImgView = (ImageView) findViewById(R.id.order_seller_avatar_imageV);
        avatarImgView.setOnClickListener(this);
        sellerLocationTextV = (TextView) findViewById(R.id.photographer_location_textV);
        sellerFollowingsTextV = (TextView) findViewById(R.id.photographer_follow_textV);
        priceTxtView = (TextView) findViewById(R.id.item_price_textV);
        desTextView = (TextView) findViewById(R.id.item_simple_des_textV);
        detailDesTextView = (TextView) findViewById(R.id.item_detail_des_textV);
        albumTextV = (TextView) findViewById(R.id.item_album_textV);
        frameTextV = (TextView) findViewById(R.id.item_frame_textV);
        makeUpTextV = (TextView) findViewById(R.id.item_makeup_textV);
        costumeTextV = (TextView) findViewById(R.id.item_costume_textV);
        takenPositionsTextV = (TextView) findViewById(R.id.item_taken_positions_textV);
        contactBtn = (Button) findViewById(R.id.order_call_ph_btn);
        contactBtn.setOnClickListener(this);
        applyBtn = (Button) findViewById(R.id.item_order_btn);
        applyBtn.setOnClickListener(this);
        // Runs last because its success callback writes into the views and the adapter bound
        // above.
        initData();
    }

    private void initHeaderView() {
        ViewPager bannerPager = (ViewPager) findViewById(R.id.activity_viewpager);
        simpleAdapter = new SimpleAdapter(ItemDetailActivity.this);
        bannerPager.setAdapter(simpleAdapter);
        bannerPager.setOnPageChangeListener(this);
        pageContorl = (PageControl) findViewById(R.id.activity_pagecontrol);
        pageContorl.setIconId(R.drawable.item_gray_point, R.drawable.item_red_point);
    }

    private void initData() {
        // With no id at all, no request is sent and the screen keeps its empty layout.
        if (itemId == null) {
            return;
        }
        dialog.show();
        SharedPreferences sp = getSharedPreferences("user_info", MODE_APPEND);
        // Falls back to "anonymous" when no token is stored, so the request is still sent for
        // users who are not logged in.
        String caccessToken = sp.getString("access_token", "anonymous");
        // Keys and values are paired by index, so both arrays must keep the same order and length.
        String[] keys = new String[] {"cmd", "caccess_token", "item_id"};
        Object[] objs = new Object[] {"get_item", caccessToken, itemId};
        try {
            HttpEntity entity = JsonUtil.jsonToEntity(keys, objs);
            XHttpClient.post(ItemDetailActivity.this, entity, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    dialog.dismiss();
                    String errorMessage = response.optString("error");
                    // An error is signalled by a non-empty "error" field; error_code falls back to
                    // 0 when absent.
                    if (!errorMessage.equals("")) {
                        int error_code = response.optInt("error_code");
                        Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), error_code);
                    } else {
                        // The fetched item replaces any serialized one, so the screen always shows
                        // the server's copy.
                        item = new XItem(response);
                        update();
                    }
                }

                @Override
                public void onFailure(Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(throwable, errorResponse);
                    dialog.dismiss();
                    Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
                }
            });
        } catch (JSONException e) {
            // Reached only when building the request body fails; no request was sent, so the
            // dialog is closed here.
            e.printStackTrace();
            dialog.dismiss();
            Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
        }
    }

    /**
     * Fills every view from item. It runs once per successful fetch and appends to the adapter's
     * list, so the pager's images come only from this call.
     */
    private void update() {
        for (int i = 0; i < item.getSimpleS().size(); i++) {
            SimpleInfo info = item.getSimpleS().get(i);
            simpleAdapter.simpleList.add(info.getImageBaseUrl());
        }
        // The dot count is set from the list size so that the page indicator matches the pager's
        // pages.
        pageContorl.setCount(simpleAdapter.simpleList.size());
        simpleAdapter.notifyDataSetChanged();
        titleTextView.setText(item.getTitle());
        String tags = "";
        int count = item.getStyles().size();
        if (count > 0) {
            // Each style gets a leading space, so styles ["a", "b"] give " a b"; an empty list
            // shows the placeholder text instead.
            for (int i = 0; i < count; i++) {
                tags += (" " + item.getStyles().get(i));
            }
        } else {
            tags = "TA还没有添加服务标签";
        }
        tagTxtView.setText(tags);
        // An empty serviceOn gives the any-date wording. Either way the minimum lead time follows;
        // for example daysPerOrder 3 ends with "至少提前3天预约".
        String str = item.getServiceOn().length() <= 0 ? "任意日期拍摄, 至少提前" : item.getServiceOn() + "拍摄, 至少提前";
        str += (item.getDaysPerOrder() + "天预约");
        desTextView.setText(str);
        dateTxtView.setText(item.getServiceTime());
        // -1 marks an unknown count. Otherwise, for example, 30 taken photos show as ">30张".
        numPhotoTxtView.setText(item.getNumTakenPhotos() == -1 ? "未知" : (">" + item.getNumTakenPhotos() + "张"));
        numProcessedTxtView.setText(item.getNumProcessedPhotos() == -1 ? "未知" : (item.getNumProcessedPhotos() + "张"));
        // A three-way flag: -1 is unknown, 1 is all originals given, and any other value falls to
        // the not-all wording.
        isGivingOriginsTxtView.setText(item.isGivingOriginals() == -1 ? "未知" : (item.isGivingOriginals() == 1 ? "全送" : "不全送"));
        Util.loadAvatarImage(item.getUser().getAvatar(), avatarImgView, true, true, true);
        userNameTxtView.setText(item.getUser().getNickname());
        sellerLocationTextV.setText(item.getUser().getCity());
        sellerFollowingsTextV.setText("" + item.getUser().getNumfollowers());
        // The price is a string, and "-1" means negotiable. Otherwise, for example, "500" with
        // unit "小时" shows "500元/小时".
        priceTxtView.setText(item.getPrice().equals("-1") ? "面议" : (item.getPrice() + "元/" + item.getPriceUnit()));
        detailDesTextView.setText(item.getDescription());
        // The providing flags are three-way: 1 adds the optional extra info after a comma, 0 means
        // not provided, and any other value shows the unknown wording.
        if (item.isProvidingAlbum() == 1) {
            albumTextV.setText("提供相册" + (item.getAlbumInfo().length() > 0 ? "，" + item.getAlbumInfo() : ""));
        } else if (item.isProvidingAlbum() == 0) {
            albumTextV.setText("不提供相册");
        } else {
            albumTextV.setText("是否提供相册：未知");
        }
        if (item.isProvidingFrame() == 1) {
            frameTextV.setText("提供相框" + (item.getFrameInfo().length() > 0 ? "，" + item.getFrameInfo() : ""));
        } else if (item.isProvidingFrame() == 0) {
            frameTextV.setText("不提供相框");
        } else {
            frameTextV.setText("是否提供相框：未知");
        }
        if (item.isProvidingMakeup() == 1) {
            makeUpTextV.setText("提供化妆");
        } else if (item.isProvidingMakeup() == 0) {
            makeUpTextV.setText("不提供化妆");
        } else {
            makeUpTextV.setText("是否提供化妆：未知");
        }
        if (item.isProvidingCostume() == 1) {
            costumeTextV.setText("提供服装" + (item.getCostumeInfo().length() > 0 ? "，" + item.getCostumeInfo() : ""));
        } else if (item.isProvidingCostume() == 0) {
            costumeTextV.setText("不提供服装");
        } else {
            costumeTextV.setText("是否提供服装：未知");
        }
        // One and two positions get their own wording; any other number, including 0 or -1, is
        // printed followed by "机位拍摄".
        if (item.getNumTakenPositons() == 1) {
            takenPositionsTextV.setText("单机位拍摄");
        } else if (item.getNumTakenPositons() == 2){
            takenPositionsTextV.setText("双机位拍摄");
        } else
			takenPositionsTextV.setText(item.getNumTakenPositons() + "机位拍摄");
    }

    @Override
    protected void initNav() {
        super.initNav();
        textView.setText("服务详情");
        // left button
        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击左侧按钮退出Activity
                Util.finishActivityWithAnmationType(ItemDetailActivity.this, ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
            }
        });
        // right button
        rightBtn.setText("分享");
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share menu is anchored to the book button with bottom gravity, so it opens
                // at the bottom of the window. It needs the item, which an id alone brings only
                // once get_item has answered.
                if (item != null) shareMenu.showAtLocation(applyBtn, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the share menu is open, Back only closes it and consumes the event, so the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && shareMenu.isShowing()) {
            shareMenu.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void shareBtnOnClick(String shareType) {
        Intent intent = new Intent(this, WXEntryActivity.class);
        intent.putExtra("item_id", item.getServiceId());
        // Appends "-thumbnail" to the item's image URL before passing it on.
        intent.putExtra("image_url", item.getImageUrl() + "-thumbnail");
        intent.putExtra("isShareItem", true);
        intent.putExtra("share_type", shareType);
        intent.putExtra("name", item.getUser().getNickname());
        Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login, or any other request code, does nothing more than the base handling.
        if (resultCode == RESULT_OK) {
            if (requestCode == IM_CODE) {
                sendPrivateMsg();
            } else if (requestCode == APPLY_CODE) {
                applyActivity();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*! === implement OnClickListener === */
    @Override
    public void onClick(View v) {
        // Opened with an id alone, the item is there only once get_item has answered.
        if (item == null) return;
        // The dialog offers a phone call or a private message. Its local name shadows the
        // inherited dialog field inside this branch.
        if (v == contactBtn) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("咨询").setCancelable(true)
                    .setMessage("您可以给TA打电话或者发私信")
                    .setPositiveButton("电话", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 打电话
                            if (item.getUser().getTelephone().length() > 0) {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getUser().getTelephone()));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton("私信", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 发私信
                            sendPrivateMsg();
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        } else if (v == applyBtn) {
            applyActivity();
        } else if (v == avatarImgView) {
            // 只有从PhotographerActivity跳转回来的才不需要重新跳转
            if (getIntent().getBooleanExtra("isPhotographer", false)) {
                Util.finishActivityWithAnmationType(this, ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
            } else {
                Intent intent = new Intent(this, PhotographerActivity.class);
                intent.putExtra("id", item.getUser().getId());
                Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
            }
        }
    }

    /**
     * Shared by the book button and the post-login replay. A logged-in user whose type equals
     * "Photographer" is refused; anyone else gets the current item passed to BookItemActivity.
     */
    private void applyActivity() {
        if (!Util.isLogin(this)) {
            Util.showShortToast(getApplicationContext(), "预约服务需要登录，请先登录！");
            // Asks for a login with APPLY_CODE so that onActivityResult comes back here once login
            // succeeds.
            Util.startIntentForResult(ItemDetailActivity.this, LoginActivity.class, ActivityFinishAnmationType.ANMATION_BOTTOM_IN, APPLY_CODE);
        } else {
            User user = ((XApplication) getApplication()).getCurrentUser();
            if (user.getUserType().equals("Photographer")) {
                Util.showShortToast(this, "摄影师不能预约服务！");
            } else {
                Intent intent = new Intent(this, BookItemActivity.class);
                intent.putExtra("item", item);
                Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
            }
        }
    }

    /**
     * Shared by the dialog's message button and the post-login replay. It passes the seller's
     * nickname and id, the id under the key "photographer_id".
     */
    private void sendPrivateMsg() {
        if (!Util.isLogin(this)) {
            Util.showShortToast(getApplicationContext(), "发私信需要登录，请先登录！");
            // Uses IM_CODE so that a successful login resumes the private message rather than the
            // booking.
            Util.startIntentForResult(ItemDetailActivity.this, LoginActivity.class, ActivityFinishAnmationType.ANMATION_BOTTOM_IN, IM_CODE);
        } else {
            // 发私信
            Intent intent = new Intent(this, PrivateMsgActivity.class);
            intent.putExtra("name", item.getUser().getNickname());
            intent.putExtra("photographer_id", item.getUser().getId());
            Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
        }
    }

    /*! === implement OnPageChangeListener === */
    @Override
    public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
        // Keeps the highlighted dot in step with the pager's current page index; the other two
        // pager callbacks are left empty.
        pageContorl.setSelected(index);
	}
	

}
