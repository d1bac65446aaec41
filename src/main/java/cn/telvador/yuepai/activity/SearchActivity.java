/*
 * Collects search criteria and starts a result list: a keyword, plus category, city and price
 * chosen in picker screens. The "isItem" extra decides both the hint text and whether the results
 * open in ListItemsActivity or ListPhotographerActivity. Each picker is started for a result under
 * its own request code, and onActivityResult copies the picked text into a label. search() later
 * reads those labels back and turns them into query extras.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private Button cityBtn, categoryBtn, priceBtn;
	private TextView locationTextV, categoryTextV, priceTextV;

	private Button searchBtn;

	private boolean isItem = false;

	private EditText searchText;

	private Button cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		isItem = getIntent().getBooleanExtra("isItem", false);

		searchText = (EditText) findViewById(R.id.search_editText);
		searchText.setHint(isItem ? "搜索服务（输入服务标题）" : "搜索摄影师（输入昵称）");
		// IME_ACTION_NONE is accepted as well as the search action, so an enter key that reports
		// no action also searches. Returning false leaves the editor's default handling in place.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_NONE) {
					search();
				}
				return false;
			}
		});

		cancelBtn = (Button) findViewById(R.id.cancle_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(SearchActivity.this,
						Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});

		categoryBtn = (Button) findViewById(R.id.category_btn);
		categoryBtn.setOnClickListener(this);

		cityBtn = (Button) findViewById(R.id.loaction_btn);
		cityBtn.setOnClickListener(this);

		priceBtn = (Button) findViewById(R.id.price_btn);
		priceBtn.setOnClickListener(this);

		categoryTextV = (TextView) findViewById(R.id.category_btn_textview);
		locationTextV = (TextView) findViewById(R.id.location_btn_textview);
		priceTextV = (TextView) findViewById(R.id.price_btn_textview);

		searchBtn = (Button) findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
	}

	private static final int SELECT_CATEGORY_CODE = 998;
	private static final int SELECT_LOCAITON_CODE = 999;
	private static final int SELECT_PRICE_CODE = 1000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each picker returns its choice under a different extra key: "data" for the category,
		// "city" for the location and "price" for the price. data is only read when the result is
		// RESULT_OK.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_CATEGORY_CODE) {
				String category = data.getStringExtra("data");
				categoryTextV.setText(category);
			} else if ((requestCode == SELECT_LOCAITON_CODE)) {
				String city = data.getStringExtra("city");
				locationTextV.setText(city);
			} else if (requestCode == SELECT_PRICE_CODE) {
				String price = data.getStringExtra("price");
				priceTextV.setText(price);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initNav() {
		super.initNav();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.finishActivityWithAnmationType(this,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		if (v == cityBtn) {
			Util.startIntentForResult(this, LocationActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					SELECT_LOCAITON_CODE);
		} else if (v == categoryBtn) {
			SystemSettings settings = ((XApplication) getApplication())
					.getSystemSettings(this);
			// "不限" is always the first choice, and search() maps it to an empty category. The
			// other entries come from the system settings, or from five fixed categories when no
			// settings are available.
			ArrayList<String> list = new ArrayList<String>();
			list.add("不限");
			if (settings != null) {
				list.addAll(settings.getItemCategories());
			} else {
				list.add("婚纱摄影");
				list.add("儿童摄影");
				list.add("写真摄影");
				list.add("婚礼跟拍");
				list.add("景物拍摄");
			}

			Intent intent = new Intent(this, PickerActivity.class);
			intent.putStringArrayListExtra("data", list);

			Util.startActivityForResultWithIntent(this, intent,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					SELECT_CATEGORY_CODE);
		} else if (v == priceBtn) {
			Util.startIntentForResult(this, SearchPriceActivity.class,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					SELECT_PRICE_CODE);
		} else if (v == searchBtn) {
			search();
		}
	}

	private void search() {
		Intent intent = new Intent();
		// Placeholder words become empty strings, so an unrestricted filter is sent as "". Price
		// ranges are rewritten with "..": "500-1500" becomes "500..1500", "10000以上" becomes
		// "10000.." and "不限" becomes "".
		String category = categoryTextV.getText().toString().replace("不限", "");
		intent.putExtra("category", category);
		String city = locationTextV.getText().toString().replace("全国", "");
		intent.putExtra("city", city);
		String price = priceTextV.getText().toString().replace("不限", "")
				.replace("-", "..").replace("以上", "..");
		intent.putExtra("price", price);
		intent.putExtra("keyword", searchText.getText().toString());

		if (isItem) {
			intent.setClass(this, ListItemsActivity.class);
		} else {
			intent.setClass(this, ListPhotographerActivity.class);
		}

		Util.startActivityWithIntent(this, intent,
				Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
	}
}
