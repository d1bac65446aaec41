/*
 * Lets the user pick a price range and returns it to the caller. The list starts with "不限",
 * followed by the price ranges from the system settings, or a fixed fallback list when there are
 * none. A tap returns the chosen text as the "price" extra with RESULT_OK. Closing by the left
 * button or the back key sets no result.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SearchPriceActivity extends BaseActivity {

	private ListView priceListV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_category_list);

		priceListV = (ListView) findViewById(R.id.work_category_listview);

		SystemSettings settings = ((XApplication) getApplication())
				.getSystemSettings(this);

		// The fallback texts use the "a-b" and "N以上" forms that SearchActivity.search rewrites
		// into ".." ranges.
		final List<String> priceList= new ArrayList<String>();
		priceList.add("不限");
		if (settings != null) {
			priceList.addAll(settings.getPriceRanges());
		} else {
			priceList.add("0-500");
			priceList.add("500-1500");
			priceList.add("1500-3000");
			priceList.add("3000-6000");
			priceList.add("6000-10000");
			priceList.add("10000以上");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item, R.id.item_text, priceList);

		priceListV.setAdapter(adapter);

		priceListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				// The list has no header rows, so the click position is used directly as the
				// priceList index.
				intent.putExtra("price", priceList.get(arg2));

				setResult(RESULT_OK, intent);
				Util.finishActivityWithAnmationType(SearchPriceActivity.this,
						Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});

		initNav();
	}

	@Override
	protected void initNav() {
		super.initNav();

		textView.setText("选择价格");

		leftBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.personal_icon_close));
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(SearchPriceActivity.this,
						Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed so the picker leaves with the same bottom-out animation as the
			// close button, without setting a result.
			Util.finishActivityWithAnmationType(this,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
