package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.R;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the screens with the navbar: initNav takes its title and its two buttons.
 */
public class BaseActivity extends Activity {
	protected Dialog dialog;//the loadingDialog, created by the subclasses.
	protected TextView textView;//title of the navbar.
	protected Button leftBtn;//left button of the navbar, the subclasses set its listener.
	protected Button rightBtn;//right button of the navbar, hidden until a screen shows it.

	/**
	 * Looks up the navbar views; call it after setContentView. Subclasses that use the right
	 * button show it after super.initNav(), so calling it twice keeps the same result.
	 */
	protected void initNav() {
		// The layout must contain these three ids, or rightBtn is null and the next line throws.
		textView = (TextView) findViewById(R.id.title_text_view);
		leftBtn = (Button) findViewById(R.id.left_btn);
		rightBtn = (Button) findViewById(R.id.right_btn);
		rightBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses overriding onResume or onPause must call super to keep the MobclickAgent
		// calls paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
