/*
 * Shows a popup of share buttons and reports the chosen target to a ShareBtnListener as a type
 * string. All buttons share one click handler. It first dismisses the popup, then maps the button
 * to "sina", "qq", "wechat" or "wechat_timeline", the types WXEntryActivity tells apart.
 */
package cn.telvador.yuepai.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.telvador.yuepai.R;

public class ShareMenu extends PopupWindow implements View.OnClickListener {

	public static  interface ShareBtnListener {
		public void shareBtnOnClick(String sharetype);
	}
	
	private Button cancleBtn;
	private Button sinaBtn;
	private Button qqBtn;
	private Button wxBtn;
	private Button wxfBtn;
	private ShareBtnListener btnListener;
	
	public ShareMenu(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.share_menu, null);
		sinaBtn = (Button)view.findViewById(R.id.share_to_sina_btn);
		sinaBtn.setOnClickListener(this);
		qqBtn = (Button)view.findViewById(R.id.share_to_qq_btn);
		qqBtn.setOnClickListener(this);
		wxBtn = (Button)view.findViewById(R.id.share_to_wx_btn);
		wxBtn.setOnClickListener(this);
		wxfBtn = (Button)view.findViewById(R.id.share_to_wxf_btn);
		wxfBtn.setOnClickListener(this);
		cancleBtn = (Button)view.findViewById(R.id.share_cancle_btn);
		cancleBtn.setOnClickListener(this);
		setAnimationStyle(R.style.ShareMenuAnimation);
		// Width spans the parent and height wraps the inflated layout, so the popup is only as
		// tall as its buttons.
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setContentView(view);
	}
	
	public void setShareBtnListener(ShareBtnListener listener) {
		btnListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Dismissing comes first, so every button closes the menu, cancel included. Cancel matches
		// no branch and so sends no callback, and no click sends one when no listener is set.
		dismiss();
		if (btnListener != null) {
			if (v == sinaBtn) {
				btnListener.shareBtnOnClick("sina");
			}else if (v == qqBtn) {
				btnListener.shareBtnOnClick("qq");
			}else if (v == wxBtn) {
				btnListener.shareBtnOnClick("wechat");
			}else if (v == wxfBtn) {
				btnListener.shareBtnOnClick("wechat_timeline");
			}
		}
	}
}
