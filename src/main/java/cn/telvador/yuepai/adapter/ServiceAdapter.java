/*
 * Binds each XItem in the public itemList to a recycled row. Price "-1" and photo count -1 act as
 * "not given" markers and show fixed text instead of numbers.
 */
package cn.telvador.yuepai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * List of items: sample image, title, price, price unit, styles and number of photos.
 */
public class ServiceAdapter extends BaseAdapter {
	
	private Context mContext;
	public List<XItem> itemList = new ArrayList<XItem>();
	private class ViewHolder {
		ImageView simpleImageV;
		TextView titleTxtView;
		TextView priceTextView;
		TextView pUnitTextView;
		TextView labelsTxtView;
		TextView numPhotosTxtView;
		
		ViewHolder() {
		}
	}
	
	public ServiceAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {		
		return itemList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is created once per inflated row and kept in the view tag for reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_activity_item, null);
			holder.simpleImageV = (ImageView) convertView.findViewById(R.id.item_simple_imageV);
			holder.titleTxtView = (TextView) convertView.findViewById(R.id.item_title_textV);
			holder.priceTextView = (TextView) convertView.findViewById(R.id.item_price_textV);
		    holder.pUnitTextView = (TextView) convertView.findViewById(R.id.item_price_unit_textV);
			holder.labelsTxtView = (TextView) convertView.findViewById(R.id.item_labels_textV);
			holder.numPhotosTxtView = (TextView) convertView.findViewById(R.id.item_num_photos_textV);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Logs the position and binds only when it is inside the list.
		if(position < itemList.size()) {
			Util.showXgtLog("postion--->:" + position);
			XItem item = itemList.get(position);
			// "-medium" is always appended to the item's image URL, whatever the screen size.
			Util.loadImage(item.getImageUrl() + "-medium", holder.simpleImageV, true, true, false);
			holder.titleTxtView.setText(item.getTitle());
			// A price of "-1" shows a fixed text with an empty unit; otherwise e.g. price "300"
			// with unit "h" shows "300" and "元/h".
			holder.priceTextView.setText(item.getPrice().equals("-1") ? "面议" : item.getPrice());
			holder.pUnitTextView.setText(item.getPrice().equals("-1") ? "" : "元/"+item.getPriceUnit());
			String labels = "";
			// Each style gets a leading space, e.g. ["a","b"] gives " a b".
			for (String style : item.getStyles()) {
				labels += " " + style;
			}
			holder.labelsTxtView.setText(labels);
			// -1 photos shows a fixed text; otherwise the count plus a suffix, e.g. 20 gives
			// "20张".
			holder.numPhotosTxtView.setText(item.getNumTakenPhotos() == -1 ? "未知" : item.getNumTakenPhotos() + "张");
		}
		return convertView;
	}
}
