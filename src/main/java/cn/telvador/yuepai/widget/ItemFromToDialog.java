/*
 * Shows a dialog where the user picks a date and types a number limit for an item, then passes
 * both to a listener. The two constructors wire the same views. The date button opens a
 * DatePickerDialog, and its callback writes the chosen date into the text view. The confirm button
 * reads that text and the limit back and hands them to ItemDialogListener.sureBtnClick, then
 * closes the dialog. setItem can prefill both fields from an XItem.
 */
package cn.telvador.yuepai.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.Util;

import java.util.Calendar;

public class ItemFromToDialog extends Dialog implements View.OnClickListener {
	
	private Button closeBtn;
	private Button dateBtn;
	private TextView fromToTextV;
	private EditText numLimitEditText;
	private Button sureBtn;
	
	/**
	 * Built once per dialog, so it starts on the day the dialog was created, not the day the
	 * picker is opened.
	 */
	private DatePickerDialog dialog;
	
	public static interface ItemDialogListener {
		public void sureBtnClick(String fromTo, int numLimit);
	}
	public ItemDialogListener itemDialogListener;
	
	public ItemFromToDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.item_from_to_dialog, null);
		setContentView(view);
		closeBtn = (Button)view.findViewById(R.id.dialog_close_btn);
		closeBtn.setOnClickListener(this);
		dateBtn = (Button)view.findViewById(R.id.item_from_to_btn);
		dateBtn.setOnClickListener(this);
		// Dialog.findViewById searches the content view, so these lookups work only because
		// setContentView ran first.
		fromToTextV = (TextView)findViewById(R.id.item_from_to_textview);
		numLimitEditText = (EditText)view.findViewById(R.id.item_num_limit_editText);
		sureBtn = (Button)findViewById(R.id.item_sure_btn);
		sureBtn.setOnClickListener(this);
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no adjustment
		// is made here.
		dialog = new DatePickerDialog(context, mOnDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public ItemFromToDialog(Context context, int theme) {
		super(context, theme);
		View view = LayoutInflater.from(context).inflate(R.layout.item_from_to_dialog, null);
		setContentView(view);
		closeBtn = (Button)view.findViewById(R.id.dialog_close_btn);
		closeBtn.setOnClickListener(this);
		dateBtn = (Button)view.findViewById(R.id.item_from_to_btn);
		dateBtn.setOnClickListener(this);
		fromToTextV = (TextView)findViewById(R.id.item_from_to_textview);
		numLimitEditText = (EditText)view.findViewById(R.id.item_num_limit_editText);
		sureBtn = (Button)findViewById(R.id.item_sure_btn);
		sureBtn.setOnClickListener(this);
		Calendar cal = Calendar.getInstance();
		dialog = new DatePickerDialog(context, mOnDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			
			Util.showXgtLog("Y: "+year+"\n M: "+monthOfYear+"\n D: "+ dayOfMonth);
			fromToTextV.setText(new StringBuilder()
				.append(year)
				.append("/")
				.append(monthOfYear+1)
				.append("/")
				.append(dayOfMonth)
				);
		}
	};
	
	public void setItem(XItem item) {
		fromToTextV.setText(item.getServiceOn());
		// Concatenating with an empty string makes a String; setText(int) would look up a string
		// resource id instead.
		numLimitEditText.setText(""+item.getNumInventory());
	}

	@Override
	public void onClick(View v) {
		if (v == dateBtn) {
			dialog.show();
		}else if (v == sureBtn) {
			String limitStr = numLimitEditText.getText().toString();
			// Nothing is reported while the date text still equals 未选择 or the limit is empty, yet
			// the dialog closes either way. The limit is parsed with Integer.valueOf, so it must
			// be a whole number.
			if (itemDialogListener != null
					&& !fromToTextV.getText().toString().equals("未选择")
					&& limitStr.length()>0) {
				itemDialogListener.sureBtnClick(fromToTextV.getText().toString(), Integer.valueOf(limitStr));
			}
			dismiss();
		}else {
			dismiss();
		}
		
	}
	
	public void setItemDialogListener(ItemDialogListener listener) {
		itemDialogListener = listener;
	}

}
