/*
 * Shows a private-message conversation for one channel and lets the user send messages to it. If
 * the intent carries a channel id, onCreate starts the first history load at once. If it doesn't,
 * getChannelId first asks the server for a channel using the photographer_id extra, and the first
 * history load starts when that reply arrives. History loads, from pull-to-refresh or the reload
 * button, put older pages at the top, while a Timer set up in refreshMsg polls for newer messages
 * and appends them at the bottom. The isLoading flag, reset in onLoadDone, stops a second loadData
 * request from starting while one is in flight.
 */
package cn.telvador.yuepai.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.adapter.IMAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.libs.listview.PullToRefreshListView;
import cn.telvador.yuepai.models.MessageChannel;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.XMessage;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMsgActivity extends BaseListActivity {

	private IMAdapter adapter;
	private String channelId;
	/**
	 * Id of the newest message known, sent as last_id on polls; it is seeded from the first
	 * history page only while still null, then moved forward by each non-empty poll.
	 */
	private String lastId;
	/**
	 * Poll interval in seconds; refreshMsg replaces this default before the timer is scheduled.
	 */
	private int sleepSeconds = 30;
	private EditText sendMsgText;
	private Timer timer;
	/**
	 * Set when a loadData request starts and cleared in onLoadDone, so a poll or history load that
	 * arrives meanwhile is dropped rather than queued.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_msgs);
		initNav();
		channelId = getIntent().getStringExtra("channel_id");
		sendMsgText = (EditText) findViewById(R.id.send_msg_edittext);
		sendMsgText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both the send action and an action with no id count as a send; returning false
				// lets the editor keep its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NONE) {
					sendMsg();
				}
				return false;
			}
		});
		sendMsgText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Touching the input scrolls to the end of the list; returning false still
					// lets the touch reach the field.
					listView.smoothScrollToPosition(adapter.messageList.size());
				}
				return false;
			}
		});
		listView = (PullAndLoadListView) findViewById(R.id.base_listView);
		adapter = new IMAdapter(this);
		listView.setAdapter(adapter);
		initListView();
		// Starts at 0 because a history load increments before requesting, so the first one asks
		// for page 1.
		page = 0;
		if (channelId != null) {
			dialog.show();
			loadData(true);
		} else
			getChannelId();
		// The poll timer starts even without a channel id; loadData simply returns until
		// getChannelId sets one.
		refreshMsg();
	}

	private void refreshMsg() {
		XApplication application = (XApplication) getApplication();
		SystemSettings systemSettings = application.getSystemSettings(this);
		// On Wi-Fi the settings' Wi-Fi interval is used, or 15 seconds when settings are null;
		// otherwise the mobile interval, or 30.
		if (Util.isWifiNetwork(this))
			sleepSeconds = systemSettings != null ? systemSettings.getIntervalImWiFi() : 15;
		else
			sleepSeconds = systemSettings != null ? systemSettings.getIntervalImMobile() : 30;
		timer = new Timer();
		// The first poll fires after one full interval and then repeats at that interval, which is
		// read only once here. Timer threads must not touch views, so each load is posted to the
		// UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (this) {
					Util.showXgtLog("私信。。。。。。");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadData(false);
						}
					});
				}
			}
		}, sleepSeconds * 1000, sleepSeconds * 1000);
	}

	private void initListView() {
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// canLoadMore reflects next_page from the last history reply; when false, the pull
				// ends at once with a toast instead of sending a request.
				if (listView.canLoadMore) {
					synchronized (this) {
						loadData(true);
					}
				} else {
					Util.showShortToast(PrivateMsgActivity.this, "亲，没有更多了！");
					loadEnd(true);
				}
			}
		});
		dialog = Util.createLoadingDialog(this, "请稍候...");
		initEmpty();
	}

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText(getIntent().getStringExtra("name"));
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(PrivateMsgActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
	}

	@Override
	protected void loadData(final boolean isHistory) {
		// Returns without sending anything when there is no channel, no network, or a load already
		// running.
		if (channelId == null || !Util.isNetWorkAvailable(this) || isLoading)
			return;
		isLoading = true;
		// History loads walk back one page per call; a poll always asks for page 1 and leaves the
		// page counter alone, so the next history load asks for the page after the last one shown.
		if (isHistory)
			page++;
		SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
		String access_token = preferences.getString("access_token", "anonymous");
		// Keys and values pair up by position. A history load sends its page, history=true,
		// incoming=false and an empty last_id. A poll sends page 1, history=false, incoming=true
		// and lastId, or an empty string if none is known yet.
		String[] keys = { "cmd", "access_token", "page", "limit", "channel_id", "history", "incoming", "last_id" };
		Object[] values = new Object[] { "get_instant_messages", access_token, isHistory ? page : 1, pageLimit, channelId, isHistory, isHistory ? false : true,
				isHistory ? "" : (lastId != null ? lastId : "") };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("messages: " + response);
					// A non-empty error field marks a server-side failure; a history load then
					// rolls page back so the same page is asked for next time.
					if (!response.optString("error").equals("")) {
						if (isHistory)
							page--;
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(PrivateMsgActivity.this, response.optString("message", ""), error_code);
					} else {
						List<XMessage> msgList = JsonUtil.jsonToMsgList(response.optJSONArray("messages"));
						int msgSizse = msgList.size();
						if (isHistory) {
							// Replies list messages newest first, so on the first history page
							// element 0 is the newest and becomes the starting point for polls.
							if (lastId == null && msgSizse > 0)
								lastId = msgList.get(0).getMsgId();
							canLoadMore = response.optInt("next_page", -1) > 0;
							listView.canLoadMore = canLoadMore;
							// Inserting each message at index 0 in turn reverses the page so it
							// reads oldest to newest above what is already shown: [m9, m8, m7]
							// placed before [m10] gives m7, m8, m9, m10.
							for (int i = 0; i < msgSizse; i++)
								adapter.messageList.add(0, msgList.get(i));
						} else {
							if (msgSizse > 0)
								lastId = msgList.get(0).getMsgId();
							// Poll results are also newest first, so they are appended from the
							// last element back: [m12, m11] appends m11 then m12, and lastId
							// became m12 just above.
							for (int i = 0; i < msgSizse; i++)
								adapter.messageList.add(msgList.get(msgSizse - i - 1));
						}
						adapter.notifyDataSetChanged();
						if (isHistory) {
							// Only the first history page jumps to the bottom, while older pages
							// leave the scroll position alone; polls scroll only when something
							// new arrived.
							if (page == 1 )
								listView.smoothScrollToPosition(adapter.messageList.size());
						} else {
							if( msgSizse > 0 )
								listView.smoothScrollToPosition(adapter.messageList.size());
						}
					}
					loadEnd(isHistory);
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					// A transport failure undoes the page increment just as a server error does.
					if (isHistory)
						page--;
					loadEnd(isHistory);
				};
			});
		} catch (JSONException e) {
			if (isHistory)
				page--;
			loadEnd(isHistory);
		}
	}
	@Override
	protected void initEmpty() {
		textV = (TextView) findViewById(R.id.empty_text_view);
		textV.setText("亲，没有新消息哦！");
		reloadBtn = (Button) findViewById(R.id.reload_button);
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				loadData(true);
			}
		});
	}

	@Override
	protected void onLoadDone() {
		// Shows the empty-state text only when no messages are loaded, then frees loadData for the
		// next request.
		if (adapter.messageList.size() > 0)
			textV.setVisibility(View.INVISIBLE);
		else
			textV.setVisibility(View.VISIBLE);
		isLoading = false;
	}

	@Override
	protected void onDestroy() {
		// Stops the polls once the activity is destroyed.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	private void sendMsg() {
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		if (channelId == null) {
			Util.showShortToast(this, "出了点小问题，请返回重试！");
			return;
		}
		// Spaces are stripped only for the emptiness check; the text actually sent is the field's
		// unmodified content.
		String msgTxt = sendMsgText.getText().toString().replace(" ", "");
		if (msgTxt.length() <= 0) {
			Util.showShortToast(this, "信息不能为空！");
			return;
		}
		SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
		String access_token = preferences.getString("access_token", "anonymous");
		String[] keys = { "cmd", "access_token", "channel_id", "text" };
		Object[] values = new Object[] { "send_instant_message", access_token, channelId, sendMsgText.getText().toString() };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("send_msg:" + response);
					if (!response.optString("error").equals("")) {
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(PrivateMsgActivity.this, response.optString("message", ""), error_code);
					} else {
						// The sent message is built from the reply and appended at once, without
						// waiting for the next poll.
						XMessage msg = new XMessage(response);
						adapter.messageList.add(msg);
						adapter.notifyDataSetChanged();

						listView.smoothScrollToPosition(adapter.messageList.size());
						sendMsgText.setText("");
						// The list now holds at least one message, so the empty-state views are
						// hidden.
						reloadBtn.setVisibility(View.INVISIBLE);
						textV.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					Util.showShortToast(PrivateMsgActivity.this, "发送失败！");
				};
			});
		} catch (JSONException e) {
			Util.showShortToast(this, "发送失败！");
		}
	}

	private void getChannelId() {
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
		SharedPreferences preferences = getSharedPreferences("user_info", Context.MODE_APPEND);
		String access_token = preferences.getString("access_token", "anonymous");
		String[] keys = { "cmd", "access_token", "user_id" };
		// Asks for the channel with the user given by the photographer_id extra.
		Object[] values = new Object[] { "get_instant_channel", access_token, getIntent().getStringExtra("photographer_id") };
		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("send_msg:" + response);
					if (!response.optString("error").equals("")) {
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(PrivateMsgActivity.this, response.optString("message", ""), error_code);
					} else {
						MessageChannel msgChannel = new MessageChannel(response);
						// With the channel id set, the first history load starts here, and the
						// running poll timer uses this channel from its next tick on.
						channelId = msgChannel.getChannelId();
						dialog.show();
						loadData(true);
					}
				}

				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
					Util.showShortToast(PrivateMsgActivity.this, "当前网络不可用！");
					super.onFailure(e, errorResponse);
				}
			});
		} catch (JSONException e) {
			Util.showShortToast(this, "当前网络不可用！");
		}
	}

}
