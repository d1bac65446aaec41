/*
 * Shows one bookable item and lets the user place an order for it. The item comes from the
 * launching intent, or is fetched by id with a "get_item" request and then shown by update.
 * onClick sends each button to its handler: the date picker, the quantity stepper that recomputes
 * the total, the SMS code request, or book. book checks its inputs and posts "place_order". If the
 * user is not logged in, it opens the login screen with APPLY_CODE, and onActivityResult calls
 * book again once login returns RESULT_OK. The code countdown keeps its state in lastSeconds: a
 * Timer thread lowers it and the handler shows it on the main thread.
 */
package cn.telvador.yuepai.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.models.XOrder;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.ItemFromToDialog;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class BookItemActivity extends BaseActivity implements View.OnClickListener{
	private Button dateBtn;
	private TextView bookDateTextV;
	private EditText markEditText;

	private ImageView simpleImageV;
	private TextView itemTitleTextV;
	private TextView itemPriceTextV;
	
	private Button decreaseBtn;
	private Button addBtn;
	private TextView numBookTextV;
	private TextView totalPriceTextV;
	private Button bookBtn;
	
	private EditText contactNameEditText;
	private EditText contactTelEditText;
	private Button getPasswordBtn = null;
	private EditText verificationText = null;
	
	private DatePickerDialog dateDialog;
	
	/**
	 * Quantity to order, starting at 1; the decrease button never takes it below 1, and book sends
	 * it as "quantity".
	 */
	private int numBooks = 1;
	
	/**
	 * Null until it comes from the intent or from loadItem; update and book both read it.
	 */
	private XItem item;
	
	 
	/**
	 * Request code for the login screen; onActivityResult uses it to know that a finished login
	 * should go on to book.
	 */
	private static final int APPLY_CODE = 223;
	
	/**
	 * Seconds left before another code can be requested. The Timer thread writes it and the
	 * handler reads it on the main thread.
	 */
	private int lastSeconds = 60;
	/**
	 * Null until the first code request; setPasswordBtnText makes a new Timer for each accepted
	 * request.
	 */
	private Timer timer = null;
	
    public ItemFromToDialog.ItemDialogListener itemDialogListener;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.book);
            initNav();
			// The loading dialog must exist before init runs, because init may call loadItem,
			// which shows it at once.
			dialog = Util.createLoadingDialog(this, "请稍候...");
            init();
            
            Calendar cal = Calendar.getInstance();
            // The picker opens on today's date; Calendar months count from zero, the same as the
            // month the picker hands back.
            dateDialog = new DatePickerDialog(this, mOnDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	private void init(){
		contactNameEditText = (EditText) findViewById(R.id.item_name_editText);
		contactTelEditText = (EditText) findViewById(R.id.item_contact_tel_editText);
		getPasswordBtn = (Button) findViewById(R.id.item_get_verifi_btn);
		getPasswordBtn.setOnClickListener(this);
		verificationText = (EditText) findViewById(R.id.item_verifi_code_editText);
		dateBtn = (Button) findViewById(R.id.item_book_date_btn);
		dateBtn.setOnClickListener(this);
		bookDateTextV = (TextView) findViewById(R.id.item_book_date_textview);
		markEditText = (EditText) findViewById(R.id.item_mark_editText);
		
		// The full item may come with the intent; if it is missing, init falls back to the
		// "item_id" extra and fetches the item.
		item = (XItem)getIntent().getSerializableExtra("item");
		
		simpleImageV = (ImageView) findViewById(R.id.item_simple_imageV);
		itemTitleTextV = (TextView) findViewById(R.id.item_title_textV);
		itemPriceTextV = (TextView) findViewById(R.id.item_price_textV);
		
		decreaseBtn = (Button) findViewById(R.id.item_book_decrease_btn);
		decreaseBtn.setOnClickListener(this);
		addBtn = (Button) findViewById(R.id.item_book_add_btn);
		addBtn.setOnClickListener(this);
		numBookTextV = (TextView) findViewById(R.id.item_num_book_textV);
		totalPriceTextV = (TextView) findViewById(R.id.item_book_total_price_textV);
		bookBtn = (Button) findViewById(R.id.item_book_btn);
		bookBtn.setOnClickListener(this);
		
		if(item != null){
			update();
		}else{
			String itemId = getIntent().getStringExtra("item_id");
			loadItem(itemId);
		}
	}
	
	private void loadItem(String itemId){
		// A null id means nothing is loaded and no dialog is shown; item then stays null, and the
		// quantity buttons, which read item's price, do nothing before an item exists.
		if(itemId != null){
			dialog.show();
			SharedPreferences userSP = getSharedPreferences("user_info", Context.MODE_APPEND);
			// With no stored token the request goes out as "anonymous".
			String accessToken = userSP.getString("access_token", "anonymous");

			// The keys and values arrays line up by position, so a new field must be added to both
			// at the same index.
			String [] keys = {"cmd", "caccess_token", "item_id"};
			Object [] values = {"get_item", accessToken, itemId};
			try{
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(this, entity, 
					new JsonHttpResponseHandler(){
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							dialog.dismiss();
							// optString gives "" for a missing key, so only a non-empty "error"
							// field marks a failed request.
							if(!response.optString("error").equals("")){ // 有错误
								int error_code = response.optInt("error_code");
								Util.showToastWithErrorCode(getApplicationContext(), response.optString("message"
										, ""), error_code);
							}else{
								// The item is built from the response and shown; from then on the
								// quantity buttons and book can use it.
								item = new XItem(response);
								update();
							}
						}

						@Override
						public void onFailure(Throwable throwable,
								JSONObject errorResponse) {
							super.onFailure(throwable, errorResponse);
							dialog.dismiss();
							Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
						}

					});
			}catch(JSONException e){
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			}
		}
	}
	
	private void update(){
		// The thumbnail URL is the image URL with "-thumbnail" added to the end, e.g. "x.jpg"
		// becomes "x.jpg-thumbnail".
		Util.loadImage(item.getImageUrl() + "-thumbnail", simpleImageV, true, true, false);
		itemTitleTextV.setText(item.getTitle());
		
		itemPriceTextV.setText(item.getPrice());
		// The total starts as one unit's price, which matches numBooks starting at 1.
		totalPriceTextV.setText(item.getPrice() + "元");
	}
	
	protected void initNav(){
		super.initNav();
		textView.setText("预约拍摄服务");
		// The back button in the nav bar shares this click handler and closes the screen.
		leftBtn.setOnClickListener(this);
	}

	/**
	 * Picks the action by comparing the clicked view with each stored view.
	 */
	public void onClick(View view){
		if(view == leftBtn){
			Util.finishActivityWithAnmationType(this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		}else if(view == dateBtn){
			dateDialog.show();
		}else if(item == null && (view == decreaseBtn || view == addBtn)){
			// No item has loaded, so there is no price to count with.
			return;
		}else if(view == decreaseBtn){
			if(numBooks>1){
				numBooks--;
				numBookTextV.setText("" + numBooks);
				// Total = quantity × integer price, so the price must parse as a whole number.
				// Example: price "150" and quantity 3 show "450元".
				totalPriceTextV.setText((numBooks*Integer.valueOf(item.getPrice()).intValue()) + "元");
			}else{
				Util.showShortToast(this, "至少需要一个订购！");
			}
		}else if(view == addBtn){
			numBooks++;
			numBookTextV.setText("" + numBooks);
			totalPriceTextV.setText((numBooks*Integer.valueOf(item.getPrice()).intValue()) + "元");
		}else if(view == bookBtn){//预约
			book();
		}else if(view == getPasswordBtn){
			setPasswordBtnText();
		}
	}
	
    /**
     * After a successful login the booking is retried at once, so the user does not have to press
     * the book button again.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {     
        if (resultCode == RESULT_OK) {        
        	if(requestCode == APPLY_CODE){
        		book();
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    } 
    
    private void book(){
    	// Checks run in order (login, user type, contact name, phone, code, network, item), and
    	// only the first failing one is reported.
    	if(!Util.isLogin(this)){
    		Util.showShortToast(getApplicationContext(), "预约服务需要登录，请先登录！");
    		Util.startIntentForResult(this, LoginActivity.class , Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, APPLY_CODE);
    	}else{
        	User user = ((XApplication)getApplication()).getCurrentUser();
        	// Accounts of type "Photographer" are not allowed to order.
        	if(user.getUserType().equals("Photographer")){
        		Util.showShortToast(this, "摄影师不能预约服务！");
        	}else{
        		// Spaces are removed only for this empty check; the request sends the text as it
        		// was typed.
        		String contactName = contactNameEditText.getText().toString().replace(" ", "");
            	if(contactName.length()<=0){
            		Util.showShortToast(this, "联系人不能为空！");
            	}else{
            		String tel = contactTelEditText.getText().toString().replace(" ", "");
            		if(tel.length()<=0){
            			Util.showShortToast(this, "联系电话不能为空！");
            		}else{
            			String verifiCode = verificationText.getText().toString().replace(" ", "");
            			if(verifiCode.length()<=0){
            				Util.showShortToast(this, "验证码不能为空！");
            			}else{
	                		if (!Util.isNetWorkAvailable(this)) {
	            				Util.showShortToast(this, "当前网络不可用！");
	            			} else if (item == null) {
	            				// The item did not load, so there is nothing to book.
	            				Util.showShortToast(getApplicationContext(), "亲，预约失败了哦！");
	            			} else {
	            				dialog.show();
	                			SharedPreferences userSP = getSharedPreferences("user_info", Context.MODE_APPEND);
	            				String accessToken = userSP.getString("access_token", "anonymous");

	            				String [] keys = {"cmd", "caccess_token", "item_id", "name", "telephone", "verification_code"
	            						, "description", "service_date", "quantity"};
	            				// If no date was chosen, the "未选择" label is sent as an empty date.
	            				// Otherwise the slashes become dashes, so year/month/day goes out
	            				// as year-month-day, without zero padding.
	            				Object [] values = {"place_order", accessToken, item.getServiceId(), contactNameEditText.getText().toString()
	            						, contactTelEditText.getText().toString(), verificationText.getText().toString(),
	            						markEditText.getText().toString(), (bookDateTextV.getText().toString().equals("未选择")?"":bookDateTextV.getText().toString().replace("/", "-")),
	            						numBooks};
	            				try{
	            					HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
		            				XHttpClient.post(this, entity, 
		            					new JsonHttpResponseHandler(){

		            						@Override
		            						public void onSuccess(int statusCode,
		            								JSONObject response) {
		            							// The dialog is closed before the response is
		            							// checked, so it closes on both the error and the
		            							// success path.
		            							dialog.dismiss();
			            						if(!response.optString("error").equals("")){ // 有错误
			            							int error_code = response.optInt("error_code");
			            							Util.showToastWithErrorCode(getApplicationContext(), response.optString("message"
			            									, ""), error_code);
			            						}else{
			            							XOrder order = new XOrder(response);
			            							// The screen closes only if the order comes back
			            							// with a non-empty id; otherwise it stays open and
			            							// shows no message.
			            							if(order.getOrderId().length() > 0){
			            								Util.showShortToast(getApplicationContext(), "预约成功！");
			            								Util.finishActivityWithAnmationType(BookItemActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			            							}
			            						}
			            						super.onSuccess(statusCode, response);
		            						}

		            						@Override
		            						public void onFailure(Throwable e,
		            								JSONObject errorResponse) {
		            							dialog.dismiss();
		            							Util.showShortToast(getApplicationContext(), "亲，预约失败了哦！");
		            							super.onFailure(e, errorResponse);
		            						}
		            					});
	            				}catch(JSONException e){
	            					dialog.dismiss();
	            					Util.showShortToast(getApplicationContext(), "亲，预约失败了哦！");
	            					e.printStackTrace();
	            				}
	            			}
	                	}
            		}
            	}
        	}
    	}
    }
    
    
    private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	Util.showXgtLog("Y: " + year + "\n M: " + monthOfYear + "\n D: " + dayOfMonth);
        	// monthOfYear counts from zero, so 1 is added; picking March gives 2, which is shown
        	// as 3.
        	bookDateTextV.setText(year + "/" + (monthOfYear+1) + "/" + dayOfMonth);
        }
    };
    
    /**
     * Asks the server to text a code to the number in the contact phone field; setPasswordBtnText
     * calls it after it has checked that number.
     */
    private void getIdentifyCodeRequest(){
        if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用");
		} else {
			dialog.show();
			SharedPreferences userSP = getSharedPreferences("user_info", Context.MODE_APPEND);
			// This request uses the key "access_token", while the other requests use
			// "caccess_token"; both default to "anonymous".
			String accessToken = userSP.getString("access_token", "anonymous");
			
			String [] keys = {"cmd", "access_token", "mobile"};
			Object [] values = {"send_verification", accessToken, contactTelEditText.getText().toString()};
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						dialog.dismiss();
						// A missing "result" counts as false, so any reply without result true is
						// shown as a failure.
						if (response.optBoolean("result", false)) {// 获取成功
							Util.showLongToast(BookItemActivity.this, "验证码获取成功，请检查短信并输入验证码。");
						} else {// 发送失败的情况
							Util.showShortToast(BookItemActivity.this, "获取验证码失败，请稍候重试！");
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Util.showShortToast(BookItemActivity.this, "获取验证码失败，请稍候重试！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(BookItemActivity.this, "获取验证码失败，请稍候重试！");
			}
		}
    }
    
    private void setPasswordBtnText(){
		String phoneNum = contactTelEditText.getText().toString();
		// An empty field gets a prompt. A number that fails isValidPhoneNum returns early, before
		// the countdown starts or a request is sent.
		if (phoneNum!=null&&phoneNum.length()>0) {
			if (!Util.isValidPhoneNum(phoneNum)){
				Util.showShortToast(BookItemActivity.this, "请输入正确的手机号！");
				return ;
			}
			// 重置倒计时并开始每秒更新按钮
				lastSeconds = 60;
				// The button stays disabled while the countdown runs, so a second Timer cannot
				// start; the handler enables it again at zero.
				getPasswordBtn.setEnabled(false);

				timer = new Timer();
				// The first tick runs at once and then one runs every second, so the button shows
				// 59 right away. After 60 ticks lastSeconds reaches 0 and the handler stops the
				// timer.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						synchronized (this) {
							lastSeconds--;
							// The tick runs on the Timer's own thread, so it passes a message to
							// the main-thread handler instead of touching the button.
							Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					}
				}, 0, 1000);
				// The countdown starts before the request, so it keeps running even if the request
				// fails.
				getIdentifyCodeRequest();
		} else {// 未输入手机号
			Util.showShortToast(BookItemActivity.this, "请输入手机号！");
		}
		
	}
    
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The handler reads lastSeconds when it handles the message, not when the tick
				// sent it.
				if (lastSeconds > 0) {
					getPasswordBtn.setText("重新获取(" + lastSeconds + "秒)");
				} else {
					getPasswordBtn.setText("重新获取");
					getPasswordBtn.setEnabled(true);
					// When the count reaches zero the timer is cancelled, so it stops posting
					// ticks.
					timer.cancel();
					timer.purge();
				}
				break;
			}
		}
	};
    
    @Override
    protected void onDestroy() {
    	// Stops a running countdown, so its thread no longer posts to this screen.
    	if (timer != null)
    		timer.cancel();
    	super.onDestroy();
    }
}
