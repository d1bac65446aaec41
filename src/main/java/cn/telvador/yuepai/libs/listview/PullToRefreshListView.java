package cn.telvador.yuepai.libs.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.telvador.yuepai.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView whose row 0 is a pull-to-refresh header: dragging the top of the list down past the
 * header height and releasing calls OnRefreshListener.onRefresh, and onRefreshComplete hides the
 * header again.
 */
public class PullToRefreshListView extends ListView {
	/**
	 * DONE: header hidden. PULL_TO_REFRESH: dragged, but not past the header height.
	 * RELEASE_TO_REFRESH: past it. REFRESHING: header held open until onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private OnRefreshListener mOnRefreshListener;
	private View mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	private int mRefreshViewHeight;
	private int mRefreshState = DONE;
	private float mStartY = -1;//y of the touch when the list was at its top, -1 when not pulling.

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mRefreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_updated_at);
		// Both specs 0 mean UNSPECIFIED, so the header reports its natural height before layout.
		// That height is needed to hide it with negative top padding.
		mRefreshView.measure(0, 0);
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
		addHeaderView(mRefreshView);
		// Starts hidden, with its top padding at minus its height.
		resetHeader();
	}

	/**
	 * Register a callback to be invoked when this list should be refreshed.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// While refreshing, moves leave the header as it is.
			if (mRefreshState == REFRESHING)
				break;
			if (!isAtTop()) {
				mStartY = -1;
				break;
			}
			// The down may have gone to a row, or the list reached its top during this drag.
			if (mStartY < 0)
				mStartY = ev.getY();
			// The header opens at half the finger's speed. With a 100 px header, a 150 px drag
			// gives 75 and stays in pull state; 250 px gives 125 and switches to release.
			int pull = (int) ((ev.getY() - mStartY) / 2);
			// Clamped at 0, so dragging upward never hides the header by more than its own height.
			mRefreshView.setPadding(mRefreshView.getPaddingLeft(), Math.max(pull, 0) - mRefreshViewHeight,
					mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
			setState(pull > mRefreshViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			// Past the threshold a refresh starts and the header stays open until
			// onRefreshComplete. A short pull just springs back.
			if (mRefreshState == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh();
			} else if (mRefreshState == PULL_TO_REFRESH) {
				resetHeader();
			}
			break;
		}
		// The event always goes on to the list, so scrolling works whether or not the header
		// reacts.
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// The top means row 0, the header, is first and not scrolled above the list padding. An
		// empty list counts as the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void setState(int state) {
		// Skips repeats, so the arrow animation does not restart on every move.
		if (state == mRefreshState)
			return;
		switch (state) {
		case PULL_TO_REFRESH:
			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
			// The arrow turns back only when coming from release state.
			if (mRefreshState == RELEASE_TO_REFRESH)
				rotateImage(180, 0);
			break;
		case RELEASE_TO_REFRESH:
			mRefreshViewText.setText("松开即可刷新");
			rotateImage(0, 180);
			break;
		case REFRESHING:
			// Top padding 0 shows the header at its full height.
			mRefreshView.setPadding(mRefreshView.getPaddingLeft(), 0, mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
			mRefreshViewText.setText("正在刷新...");
			mRefreshViewImage.clearAnimation();
			mRefreshViewImage.setVisibility(View.GONE);
			mRefreshViewProgress.setVisibility(View.VISIBLE);
			break;
		}
		mRefreshState = state;
	}

	private void rotateImage(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(250);
		// Keeps the arrow at its end angle after the animation.
		animation.setFillAfter(true);
		mRefreshViewImage.startAnimation(animation);
	}

	/**
	 * Hides the header and puts it back in its pull state.
	 */
	private void resetHeader() {
		mRefreshState = DONE;
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), -mRefreshViewHeight, mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		mRefreshViewImage.clearAnimation();
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(View.GONE);
	}

	/**
	 * Resets the list to a normal state after a refresh.
	 * @param lastUpdated time of this refresh in milliseconds, shown as the last update time.
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		// lastUpdated must be a decimal millisecond string, or Long.parseLong throws. The time is
		// shown as month-day hour:minute in the default time zone.
		mRefreshViewLastUpdated.setText("最后更新：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(lastUpdated.toString()))));
		mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
		resetHeader();
	}

	/**
	 * Interface definition for a callback to be invoked when list should be refreshed.
	 */
	public interface OnRefreshListener {
		/**
		 * Called when the list should be refreshed.
		 */
		public void onRefresh();
	}
}
