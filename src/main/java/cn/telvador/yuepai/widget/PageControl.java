package cn.telvador.yuepai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.telvador.yuepai.R;

/**
 * Row of dots under a ViewPager: one dot per page, the current page's dot focused.
 */
public class PageControl extends LinearLayout {
	/**
	 * Defaults used until setIconId replaces them.
	 */
	private int normalIconId = R.drawable.pagecontro_icon_normal;
	private int focusedIconId = R.drawable.pagecontro_icon_foucsed;

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Sets the images of the normal and the focused dot.
	 */
	public void setIconId(int normalId, int focusedId) {
		// Only stored here. Dots that already exist keep their images until setCount or
		// setSelected runs.
		normalIconId = normalId;
		focusedIconId = focusedId;
	}

	/**
	 * Rebuilds the dots for count pages, the first one focused.
	 */
	public void setCount(int count) {
		removeAllViews();
		int size = getResources().getDimensionPixelSize(R.dimen.home_banner_pagecontrol_shape);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			// The dot size also sets the spacing: half a dot on each side, so neighbouring dots
			// sit one dot-width apart.
			params.leftMargin = size / 2;
			params.rightMargin = size / 2;
			addView(dot, params);
		}
		// With count 0 there are no children and this does nothing.
		setSelected(0);
	}

	/**
	 * Focuses the dot of the page at index.
	 */
	public void setSelected(int index) {
		// An index outside 0..count-1 leaves every dot normal.
		for (int i = 0; i < getChildCount(); i++)
			((ImageView) getChildAt(i)).setImageResource(i == index ? focusedIconId : normalIconId);
	}
}
