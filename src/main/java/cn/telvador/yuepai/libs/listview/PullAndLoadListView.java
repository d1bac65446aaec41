package cn.telvador.yuepai.libs.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ProgressBar;

import cn.telvador.yuepai.R;

/**
 * PullToRefreshListView with a load-more footer: scrolling to the last row calls
 * OnLoadMoreListener.onLoadMore once, until onLoadMoreComplete or a refresh completes; the footer's
 * progress shows only while canLoadMore is true (the screens say there is no more otherwise).
 */
public class PullAndLoadListView extends PullToRefreshListView implements OnScrollListener {
	public boolean canLoadMore = true;//set by the screens from the server's next_page.
	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollListener mOnScrollListener;
	private boolean mIsLoadingMore = false;
	private ProgressBar mProgressBarLoadMore;

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflated against this list without attaching, so its layout params resolve;
		// addFooterView adds it.
		View footerView = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
		mProgressBarLoadMore = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);
		// Hidden until a load starts.
		mProgressBarLoadMore.setVisibility(View.GONE);
		addFooterView(footerView);
		// Registers on super, because this class's own setOnScrollListener only stores the
		// screen's listener.
		super.setOnScrollListener(this);
	}

	/**
	 * The screen's own scroll listener is kept and called after the load-more check.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	/**
	 * Register a callback to be invoked when this list reaches the end (last item be visible)
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A list that fits on the screen has no end to scroll to.
		if (mOnLoadMoreListener != null && !mIsLoadingMore && visibleItemCount < totalItemCount
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Set before onLoadMore so the scroll events that follow do not fire it again.
			mIsLoadingMore = true;
			// Even with no progress shown, the load stays flagged until onLoadMoreComplete or a
			// refresh completes.
			mProgressBarLoadMore.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
			mOnLoadMoreListener.onLoadMore();
		}
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null)
			mOnScrollListener.onScrollStateChanged(view, scrollState);
	}

	/**
	 * A refresh starts the list over, so its end may load again (the screens' no-more branch
	 * completes no load-more).
	 */
	@Override
	public void onRefreshComplete(CharSequence lastUpdated) {
		super.onRefreshComplete(lastUpdated);
		onLoadMoreComplete();
	}

	/**
	 * Notify the loading more operation has finished
	 */
	public void onLoadMoreComplete() {
		mIsLoadingMore = false;
		mProgressBarLoadMore.setVisibility(View.GONE);
	}

	/**
	 * Interface definition for a callback to be invoked when list reaches the last item (the user
	 * load more items in the list)
	 */
	public interface OnLoadMoreListener {
		/**
		 * Called when the list reaches the last item (the last item is visible to the user)
		 */
		public void onLoadMore();
	}
}
