package cn.telvador.yuepai.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of items: category image and name, price, and price unit.
 */
public class GalleryAdapter extends BaseAdapter {
	
	private Context mContext;
	public List<XItem> itemList = new ArrayList<XItem>();
	private class ViewHolder {
		ImageView categoryImageV;
		TextView categoryTxtView;
		TextView priceTextView;
		TextView pUnitTextView;
		
		ViewHolder() {
		}
	}
	
	public GalleryAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {		
		return itemList.size();
	}

	/**
	 * getItem and getItemId return placeholders; callers must read itemList directly.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_item, null);
			holder.categoryImageV = (ImageView) convertView.findViewById(R.id.item_category_imageV);
			holder.categoryTxtView = (TextView) convertView.findViewById(R.id.item_category_textV);
			holder.priceTextView = (TextView) convertView.findViewById(R.id.item_price_textV);
		    holder.pUnitTextView = (TextView) convertView.findViewById(R.id.item_price_unit_textV);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Guards against a position beyond itemList when the list shrinks before the view
		// refreshes.
		if(position < itemList.size()) {
			Util.showXgtLog("postion--->:" + position);
			SystemSettings ss= ((XApplication)((Activity) mContext).getApplication()).getSystemSettings(mContext);
			XItem item = itemList.get(position);
			// Without system settings the category image is skipped, so a recycled view may still
			// show the previous item's image.
			if (ss != null) {
				Util.loadImage((String) ss.getCategoryUrls().get(item.getCategory()), holder.categoryImageV, true, true, false);
			}
			holder.categoryTxtView.setText(item.getCategory());
			// A price of "-1" displays as "面议" with an empty unit; otherwise the unit reads "元/"
			// plus the price unit.
			holder.priceTextView.setText(item.getPrice().equals("-1") ? "面议" : item.getPrice());
			holder.pUnitTextView.setText(item.getPrice().equals("-1") ? "" : "元/"+item.getPriceUnit());
		}
		return convertView;
	}
}
