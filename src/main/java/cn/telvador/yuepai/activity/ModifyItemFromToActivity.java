/*
 * Edits an item's shooting schedule: on which dates service is offered (any date, weekends only,
 * or one specific date) and how many days ahead an order must be placed. Both values are picked in
 * PickerActivity, started for result with separate request codes and handled in onActivityResult;
 * picking the specific-date option then opens ItemFromToDialog, whose sureBtnClick writes back the
 * date and a count. The texts shown in dateTextV and perOrderTextV are the editing state: the "完成"
 * button parses them into the serviceOn, numInventory and daysPerOrder extras. An optional "item"
 * extra pre-fills everything.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.ItemFromToDialog;

import java.util.ArrayList;

public class ModifyItemFromToActivity extends BaseActivity implements ItemFromToDialog.ItemDialogListener{
		private Button serviceTimeBtn,perOrderBtn;
		private TextView dateTextV,ensureDateTextV,perOrderTextV;
		private XItem item;
		/**
		 * The two request codes must differ, because onActivityResult tells the two pickers apart
		 * only by them.
		 */
		private static int PRE_ORDER_CODE = 777;
		private static int SERVICE_TIME_CODE = 778;
		/**
		 * The item's own count when one is edited, else -1 until a specific date is confirmed in
		 * the dialog.
		 */
		private int numInventory = -1;
		
		@Override
		protected void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			setContentView(R.layout.modify_item_from_to);
			initNav();
			item = (XItem)getIntent().getSerializableExtra("item");
			serviceTimeBtn = (Button)findViewById(R.id.item_service_time_btn);
			serviceTimeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// select service time
					ArrayList<String> dataList = new ArrayList<String>();
					// The third label, "特定日期" (specific date), is not a final value: choosing it
					// makes onActivityResult open the date dialog.
					dataList.add("任意日期");
					dataList.add("仅周末");
					dataList.add("特定日期");
					Intent intent = new Intent(ModifyItemFromToActivity.this,PickerActivity.class);
					intent.putStringArrayListExtra("data", dataList);
					Util.startActivityForResultWithIntent(ModifyItemFromToActivity.this, intent,
							Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
							SERVICE_TIME_CODE);
				}
			});
			dateTextV = (TextView)findViewById(R.id.item_date_textview);
			ensureDateTextV = (TextView)findViewById(R.id.item_date_ensure_textview);
			perOrderBtn = (Button)findViewById(R.id.item_pre_order_btn);
			perOrderBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// select days per order
					ArrayList<String> dataList = new ArrayList<String>();
					SystemSettings setting = ((XApplication)getApplication()).getSystemSettings(ModifyItemFromToActivity.this);
					// Settings supply the labels when present, else the fixed 1/3/7/15/30-day
					// list; each label must be a number followed by "天", because the done button
					// strips "天" and parses the rest.
					if(setting != null) dataList.addAll(setting.getPreOrderList());
					else{
						dataList.add("1天");
						dataList.add("3天");
						dataList.add("7天");
						dataList.add("15天");
						dataList.add("30天");
					}
					Intent intent = new Intent(ModifyItemFromToActivity.this,PickerActivity.class);
					intent.putStringArrayListExtra("data", dataList);
					Util.startActivityForResultWithIntent(ModifyItemFromToActivity.this, intent,
							Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
							PRE_ORDER_CODE);
				}
			});
			perOrderTextV = (TextView)findViewById(R.id.item_per_order_textview);
			SystemSettings setting = ((XApplication)getApplication()).getSystemSettings(this);
			if(setting != null){
				// Expects the settings list to be non-empty; its first entry is only the default
				// and is replaced below when an item is passed.
				perOrderTextV.setText(setting.getPreOrderList().get(0));
			}else{
				perOrderTextV.setText("1天");
			}
			if(item != null){
				perOrderTextV.setText(item.getDaysPerOrder()+"天");
				numInventory = item.getNumInventory();
				// serviceOn "Weekend" maps to the weekend-only label, "" or "任意日期" to any date,
				// and any other value is treated as a date whose "-" characters are shown as "/".
				if(item.getServiceOn().equals("Weekend")){
					dateTextV.setText("仅周末");
					ensureDateTextV.setText("仅周末提供拍摄服务，请与摄影师提前确认");
				}else if(item.getServiceOn().equals("") || item.getServiceOn().equals("任意日期")){
					dateTextV.setText("任意日期");
					ensureDateTextV.setText("任意日期都提供拍摄服务，请与摄影师提前确认");
				}else{
					dateTextV.setText(item.getServiceOn().replace("-", "/"));
					ensureDateTextV.setText("特定日期"+item.getServiceOn()+"拍摄，请与摄影师提前确认");
				}
			}
		}

		@Override
		protected void initNav() {
			super.initNav();
			textView.setText("拍摄服务时段");
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Util.finishActivityWithAnmationType(ModifyItemFromToActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
				}
			});
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText("完成");
			rightBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// Reverses the weekend mapping; the any-date label is sent unchanged, and any
					// other text is sent as the date exactly as displayed.
					String serviceOn = dateTextV.getText().toString();
					if(serviceOn.equals("仅周末")) serviceOn="Weekend";
					intent.putExtra("serviceOn", serviceOn);
					// The count is sent only for a specific date and can still be -1 if no item
					// was passed and no dialog date was confirmed.
					if(!serviceOn.equals("Weekend") && !serviceOn.equals("任意日期")){
						intent.putExtra("numInventory", numInventory);
					}
					// For example "15天" becomes "15" and then 15; a label in any other form throws
					// NumberFormatException.
					intent.putExtra("daysPerOrder", Integer.valueOf(perOrderTextV.getText().toString().replace("天", "")));
					setResult(RESULT_OK,intent);
					Util.finishActivityWithAnmationType(ModifyItemFromToActivity.this, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
				}
			});
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A cancelled picker returns another result code, so both texts keep their previous
			// values.
			if(resultCode == RESULT_OK){
				if(requestCode ==PRE_ORDER_CODE){
					perOrderTextV.setText(data.getStringExtra("data"));
				}else if(requestCode == SERVICE_TIME_CODE){
					String type = data.getStringExtra("data").toString();
					dateTextV.setText(type);
					if(type.equals("任意日期")){
						ensureDateTextV.setText("任意日期都能提供拍摄服务，请于摄影师提前确认！");
					}else if(type.equals("仅周末")){
						ensureDateTextV.setText("仅周末提供拍摄服务，请于摄影师提前确认！");
					}else{
						// The notice is cleared and dateTextV holds the "特定日期" label until the
						// dialog confirms an actual date.
						ensureDateTextV.setText("");
						ItemFromToDialog dialog = new ItemFromToDialog(this,R.style.loading_dialog);
						dialog.setItemDialogListener(this); 
						if(item != null) dialog.setItem(item);
						dialog.show();
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void sureBtnClick(String date, int num) {
			// "未选择" (not selected) counts as cancelling: the label, notice and numInventory all
			// keep their earlier values.
			if(!date.equals("未选择")){
				dateTextV.setText(date);
				ensureDateTextV.setText("设置的特定日期"+date+"拍摄，请与摄影师提前确认");
				numInventory = num;
			}
		}
}
