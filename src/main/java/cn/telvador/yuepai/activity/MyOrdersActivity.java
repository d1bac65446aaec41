/*
 * Shows the current user's orders in a paged list, in one of two modes decided once from the user
 * type. Photographers list "received" orders and open OrderDetailPhActivity. Everyone else lists
 * "placed" orders and opens OrderDetailActivity. Pages come from "list_orders" POSTs, using the
 * same refresh, append, rollback and loadEnd pattern as the other list screens. A tap hands only
 * the order id to the detail screen.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.OrderAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.models.XOrder;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersActivity extends BaseListActivity {

	private OrderAdapter adapter;
	/**
	 * Set once in onCreate; it picks the order_type sent, the adapter mode and the detail screen.
	 */
	private boolean isPhotographer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity_listview_layout);
		// Assumes a logged-in user; getCurrentUser() returning null would throw here.
		User user = ((XApplication) getApplication()).getCurrentUser();
		// Only the user type is tested here, not the certification state, so an uncertified
		// photographer also sees received orders.
		isPhotographer = user.getUserType().equals("Photographer");
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		init();
		// The adapter is told the mode as well, so it can show the rows for either role.
		adapter = new OrderAdapter(this, isPhotographer);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Index is position minus one to skip the list's first non-order row.
				// The refresh header and load-more footer open nothing.
				if (position < 1 || position > adapter.orderList.size()) return;
				XOrder order = adapter.orderList.get(position - 1);
				Intent intent = new Intent(MyOrdersActivity.this,
						isPhotographer ? OrderDetailPhActivity.class
								: OrderDetailActivity.class);
				// Only the id is passed, so the detail screen must fetch the order itself.
				intent.putExtra("order_id", order.getOrderId());
				Util.startActivityWithIntent(MyOrdersActivity.this, intent,
						ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
		loadData(true);
	}

	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		SharedPreferences infos = getSharedPreferences("user_info",
				MODE_APPEND);
		String accessToken = infos.getString("access_token", "anonymous");
		String[] keys = { "cmd", "access_token", "page", "limit", "order_type" };
		// The fifth key pairs with the role: "received" for photographers, "placed" for everyone
		// else.
		Object[] values = { "list_orders", accessToken, page, pageLimit,
				isPhotographer ? "received" : "placed" };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("list_orders: " + response);
					// A non-empty "error" field means failure even when the HTTP request
					// succeeded; a load-more then rolls page back by one.
					if (!response.optString("error").equals("")) {
						if (!isRefresh) {
							page--;
						}
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(MyOrdersActivity.this,
								response.optString("message", ""), error_code);
					} else {
						List<XOrder> orderList = JsonUtil.jsonToOrderList(response
								.optJSONArray("orders"));
						// A missing next_page reads as -1, so load-more is turned off; any
						// positive value keeps it on.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						// A refresh replaces orderList and a load-more appends the new page to it.
						if (isRefresh) {
							adapter.orderList.clear();
						}
						adapter.orderList.addAll(orderList);
						adapter.notifyDataSetChanged();
					}
					// Called on every path, including the failure and exception paths below, so
					// the base class can end the loading state.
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
			// The request body could not be built, so nothing was sent; the page rollback and
			// loadEnd still apply.
			if (!isRefresh) {
				page--;
			}
			e.printStackTrace();
			loadEnd(isRefresh);
		}
	}

	@Override
	protected void initEmpty() {
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，您还没有预约的订单哦！");
	}

	@Override
	protected void onLoadDone() {
		// The empty message is hidden while any order is listed, and INVISIBLE keeps its layout
		// space.
		if (adapter.orderList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("我的预约订单");
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps to the first row, then smooth-scrolls toward it, when the title is tapped.
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(MyOrdersActivity.this,
						ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
	}
}
