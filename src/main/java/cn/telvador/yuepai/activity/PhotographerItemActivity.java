/*
 * Shows the user's service items in a pull-to-refresh list, fetched page by page from the server
 * with the stored access token. loadData posts a list_items request and either replaces the
 * adapter's list (refresh) or appends to it (load more), then calls loadEnd; onLoadDone then shows
 * or hides the empty-state prompt. A long press on a row offers edit or delete. Edit opens
 * ModifyItemActivity with the item; delete asks for confirmation, posts delete_item and removes
 * the row locally on success. The whole list is reloaded each time the screen resumes.
 */
package cn.telvador.yuepai.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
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

public class PhotographerItemActivity extends BaseListActivity {
	/**
	 * Ids that onContextItemSelected uses to tell the two context menu entries apart; they only
	 * need to differ from each other.
	 */
	private static final int MENU_EDIT_CODE = 321;
	private static final int MENU_DELETE_CODE = 322;
	/**
	 * Its itemList is shared state: loadData fills it, onLoadDone checks its size, and the context
	 * menu handlers index it with list position minus one.
	 */
	private ServiceAdapter adapter;
	
	/**
	 * Registered on the list in onCreate, so a long press on a data row builds the edit/delete
	 * menu handled in onContextItemSelected.
	 */
	View.OnCreateContextMenuListener RecordOnCreateContextMenuListener=
			new View.OnCreateContextMenuListener(){  
			@Override
			public void onCreateContextMenu(ContextMenu menu, View arg1,
					ContextMenuInfo arg2) {
				int position = ((AdapterContextMenuInfo) arg2).position;
				// No menu for the refresh header and load-more footer.
				if (position < 1 || position > adapter.itemList.size()) return;
				menu.setHeaderTitle("选择操作");
				menu.add(0, MENU_EDIT_CODE, 0, "编辑");
				menu.add(0, MENU_DELETE_CODE, 0, "删除");
			}};
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);
		initNav();
		
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		
		listView.setOnCreateContextMenuListener(RecordOnCreateContextMenuListener);
		
		adapter = new ServiceAdapter(PhotographerItemActivity.this);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long arg3) {
			}
		});
		
		init();
		dialog.show();
		loadData(true);
	}
	
	@Override
	protected void initNav() {
		super.initNav();
		
		textView.setText("搜索结果");
		
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(PhotographerItemActivity.this, ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
		
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("添加");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens ModifyItemActivity without an "item" extra, unlike modifyItem, which
				// passes the item to edit.
				Util.startIntent(PhotographerItemActivity.this, ModifyItemActivity.class,
						ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
	}
	
	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		
		SharedPreferences pre = getSharedPreferences(
				"user_info", Context.MODE_APPEND);
		// With no stored token the request is still sent, using "anonymous" as the token.
		String token = pre.getString("access_token", "anonymous");
		
		String[] names = new String[]{"cmd", "access_token", "page", "limit"};
		// page and pageLimit come from the base list state, so the request asks for the page the
		// base class currently points at.
		Object[] values = new Object[]{"list_items", token, page, pageLimit};
		
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(names, values);
			
			XHttpClient.post(PhotographerItemActivity.this, entity, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					
					Util.showXgtLog("items: "+response);
					
					// optString returns "" when the key is absent, so only a non-empty "error"
					// value counts as a server error.
					if(!response.optString("error").equals("")){
						if(!isRefresh){
							// A failed load-more steps page back by one, so the same page is asked
							// for again next time; a refresh leaves page as it is.
							page--;
						}
						int errorCode = response.optInt("error_code");
						String msg = response.optString("message", "");
						Util.showToastWithErrorCode(PhotographerItemActivity.this, msg, errorCode);
					}else{
						List<XItem> itemList = JsonUtil.jsonToXItemList(
								response.optJSONArray("items"));
						
						// More pages are allowed only when next_page is positive; a missing key
						// defaults to -1, which turns load-more off.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						
						if(isRefresh){
							adapter.itemList.clear();
						}
						adapter.itemList.addAll(itemList);
						adapter.notifyDataSetChanged();
					}
					
					// Called on the error and success branches alike, so the list's loading state
					// is ended after every response.
					loadEnd(isRefresh);
				}
				@Override
				public void onFailure(Throwable throwable,
						JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					if(!isRefresh){
						page--;
					}
					
					// Network or parse failure follows the same page rollback and loadEnd path as
					// a server error.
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
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("添加服务项目，让大家了解你能够提供的服务内容，点击这里添加！");
		reloadBtn = (Button) findViewById(R.id.reload_button);
		
		reloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				loadData(true);
			}
		});
	}
	
	@Override
	public void onResume() {
		// Reloads whenever the screen comes back, so items added or edited in ModifyItemActivity
		// appear; on first start this runs right after the refresh begun in onCreate.
		loadData(true);
		super.onResume();
	}
	
	@Override
	protected void onLoadDone() {
		// An empty result after a load shows the prompt and reload button set up in initEmpty; any
		// items hide them.
		if(adapter.itemList.size() > 0){
			reloadBtn.setVisibility(View.INVISIBLE);
			textV.setVisibility(View.INVISIBLE);
		}else{
			reloadBtn.setVisibility(View.VISIBLE);
			textV.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		final int position = info.position;
		
		// List position 0 is the refresh header, so row position 1 maps to itemList index 0; the
		// menu is only built for positions 1 to itemList.size().
		final XItem xitem = adapter.itemList.get(position - 1);
		
		switch (item.getItemId()) 
		{
			case MENU_EDIT_CODE://编辑服务项目
			{
				modifyItem(xitem);
			}
			break;
			case MENU_DELETE_CODE://删除服务项目
			{
				// Passes the adapter index, not the list position, so deleteSuccess can remove the
				// row directly.
				showDeleteItemDlg(xitem.getServiceId(), position - 1);
			}
			break;
		}
		Util.showXgtLog("postion: "+position);
		return super.onContextItemSelected(item);
	}
	
	
	private void modifyItem(XItem item){
		Intent intent = new Intent(PhotographerItemActivity.this, ModifyItemActivity.class);
		intent.putExtra("item", item);
		Util.startActivityWithIntent(this, intent, ActivityFinishAnmationType.ANMATION_BOTTOM_IN);
	}
	
	private void showDeleteItemDlg(final String itemId, final int position){
		AlertDialog dlg = new AlertDialog.Builder(PhotographerItemActivity.this)
		.setTitle("提示").setMessage("亲，确定要删除服务吗？").setCancelable(true)
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		})
		.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				// The dialog is dismissed before the request starts, and deleteItem shows its own
				// progress dialog.
				deleteItem(itemId, position);
			}
		}).create();
		dlg.show();
	}
	
	private void deleteItem(final String itemId, final int position){
		// With no network, nothing is sent and the list is left unchanged.
		if(!Util.isNetWorkAvailable(this)){
			Util.showShortToast(PhotographerItemActivity.this, "当前网络不可用！");
		}else{
			dialog.show();
			
			SharedPreferences pre = getSharedPreferences(
					"user_info", Context.MODE_APPEND);
			String token = pre.getString("access_token", "anonymous");
			
			String[] names = new String[]{"cmd", "access_token", "item_id"};
			Object[] values = new Object[]{"delete_item", token, itemId};
			
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(names, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.showXgtLog("delete_work: "+response);
						
						dialog.dismiss();
						
						// Only an explicit true "result" counts as deleted; a missing key defaults
						// to false and shows the failure toast.
						boolean isSuccess = response.optBoolean("result", false);
						if(isSuccess){
							deleteSuccess(position);
						}else{
							Util.showShortToast(PhotographerItemActivity.this, "删除失败！");
						}
					}
					@Override
					public void onFailure(Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						dialog.dismiss();
						Util.showShortToast(PhotographerItemActivity.this, "删除失败！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(PhotographerItemActivity.this, "删除失败！");
			}
		}
	}
	
	private void deleteSuccess(int position){
		// Removes the row locally instead of reloading, using the index captured when the menu was
		// opened.
		adapter.itemList.remove(position);
		adapter.notifyDataSetChanged();
		Util.showShortToast(PhotographerItemActivity.this, "删除成功！");
	}
}
