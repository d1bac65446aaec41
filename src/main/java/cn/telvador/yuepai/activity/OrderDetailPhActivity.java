/*
 * Shows one order, loaded from the server by the "order_id" intent extra, and offers the
 * seller-side actions: cancel, mark as shot, deliver and reschedule. onCreate builds the views and
 * loading dialog, then getOrder posts get_order. Its success handler stores the order and calls
 * update, which fills the views and reveals buttons by trade state. onClick ignores everything
 * except back until the order is set. Each action posts a command with the stored token and order
 * id, and on a true result patches the status text and buttons locally instead of reloading. A
 * date chosen in the picker is written into dateTextV, which modifyOrderDate then reads before it
 * closes the screen on success.
 */
package cn.telvador.yuepai.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import cn.telvador.yuepai.models.XOrder;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailPhActivity extends BaseActivity implements View.OnClickListener
{
	private Button cancleBtn;
	private Button doneBtn;
	private Button deliverBtn;
	private Button dateBtn;
	private Button telBtn;
	private Button itemDetailBtn;
	
	private TextView orderStateTextV;
	private TextView contactNameTextV;
	private TextView contactTelTextV;
	private TextView dateTextV;
	private TextView markTextV;
	private ImageView simpleImageV;
	private TextView itemTitleTextV;
	private TextView itemPriceTextV;
	private TextView itemPriceUnitTextV;
	private TextView numBookTextV;
	private TextView totalPriceTextV;
	
	/**
	 * Opened only from onClick in pre-service states; its listener writes the chosen date and
	 * triggers the server update.
	 */
	private DatePickerDialog dateDialog;
	
	/**
	 * Null until get_order succeeds; set only in getOrder's success handler and read by update()
	 * and every action.
	 */
	private XOrder order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_ph);
		initNav();
		init();
		// Must exist before getOrder below, which shows it; dialog, textView and leftBtn are
		// inherited from BaseActivity.
		dialog = Util.createLoadingDialog(this, "请稍候...");
		Calendar cal = Calendar.getInstance();
		// Starts at today's date; mOnDateSetListener is a field initializer, so it is already
		// assigned when it is passed here.
		dateDialog = new DatePickerDialog(this,
							              mOnDateSetListener,cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// Without the extra no request is made and order stays null, so only the back button does
		// anything.
		String orderIdStr = getIntent().getStringExtra("order_id");
		if (orderIdStr != null)
		{
			getOrder(orderIdStr);
		}
	}
	
	private void init() {
		orderStateTextV = (TextView) findViewById(R.id.order_state_textV);
		contactNameTextV = (TextView) findViewById(R.id.item_book_contact_user_name_textV);
		contactTelTextV = (TextView) findViewById(R.id.item_contact_tel_textview);
		dateTextV = (TextView) findViewById(R.id.order_date_textview);
		markTextV = (TextView) findViewById(R.id.order_mark_textV);
		dateBtn = (Button) findViewById(R.id.order_book_date_btn);
		dateBtn.setOnClickListener(this);
		telBtn = (Button) findViewById(R.id.order_tel_btn);
		telBtn.setOnClickListener(this);
		simpleImageV = (ImageView) findViewById(R.id.item_simple_imageV);
		itemTitleTextV = (TextView) findViewById(R.id.item_title_textV);
		itemPriceTextV = (TextView) findViewById(R.id.item_price_textV);
		itemPriceUnitTextV = (TextView) findViewById(R.id.item_price_unit_textV);
		numBookTextV = (TextView) findViewById(R.id.item_num_book_textV);
		totalPriceTextV = (TextView) findViewById(R.id.item_book_total_price_textV);
		cancleBtn=  (Button) findViewById(R.id.cancle_order_btn);
		cancleBtn.setOnClickListener(this);
		doneBtn =  (Button) findViewById(R.id.done_order_btn);
		doneBtn.setOnClickListener(this);
		deliverBtn =  (Button) findViewById(R.id.deliver_order_btn);
		deliverBtn.setOnClickListener(this);
		itemDetailBtn = (Button) findViewById(R.id.order_item_detatil_btn);
		itemDetailBtn.setOnClickListener(this);
	}


	@Override
	protected void initNav()
	{
		super.initNav();
		textView.setText("订单详情");
		leftBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == leftBtn)
		{
			Util.finishActivityWithAnmationType(this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		}
		else if (order == null)
		{
			// The order has not loaded (no id, or the request failed): every other button reads it.
			return;
		}
		else if (v == telBtn)
		{
			String phoneNumberStr = order.getTelephone();
			// An empty number skips the call; ACTION_CALL dials at once rather than opening the
			// dialer, which needs the CALL_PHONE permission.
			if (phoneNumberStr.length() > 0)
			{
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNumberStr));
                startActivity(intent);
			}
		}
		else if (v == cancleBtn) {
			showCancleOrderDlg();
		}
		else if (v == doneBtn) {
			doneOrder();
		}
		else if (v == deliverBtn) {
			deliverOrder();
		}
		else if (v == dateBtn)
		{
			// The date can be changed only while the order awaits shooting, payment or seller
			// confirmation; in any other state the click does nothing.
			if (order.getTradeState().equals("WAIT_SELLER_SERVICE_GOODS")
				|| order.getTradeState().equals("WAIT_BUYER_PAY")
				|| order.getTradeState().equals("WAIT_SELLER_CONFIRM_ORDER"))
			{
				dateDialog.show();
			}
		}
		else if (v == itemDetailBtn)
		{
			Intent intent = new Intent(this, ItemDetailActivity.class);
			// Passes the order's item object as an extra, so ItemDetailActivity gets it without
			// another request.
			intent.putExtra("item", order.getItem());
			Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}
	}
	
	private void getOrder(String orderId) {
		if(!Util.isNetWorkAvailable(this))
		{
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		dialog.show();
		SharedPreferences settings = getSharedPreferences("user_info", MODE_APPEND);
		// Falls back to "anonymous" when no token is stored.
		String accessToken = settings.getString("access_token", "anonymous");
		// keys and values line up by index: cmd get_order, then the token, then the order id.
		String[] keys = {"cmd", "caccess_token", "order_id"};
		Object[] values = {"get_order", accessToken, orderId};
		HttpEntity entity;
		try
		{
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity,
				new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						dialog.dismiss();
						String errorStr = response.optString("error");
						// optString yields an empty string when "error" is absent, so any
						// non-empty value is treated as a server error and reported with its
						// message and error_code (0 if missing).
						if (!errorStr.equals(""))
						{
							int errorCode = response.optInt("error_code");
							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), errorCode);
						}
						else
						{
							// Stores the parsed order before update(), which reads it throughout.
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
		} catch (JSONException e1)
		{
			dialog.dismiss();
			Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			e1.printStackTrace();
		}
	}


	/**
	 * Fills every view from order, so it must run only after order has been set.
	 */
	private void update() {
		textView.setText("订单号:" + order.getIdStr());
		String orderStateStr = "";
		// TRADE_CLOSED is split by closedBy: "buyer" means the customer cancelled, "seller" the
		// photographer, and any other value is shown as a system cancellation.
		if (order.getTradeState().equals("TRADE_CLOSED"))
		{
			if (order.getClosedBy().equals("buyer")) {
				orderStateStr = "订单状态：订单已经由客户取消";
			}
			else if (order.getClosedBy().equals("seller")) {
				orderStateStr = "订单状态：订单已经被摄影师取消";
			}
			else
			{
				orderStateStr = "订单状态：订单已经被系统自动取消";
			}
		}
		else if(order.getTradeState().equals("WAIT_SELLER_SERVICE_GOODS"))
		{
			orderStateStr = "订单状态：等待摄影师拍摄";
		}
		else if (order.getTradeState().equals("WAIT_BUYER_CONFIRM_GOODS"))
		{
			orderStateStr = "订单状态：摄影师已交片";
		}
		else if (order.getTradeState().equals("TRADE_FINISHED"))
		{
			orderStateStr = "订单状态：服务已完成";
		}
		else if (order.getTradeState().equals("WAIT_SELLER_SEND_GOODS"))
		{
			orderStateStr = "订单状态：拍摄完成，等待摄影师交片";
		}
		else if (order.getTradeState().equals("WAIT_BUYER_PAY"))
		{
			orderStateStr = "订单状态：等待客户支付";
		}
		else if (order.getTradeState().equals("WAIT_CONFIRM_PAY"))
		{
			orderStateStr = "订单状态：等待系统确认付款";
		}
		else if (order.getTradeState().equals("WAIT_SELLER_CONFIRM_ORDER"))
		{
			orderStateStr = "订单状态：等待摄影师确认";
		}
		// A trade state not matched above leaves the status text empty.
		orderStateTextV.setText(orderStateStr);
		// Cancel and done appear only while waiting for the shoot; deliver appears only once
		// shooting is done and delivery is pending.
		if (order.getTradeState().equals("WAIT_SELLER_SERVICE_GOODS"))
		{
			// Buttons are only ever made visible here, never hidden, so a
			// second update() after a state change leaves earlier buttons showing.
			cancleBtn.setVisibility(View.VISIBLE);
			doneBtn.setVisibility(View.VISIBLE);
		}
		if (order.getTradeState().equals("WAIT_SELLER_SEND_GOODS"))
		{
			deliverBtn.setVisibility(View.VISIBLE);
		}
		contactNameTextV.setText("联系人："+order.getName());
		contactTelTextV.setText("联系电话：" + order.getTelephone());
		dateTextV.setText(order.getServiceDate());
		markTextV.setText("备注：" + order.getDescription());
		Util.loadImage(order.getItem().getImageUrl(), simpleImageV, true, true, false);
		itemTitleTextV.setText(order.getItem().getTitle());
		itemPriceTextV.setText(order.getItem().getPrice());
		itemPriceUnitTextV.setText("元/" + order.getItem().getPriceUnit());
		numBookTextV.setText("预约订单数：" + order.getQuantity());
		// The price arrives as a string and must parse as a whole number: quantity 2 with price
		// "150" shows a total of 300, while a value such as "99.5" makes Integer.valueOf throw
		// NumberFormatException.
		totalPriceTextV.setText("总计：" + order.getQuantity()*Integer.valueOf(order.getItem().getPrice()) + "元");
		
	}
	
	/**
	 * Confirmation step: the negative button only dismisses, and only the positive one calls
	 * cancleOrder().
	 */
	private void showCancleOrderDlg() {
		AlertDialog dlg = new AlertDialog.Builder(this)
							.setTitle("提示")
							.setMessage("亲，确定要取消订单吗？")
							.setCancelable(true)
							.setNegativeButton("否",
				                    new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dlg, int which) {
				                    	dlg.dismiss();
				                    }
								})
							.setPositiveButton("取消",
								new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dlg, int which) {
				                    	dlg.dismiss();
				                    	// Dismisses first so the confirm dialog is gone before the
				                    	// loading dialog appears.
				                    	cancleOrder();
				                    }
							}).create();
		dlg.show();
	}

	/**
	 * Posts close_order for the loaded order; reached only through the confirmation dialog.
	 */
	private void cancleOrder() {
		if (!Util.isNetWorkAvailable(this))
		{
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		dialog.show();
		SharedPreferences settings = getSharedPreferences("user_info", MODE_APPEND);
		String accessToken = settings.getString("access_token", "anonymous");
		String[] keys = {"cmd", "caccess_token", "order_id"};
		Object[] values = {"close_order", accessToken, order.getOrderId()};
		HttpEntity entity;
		try
		{
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity,
				new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						dialog.dismiss();
						String errorStr = response.optString("error");
						if (!errorStr.equals(""))
						{
							int errorCode = response.optInt("error_code");
							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), errorCode);
						}
						else
						{
							// A missing result counts as failure.
							boolean result = response.optBoolean("result", false);
							if (result) {
								Util.showShortToast(OrderDetailPhActivity.this, "取消订单成功！");
								// Updates the screen locally instead of reloading the order;
								// INVISIBLE keeps the buttons' layout space.
								orderStateTextV.setText("订单状态：订单已经被摄影师取消");
								cancleBtn.setVisibility(View.INVISIBLE);
								doneBtn.setVisibility(View.INVISIBLE);
							}
							else
							{
								Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
							}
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
		} catch (JSONException e1)
		{
			dialog.dismiss();
			Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			e1.printStackTrace();
		}
	}
	
	/**
	 * Posts service_order to mark the shoot done; on success the screen moves to the delivery step
	 * by hiding cancel and done and showing deliver.
	 */
	private void doneOrder()
	{
		if (!Util.isNetWorkAvailable(this))
		{
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		dialog.show();
		SharedPreferences settings = getSharedPreferences("user_info", MODE_APPEND);
		String accessToken = settings.getString("access_token", "anonymous");
		String[] keys = {"cmd", "caccess_token", "order_id"};
		Object[] values = {"service_order", accessToken, order.getOrderId()};
		HttpEntity entity;
		try
		{
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity,
				new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						dialog.dismiss();
						String errorStr = response.optString("error");
						if (!errorStr.equals(""))
						{
							int errorCode = response.optInt("error_code");
							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), errorCode);
						}
						else
						{
							boolean result = response.optBoolean("result", false);
							if (result) {
								Util.showShortToast(OrderDetailPhActivity.this, "拍摄完成！");
								orderStateTextV.setText("订单状态：拍摄完成");
								cancleBtn.setVisibility(View.INVISIBLE);
								doneBtn.setVisibility(View.INVISIBLE);
								deliverBtn.setVisibility(View.VISIBLE);
							}
							else
							{
								Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
							}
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
		} catch (JSONException e1)
		{
			dialog.dismiss();
			Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			e1.printStackTrace();
		}		
	}
	
	/**
	 * Posts deliver_order; on success only the status text changes, and the deliver button stays
	 * visible.
	 */
	private void deliverOrder()
	{
		if (!Util.isNetWorkAvailable(this))
		{
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		dialog.show();
		SharedPreferences settings = getSharedPreferences("user_info", MODE_APPEND);
		String accessToken = settings.getString("access_token", "anonymous");
		String[] keys = {"cmd", "caccess_token", "order_id"};
		Object[] values = {"deliver_order", accessToken, order.getOrderId()};
		HttpEntity entity;
		try
		{
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity,
				new JsonHttpResponseHandler(){

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						dialog.dismiss();
						String errorStr = response.optString("error");
						if (!errorStr.equals(""))
						{
							int errorCode = response.optInt("error_code");
							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), errorCode);
						}
						else
						{
							boolean result = response.optBoolean("result", false);
							if (result) {
								Util.showShortToast(OrderDetailPhActivity.this, "完成交片！");
								orderStateTextV.setText("订单状态：已经交片");
							}
							else
							{
								Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
							}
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
		} catch (JSONException e1)
		{
			dialog.dismiss();
			Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			e1.printStackTrace();
		}
	}
	
	/**
	 * Sends modify_order with the date read back from dateTextV, so onDateSet must write the text
	 * before calling this.
	 */
	private void modifyOrderDate() {
		
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不能用！");
			return;
		}
		dialog.show();
		SharedPreferences settings = getSharedPreferences("user_info", MODE_APPEND);
		String accessToken = settings.getString("access_token", "anonymous");
		String[] keys = {"cmd", "access_token", "order_id", "service_date"};
		// Slashes in the shown date become dashes before sending.
		Object[] values = {"modify_order", accessToken, order.getOrderId(), dateTextV.getText().toString().replace("/", "-")};
		
		HttpEntity entity;
		try
		{
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("modify_order_date: " + response);
					dialog.dismiss();
					String errorStr = response.optString("error");
					if (!errorStr.equals(""))
					{
						int errorCode = response.optInt("error_code");
						Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""), errorCode);
					}
					else
					{
						boolean result = response.optBoolean("result", false);
						if (result) {
							Util.showShortToast(getApplicationContext(), "修改订单日期成功！");
							// A successful change closes the screen instead of refreshing it.
							Util.finishActivityWithAnmationType(OrderDetailPhActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
						}
						else
						{
							Util.showShortToast(getApplicationContext(), "修改订单日期失败！");
						}
					}
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					dialog.dismiss();
					Util.showShortToast(getApplicationContext(), "修改订单日期失败！");
				}
				
			});
		} catch (JSONException e)
		{
			e.printStackTrace();
			dialog.dismiss();
			Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
		}
	}
	
	 /**
	  * Field initializer, so it exists before onCreate passes it to the picker.
	  */
	 private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener(){

		     public void onDateSet(DatePicker view, int year,
		    		 				int monthOfYear, int dayOfMonth) {

		    	// only react while the picker is on screen
		    	if (view.isShown()) {
		    		// monthOfYear is zero-based, hence the +1; month and day are not zero-padded,
		    		// so month index 2 and day 5 end in "-3-5".
		    		String dateStr = year + "-" + (monthOfYear+1) + "-" + dayOfMonth;
		    		// Picking the date already shown sends no request; text in another format,
		    		// such as one with slashes, never matches and so always triggers a request.
		    		if (!dateTextV.getText().toString().equals(dateStr)) {
			    		// Written before modifyOrderDate() because that method reads the date from
			    		// this view.
			    		dateTextV.setText(year + "-" + (monthOfYear+1) + "-" + dayOfMonth);
			    		modifyOrderDate();
		    		}
		    	}
		    	
		     }
	};
}
