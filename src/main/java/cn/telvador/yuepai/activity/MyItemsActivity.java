/*
 * Shows the current user's services in a paged pull-to-refresh list, using the page, limit and
 * load-state members of BaseListActivity. Each page is a "get_items" POST whose items fill
 * ServiceAdapter.itemList. A refresh replaces the list and a load-more appends to it. Tapping a
 * row opens its detail, and a long press offers view, edit, delete or cancel. A delete asks for
 * confirmation, posts "delete_item", and on success removes the row locally. The list refreshes on
 * every resume, so services added or edited in ModifyItemActivity show up on return.
 */
package cn.telvador.yuepai.activity;

import android.app.AlertDialog;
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

public class MyItemsActivity extends BaseListActivity {

	private ServiceAdapter adapter;
	/**
	 * Item ids for the long-press menu, added in the context menu listener and matched in
	 * onContextItemSelected; they only need to differ from each other.
	 */
	private static final int MENU_VIEW_CODE = 320;
	private static final int MENU_EDIT_CODE = 321;
	private static final int MENU_DELETE_CODE = 322;
	private static final int MENU_CANCLE_CODE = 323;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity_listview_layout);
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		init();
		adapter = new ServiceAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Position is offset by one because the list's first row is not an item (for
				// example, 1 maps to itemList index 0).
				// The refresh header and load-more footer open nothing.
				if (position < 1 || position > adapter.itemList.size()) return;
				XItem xItem = adapter.itemList.get(position - 1);
				Intent intent = new Intent(MyItemsActivity.this, ItemDetailActivity.class);
				intent.putExtra("item", xItem);
				Util.startActivityWithIntent(MyItemsActivity.this, intent,
						ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
		// The listener is a field initializer, so it already exists when onCreate runs.
		listView.setOnCreateContextMenuListener(RecordOnCreateContextMenuListener);
		// On first start onResume also calls loadData(true); each refresh clears the list before
		// adding, so the rows are not doubled.
		loadData(true);
	}

	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		SharedPreferences infos = getSharedPreferences("user_info",
				MODE_APPEND);
		// The token comes from the "user_info" preferences and falls back to "anonymous" when none
		// is stored.
		String accessToken = infos.getString("access_token", "anonymous");
		// Keys and values pair up by index, so "page" is sent with page and "limit" with
		// pageLimit.
		String[] keys = { "cmd", "access_token", "page", "limit" };
		Object[] values = { "get_items", accessToken, page, pageLimit };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("get_items: " + response);
					// optString returns "" for a missing key, so any non-empty "error" field means
					// failure, even on an HTTP success.
					if (!response.optString("error").equals("")) {
						// A failed load-more rolls page back by one; a refresh leaves page
						// unchanged.
						if (!isRefresh) {
							page--;
						}
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(MyItemsActivity.this,
								response.optString("message", ""), error_code);
					} else {
						List<XItem> itemList = JsonUtil.jsonToXItemList(response
								.optJSONArray("items"));
						// A missing next_page reads as -1, so it counts as the last page;
						// next_page 2 allows more, while 0 or -1 stops load-more.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						// A refresh replaces the rows and a load-more appends, so rows accumulate
						// page by page until the next refresh.
						if (isRefresh) {
							adapter.itemList.clear();
						}
						adapter.itemList.addAll(itemList);
						adapter.notifyDataSetChanged();
					}
					// loadEnd runs on the error, success, failure and exception paths alike, so
					// every request closes its loading state.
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
			// Building the request body failed, so nothing was sent; the page rollback and loadEnd
			// still run.
			if (!isRefresh) {
				page--;
			}
			e.printStackTrace();
			loadEnd(isRefresh);
		}
	}

	View.OnCreateContextMenuListener RecordOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// The menu position counts the header row the same way as item clicks do.
			int position = ((AdapterContextMenuInfo) menuInfo).position;
			// No menu for the refresh header and load-more footer.
			if (position < 1 || position > adapter.itemList.size()) return;

			menu.setHeaderTitle("选择操作");
			menu.add(0, MENU_VIEW_CODE, 0, "查看");
			menu.add(0, MENU_EDIT_CODE, 0, "编辑");
			menu.add(0, MENU_DELETE_CODE, 0, "删除");
			menu.add(0, MENU_CANCLE_CODE, 0, "取消");
		}
	};

	@Override
	public void onResume() {
		// Reloading page one on each resume picks up services added, edited or deleted on other
		// screens.
		loadData(true);
		super.onResume();
	}

	@Override
	protected void initEmpty() {
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，您还没有添加服务哦！");
	}

	@Override
	protected void onLoadDone() {
		// INVISIBLE hides the empty message but keeps its space in the layout.
		if (adapter.itemList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo contextMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		int position = contextMenuInfo.position;
		// The menu is only built for item rows, so position - 1 is a valid itemList index here;
		// for example, position 2 gives index 1.
		XItem xItem = adapter.itemList.get(position - 1);
		switch (item.getItemId()) {
		case MENU_VIEW_CODE:
			Intent intent = new Intent(this, ItemDetailActivity.class);
			intent.putExtra("item", xItem);
			Util.startActivityWithIntent(this, intent,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			break;
		case MENU_EDIT_CODE:
			modifyItem(xItem);
			break;
		case MENU_DELETE_CODE:
			// Passes the list index rather than the menu position, so deleteSuccess removes the
			// same row.
			showDeleteItemDlg(xItem.getServiceId(), position - 1);
			break;
		case MENU_CANCLE_CODE:
			break;
		}
		// Returns the superclass result after handling the item, including for the cancel entry,
		// which does nothing.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("我的服务");
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setSelection jumps to the top at once, then smoothScrollToPosition animates
				// toward the same row.
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(MyItemsActivity.this,
						ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});

		// The right button stays hidden unless a screen shows it; here it adds a new service.
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("添加");
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts ModifyItemActivity without an "item" extra, unlike modifyItem, which
				// passes the selected item.
				Util.startIntent(MyItemsActivity.this, ModifyItemActivity.class,
						ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
	}

	private void modifyItem(XItem item) {
		Intent intent = new Intent(this, ModifyItemActivity.class);
		intent.putExtra("item", item);
		Util.startActivityWithIntent(this, intent,
				ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
	}

	/**
	 * itemId and position are captured for the confirm handler; only the "删除" button goes on to
	 * deleteItem, and cancelling just closes the dialog.
	 */
	private void showDeleteItemDlg(final String itemId, final int position) {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("亲，确定要删除作品吗？").setCancelable(true)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
						deleteItem(itemId, position);
					}
				}).create();
		dlg.show();
	}

	private void deleteItem(final String itemId, final int position) {
		// Returns before the progress dialog is shown, so an offline tap only shows a toast.
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		// The progress dialog is dismissed on every outcome: success, failure and the exception
		// path.
		dialog.show();
		SharedPreferences infos = getSharedPreferences("user_info",
				MODE_APPEND);
		String accessToken = infos.getString("access_token", "anonymous");
		String[] keys = { "cmd", "access_token", "item_id" };
		Object[] values = { "delete_item", accessToken, itemId };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("delete_work: " + response);
					dialog.dismiss();
					// A missing "result" counts as false, so the row is removed only when the
					// server answers true.
					if (response.optBoolean("result", false)) {
						deleteSuccess(position);
					} else {
						Util.showShortToast(MyItemsActivity.this, "删除失败！");
					}
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					dialog.dismiss();
					Util.showShortToast(MyItemsActivity.this, "删除失败！");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			dialog.dismiss();
			Util.showShortToast(this, "删除失败！");
		}
	}

	private void deleteSuccess(int position) {
		// The row is removed from the local list without fetching the page again.
		adapter.itemList.remove(position);
		adapter.notifyDataSetChanged();
		Util.showShortToast(this, "删除成功！");
	}
}
