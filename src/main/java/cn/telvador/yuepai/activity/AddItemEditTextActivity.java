/*
 * One editor screen serves two uses: the isTag extra picks the tag or description layout, field,
 * hint and title. The caller's "data" extra seeds the field, and "完成" returns the edited text as
 * "data" with RESULT_OK.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.util.Util;

public class AddItemEditTextActivity extends BaseActivity {
	private boolean isTag = false;
	private EditText editText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isTag = getIntent().getBooleanExtra("isTag", false);
		setContentView(isTag?R.layout.item_tags:R.layout.item_description);
		editText = (EditText) findViewById(isTag?R.id.add_item_tags_editText:R.id.add_item_description_editText);
		editText.setHint(isTag?"请输入风格标签 用空格隔开":"请输入服务详细描述");
		String temp = getIntent().getStringExtra("data");
		// This placeholder value from the caller is cleared so the field starts empty and shows
		// the hint instead.
		if ("未填写".equals(temp)) {
			temp = "";
		}
		if (temp!=null) {
			editText.setText(temp);
		}
		
		initNav();		
	}

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText(isTag?"添加风格标签":"服务详细描述");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(AddItemEditTextActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("完成");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Spaces are stripped only for the emptiness check; the returned text keeps them.
				// The check applies only in tag mode, so an empty description is accepted.
				String temp = editText.getText().toString().replace(" ", "");
				if(temp.length()<=0&&isTag)
					Util.showShortToast(AddItemEditTextActivity.this, "标签不能为空！");
				else {
					Intent intent = new Intent();
					intent.putExtra("data", editText.getText().toString());
					setResult(RESULT_OK, intent);
					Util.finishActivityWithAnmationType(AddItemEditTextActivity.this, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
				}				
			}
		});
	}
}
