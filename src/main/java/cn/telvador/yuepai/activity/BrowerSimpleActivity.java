/*
 * Shows the strings passed in the "simples" extra as a swipeable image pager, starting at the
 * "position" extra. A title shows the current page and the total as "n/total". onCreate fills the
 * adapter's list, then builds the nav bar, then attaches the adapter and selects the start page.
 * onPageSelected keeps the title in step as the user swipes.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.adapter.BrowerSimpleAdapter;
import cn.telvador.yuepai.libs.photoview.HackyViewPager;
import cn.telvador.yuepai.models.SimpleInfo;
import cn.telvador.yuepai.util.Util;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单的大图浏览类
 *
 */
public class BrowerSimpleActivity extends Activity implements ViewPager.OnPageChangeListener {

	private HackyViewPager viewPage;
	private BrowerSimpleAdapter adapter;
	private RelativeLayout navBarLayout;

	private TextView titleTextV;
    List<SimpleInfo> simpleList = new ArrayList<SimpleInfo>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brower_item_simple);

        navBarLayout = (RelativeLayout) findViewById(R.id.nav_bar);

		viewPage = (HackyViewPager) findViewById(R.id.brower_pager);
		viewPage.setOnPageChangeListener(this);
		adapter = new BrowerSimpleAdapter(this);

		// Filled before initNav, because the title reads the list's size, and before setAdapter.
		adapter.simpleList.addAll(getIntent().getStringArrayListExtra("simples"));
		initNav();

		viewPage.setAdapter(adapter);
		viewPage.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	private void initNav() {
		titleTextV = (TextView) findViewById(R.id.brower_title_text_view);
		// Starts as "1/total" whatever the start position; onPageSelected rewrites it when pages
		// change.
		titleTextV.setText("1" + "/" + adapter.simpleList.size());
		Button leftBtn = (Button) findViewById(R.id.left_bar_btn);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(BrowerSimpleActivity.this, Util.ActivityFinishAnmationType.ANMATION_NONE);
			}
		});
	}

	/**
	 * Only the top bar is toggled; this screen has no bottom bar.
	 */
	public void showOrHiddenNavBar() {
		if (navBarLayout.getVisibility() == View.VISIBLE) {
			navBarLayout.setVisibility(View.INVISIBLE);
		} else {
            navBarLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes with no animation and consumes the key; other keys go to super.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.finishActivityWithAnmationType(BrowerSimpleActivity.this, Util.ActivityFinishAnmationType.ANMATION_NONE);
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Java adds position and 1 before appending the text, and the position is zero-based, so
		// page 0 of 5 reads "1/5".
		titleTextV.setText(position + 1 + "/" + adapter.simpleList.size());
	}
}
