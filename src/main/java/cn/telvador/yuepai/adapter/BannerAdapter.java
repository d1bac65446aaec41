/*
 * Feeds a ViewPager with home banners. Each page inflates banner_item, loads the banner's
 * "-medium" image, and on tap opens WebViewActivity with the banner's click url as the "url"
 * extra. getItemPosition returns POSITION_NONE, so after the list changes and the pager is
 * notified, every page is built again.
 */
package cn.telvador.yuepai.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.activity.WebViewActivity;
import cn.telvador.yuepai.models.Banner;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Home banners: one image per page; a tap opens the banner's click url in WebViewActivity.
 */
public class BannerAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * Callers fill this list directly; getCount and instantiateItem read it by position.
	 */
	public List<Banner> bannerList = new ArrayList<Banner>();

	public BannerAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return bannerList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Banner banner = bannerList.get(position);
		View view = LayoutInflater.from(mContext).inflate(R.layout.banner_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.banner_imageV);
		// The "-medium" suffix is appended to the stored image url to pick that size variant.
		Util.loadImage(banner.getBannerImageUrl() + "-medium", imageView, true, true, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra("url", banner.getBannerClickUrl());
				// mContext must be an Activity, because it is cast here to start the next screen.
				Util.startActivityWithIntent((Activity) mContext, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object returned by instantiateItem is the page view itself, so it can be removed
		// directly.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view as its key object.
		return view == object;
	}

	// The list is cleared and refilled on refresh, so every page is rebuilt.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
