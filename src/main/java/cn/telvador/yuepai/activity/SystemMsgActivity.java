/*
 * Shows the signed-in user's system notifications in a pull-to-refresh, load-more list and opens
 * the screen each notification refers to. BaseListActivity supplies the paging fields (page,
 * pageLimit, canLoadMore), the loading dialog and loadEnd. loadData posts a list_messages command
 * with those values and then either replaces the list (refresh) or appends to it (load-more). On a
 * failed load-more, page is decremented so the same page is requested again, and loadEnd is called
 * on every success, error and exception path. onLoadDone toggles the empty-state text depending on
 * whether the list holds any items.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.MessageAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.models.XMessage;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMsgActivity extends BaseListActivity {
	
	/**
	 * Holds the list that loadData fills; the click handler and onLoadDone read
	 * adapter.messageList directly.
	 */
	private MessageAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);

		initNav();

		// listView is an inherited field and is assigned here before init() and setAdapter are
		// called.
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);

		init();

		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The refresh header and load-more footer open nothing.
				if (position < 1 || position > adapter.messageList.size()) return;
				// Subtracting 1 turns a list position into a messageList index because position 0
				// is the refresh header; tapping the first message gives position 1 and index 0.
				messageItemClick(position-1);
			}
		});

		// The first load is a refresh, so any existing list contents are replaced.
		dialog.show();
		loadData(true);
	}

	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);

		SharedPreferences prf = this.getSharedPreferences("user_info",
				Activity.MODE_APPEND);
		// With no stored token, the request is sent with "anonymous".
		String accessToken = prf.getString("access_token", "anonymous");
		
		String[] keys = {"cmd", "access_token", "page", "limit"};
		// page and pageLimit are read after super.loadData has run, so they hold whatever values
		// the base class set.
		Object[] values = {"list_messages", accessToken, page, pageLimit};

		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity,new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("sys_messages: " + response);
					
					// A non-empty error field marks a failed call even on HTTP success; optString
					// returns "" when the key is absent, so a missing error field counts as
					// success.
					if (!response.optString("error").equals("")) {
						if(!isRefresh){
							page--;
						}
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(SystemMsgActivity.this, response.optString("message", ""),error_code);
					} else {
						
						
						List<XMessage> msgList = JsonUtil.jsonToMsgList(response.optJSONArray("messages"));
						// A missing next_page defaults to -1, so load-more stays off unless the
						// server reports a positive next page.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						if(isRefresh){
							// A refresh replaces the shown messages, while a load-more appends the
							// new page after them.
							adapter.messageList.clear();
						}
						adapter.messageList.addAll(msgList);
						adapter.notifyDataSetChanged();
						
					}
					loadEnd(isRefresh);
				}
				
				@Override
				public void onFailure(Throwable throwable,
						JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					if(!isRefresh){
						page--;
					}
					loadEnd(isRefresh);
				}
				
			});
			
		} catch (JSONException e) {
			// The request body could not be built, so nothing was sent; the same page rollback and
			// loadEnd as in the failure branches are applied here.
			e.printStackTrace();
			
			if(!isRefresh){
				page--;
			}
			loadEnd(isRefresh);
		}

	}
	
	/**
	 * Chooses the target screen from the message type and passes the matching meta entry as an
	 * extra; a type that matches no branch opens nothing.
	 */
	private void messageItemClick(int positon){
		
		XMessage msg = adapter.messageList.get(positon);
		
		if(msg.getType() == XMessage.EVENT_CODE_ADD_REVIEW || msg.getType() == XMessage.EVENT_CODE_REPLY_REVIEW){
			Intent intent = new Intent(this,ReviewsActivity.class);
			intent.putExtra("work_id", msg.getMeta().get("work_id"));
			Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}else if(msg.getType() == XMessage.EVENT_CODE_REG_APPROVED || msg.getType() == XMessage.EVENT_CODE_REG_APPROVED){
			Intent intent = new Intent(this,WebViewActivity.class);
			intent.putExtra("url", msg.getMeta().get("url"));
			Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}else if(msg.getType() == XMessage.EVENT_CODE_JOIN_APP){
			Intent intent = new Intent(this,PhotographerActivity.class);
			intent.putExtra("id", msg.getMeta().get("user_id"));
			Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}else if(msg.getType() != XMessage.EVENT_CODE_JOIN_APP && (
				msg.getType() == XMessage.EVENT_BUYER_MODIFY_ORDER ||
				msg.getType() == XMessage.EVENT_SERVICE_ORDER||
				msg.getType() == XMessage.EVENT_DELIVER_ORDER||
				msg.getType() == XMessage.EVENT_RECEIVE_ORDER||
				msg.getType() == XMessage.EVENT_PAY_ORDER||
				msg.getType() == XMessage.EVENT_BUYER_CLOSE_ORDER||
				msg.getType() == XMessage.EVENT_SELLER_CLOSE_ORDER||
				msg.getType() == XMessage.EVENT_SELLER_MODIFY_ORDER||
				msg.getType() == XMessage.EVENT_BUYER_PLACE_ORDER)){
			
			// Order messages open the photographer or the customer order screen depending on the
			// current user's type, so a current user must be set when such a message is tapped.
			User user = ((XApplication) getApplication()).getCurrentUser();
			boolean isPhotographer = user.getUserType().equals(
					"Photographer");
			// 判断用户身份：用户 or 摄影师
			Class c = isPhotographer ? OrderDetailPhActivity.class
					: OrderDetailActivity.class;

			Intent intent = new Intent(this, c);
			intent.putExtra("order_id", msg.getMeta().get("order_id"));
			Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}

	}

	protected void initNav() {
		super.initNav();
		this.textView.setText("系统通知");
		this.leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Util.finishActivityWithAnmationType(SystemMsgActivity.this,
						ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
	}
	

	/**
	 * Wires the empty-state view: its reload button shows the dialog and runs loadData as a
	 * refresh.
	 */
	protected void initEmpty() {
		this.reloadBtn = (Button) findViewById(R.id.reload_button);
		this.textV = (TextView) findViewById(R.id.empty_text_view);
		this.textV.setText("亲，没有消息哦！");
		this.reloadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.show();
				
				loadData(true);
			}
		});
	}
	
	@Override
	protected void onLoadDone() {
		// Runs after loads; the empty message shows whenever no messages are held, whether the
		// response was empty or the load failed.
		if(adapter.messageList.size()>0){
			textV.setVisibility(View.INVISIBLE);
		}else{
			textV.setVisibility(View.VISIBLE);
		}
	}
}
