/*
 * Shows photographer search results in a pageable list, filtered by the keyword, category, city
 * and price extras from the starting intent. onCreate reads the extras, wires the list and its
 * click handler, then starts a refreshing load. loadData posts list_photographers with the filters
 * sent as nickname, category, location and range. It reads the "photographers" array and merges it
 * into the adapter. Every path ends in loadEnd, after which onLoadDone shows or hides the empty
 * hint and reload button. Tapping a row opens that photographer's screen by id.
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
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.PhotographerAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ListPhotographerActivity extends BaseListActivity {
	private PhotographerAdapter adapter;
	/**
	 * Filters from the intent. Any of them may be null, and is then sent as an empty string.
	 */
	private String keyword,category,city,price;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);
		
		keyword = getIntent().getStringExtra("keyword");
		category = getIntent().getStringExtra("category");
		city = getIntent().getStringExtra("city");
		price = getIntent().getStringExtra("price");
		
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		adapter = new PhotographerAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header row offset: list position 1 is adapter index 0.
				// The refresh header and load-more footer open nothing.
				if (position < 1 || position > adapter.photoGrapherList.size()) return;
				final Photographer photographer = adapter.photoGrapherList.get(position - 1);
				Intent intent = new Intent(ListPhotographerActivity.this, PhotographerActivity.class);
				// Only the photographer's id is passed to the next screen, not the whole object.
				intent.putExtra("id", photographer.getId());
				Util.startActivityWithIntent(ListPhotographerActivity.this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
		init();
		// Only this first load shows the dialog; loadEnd dismisses it.
		dialog.show();
		loadData(true);
	}
	
	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("搜索结果");
		// Back closes the screen with the left-in, right-out finish animation.
		leftBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(ListPhotographerActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
	}
	
	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
		// When no token is saved, the request is sent with "anonymous".
		String accessToken = preferences.getString("access_token", "anonymous");
		String[] attrNames = {"cmd","access_token","page","limit","nickname","category","location","range"};
		// keyword is sent as nickname, city as location and price as range; a null filter becomes
		// "".
		Object[] attrValues = {"list_photographers",accessToken,page,pageLimit,keyword != null ? keyword : "",category != null ? category : "",city != null ? city : "",price != null ? price : ""};
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(attrNames, attrValues);
			
			XHttpClient.post(this, entity, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("photographers: "+response);
					// A non-empty "error" field shows the server message with its error_code, and
					// leaves the list unchanged.
					if (!response.optString("error").equals("")) {
						// Only a failed load-more steps page back by one; a refresh keeps page as
						// it is.
						if (!isRefresh) page --;
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(ListPhotographerActivity.this, response.optString("message", ""), error_code);
					} else {
						List<Photographer> photographerList = JsonUtil.jsonToPhotographerList(response.optJSONArray("photographers"));
						// An absent next_page reads as -1, so loading more stays on only for a
						// positive value, such as 3.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						// A refresh clears the old results first; a load-more appends to them.
						if (isRefresh) adapter.photoGrapherList.clear();
						adapter.photoGrapherList.addAll(photographerList);
						adapter.notifyDataSetChanged();
					}
					loadEnd(isRefresh);
				}

				@Override
				public void onFailure(Throwable throwable,
						JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					if (!isRefresh) page --;
					loadEnd(isRefresh);
				}
				
			});
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON build failure follows the same path as a network failure.
			if (!isRefresh) page--;
			loadEnd(isRefresh);
		}
	}

	@Override
	protected void initEmpty() {
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，没有找到哦！");
		reloadBtn = (Button) findViewById(R.id.reload_button);
		reloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reload shows the progress dialog and fetches again from a refresh.
				dialog.show();
				loadData(true);
			}
		});
	}
	
	@Override
	protected void onLoadDone() {
		// With results, the hint and reload button are hidden but keep their space. With none,
		// both become visible.
		if (adapter.photoGrapherList.size() > 0) {
			reloadBtn.setVisibility(View.INVISIBLE);
			textV.setVisibility(View.INVISIBLE);
		} else {
			reloadBtn.setVisibility(View.VISIBLE);
			textV.setVisibility(View.VISIBLE);
		}
	}
}
