/*
 * Shows item search results in a pageable list, filtered by the keyword, category, city and price
 * passed in the starting intent. onCreate reads those extras once, wires the list, and starts a
 * refreshing load behind the progress dialog. loadData posts list_items with the filters mapped to
 * the title, category, location and range fields. Every outcome dismisses the dialog, either
 * merges the results or keeps the list, and calls loadEnd. Tapping a row opens that item's detail
 * screen.
 */
package cn.telvador.yuepai.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.ServiceAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ListItemsActivity extends BaseListActivity{
	private ServiceAdapter adapter;
	/**
	 * Search filters taken from the intent. Any of them may be null, and is then sent as an empty
	 * string.
	 */
	private String keyword,category,city,price;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity_listview_layout);
		
		keyword = getIntent().getStringExtra("keyword");
		category = getIntent().getStringExtra("category");
		city = getIntent().getStringExtra("city");
		price = getIntent().getStringExtra("price");
		
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		init();

		adapter = new ServiceAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one for the list header row; the header and the load-more footer open
				// nothing.
				if (position < 1 || position > adapter.itemList.size()) return;
				XItem xItem = adapter.itemList.get(position - 1);
				Intent intent = new Intent(ListItemsActivity.this,ItemDetailActivity.class);
				intent.putExtra("item", xItem);
				Util.startActivityWithIntent(ListItemsActivity.this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
			
		});
		
		// This dialog is dismissed in each response callback and in the JSON error path.
		dialog.show();
		loadData(true);
	}
	
	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
		String accessToken = preferences.getString("access_token", "anonymous");
		String[] attrNames = {"cmd","access_token","page","limit","title","category","location","range"};
		// Intent extras map onto request fields with different names: keyword becomes title, city
		// becomes location and price becomes range. A null becomes an empty string.
		Object[] attrValues = {"list_items",accessToken,page,pageLimit,keyword != null ? keyword : "",category != null ? category : "",city != null ? city : "",price != null ? price : ""};
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(attrNames, attrValues);
			
			XHttpClient.post(this, entity, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					dialog.dismiss();
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("get_items: "+response);
					// A non-empty "error" field means the server refused the request. The list
					// stays as it was, and the message is shown together with its error code.
					if (!response.optString("error").equals("")) {
						// A failed load-more steps page back by one; a refresh leaves page
						// unchanged.
						if (!isRefresh) page --;
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(ListItemsActivity.this, response.optString("message", ""), error_code);
					} else {
						List<XItem> itemList = JsonUtil.jsonToXItemList(response.optJSONArray("items"));
						// next_page defaults to -1 when absent, so only a positive value, such as
						// 2, keeps load-more on.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						// A refresh clears the list before adding; a load-more appends.
						if (isRefresh) adapter.itemList.clear();
						adapter.itemList.addAll(itemList);
						adapter.notifyDataSetChanged();
					}
					loadEnd(isRefresh);
				}

				@Override
				public void onFailure(Throwable throwable,
						JSONObject errorResponse) {
					dialog.dismiss();
					super.onFailure(throwable, errorResponse);
					if (!isRefresh) page --;
					loadEnd(isRefresh);
				}
				
			});
		} catch (JSONException e) {
			// A failure to build the JSON body dismisses the dialog and ends the load, just as the
			// network failure path does.
			dialog.dismiss();
			if (!isRefresh) page--;
			e.printStackTrace();
			loadEnd(isRefresh);
		}
	}

	@Override
	protected void initEmpty() {
		// This screen has only a hint text for the empty state; it binds no reload button.
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，没有找到哦！");
	}
	
	@Override
	protected void onLoadDone() {
		// The hint is visible only when the search found nothing.
		if (adapter.itemList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("搜索服务结果");
		textView.setOnClickListener(new OnClickListener() {
			//点击标题后滑动至顶部
			@Override
			public void onClick(View v) {
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});
		
		// Back closes the screen with the left-in, right-out finish animation.
		leftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(ListItemsActivity.this, ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
	}
}
