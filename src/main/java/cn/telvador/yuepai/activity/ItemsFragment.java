/*
 * Lists services in a pageable pull-to-refresh list, with a horizontal row of category buttons
 * above it. onCreateView builds one button per label, wires the list and starts a refreshing load.
 * Each button click stores its label in category and reloads from a refresh. loadData posts a
 * list_items request with the saved access token, page, page size and label, merges the returned
 * items into the adapter and always reports to loadEnd. onLoadDone then shows or hides the
 * empty-state text and reload button, depending on whether the adapter holds any items.
 */
package cn.telvador.yuepai.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.ServiceAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsFragment extends BaseFragment{
	private View parentView;
	private LinearLayout hScrollView;
	private String category = "";
	private Button lastBtn;
	private ServiceAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.main_home, container, false);
		
		hScrollView = (LinearLayout) parentView.findViewById(R.id.category_scrollV);
		// settings may be null; in that case the bar holds only the "全部" button.
		SystemSettings settings = ((XApplication)getActivity().getApplication()).getSystemSettings(getActivity());
		List<String> labelList = new ArrayList<String>();
		labelList.add("全部");
		if (settings != null) labelList.addAll(settings.getServiceLabels());
		for (int i = 0; i < labelList.size(); i++) {
			final Button btn = new Button(getActivity());
			// The first button starts as the selected one. It gets the highlight color and is kept
			// in lastBtn, so the first click can reset its color.
			if (i == 0) lastBtn = btn;
			btn.setTextColor(getActivity().getResources().getColor(i == 0 ? R.color.nav_btn_textcolor : R.color.home_user_des_color));
			btn.setTextSize(15);
			btn.setBackgroundColor(getActivity().getResources().getColor(R.color.default_bg_color));
			btn.setText(labelList.get(i));
			// Buttons are appended in label order, so a button's position in the bar matches its
			// index in labelList.
			hScrollView.addView(btn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (lastBtn != null) lastBtn.setTextColor(getActivity().getResources().getColor(R.color.home_user_des_color));
					lastBtn = btn;
					btn.setTextColor(getActivity().getResources().getColor(R.color.nav_btn_textcolor));
					// The button text is sent as the "label" filter; "全部" sends the initial empty
					// string, so every service is listed again.
					category = btn.getText().toString().equals("全部") ? "" : btn.getText().toString();
					loadData(true);
				}
			});
		}
		((MainActivity)getActivity()).getResideMenu().addIgnoredView(hScrollView);
		listView = (PullAndLoadListView) parentView.findViewById(R.id.base_listView);
		init();
		adapter = new ServiceAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Subtracts one for the list's header row before the position is used as an
				// adapter index.
				onItemDidClick(position - 1);
			}
		});
		loadData(true);
		return parentView;
	}
	
	private void onItemDidClick(int position) {
		// The refresh header maps to index -1 and the load-more footer to one past the end; only
		// item rows open an item.
		if (position >= 0 && position < adapter.itemList.size()) {
			XItem xItem = adapter.itemList.get(position);
			Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
			intent.putExtra("item", xItem);
			Util.startActivityWithIntent(getActivity(), intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}
	}
	
	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		// Reads the saved token; when none is stored, the request is sent with "anonymous".
		SharedPreferences preferences = getActivity().getSharedPreferences("user_info", Context.MODE_APPEND);
		String accessToken = preferences.getString("access_token", "anonymous");
		String[] attrNames = {"cmd","access_token","page","limit","label"};
		// page and pageLimit come from the base fragment. category is "" for all services, or else
		// the selected button's label.
		Object[] attrValues = {"list_items",accessToken,page,pageLimit,category};
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(attrNames, attrValues);
			
			XHttpClient.post(getActivity(), entity, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("activities: "+response);
					// A non-empty "error" field marks a server-side failure: the message and
					// error_code go to a toast, and the list is left unchanged.
					if (!response.optString("error").equals("")) {
						// Only a load-more steps page back by one; a refresh leaves page as it is.
						if (!isRefresh) page --;
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(getActivity(), response.optString("message", ""), error_code);
					} else {
						List<XItem> itemList = JsonUtil.jsonToServiceList(response.optJSONArray("items"));
						// A missing next_page reads as -1, so loading more stays on only for a
						// positive next page. For example, 2 turns it on, while 0 or an absent
						// value turns it off.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						// A refresh replaces the list; a load-more appends after the existing
						// items.
						if (isRefresh) adapter.itemList.clear();
						adapter.itemList.addAll(itemList);
						adapter.notifyDataSetChanged();
					}
					// Reached on both the error and the success branch, so the base fragment
					// finishes the load either way.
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
			// A request body that could not be built is handled the same way as a network failure.
			if (!isRefresh) page--;
			loadEnd(isRefresh);
		}
	}
	
	@Override
	protected void initEmpty() {
		reloadBtn = (Button) parentView.findViewById(R.id.reload_button);
		textV = (TextView) parentView.findViewById(R.id.empty_text_view);
		textV.setText("亲，没有找到哦！");
		reloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reload button shows the progress dialog and restarts from a refresh.
				dialog.show();
				loadData(true);
			}
		});
	}
	
	@Override
	protected void onLoadDone() {
		// With no items, the hint and the reload button are shown. Otherwise both are hidden but
		// keep their space, because they are INVISIBLE rather than GONE.
		if (adapter.itemList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
			reloadBtn.setVisibility(View.INVISIBLE);
		} else {
			reloadBtn.setVisibility(View.VISIBLE);
			textV.setVisibility(View.VISIBLE);
		}
	}
}
