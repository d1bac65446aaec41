// Stand-in for Umeng feedback's com.umeng.fb.FeedbackAgent, which no registry serves.
// Umeng's conversation screen and its server are not rebuilt: each call is recorded in calls.
package com.umeng.fb;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class FeedbackAgent {

	public static final List<String> calls = new ArrayList<String>();

	public FeedbackAgent(Context context) {
	}

	public void sync() {
		calls.add("sync");
	}

	public void startFeedbackActivity() {
		calls.add("startFeedbackActivity");
	}
}
