package cn.telvador.yuepai.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.libs.listview.PullToRefreshListView;
import cn.telvador.yuepai.util.Util;

public abstract class BaseFragment extends Fragment {
	protected Dialog dialog = null;//the loadingDialog.
	/**
	 * Subclasses must assign listView before calling init, which installs listeners on it.
	 */
	protected PullAndLoadListView listView;
	protected TextView textV;//to display some information when no data loaded.
	protected Button reloadBtn;//reload data button when no internet.
	/**
	 * One-based; loadData resets it to 1 on refresh and increments it before each load-more
	 * request.
	 */
	protected int page=1;//current page number of data read from server.
	protected int pageLimit = 10;//item number of one page.
	protected boolean canLoadMore = true;//if the data can load more.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	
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
					// Load-more only requests data while canLoadMore is true; subclasses clear it
					// when the server has no further page.
					Util.showShortToast(getActivity(), "亲，没有更多了哦！");
				}
			}
		});
		
		// The dialog is created here, so loadEnd must not run before init.
		dialog = Util.createLoadingDialog(getActivity(), "请稍候...");
		initEmpty();
	}
		
	/**
	 * Load list data from internet or local data.
	 * @param isRefresh if is refreshing.
	 */
	protected void loadData(boolean isRefresh) {
		// Without network the list's pending refresh or load-more indicator is still closed
		// through loadEnd.
		if (!Util.isNetWorkAvailable(getActivity())) {
			Util.showShortToast(getActivity(), "当前网络不可用！");
			loadEnd(isRefresh);
			return;
		}
		// Subclasses call this first to set page, then send their request and call loadEnd when it
		// finishes.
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
			// The current time in milliseconds is passed as the last-refresh label.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
