package cn.telvador.yuepai.activity;

import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.libs.listview.PullToRefreshListView;
import cn.telvador.yuepai.util.Util;

public abstract class BaseListActivity extends BaseActivity {
	/**
	 * Same paging contract as BaseFragment; listView must be set before init.
	 */
	protected PullAndLoadListView listView;
	protected TextView textV;//to display some information when no data loaded.
	protected Button reloadBtn;//reload data button when no internet.
	protected int page=1;//current page number of data read from server.
	protected int pageLimit = 10;//item number of one page.
	protected boolean canLoadMore = true;//if the data can load more.
	
	/**
	 * set listener to listView,and init necessary values.
	 */
	protected void init(){
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadData(true);
			}
		});
		listView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				if (canLoadMore) {
					loadData(false);
				} else {
					Util.showShortToast(getApplicationContext(), "亲，没有更多了哦！");
				}
			}
		});

		// initNav runs before the dialog is created, so overrides of initNav must not use dialog.
		initNav();
		dialog = Util.createLoadingDialog(this, "请稍候...");
		initEmpty();
	}
		
	/**
	 * Load list data from internet or local data.
	 * @param isRefresh if is refreshing.
	 */
	protected void loadData(boolean isRefresh) {
		// Without network the pending indicator is closed through loadEnd instead of leaving the
		// list spinning.
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
			loadEnd(isRefresh);
			return;
		}
		// Subclasses call this first to set page, then request data and call loadEnd on
		// completion.
		if (isRefresh) {
			page=1;
		}
		else
			page++;
	}
	
	/**
	 * when the load is down, needs to exec some code,such as refresh UI.
	 */
	abstract protected void onLoadDone();
	/**
	 * the operation of when load data is done.
	 * @param isRefresh if refresh the list.
	 */
	protected void loadEnd(boolean isRefresh) {
		if (isRefresh) {
			listView.onRefreshComplete(""+System.currentTimeMillis());
		}
		else{
			listView.onLoadMoreComplete();
		}
		onLoadDone();
		dialog.dismiss();
	}
	
	/**
	 *if the list is empty, it need to do something.
	 */
	abstract protected void initEmpty();
}
