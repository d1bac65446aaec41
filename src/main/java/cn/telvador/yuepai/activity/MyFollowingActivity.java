/*
 * Lists the photographers the current user follows, one page at a time, in a pull-and-load list.
 * loadData posts "list_follows" with the paging fields page and pageLimit, and the server's
 * next_page value turns load-more on or off. Every failed load-more steps page back by one.
 * Tapping a row opens PhotographerActivity for that photographer's id.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.MyFollowAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFollowingActivity extends BaseListActivity {
	private MyFollowAdapter adapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity_listview_layout);
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		init();
		
		adapter = new MyFollowAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, 
					int position, long arg3) {
				// The position is shifted down by one, presumably to skip the header row of the
				// pull-and-load list, so that it indexes photoGrapherList.
				// The refresh header and load-more footer open nothing.
				if (position < 1 || position > adapter.photoGrapherList.size()) return;
				onItemDidClick(position-1);
			}
		});
		loadData(true);
	}
	
	private void onItemDidClick(int position) {
		Photographer photographer = adapter.photoGrapherList.get(position);
		Intent intent = new Intent(this, PhotographerActivity.class);							
		// PhotographerActivity receives only the id under the "id" extra.
		intent.putExtra("id", photographer.getId());
		Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
	}
	
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"user_info", Activity.MODE_APPEND);
		String accessToken = mySharedPreferences.getString("access_token",
				"anonymous");
		String[] keys = { "cmd", "access_token", "user_type", "page", "limit" };
		// page and pageLimit are the list's paging fields, read after super.loadData has run.
		Object[] values = { "list_follows", accessToken, "Photographer", page, pageLimit };
		HttpEntity entity;
		try {
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
		
					Util.showXgtLog("photographers: " + response);						
					if (!response.optString("error").equals("")) {
						// A failed load-more rolls page back by one in every failure path here
						// (error response, network failure, request build failure), while a
						// refresh leaves page unchanged.
						if (!isRefresh) {
							page--;
						}
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(MyFollowingActivity.this, response.optString("message", ""),
								error_code);								
					} else {
						List<Photographer> photographerList = JsonUtil.jsonToPhotographerList(response.optJSONArray("photographers"));
						// A positive next_page enables load-more; a missing value defaults to -1,
						// which turns it off, e.g. next_page 0 or absent means no more pages.
						MyFollowingActivity.this.canLoadMore = response.optInt("next_page", -1) >0 ? true : false;
						// The same flag is copied to the list view so it stops offering load-more
						// once the last page has arrived.
						MyFollowingActivity.this.listView.canLoadMore = MyFollowingActivity.this.canLoadMore;
						if (isRefresh) {
							// A refresh replaces the list, while a load-more appends the new page
							// after the rows already shown.
							adapter.photoGrapherList.clear();
						}
						adapter.photoGrapherList.addAll(photographerList);
						adapter.notifyDataSetChanged();
					}
					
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
	
	protected void initEmpty() {
		// This screen has no reload button, so onLoadDone toggles only the empty text.
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，您还没有关注摄影师哦！");

	}
	
	protected void onLoadDone() {
		if (adapter.photoGrapherList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
		}
	}
	
	protected void initNav() {
		super.initNav();
		textView.setText("我关注的摄影师");
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(MyFollowingActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});

	}
}
