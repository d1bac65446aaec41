/*
 * Shows a list of strings that the caller passes in the "data" extra and returns the tapped one,
 * also as "data", with RESULT_OK. The close button and the back key both finish with the same
 * bottom-out animation without setting a result, so the caller receives a cancel.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import java.util.ArrayList;
import java.util.List;

public class PickerActivity extends BaseActivity {
	private ListView listV;
	private ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.work_category_list);
		
		listV = (ListView) findViewById(R.id.work_category_listview);
		
		final List<String> dataList = new ArrayList<String>();
		// The caller must supply the "data" string list; the items appear in the order given.
		dataList.addAll(getIntent().getStringArrayListExtra("data"));
		
		adapter = new ArrayAdapter<String>(PickerActivity.this, 
				R.layout.simple_list_item, R.id.item_text, dataList);
		listV.setAdapter(adapter);
		
		listV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent i = new Intent();
				// Plain ListView with no header rows, so position indexes dataList directly.
				i.putExtra("data", dataList.get(position));
				setResult(Activity.RESULT_OK, i);
				Util.finishActivityWithAnmationType(PickerActivity.this,
						ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});
		
		initNav();
	}
	
	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("请选择");
		leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_icon_close));
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(PickerActivity.this, 
						ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key is handled here so the exit uses the bottom-out animation; other keys go to
		// the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Util.finishActivityWithAnmationType(PickerActivity.this, 
					ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			handled = true;
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
