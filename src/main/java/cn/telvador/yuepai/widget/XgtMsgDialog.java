/*
 * Shows a dialog with a title, a message and one close button. Callers set the text through
 * setTitleMsg, and any click handled here just dismisses the dialog.
 */
package cn.telvador.yuepai.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.R;

public class XgtMsgDialog extends Dialog implements View.OnClickListener{

	private TextView titleTextV;
	private TextView msgTextV;
	private Button closeBtn;
	
	public XgtMsgDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.xgt_msg_dialog, null);
		setContentView(view);
		titleTextV = (TextView)view.findViewById(R.id.dialog_title_textV);
		msgTextV = (TextView)view.findViewById(R.id.msg_textView);
		closeBtn = (Button)view.findViewById(R.id.dialog_close_btn);
		closeBtn.setOnClickListener(this);
	}

	public XgtMsgDialog(Context context, int theme) {
		super(context, theme);
		View view = LayoutInflater.from(context).inflate(R.layout.xgt_msg_dialog, null);
		setContentView(view);
		titleTextV = (TextView)view.findViewById(R.id.dialog_title_textV);
		msgTextV = (TextView)view.findViewById(R.id.msg_textView);
		closeBtn = (Button)view.findViewById(R.id.dialog_close_btn);
		closeBtn.setOnClickListener(this);
	}
	
	/**
	 * The views are looked up during construction, so this may be called before the dialog is
	 * shown.
	 */
	public void setTitleMsg(String title, String msg) {
		titleTextV.setText(title);
		msgTextV.setText(msg);
	}

	@Override
	public void onClick(View v) {
		// Only the close button is registered with this listener, so tapping it dismisses the
		// dialog.
		dismiss();
		
	}
}
