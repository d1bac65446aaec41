/*
 * Shows the signed-in user's works in a pull-to-refresh, load-more list and lets them add, edit or
 * delete works. loadData posts a "list_works" request with the stored access token and the page
 * fields from BaseListActivity. The response either replaces the adapter's list or is appended to
 * it, and every path ends in loadEnd. A long-press menu maps the list row to an adapter index by
 * subtracting one, because row 0 is the refresh header. Deleting asks for confirmation, posts
 * "delete_work", and on success removes that index locally without reloading.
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
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.WorkAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWorksActivity extends BaseListActivity {
	private WorkAdapter adapter;
	private final static int MENU_EDIT_CODE = 321;
	private final static int MENU_DELETE_CODE = 322;

	/**
	 * Only rows that hold a work get a menu. With three works, rows 1 to 3 show Edit and Delete,
	 * while row 0 and row 4 get nothing.
	 */
	View.OnCreateContextMenuListener RecordOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			int position = ((AdapterContextMenuInfo) menuInfo).position;
			// No menu for the refresh header and load-more footer.
			if (position < 1 || position > adapter.workList.size()) return;
			menu.setHeaderTitle("选择操作");
			menu.add(0, MENU_EDIT_CODE, 0, "编辑");
			menu.add(0, MENU_DELETE_CODE, 0, "删除");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity_listview_layout);
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		init();
		adapter = new WorkAdapter(MyWorksActivity.this);
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(RecordOnCreateContextMenuListener);
		loadData(true);
	}

	@Override
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);
		// If no token has been stored, the request is sent with the literal "anonymous" instead.
		SharedPreferences pref = getSharedPreferences("user_info", Context.MODE_APPEND);
		String accessToken = pref.getString("access_token", "anonymous");
		String[] keys = { "cmd", "access_token", "page", "limit" };
		Object[] values = { "list_works", accessToken, page, pageLimit };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(MyWorksActivity.this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("works: " + response);
					// A non-empty "error" string marks a failed request even when the HTTP call
					// itself succeeded. For a load-more, page is decremented in this branch, in
					// onFailure and in the JSON catch alike, while a refresh leaves page
					// untouched.
					if (!response.optString("error").equals("")) {
						if (isRefresh == false) {
							page--;
						}
						final int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(MyWorksActivity.this, response.optString("message", ""), error_code);
					} else {
						List<Work> workList = JsonUtil.jsonToWorkList(response.optJSONArray("works"));
						// A missing "next_page" reads as -1 and stops further loading. For
						// example, next_page 2 gives true, and 0 gives false.
						canLoadMore = response.optInt("next_page", -1) > 0;
						listView.canLoadMore = canLoadMore;
						// Clearing before adding makes a refresh replace the old rows instead of
						// appending a duplicate first page.
						if (isRefresh) {
							adapter.workList.clear();
						}
						adapter.workList.addAll(workList);
						adapter.notifyDataSetChanged();
					}
					// Runs for both the error and the success branch. It is also called in
					// onFailure and in the catch, so the list's loading state is closed on every
					// outcome.
					loadEnd(isRefresh);
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					if (isRefresh == false) {
						page--;
					}
					loadEnd(isRefresh);
				}
			});
		} catch (JSONException e) {
			if (isRefresh == false) {
				page--;
			}
			e.printStackTrace();
			loadEnd(isRefresh);
		}
	}

	@Override
	public void onResume() {
		// Reloads whenever the screen returns, so works added or edited in ModifyWorkActivity
		// appear. Because onCreate also calls loadData(true), a fresh start sends two list
		// requests.
		loadData(true);
		super.onResume();
	}

	@Override
	protected void initEmpty() {
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，您还没有上传作品哦，点击上传！");
	}

	@Override
	protected void onLoadDone() {
		// Decides whether the empty-state text shows, based on the adapter's list after each load.
		if (adapter.workList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo contextMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		int position = contextMenuInfo.position;
		// Converts the list row to an adapter index. For example, row 1 becomes workList index 0.
		Work work = adapter.workList.get(position - 1);

		switch (item.getItemId()) {
			case MENU_EDIT_CODE:
				modifyWork(work);
				break;
			case MENU_DELETE_CODE:
				showDeleteWorkDlg(work.getId(), position - 1);
				break;
			default:
				break;
		}

		Util.showXgtLog("postion: " + position);

		return super.onContextItemSelected(item);
	}

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("我的作品");
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title jumps to the top and then smooth-scrolls there.
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});

		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(MyWorksActivity.this, ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});

		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("添加");
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens the edit screen with no "work" extra, which is how adding differs from
				// editing.
				Util.startIntent(MyWorksActivity.this, ModifyWorkActivity.class, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
	}

	private void modifyWork(final Work work) {
		Intent intent = new Intent(MyWorksActivity.this, ModifyWorkActivity.class);
		// Passes the selected Work under the key "work" so ModifyWorkActivity can fill in its
		// fields.
		intent.putExtra("work", work);
		Util.startActivityWithIntent(MyWorksActivity.this, intent, ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
	}

	/**
	 * position is already the adapter index, not the list row.
	 */
	private void showDeleteWorkDlg(final String workId, final int position) {
		AlertDialog dlg = new AlertDialog.Builder(MyWorksActivity.this).setTitle("提示").setMessage("亲，确定要删除作品吗？").setCancelable(true)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
						deleteWork(workId, position);
					}
				}).create();
		dlg.show();
	}

	private void deleteWork(final String workId, final int position) {
		// Checks the network first, so the progress dialog is never shown for a request that
		// cannot start.
		if (!Util.isNetWorkAvailable(MyWorksActivity.this)) {
			Util.showShortToast(MyWorksActivity.this, "当前网络不可用！");
		} else {
			dialog.show();
			SharedPreferences pref = getSharedPreferences("user_info", Context.MODE_APPEND);
			String accessToken = pref.getString("access_token", "anonymous");
			String[] keys = { "cmd", "access_token", "work_id" };
			Object[] values = { "delete_work", accessToken, workId };
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(MyWorksActivity.this, entity, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.showXgtLog("delete_work: " + response);
						dialog.dismiss();
						// Only an explicit true "result" counts as deleted. A missing or false
						// value shows the failure toast.
						if (response.optBoolean("result", false)) {
							deleteSuccess(position);
						} else {
							Util.showShortToast(MyWorksActivity.this, "删除失败！");
						}
					}

					@Override
					public void onFailure(Throwable throwable, JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						dialog.dismiss();
						Util.showShortToast(MyWorksActivity.this, "删除失败！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(MyWorksActivity.this, "删除失败！");
			}
		}
	}

	/**
	 * Removes the item at the stored adapter index and refreshes the view, rather than requesting
	 * the whole list again.
	 */
	private void deleteSuccess(int position) {
		adapter.workList.remove(position);
		adapter.notifyDataSetChanged();
		Util.showShortToast(MyWorksActivity.this, "删除成功！");
	}
}
