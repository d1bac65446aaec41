/*
 * Shows one photo-service order fetched by the order_id extra and lets the buyer act on it: call
 * or message the seller, open the item or seller page, cancel the order, or change its service
 * date. onCreate builds the views and a date picker, then getOrder posts a get_order request,
 * stores the reply in order and calls update to fill the screen. cancleOrder and modifyOrderDate
 * post close_order and modify_order for the loaded order, so they need order to be set first. All
 * three requests share the inherited loading dialog, and each response, failure or JSON error path
 * dismisses it.
 */
package cn.telvador.yuepai.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.XOrder;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

	private Button photographerBtn, dateBtn, cancleBtn, itemDetailBtn;
	
	private TextView orderStateTextV, dateTextV, sellerNameTextV, sellerLocationTextV, sellerFollowingsTextV, itemTitleTextV, 
	itemPriceTextV, itemPriceUnitTextV, numBookTextV, totalPriceTextV;
	
	private ImageView sellerAvatarImageV, simpleImageV;

	/**
	 * Built once in onCreate; the date the buyer picks reaches the server through
	 * mOnDateSetListener and modifyOrderDate.
	 */
	private DatePickerDialog dateDialog;
	
	/**
	 * Stays null until a get_order reply without an error arrives; onClick checks for null so that
	 * only the back button acts before then.
	 */
	private XOrder order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		initNav();
		init();
		Calendar cal = Calendar.getInstance();
		// The picker starts at the current date, not at the order's service date.
		dateDialog = new DatePickerDialog(this, mOnDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// Must exist before getOrder runs, because getOrder shows it at once.
		dialog = Util.createLoadingDialog(this, "请稍候...");
		// With no order_id extra no request is sent, order stays null and the screen keeps its
		// layout defaults.
		String orderId = getIntent().getStringExtra("order_id");
		// 获取订单详情
		if (orderId != null)
			getOrder(orderId);
	}
	
	private void init() {
		orderStateTextV = (TextView)findViewById(R.id.order_state_textV);
		dateTextV = (TextView)findViewById(R.id.order_date_textview);
		sellerAvatarImageV = (ImageView)findViewById(R.id.order_seller_avatar_imageV);
		sellerAvatarImageV.setOnClickListener(this);
		sellerNameTextV = (TextView)findViewById(R.id.order_seller_name_textV);
		sellerLocationTextV = (TextView)findViewById(R.id.photographer_location_textV);
		sellerFollowingsTextV = (TextView)findViewById(R.id.photographer_follow_textV);
		photographerBtn = (Button)findViewById(R.id.order_call_ph_btn);
		photographerBtn.setOnClickListener(this);
		simpleImageV = (ImageView)findViewById(R.id.item_simple_imageV);
		itemTitleTextV = (TextView)findViewById(R.id.item_title_textV);
		itemPriceTextV = (TextView)findViewById(R.id.item_price_textV);
		itemPriceUnitTextV = (TextView)findViewById(R.id.item_price_unit_textV);
		numBookTextV = (TextView)findViewById(R.id.item_num_book_textV);
		totalPriceTextV = (TextView)findViewById(R.id.item_book_total_price_textV);
		dateBtn = (Button)findViewById(R.id.item_book_date_btn);
		dateBtn.setOnClickListener(this);
		cancleBtn = (Button)findViewById(R.id.cancle_order_btn);
		cancleBtn.setOnClickListener(this);
		itemDetailBtn = (Button)findViewById(R.id.order_item_detatil_btn);
		itemDetailBtn.setOnClickListener(this);
	}

	@Override
	protected void initNav() {
		super.initNav();
		// This title lasts only until update replaces it with the order number.
		textView.setText("预约摄影服务");
		leftBtn.setOnClickListener(this);
	}

	/**
	 * The date picker opens only while the order is waiting for the seller to shoot, for the buyer
	 * to pay, or for the seller to confirm. Until the order has loaded only the back button acts.
	 */
	@Override
	public void onClick(View v) {
		if (v == leftBtn)
			Util.finishActivityWithAnmationType(this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		else if (order == null)
			return;
		else if (v == photographerBtn) {
			// The number is read when the button is clicked and captured as final so the listener
			// below can use it.
			final String tel = order.getSeller().getTelephone();
			AlertDialog dialog = new AlertDialog.Builder(this)
										.setTitle("咨询")
										.setCancelable(true)
										.setMessage("您可以给TA打电话或者发私信")
										.setPositiveButton("电话", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// With an empty number nothing happens and the
												// dialog stays open.
												if (tel.length() > 0) {
													startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
													// 隐藏对话框
													dialog.dismiss();
												}
											}
										})
										.setNegativeButton("私信", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												sendPrivateMsg();
												// 隐藏对话框
												dialog.dismiss();
											}
										})
										.create();
			dialog.show();
		} else if (v == cancleBtn) {
			showCancleOrderDlg();
		} else if (v == itemDetailBtn) {
			Intent intent = new Intent(this, ItemDetailActivity.class);
			// The item goes in as an extra, so its class must be Serializable or Parcelable for
			// putExtra to accept it.
			intent.putExtra("item", order.getItem());
			Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == sellerAvatarImageV) {
			Intent intent = new Intent(this, PhotographerActivity.class);
			intent.putExtra("id", order.getSeller().getId());
			Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == dateBtn) {
			// 买家可以更改时间
			if (order.getTradeState().equals("WAIT_SELLER_SERVICE_GOODS") 
					|| order.getTradeState().equals("WAIT_BUYER_PAY")
					|| order.getTradeState().equals("WAIT_SELLER_CONFIRM_ORDER"))
				dateDialog.show();
		}
	}
	
	private void sendPrivateMsg() {
		Intent intent = new Intent(this, PrivateMsgActivity.class);
		intent.putExtra("name", order.getSeller().getNickname());
		intent.putExtra("photographer_id", order.getSeller().getId());
		Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
	}
	
	private void showCancleOrderDlg() {
		AlertDialog dlg = new AlertDialog.Builder(this)
								.setTitle("提示")
								.setMessage("亲，确定要取消订单吗？")
								.setCancelable(true)
								.setNegativeButton("否", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dlg, int which) {
										dlg.dismiss();
									}
								})
								.setPositiveButton("取消", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dlg, int which) {
										// The confirm dialog closes before the request starts; the
										// loading dialog then covers the wait.
										dlg.dismiss();

										cancleOrder();
									}
								})
								.create();
		dlg.show();
	}
	
	private void cancleOrder() {
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
		} else {
			dialog.show();
			// 获取access token
			SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_APPEND);
			String accessToken = sp.getString("access_token", "anonymous");
			// Keys and values are paired by index when JsonUtil builds the JSON request body.
			String[] keys = {"cmd", "caccess_token", "order_id"};
			Object[] values = {"close_order", accessToken, order.getOrderId()};
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						dialog.dismiss();
						// Any non-empty error string counts as failure; optInt gives 0 when
						// error_code is absent.
						if (!response.optString("error").equals("")) {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), error_code);
						}
						else {
							// A missing result field reads as false, so only an explicit true
							// counts as a successful cancel.
							if (response.optBoolean("result", false)) {
								Util.showShortToast(OrderDetailActivity.this, "取消订单成功！");
								// Only the screen is updated; the order field keeps its old trade
								// state and nothing is fetched again.
								orderStateTextV.setText("订单状态：订单已经由客户取消");
								cancleBtn.setVisibility(View.INVISIBLE);
							} else
								Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
						}
						super.onSuccess(statusCode, response);
					}
	
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						dialog.dismiss();
						Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
						super.onFailure(e, errorResponse);
					}
				});
			} catch (JSONException e) {
				// Reached only when building the request body fails, in which case no request is
				// sent.
				dialog.dismiss();
				Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
				e.printStackTrace();
			}
		}
	}
	
	private void getOrder(String orderId) {
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
		} else {
			dialog.show();
			// 获取access token
			SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_APPEND);
			String accessToken = sp.getString("access_token", "anonymous");
			String[] keys = {"cmd", "caccess_token", "order_id"};
			Object[] values = {"get_order", accessToken, orderId};
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						dialog.dismiss();
						if (!response.optString("error").equals("")) {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), error_code);
						}
						else {
							// The whole order is replaced from the reply, and update then reads
							// every shown field from it.
							order = new XOrder(response);
							update();
						}
						super.onSuccess(statusCode, response);
					}
	
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						dialog.dismiss();
						Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
						super.onFailure(e, errorResponse);
					}
				});
			} catch (JSONException e) {
				dialog.dismiss();
				Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
				e.printStackTrace();
			}
		}
	}
	
	// 更新订单信息
	private void update() {
		textView.setText("订单号:" + order.getIdStr());
		// 更新订单状态
		String state = "";
		// A closed order is told apart by getClosedBy: buyer, seller, or any other value, which is
		// shown as closed by the system.
		if (order.getTradeState().equals("TRADE_CLOSED")) {
			if (order.getClosedBy().equals("buyer")) {
				state = "订单状态：订单已经由客户取消";
			} else if (order.getClosedBy().equals("seller")) {
				state = "订单状态：订单已经被摄影师取消";
			} else
				state = "订单状态：订单已经被系统自动取消";
		} else if (order.getTradeState().equals("WAIT_SELLER_SERVICE_GOODS")) {
			state = "订单状态：等待摄影师拍摄";
		} else if (order.getTradeState().equals("WAIT_BUYER_CONFIRM_GOODS")) {
			state = "订单状态：摄影师已交片";
		} else if (order.getTradeState().equals("TRADE_FINISHED")) {
			state = "订单状态：服务已完成";
		} else if (order.getTradeState().equals("WAIT_SELLER_SEND_GOODS")) {
			state = "订单状态：拍摄完成，等待摄影师交片";
		} else if (order.getTradeState().equals("WAIT_BUYER_PAY")) {
			state = "订单状态：等待客户支付";
		} else if (order.getTradeState().equals("WAIT_CONFIRM_PAY")) {
			state = "订单状态：等待系统确认付款";
		} else if (order.getTradeState().equals("WAIT_SELLER_CONFIRM_ORDER")) {
			state = "订单状态：等待摄影师确认";
		}
		// A trade state matched by none of the branches above leaves the state text empty.
		orderStateTextV.setText(state);
		// These are the same three states in which onClick opens the date picker. This code only
		// ever shows the button; it is hidden again only after a successful cancel.
		if (order.getTradeState().equals("WAIT_SELLER_SERVICE_GOODS")
				|| order.getTradeState().equals("WAIT_BUYER_PAY")
				|| order.getTradeState().equals("WAIT_SELLER_CONFIRM_ORDER"))
			cancleBtn.setVisibility(View.VISIBLE); // 当订单状态为 等待摄影师拍摄、等待客户付款、等待摄影常确认的时候 买家可以选择取消订单

		// The date text set here is what onDateSet later compares with the picked date.
		dateTextV.setText((order.getServiceDate())); 
		Util.loadImage(order.getItem().getImageUrl(), simpleImageV, true, true, false);
		itemTitleTextV.setText(order.getItem().getTitle());
		itemPriceTextV.setText(order.getItem().getPrice());
		itemPriceUnitTextV.setText("元/" + order.getItem().getPriceUnit());
		numBookTextV.setText("预约订单数：" + order.getQuantity());
		// The price text is parsed as an integer and multiplied by the quantity, e.g. quantity 2
		// with price "150" gives 300.
		totalPriceTextV.setText("总计：" + (order.getQuantity() * Integer.valueOf(order.getItem().getPrice())) + "元");
		Photographer seller = order.getSeller();
		Util.loadAvatarImage(seller.getAvatar(), sellerAvatarImageV, true, true, true);
		sellerNameTextV.setText(seller.getNickname());
		sellerLocationTextV.setText(seller.getCity());
		// Appending an empty string makes the count a String, so setText takes it as text rather
		// than as a resource id, which the int overload would do.
		sellerFollowingsTextV.setText(seller.getNumfollowers() + "");
	}
	
	private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// onDateSet is applied while the picker is on screen; the equal-text check below
			// drops a repeated call.
			if (view.isShown()) {
				// monthOfYear is zero-based, so January (0) is written as 1; month and day are not
				// zero-padded.
				String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				// A date from the server in another format, such as with padding or slashes, never
				// equals this string, so a request is then sent even for the same day.
				if (!dateTextV.getText().toString().equals(date)) {
					dateTextV.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					// 更新日期
					modifyOrderDate();
				}
			}
		}
	};
	
	private void modifyOrderDate() {
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不能用！");
		} else {
			dialog.show();
			SharedPreferences sp = getSharedPreferences("user_info", Context.MODE_APPEND);
			String accessToken = sp.getString("access_token", "anonymous");
			String[] keys = {"cmd", "access_token", "order_id", "service_date"};
			// The date is taken back from the text view, and any slashes in it become dashes
			// before it is sent.
			Object[] values = {"modify_order", accessToken, order.getOrderId(), dateTextV.getText().toString().replace("/", "-")};
			
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// The raw reply is logged before it is checked.
						Util.showXgtLog("modify_order_date: " + response);
						dialog.dismiss();
						if (!response.optString("error").equals("")) {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), error_code);
						}
						else if (response.optBoolean("result", false)) {
							Util.showShortToast(getApplicationContext(), "修改订单日期成功！");
							// On success the activity closes instead of showing the new order.
							Util.finishActivityWithAnmationType(OrderDetailActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
						} else {
							Util.showShortToast(getApplicationContext(), "修改订单日期失败！");
						}
					}

					@Override
					public void onFailure(Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						dialog.dismiss();
						Util.showShortToast(getApplicationContext(), "修改订单日期失败！");
					}
				});
			} catch (JSONException e) {
				// Reached only when building the request body fails; no request goes out and the
				// new date stays shown.
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			}
		}
	}
}
