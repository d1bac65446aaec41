// Stand-in for Baidu push's com.baidu.android.pushservice.PushManager, which no registry serves.
// The push service is not rebuilt: each call is recorded in calls ("startWork:0:<apiKey>").
package com.baidu.android.pushservice;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class PushManager {

	public static final List<String> calls = new ArrayList<String>();

	public static void startWork(Context context, int loginType, String apiKey) {
		calls.add("startWork:" + loginType + ":" + apiKey);
	}
}
