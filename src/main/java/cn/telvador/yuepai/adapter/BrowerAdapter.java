/*
 * Feeds a full-screen ViewPager of works. Each page inflates brower_item and loads the work's
 * "-large" image. A tap calls back into the hosting BrowerActivity to toggle its bars. Pages are
 * keyed by their own view, and POSITION_NONE makes the pager rebuild them all after the list
 * changes.
 */
package cn.telvador.yuepai.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.activity.BrowerActivity;
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen works, one large image per page; a tap shows or hides BrowerActivity's bars.
 */
public class BrowerAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * Callers fill this list directly; its size is the page count.
	 */
	public List<Work> workList = new ArrayList<Work>();

	public BrowerAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return workList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.brower_item, null);
		// The "-large" variant is used because the image fills the screen.
		Util.loadImage(workList.get(position).getImageBaseUrl() + "-large", (ImageView) view.findViewById(R.id.brower_photoview), true, true, false);
		// mContext must be a BrowerActivity; any other context fails with a ClassCastException on
		// the first tap.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BrowerActivity) mContext).showOrHiddenNavBar();
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key object is the page view, so it is removed as it stands.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the view as its own key.
		return view == object;
	}

	// The list is cleared and refilled on refresh, so every page is rebuilt.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
