/*
 * Feeds a ViewPager with a photographer's services, one photographer_banner_item page each,
 * showing the "-medium" image, the title and the price text. A tap starts ItemDetailActivity with
 * the item and isPhotographer set to true. Like the simple browser adapter, it keeps the default
 * getItemPosition, so existing pages are not rebuilt when the pager is notified.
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
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.activity.ItemDetailActivity;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The photographer's services, one per page: image, title and price. A tap opens the item, marked
 * as opened from the photographer's page.
 */
public class PhotographerItemsAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * Callers fill this list directly; each entry becomes one page.
	 */
	public List<XItem> itemList = new ArrayList<XItem>();

	public PhotographerItemsAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Declared final so the click listener below can read it.
		final XItem item = itemList.get(position);
		View view = LayoutInflater.from(mContext).inflate(R.layout.photographer_banner_item, null);
		Util.loadImage(item.getImageUrl() + "-medium", (ImageView) view.findViewById(R.id.item_banner_imageV), true, true, false);
		((TextView) view.findViewById(R.id.item_title_textV)).setText(item.getTitle());
		// The price is a string, and "-1" means negotiable.
		((TextView) view.findViewById(R.id.item_price_textV)).setText(item.getPrice().equals("-1") ? "面议" : (item.getPrice() + "元/" + item.getPriceUnit()));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mContext must be an Activity, since the same context is cast to one when
				// starting the screen.
				Intent intent = new Intent(mContext, ItemDetailActivity.class);
				// The item travels as the "item" extra, and isPhotographer set to true tells the
				// detail screen where it was opened from.
				intent.putExtra("item", item);
				intent.putExtra("isPhotographer", true);
				Util.startActivityWithIntent((Activity) mContext, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view, which is also the key returned by instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
