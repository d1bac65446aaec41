// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent, which no registry serves.
// Nothing is sent anywhere: each call is recorded in calls ("onResume:MainActivity",
// "onEvent:send_person_msg_num", ...).
package com.umeng.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class MobclickAgent {

	public static final List<String> calls = new ArrayList<String>();

	public static void onResume(Context context) {
		calls.add("onResume:" + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		calls.add("onPause:" + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String eventId) {
		calls.add("onEvent:" + eventId);
	}
}
