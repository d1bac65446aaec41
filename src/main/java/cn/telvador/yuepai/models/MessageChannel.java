/*
 * Wraps one message channel read from JSON, with the other user as a User, plus status, update
 * time, unread count and type.
 */
package cn.telvador.yuepai.models;

import org.json.JSONObject;

public class MessageChannel {
	private String channelId;
	private User user;
	private String status;
	private String updateAt;
	private int numUnreads;
	private String type;

	/**
	 * A null object leaves the strings null and the count 0; otherwise the "user" object, even if
	 * absent, is passed to User.
	 */
	public MessageChannel(JSONObject jObject) {
		if (jObject != null) {
			this.channelId = jObject.optString("id");
			this.user = new User(jObject.optJSONObject("user"));
			this.status = jObject.optString("status");
			this.updateAt = jObject.optString("updated_at");
			this.numUnreads = jObject.optInt("num_unreads", 0);
			this.type = jObject.optString("type");
		}
	}

	public String getChannelId() {
		return this.channelId;
	}

	public User getUser() {
		return this.user;
	}

	public String getStatus() {
		return this.status;
	}

	public String getUpdateAt() {
		return this.updateAt;
	}

	public int getNumUnreads() {
		return this.numUnreads;
	}

	/**
	 * Lets callers change the unread count locally, for example to 0 once a channel is read.
	 */
	public void setNumUnreads(int numUnreads) {
		this.numUnreads = numUnreads;
	}

	public String getType() {
		return this.type;
	}
}
