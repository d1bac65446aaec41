// Stand-in for the ResideMenu library's com.special.ResideMenu.ResideMenu, which no registry serves.
// A small one-sided menu written from its callers: it inflates the app's own layout residemenu,
// sits behind the activity's content in the decor view, and opening it shrinks the content aside.
package com.special.ResideMenu;

import java.util.ArrayList;
import java.util.List;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.telvador.yuepai.R;

public class ResideMenu extends FrameLayout {

	private static final long ANIMATION_DURATION = 250;

	private ImageView iv_background;
	private ImageView iv_shadow;
	private ScrollView sv_menu;
	private LinearLayout layout_menu;

	private ViewGroup viewDecor;
	private View viewActivity;
	private OnMenuListener menuListener;
	private List<View> ignoredViews = new ArrayList<View>();

	private boolean isOpened;
	private boolean isAnimationing;
	private AnimatorSet animatorSet;

	private GestureDetector gestureDetector;
	private boolean touchOnContent;
	private boolean touchInIgnoredView;

	public ResideMenu(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.residemenu, this);
		iv_background = (ImageView) findViewById(R.id.iv_background);
		iv_shadow = (ImageView) findViewById(R.id.iv_shadow);
		sv_menu = (ScrollView) findViewById(R.id.sv_menu);
		layout_menu = (LinearLayout) findViewById(R.id.layout_menu);
		gestureDetector = new GestureDetector(context, gestureListener);
		// Every tap on the shrunken content closes the menu at once, even a quick second one.
		gestureDetector.setOnDoubleTapListener(null);
		gestureDetector.setIsLongpressEnabled(false);
		setVisibility(View.INVISIBLE);
	}

	public void setBackground(int imageResource) {
		iv_background.setImageResource(imageResource);
	}

	/**
	 * Puts the menu behind the activity's content, once; opening and closing only toggle its
	 * visibility and move the content.
	 */
	public void attachToActivity(Activity activity) {
		viewDecor = (ViewGroup) activity.getWindow().getDecorView();
		viewActivity = viewDecor.getChildAt(0);
		viewDecor.addView(this, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenuListener(OnMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public void addMenuItem(ResideMenuItem item) {
		layout_menu.addView(item);
	}

	public void removeMenuItems() {
		layout_menu.removeAllViews();
	}

	public void setSelectedItem(ResideMenuItem item) {
		for (int i = 0; i < layout_menu.getChildCount(); i++) {
			View child = layout_menu.getChildAt(i);
			child.setSelected(child == item);
		}
	}

	/** Lays out and shows the menu's current items again, e.g. after they were rebuilt while open. */
	public void showOpenMenuRelative() {
		setVisibility(View.VISIBLE);
		sv_menu.scrollTo(0, 0);
		layout_menu.requestLayout();
	}

	public void openMenu() {
		isOpened = true;
		showOpenMenuRelative();
		if (menuListener != null) {
			menuListener.openMenu();
		}
		animateContent(0.5f, 0.56f);
	}

	public void closeMenu() {
		isOpened = false;
		animateContent(1.0f, 1.0f);
	}

	public boolean isOpened() {
		return isOpened;
	}

	public boolean isAnimationing() {
		return isAnimationing;
	}

	public void addIgnoredView(View v) {
		ignoredViews.add(v);
	}

	public void clearIgnoredViewList() {
		ignoredViews.clear();
	}

	// The content shrinks towards a point right of the screen, so it ends up aside, half its size.
	private void animateContent(float contentScale, float shadowScale) {
		if (animatorSet != null) {
			animatorSet.removeAllListeners();
			animatorSet.cancel();
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float pivotX = dm.widthPixels * 1.5f;
		float pivotY = dm.heightPixels * 0.5f;
		viewActivity.setPivotX(pivotX);
		viewActivity.setPivotY(pivotY);
		iv_shadow.setPivotX(pivotX);
		iv_shadow.setPivotY(pivotY);

		animatorSet = new AnimatorSet();
		animatorSet.playTogether(
				ObjectAnimator.ofFloat(viewActivity, View.SCALE_X, contentScale),
				ObjectAnimator.ofFloat(viewActivity, View.SCALE_Y, contentScale),
				ObjectAnimator.ofFloat(iv_shadow, View.SCALE_X, shadowScale),
				ObjectAnimator.ofFloat(iv_shadow, View.SCALE_Y, shadowScale));
		animatorSet.setDuration(ANIMATION_DURATION);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				isAnimationing = false;
				if (!isOpened) {
					setVisibility(View.INVISIBLE);
					if (menuListener != null) {
						menuListener.closeMenu();
					}
				}
			}
		});
		isAnimationing = true;
		animatorSet.start();
	}

	/**
	 * Gets every touch while the menu is open or moving (window coordinates, the menu fills the
	 * decor). A tap on the shrunken content or a leftward fling closes the menu; other touches go
	 * to the menu's own views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		if (isOpened && !isAnimationing && !touchOnContent) {
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}

	/**
	 * Sees every touch while the menu is closed, only to open it on a rightward fling that does
	 * not start in an ignored view; it never takes the touch from the content.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isOpened) {
			gestureDetector.onTouchEvent(ev);
		}
		return false;
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			touchOnContent = isInView(viewActivity, e);
			touchInIgnoredView = false;
			for (View v : ignoredViews) {
				Rect rect = new Rect();
				if (v.getGlobalVisibleRect(rect) && rect.contains((int) e.getX(), (int) e.getY())) {
					touchInIgnoredView = true;
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (isOpened && !isAnimationing && touchOnContent) {
				closeMenu();
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (isAnimationing) {
				return false;
			}
			float width = getResources().getDisplayMetrics().widthPixels;
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			if (Math.abs(dy) < width * 0.3f) {
				if (!isOpened && dx > width * 0.3f && !touchInIgnoredView) {
					openMenu();
				} else if (isOpened && dx < -width * 0.3f) {
					closeMenu();
				}
			}
			return false;
		}
	};

	private boolean isInView(View view, MotionEvent e) {
		Rect rect = new Rect();
		view.getHitRect(rect);
		return rect.contains((int) e.getX(), (int) e.getY());
	}

	public interface OnMenuListener {
		void openMenu();

		void closeMenu();
	}
}
