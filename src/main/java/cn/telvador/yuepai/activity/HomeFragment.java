/*
 * Builds the home screen's photographer list: a row of category buttons taken from system
 * settings, a banner pager header, and a paged pull-and-load list. A category click stores the
 * label and reloads from the first page. loadData posts list_photographers with the inherited page
 * and pageLimit and the current category, and it asks for banners only on page 1. The response
 * either replaces the adapter's list (refresh) or appends to it (load-more), sets canLoadMore from
 * next_page, and shows, re-adds or removes the banner header. page, pageLimit, canLoadMore,
 * listView, dialog, reloadBtn and textV come from BaseFragment. A failed load-more steps page back
 * by one.
 */
package cn.telvador.yuepai.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.BannerAdapter;
import cn.telvador.yuepai.adapter.PhotographerAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.Banner;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.PageControl;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener{
	
	/**
	 * Holds one button per category label, added in label order.
	 */
	private LinearLayout hScrollView = null;
	private View parentView = null;
	private LinearLayout.LayoutParams lp = null;
	/**
	 * Tracks the highlighted category button so that a click can restore the old button's colour;
	 * the first button starts highlighted.
	 */
	private Button lastBtn = null;
	
	private PhotographerAdapter adapter = null;
	/**
	 * An empty category means no label filter.
	 */
	private String category = "";
	/**
	 * Holds the category of the last successful load; a difference triggers a scroll to the top.
	 */
	private String oldCategory = "";
	
	private BannerAdapter bannerAdapter = null;
	private View headerView = null;
	private ViewPager bannerPager = null;
	private PageControl pageContorl = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		parentView = inflater.inflate(R.layout.main_home, container, false);
		
		hScrollView = (LinearLayout) parentView.findViewById(R.id.category_scrollV);
		
		SystemSettings system = ((XApplication)getActivity().getApplication()).getSystemSettings(getActivity());
		List<String> labels = new ArrayList<String>();
		// This entry is always index 0, so it is the button that starts selected.
		labels.add("全部");
		// With no settings, only the first button is built.
		if(system != null){
			labels.addAll(system.getPhotographerLabels());
		}
		
		for (int i = 0; i < labels.size(); i++) {
			final Button btn = new Button(getActivity());
			if(i == 0){
				lastBtn = btn;
			}
			// Only index 0 gets the selected colour at creation; the rest use the unselected
			// colour.
			btn.setTextColor(i == 0 ? getActivity().getResources().getColor(R.color.nav_btn_textcolor) : getActivity().getResources().getColor(R.color.home_user_des_color));
			btn.setTextSize(15f);
			btn.setBackgroundColor(getActivity().getResources().getColor(R.color.default_bg_color));
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(lastBtn != null){
						lastBtn.setTextColor(getActivity().getResources().getColor(R.color.home_user_des_color));
					}
					lastBtn = btn;
					btn.setTextColor(getActivity().getResources().getColor(R.color.nav_btn_textcolor));
					
					// The button text itself is sent as the "label" filter, so the labels from the
					// settings must match what the server expects; "全部" sends the initial empty
					// string, so the list is unfiltered again.
					category = btn.getText().toString().equals("全部") ? "" : btn.getText().toString();
					loadData(true);
				}
			});
			btn.setText(labels.get(i));
			// lp is overwritten on each pass, so the field ends up holding the last button's
			// params.
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			hScrollView.addView(btn, lp);
		}
		
		((MainActivity)this.getActivity()).getResideMenu().addIgnoredView(hScrollView);
		
		listView = (PullAndLoadListView)parentView.findViewById(R.id.base_listView);
		// listView must be assigned before initHeaderView, which adds the banner header to it.
		this.init();
		this.initHeaderView();
		
		// The banner header was added in initHeaderView, before the adapter is set here.
		adapter = new PhotographerAdapter(this.getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Row 0 is the list's own header; while the banner header is in the list it adds
				// one more row. For example, with banners, tap position 3 maps to list index 1.
				int offset = listView.getHeaderViewsCount();
				onItemDidClick(position - offset);
			}
		});
		
		this.loadData(true);
		return parentView;
		
	}
	
	private void initHeaderView() {
		
		headerView = getActivity().getLayoutInflater().inflate(R.layout.home_header, null);
		bannerPager = (ViewPager) headerView.findViewById(R.id.activity_viewpager);
		bannerAdapter = new BannerAdapter(getActivity());
		bannerPager.setAdapter(bannerAdapter);
		bannerPager.setOnPageChangeListener(this);
		
		pageContorl = (PageControl) headerView.findViewById(R.id.activity_pagecontrol);
		
		((MainActivity)this.getActivity()).getResideMenu().addIgnoredView(bannerPager);
		// The header stays invisible until a response brings banners; the false argument makes the
		// header row unselectable.
		headerView.setVisibility(View.INVISIBLE);
		listView.addHeaderView(headerView, null, false);
	}

	private void onItemDidClick(int position){
		
		// Negative positions come from taps on header rows, and one past the end from the
		// load-more footer; both are ignored.
		if(position >= 0 && position < adapter.photoGrapherList.size()){
			// position has already had the header rows subtracted, so it indexes the adapter's
			// list directly.
			Photographer pgram = adapter.photoGrapherList.get(position);
			
			Intent it = new Intent(getActivity(), PhotographerActivity.class);
			it.putExtra("id", pgram.getId());
			Util.startActivityWithIntent(getActivity(), it, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}
	}
	
	@Override
	protected void loadData(final boolean isRefresh) {
		// page used below is the value after super.loadData has run.
		super.loadData(isRefresh);
		
		SharedPreferences shared = getActivity().getSharedPreferences("user_info", Context.MODE_MULTI_PROCESS);
		String accessToken = shared.getString("access_token", "anonymous");
		
		String[] keys = new String[]{"cmd", "access_token", "page", "limit", "banner", "label"};
		// The banner flag is true only for page 1: a refresh on page 1 asks for banners, a
		// load-more on page 2 does not. An empty category sends no filter.
		Object[] values = new Object[]{"list_photographers", accessToken, page, pageLimit, page == 1, category};
		
		try {
			HttpEntity httpEntity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(getActivity(), httpEntity, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					
					Util.showXgtLog("photographers: "+response);
					String errorString = response.optString("error");
					
					// optString returns "" for a missing key, so a response without "error" counts
					// as success.
					if(errorString.equals("")){
						
						JSONArray photographers = response.optJSONArray("photographers");
						List<Photographer> pgramsList = JsonUtil.jsonToPhotographerList(photographers);
						// A missing next_page reads as -1 and disables load-more; any positive
						// page number enables it.
						canLoadMore = response.optInt("next_page", -1) > 0 ? true : false;
						listView.canLoadMore = canLoadMore;
						// A refresh replaces the list; a load-more appends to it.
						if(isRefresh){
							adapter.photoGrapherList.clear();
						}
						adapter.photoGrapherList.addAll(pgramsList);
						
						if(response.optJSONArray("banners") != null){
							Util.showXgtLog("banners: "+response.optJSONArray("banners").toString());
							List<Banner> bannerList = JsonUtil.jsonToBannerList(response.optJSONArray("banners"));
							if(bannerList.size() > 0){
								bannerAdapter.bannerList.clear();
								bannerAdapter.bannerList.addAll(bannerList);
								bannerAdapter.notifyDataSetChanged();
								pageContorl.setCount(bannerList.size());
								// A page without banners removed the header; the banners bring it back.
								if(listView.getHeaderViewsCount() < 2){
									listView.addHeaderView(headerView, null, false);
								}
								headerView.setVisibility(View.VISIBLE);
							}else{
								// An empty banner array removes the header.
								listView.removeHeaderView(headerView);
							}
						}else{
							// Later pages never request banners, so an absent key there says
							// nothing about the banners and the header is left alone.
							if(page == 1){
								listView.removeHeaderView(headerView);
							}
						}
						
						adapter.notifyDataSetChanged();
						
						// For example, switching from "" to a label scrolls back to row 0 once;
						// loading further pages of that label does not scroll.
						if(!category.equals(oldCategory)){
							listView.smoothScrollToPosition(0);
							oldCategory = category;
						}
						
					}else{
						
						// A failed load-more rolls page back so that the next attempt asks for the
						// same page again; a refresh leaves page unchanged.
						if(!isRefresh){
							page--;
						}
						
						// A missing error_code reads as 0.
						int errorCode = response.optInt("error_code");
						Util.showToastWithErrorCode(getActivity(), response.optString("message", ""), errorCode);
					}
					
					// loadEnd runs after both success and error responses.
					loadEnd(isRefresh);
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					
					if(!isRefresh){
						page--;
					}
					
					loadEnd(isRefresh);
				}
				
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
			
			if(!isRefresh){
				page--;
			}
			loadEnd(isRefresh);
		}
	}
	
	@Override
	protected void initEmpty() {
		
		// reloadBtn and textV are inherited fields that onLoadDone toggles.
		reloadBtn = (Button) parentView.findViewById(R.id.reload_button);
		textV = (TextView) parentView.findViewById(R.id.empty_text_view);
		textV.setText("亲，没有找到哦！");
		
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The dialog is shown before the reload; this method does not hide it.
				dialog.show();
				loadData(true);
			}
		});
	}
	
	@Override
	protected void onLoadDone() {
		
		// An empty list shows the empty text and the reload button; any rows hide both.
		if(adapter.photoGrapherList.size() > 0){
			textV.setVisibility(View.INVISIBLE);
			reloadBtn.setVisibility(View.INVISIBLE);
		}else{
			reloadBtn.setVisibility(View.VISIBLE);
			textV.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the page indicator in step with the banner the pager shows.
		pageContorl.setSelected(position);
	}

}
