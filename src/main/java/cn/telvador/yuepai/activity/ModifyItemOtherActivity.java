/*
 * Edits an item's extra options: whether originals are handed over, the number of camera
 * positions, and whether makeup, album, frame and costume are provided, each with free-text
 * details. Switches and texts are pre-filled from an optional "item" extra, and the
 * camera-position count is chosen in PickerActivity and written into numTakenPositonsTextV. The
 * "完成" button turns that label back into an integer and each switch into 1 or 0, then returns
 * everything in the result intent.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.SwitchButton;

import java.util.ArrayList;

public class ModifyItemOtherActivity extends BaseActivity{
	private Button takenPositonsBtn;
	/**
	 * Only request code handled by onActivityResult here; any other result is ignored.
	 */
	private static int ITEM_TAKEN_POSITIONS_CODE = 888;
	private EditText albumEditText,frameEditText,costumeEditText;
	private SwitchButton isGivingOriginalsBtn,isProvidingMakeupBtn,isProvidingAlbumBtn,isProvidingFrameBtn,isProvidingCostumeBtn;
	private XItem item;
	private TextView numTakenPositonsTextV;
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.modify_item_other);
		initNav();
		isGivingOriginalsBtn = (SwitchButton)findViewById(R.id.givingOriginals_switch_btn);
		// Originals default to on for a new item; the other switches keep their layout defaults
		// unless an item overrides them.
		isGivingOriginalsBtn.setChecked(true);
		numTakenPositonsTextV = (TextView)findViewById(R.id.item_num_taken_positons_textview);
		isProvidingMakeupBtn = (SwitchButton)findViewById(R.id.providingMakeup_switch_btn);
		isProvidingAlbumBtn = (SwitchButton)findViewById(R.id.providingAlbum_switch_btn);
		albumEditText = (EditText)findViewById(R.id.album_info_edittext);
		isProvidingFrameBtn = (SwitchButton)findViewById(R.id.providingFrame_switch_btn);
		frameEditText = (EditText)findViewById(R.id.frame_info_edittext);
		isProvidingCostumeBtn = (SwitchButton)findViewById(R.id.providingCostume_switch_btn);
		costumeEditText = (EditText)findViewById(R.id.costume_info_edittext);
		item = (XItem) getIntent().getSerializableExtra("item");
		if(item != null){
			// The item's flags are ints where only 1 means yes; any other value shows the switch
			// off.
			isGivingOriginalsBtn.setChecked(item.isGivingOriginals() == 1 );
			String temp = "";
			// Counts of 1 or less, including 0, show as "单机位" (single position), 2 as "双机位", and
			// larger counts as the number plus "机位", e.g. 4 gives "4机位", matching the picker
			// labels so the done button can parse them back.
			if(item.getNumTakenPositons()<=1){
				temp = "单机位";
			}else if(item.getNumTakenPositons() == 2){
				temp = "双机位";
			}else{
				temp = item.getNumTakenPositons()+"机位";
			}
			numTakenPositonsTextV.setText(temp);
			isProvidingMakeupBtn.setChecked(item.isProvidingMakeup() == 1 );
			isProvidingAlbumBtn.setChecked(item.isProvidingAlbum() == 1 );
			albumEditText.setText(item.getAlbumInfo());
			isProvidingFrameBtn.setChecked(item.isProvidingFrame() == 1 );
			frameEditText.setText(item.getFrameInfo());
			isProvidingCostumeBtn.setChecked(item.isProvidingCostume() == 1 );
			costumeEditText.setText(item.getCostumeInfo());
		}
		takenPositonsBtn = (Button)findViewById(R.id.item_taken_positions_btn);
		takenPositonsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// select taken position
				takenPostionsBtnDidClick();
			}
		});
	}
	
	private void takenPostionsBtnDidClick(){
		// The first two labels are words and the rest are a number plus "机位"; the done button
		// depends on exactly these two shapes.
		ArrayList<String> dataList = new ArrayList<String>();
		dataList.add("单机位");
		dataList.add("双机位");
		dataList.add("3机位");
		dataList.add("4机位");
		dataList.add("5机位");
		dataList.add("6机位");
		Intent intent = new Intent(this,PickerActivity.class);
		intent.putStringArrayListExtra("data", dataList);
		Util.startActivityForResultWithIntent(this, intent,
				Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
				ITEM_TAKEN_POSITIONS_CODE);
	}
	

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("附加说明");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Util.finishActivityWithAnmationType(ModifyItemOtherActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("完成");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("is_providing_original",isGivingOriginalsBtn.isChecked() ? 1 : 0);
				// "单机位" maps to 1 and "双机位" to 2; any other text has "机位" removed and is parsed,
				// so "5机位" becomes 5 and a text not of this shape throws NumberFormatException.
				String temp = numTakenPositonsTextV.getText().toString();
				if(temp.equals("单机位")){
					intent.putExtra("numTakenPositons", 1);
				}else if(temp.equals("双机位")){
					intent.putExtra("numTakenPositons", 2);
				}else{
					intent.putExtra("numTakenPositons", Integer.valueOf(temp.replace("机位", "")));
				}
				// Every switch is encoded as 1 or 0, the same encoding onCreate reads from the
				// item.
				intent.putExtra("isProvidingMakeup",isProvidingMakeupBtn.isChecked() ? 1 : 0);
				intent.putExtra("isProvidingAlbum",isProvidingAlbumBtn.isChecked() ? 1 : 0);
				intent.putExtra("albumInfo",albumEditText.getText().toString());
				intent.putExtra("isProvidingFrame",isProvidingFrameBtn.isChecked() ? 1 : 0);
				intent.putExtra("frameInfo",frameEditText.getText().toString());
				intent.putExtra("isProvidingCostume",isProvidingCostumeBtn.isChecked() ? 1 : 0);
				intent.putExtra("costumeInfo",costumeEditText.getText().toString());
				setResult(RESULT_OK,intent);
				Util.finishActivityWithAnmationType(ModifyItemOtherActivity.this, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the displayed position label unchanged.
		if(resultCode == RESULT_OK){
			if(requestCode == ITEM_TAKEN_POSITIONS_CODE){
				numTakenPositonsTextV.setText(data.getStringExtra("data"));
			}
		}
	}

}
