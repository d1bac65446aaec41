/*
 * Builds the profile tab for the user that the application reports as current, and returns no view
 * at all when there is none. A certified photographer gets a separate layout with three extra
 * buttons. Every other user gets the plain layout. init() looks up the views and wires them, and
 * onClick sends each tap to its own screen with a right-in slide. The unread message count appears
 * next to the message entry and is written again on each resume.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

public class MyFragment extends Fragment implements OnClickListener {

	/**
	 * Root view inflated in onCreateView; every findViewById in init goes through it, and it stays
	 * null when there is no current user.
	 */
	private View parentV;
	private ImageView avatarV;
	private TextView nicknameTextV;
	private RelativeLayout personLayout;
	private Button spaceBtn;
	private Button workBtn;
	private Button serviceBtn;
	private Button followingBtn;
	private Button orderBtn;
	private Button msgBtn;
	/**
	 * Read once in onCreateView; onResume takes its unread count from this same object rather than
	 * asking the application again.
	 */
	private User user;
	/**
	 * Stays null when no layout was inflated, which is why onResume checks it before clearing the
	 * text.
	 */
	private TextView msgTextV;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		user = ((XApplication) getActivity().getApplication()).getCurrentUser();
		if (user != null) {
			// Both tests must pass: a "Photographer" whose state is anything other than
			// "Certified" gets the plain my_layout.
			if (user.getUserType().equals("Photographer")
					&& user.getState().equals("Certified")) {
				parentV = inflater.inflate(R.layout.my_photographer_layout,
						container, false);
			} else {
				parentV = inflater.inflate(R.layout.my_layout, container, false);
			}
			// Runs only after user and parentV are both set, since init reads both.
			init();
		}

		return parentV;
	}

	private void init() {
		avatarV = (ImageView) parentV.findViewById(R.id.user_avatar_image_view);
		Util.loadImage(user.getAvatar(), avatarV, true, true, true);
		nicknameTextV = (TextView) parentV
				.findViewById(R.id.user_nickname_text_view);
		nicknameTextV.setText(user.getNickname());
		personLayout = (RelativeLayout) parentV
				.findViewById(R.id.person_layout);
		personLayout.setOnClickListener(this);
		// Same test as in onCreateView, so these three buttons are looked up only in the
		// photographer layout; otherwise spaceBtn, workBtn and serviceBtn stay null.
		if (user.getUserType().equals("Photographer")
				&& user.getState().equals("Certified")) {
			spaceBtn = (Button) parentV.findViewById(R.id.item_my_space_btn);
			spaceBtn.setOnClickListener(this);
			workBtn = (Button) parentV.findViewById(R.id.item_work_btn);
			workBtn.setOnClickListener(this);
			serviceBtn = (Button) parentV.findViewById(R.id.item_service_btn);
			serviceBtn.setOnClickListener(this);
		}
		followingBtn = (Button) parentV.findViewById(R.id.item_following_btn);
		followingBtn.setOnClickListener(this);
		orderBtn = (Button) parentV.findViewById(R.id.item_order_btn);
		orderBtn.setOnClickListener(this);
		msgBtn = (Button) parentV.findViewById(R.id.item_msg_btn);
		msgBtn.setOnClickListener(this);
		msgTextV = (TextView) parentV.findViewById(R.id.item_msg_title);
		// Only a positive count is written, for example 3 becomes "(3)"; a zero count leaves the
		// layout's own text in place.
		if(user.getNumUnReads() > 0){
			msgTextV.setText("(" + user.getNumUnReads() + ")");
		}
	}

	@Override
	public void onClick(View v) {
		// Compares view identity; the photographer-only buttons are null for other users, so their
		// branches never match a real clicked view.
		if (v == personLayout) {
			Util.startIntent(getActivity(), ModifyPersonInfoActivity.class,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == spaceBtn) {
			Intent intent = new Intent(getActivity(), PhotographerActivity.class);
			// Passes the user's own id, so the photographer page opens for this user.
			intent.putExtra("id", user.getId());
			Util.startActivityWithIntent(getActivity(), intent,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == workBtn) {
			Util.startIntent(getActivity(), MyWorksActivity.class,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == serviceBtn) {
			Util.startIntent(getActivity(), MyItemsActivity.class,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == followingBtn) {
			Util.startIntent(getActivity(), MyFollowingActivity.class,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == orderBtn) {
			Util.startIntent(getActivity(), MyOrdersActivity.class,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		} else if (v == msgBtn) {
			Util.startIntent(getActivity(), MsgActivity.class,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}
	}

	@Override
	public void onResume() {
		// A positive count shows as "(n)" and anything else clears the text, so a count read down
		// to zero disappears when the tab comes back.
		if (user != null && user.getNumUnReads() > 0) {
			msgTextV.setText("(" + user.getNumUnReads() + ")");
		} else if (msgTextV != null) {
			msgTextV.setText("");
		}
		super.onResume();
	}
	
}
