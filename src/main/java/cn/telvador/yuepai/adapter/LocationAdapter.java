/*
 * Lists city names taken from the app's SystemSettings when the adapter is built. If settings are
 * null both collections stay empty and the list shows no rows.
 */
package cn.telvador.yuepai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationAdapter extends BaseAdapter {
	private Context mContext;
	public List<String> cityList =new ArrayList<String>();
	/**
	 * City-to-count map copied from settings at construction.
	 */
	private HashMap<String, Integer> aLocationPhotographers = new HashMap<String, Integer>();

	private class ViewHolder {
		TextView  nameTextView;
		TextView  numTxtView;

		ViewHolder() {
		}
	}
	public LocationAdapter(Context context){
		mContext =context;
		SystemSettings ss = ((XApplication)context.getApplicationContext()).getSystemSettings(mContext);
		if (ss != null) {
			// Cities are copied once, so later settings changes do not show until a new adapter is
			// made.
			this.cityList.addAll(ss.getAvailableLocations());
			this.aLocationPhotographers.putAll(ss.getAvailableLocationPhotographers());
		}
	}

	public int getCount() {
		return cityList.size();
	}
	public Object getItem(int arg0) {
		return null;
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder holder;
	// Holder pattern: views are looked up once at inflation, kept in the tag and reused when the
	// row is recycled.
	if (convertView == null) {
		holder = new ViewHolder();
		convertView = LayoutInflater.from(mContext).inflate(R.layout.list_location_item, null);
		holder.nameTextView = (TextView) convertView.findViewById(R.id.city_textview);
		holder.numTxtView=(TextView) convertView.findViewById(R.id.num_photographer_textview);
		convertView.setTag(holder);
	} else {
		holder = (ViewHolder) convertView.getTag();
	}
	// Guards against a position past the list end.
	if (position < cityList.size()){
		String city=cityList.get(position);
			holder.nameTextView.setText(city);
		}


	return convertView;
	}
}
