// Stand-in for the ResideMenu library's com.special.ResideMenu.ResideMenuItem, which no registry serves.
// One menu row; it inflates the app's own layout residemenu_item (iv_icon, tv_title, tv_small_title).
package com.special.ResideMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvador.yuepai.R;

public class ResideMenuItem extends LinearLayout {

	private ImageView iv_icon;
	private TextView tv_title;
	private TextView tv_small_title;

	public ResideMenuItem(Context context, int icon, String title) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.residemenu_item, this);
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_small_title = (TextView) findViewById(R.id.tv_small_title);
		iv_icon.setImageResource(icon);
		tv_title.setText(title);
	}

	public void setTitle(String title) {
		tv_title.setText(title);
	}

	public void setSmallTitle(String title) {
		tv_small_title.setText(title);
	}

	public void setSmallTitleVisibility(int visibility) {
		tv_small_title.setVisibility(visibility);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		tv_title.setTextColor(getResources().getColor(
				selected ? R.color.menu_item_selected_color : R.color.menu_item_color));
	}
}
