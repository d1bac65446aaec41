/*
 * Lets the user pick a city from the list stored in raw/citylist. onCreate reads that resource as
 * UTF-8 text, parses it with JsonUtil into cityList, and shows it through CityAdapter. Tapping a
 * row returns that city's name as the "city" extra with RESULT_OK and closes with the bottom-out
 * animation. The close button finishes the same way but sets no result, so the caller gets the
 * default RESULT_CANCELED. If reading or parsing fails, the exception is printed and the list
 * stays empty.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.models.City;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * City picker over the A-Z list in raw/citylist: returns the chosen city as the "city" extra with
 * RESULT_OK.
 */
public class CityActivity extends BaseActivity {
	private ListView cityListV;
	/**
	 * Starts as an empty list so the adapter still has data when loading fails.
	 */
	private List<City> cityList = new ArrayList<City>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		// Must follow setContentView, because initNav looks up the navbar views in that layout.
		initNav();
		try {
			cityList = JsonUtil.jsonToCityList(new JSONObject(readCityList()));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		cityListV = (ListView) findViewById(R.id.city_list);
		cityListV.setAdapter(new CityAdapter());
		cityListV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position indexes cityList directly, because the ListView is given no header
				// rows.
				intent.putExtra("city", cityList.get(position).getName());
				CityActivity.this.setResult(RESULT_OK, intent);
				Util.finishActivityWithAnmationType(CityActivity.this, ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});
	}

	@Override
	protected void initNav() {
		// The superclass call fills textView and leftBtn, which are used on the next lines.
		super.initNav();
		textView.setText("选择城市");
		leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_icon_close));
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(CityActivity.this, ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});
	}

	/**
	 * 读取raw/citylist的文本
	 */
	private String readCityList() throws IOException {
		InputStream in = getResources().openRawResource(R.raw.citylist);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies in 1 KB chunks until read returns -1. The bytes are decoded as UTF-8 only once at
		// the end, so a multi-byte character split across two chunks still decodes correctly.
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Rows of list_city_item; the letter header shows on the first city of each letter.
	 */
	private class CityAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cityList.size();
		}

		@Override
		public Object getItem(int position) {
			return cityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(CityActivity.this, R.layout.list_city_item, null);
			TextView alphaTextV = (TextView) convertView.findViewById(R.id.alpha);
			TextView nameTextV = (TextView) convertView.findViewById(R.id.name);
			City city = cityList.get(position);
			// The header shows on the first row and wherever the letter changes. With letters A,
			// A, B, rows 0 and 2 show a header and row 1 does not.
			if (position == 0 || !cityList.get(position - 1).getFirstLetter().equals(city.getFirstLetter())) {
				alphaTextV.setVisibility(View.VISIBLE);
				alphaTextV.setText(city.getFirstLetter());
			} else {
				// GONE, rather than INVISIBLE, so the row takes no space. Hiding it on every bind
				// matters because convertView may be a recycled row that showed a header.
				alphaTextV.setVisibility(View.GONE);
			}
			nameTextV.setText(city.getName());
			return convertView;
		}
	}
}
