package cn.telvador.yuepai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * On/off switch of the settings forms; checked means on.
 */
public class SwitchButton extends CheckBox {

	/**
	 * This is the only constructor, so the view is made by layout inflation with attributes.
	 */
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
