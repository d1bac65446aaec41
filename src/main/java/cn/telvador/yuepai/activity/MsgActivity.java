/*
 * Shows the user's private and system message channels in a pull-to-refresh list. loadData posts
 * "get_instant_channels" and either replaces or extends the adapter's channelList, then always
 * calls loadEnd. onLoadDone shows the empty text and reload button only when the list is empty.
 * Tapping a channel opens the matching message screen, subtracts that channel's unread count from
 * the current user's total and broadcasts so the menu can refresh its badge.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.Constants;
import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.PrivateMsgAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.MessageChannel;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgActivity extends BaseListActivity {
	
	
	private PrivateMsgAdapter adapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);		
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		init();		
		
		adapter = new PrivateMsgAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {	
				// The list position is shifted down by one, presumably to skip the pull-to-refresh
				// header row, so that it indexes channelList.
				// The refresh header and load-more footer open nothing.
				if (position < 1 || position > adapter.channelList.size()) return;
				messageItemClick(position-1);
			}
		});
		// The loading dialog is shown before the first refresh, and every loadData path ends in
		// loadEnd.
		dialog.show();
		loadData(true);
	}
	
	protected void initNav() {
		super.initNav();
		textView.setText("私信和通知");
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listView.setSelection(0);
				listView.smoothScrollToPosition(0);
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(MsgActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
	}
	
	private void messageItemClick(int positon) {
		MessageChannel msgChannel = adapter.channelList.get(positon);
		adapter.notifyDataSetChanged();
		// Only "p2p" and "s2p" open a screen, but a channel of any type still has its unread count
		// cleared below.
		if (msgChannel.getType().equals("p2p")) {
			Intent intent = new Intent(this, PrivateMsgActivity.class);			
			intent.putExtra("channel_id", msgChannel.getChannelId());
			intent.putExtra("name", msgChannel.getUser().getNickname());
			Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);			
			
		} else if (msgChannel.getType().equals("s2p")) {
			Intent intent = new Intent(this, SystemMsgActivity.class);
			Util.startActivityWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);			
		}
		User user = ((XApplication) getApplication()).getCurrentUser();					
		// The subtraction is clamped at zero: a total of 5 with a channel count of 2 gives 3,
		// while 5 with 7 gives 0 instead of -2.
		user.setNumUnReads(user.getNumUnReads() - msgChannel.getNumUnreads() >= 0 ? user.getNumUnReads() - msgChannel.getNumUnreads() : 0);
		// Zeroing the channel count keeps a second tap from subtracting the same unreads again.
		msgChannel.setNumUnreads(0);
		Intent intent = new Intent(Constants.XGT_ACTION_UPDATE_MENU);
		sendBroadcast(intent); //以广播形式通知菜单更新未读数
	}
	
	protected void loadData(final boolean isRefresh) {
		super.loadData(isRefresh);		
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"user_info", Activity.MODE_APPEND);
		String accessToken = mySharedPreferences.getString("access_token",
				"anonymous");
		String[] keys = { "cmd", "access_token" };
		// No page or limit is sent, so each request returns the whole channel list, and isRefresh
		// only chooses between clearing and appending.
		Object[] values = { "get_instant_channels", accessToken };
		HttpEntity entity;
		try {
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
		
					Util.showXgtLog("messages: " + response);						
					// A non-empty "error" field means failure, and the list is left as it was.
					if (!response.optString("error").equals("")) {
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(MsgActivity.this, response.optString("message", ""),
								error_code);								
					} else {
						List<MessageChannel> channelList = JsonUtil.jsonToChannelList(response.optJSONArray("channels"));						
						// Clearing first on refresh keeps channels from appearing twice.
						if (isRefresh) {
							adapter.channelList.clear();
						}
						adapter.channelList.addAll(channelList);						
						adapter.notifyDataSetChanged();
					}
					
					// loadEnd runs after both the error branch and the success branch, so the
					// refresh state always ends.
					loadEnd(isRefresh);	
					
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					
					loadEnd(isRefresh);							
				}

			});
		} catch (JSONException e) {
			e.printStackTrace();
			
			loadEnd(isRefresh);			
		}
	}
	
	/**
	 * Public hook that reloads the channels from scratch.
	 */
	public void refreshMsg(){
		loadData(true);
	}
	
	protected void initEmpty() {
		reloadBtn = (Button) findViewById(R.id.reload_button);
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，没有私信哦！");
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The reload button repeats the initial load, dialog included.
				dialog.show();
				loadData(true);									
			}
		});
	}
	
	protected void onLoadDone() {
		// Visibility follows the adapter's list after each load, so an error on an empty list
		// still shows the reload button.
		if (adapter.channelList.size() > 0) {
			textV.setVisibility(View.INVISIBLE);
			reloadBtn.setVisibility(View.INVISIBLE);
		} else {
			textV.setVisibility(View.VISIBLE);
			reloadBtn.setVisibility(View.VISIBLE);
		}

	}
}
