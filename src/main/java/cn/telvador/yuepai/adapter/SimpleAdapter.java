/*
 * Builds one page per entry of simpleList: instantiateItem inflates a banner view, loads the image
 * into it, attaches the tap handler and adds it to the container, and destroyItem removes that
 * same view. The view itself is the page key, so isViewFromObject only has to compare the two by
 * identity. Callers fill the public simpleList directly before the pager asks for pages.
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
import cn.telvador.yuepai.activity.BrowerSimpleActivity;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample images of an item (image base urls); a tap opens them all in BrowerSimpleActivity at the
 * tapped one.
 */
public class SimpleAdapter extends PagerAdapter {

	private Context mContext;
	public List<String> simpleList = new ArrayList<String>();

	public SimpleAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return simpleList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.banner_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.banner_imageV);
		// The "-medium" suffix is appended to the base url. isAvatar is false, so the work
		// placeholder shows while the image loads, when the url is empty and when loading fails.
		Util.loadImage(simpleList.get(position) + "-medium", imageView, true, true, false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, BrowerSimpleActivity.class);
				// The cast needs simpleList to still be an ArrayList, which it is as initialized.
				// The whole list is passed so the browser can page through every sample.
				intent.putStringArrayListExtra("simples", (ArrayList<String>) simpleList);
				intent.putExtra("position", position);
				// mContext must be an Activity here or the cast throws. ANMATION_NONE starts the
				// browser with no transition.
				Util.startActivityWithIntent((Activity) mContext, intent, Util.ActivityFinishAnmationType.ANMATION_NONE);
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
