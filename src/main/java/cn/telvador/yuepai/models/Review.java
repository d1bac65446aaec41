/*
 * Models a review with its author and, through reply_to, the review it answers, read from JSON.
 */
package cn.telvador.yuepai.models;

import org.json.JSONObject;

public class Review {
	private String id;
	private String text;
	private String createdAt;
	private User user;
	private Review replyTo;

	/**
	 * reply_to is parsed with this same constructor, so a nested chain of replies becomes a linked
	 * chain of Review objects. An absent "user" or "reply_to" leaves that field null, and a
	 * missing string key gives an empty string.
	 */
	public Review(JSONObject jObject) {
		if (jObject != null) {
			this.id = jObject.optString("id", "");
			this.text = jObject.optString("text", "");
			this.createdAt = jObject.optString("created_at", "");
			JSONObject uObject = jObject.optJSONObject("user");
			if (uObject != null)
				this.user = new User(uObject);
			JSONObject rObject = jObject.optJSONObject("reply_to");
			if (rObject != null)
				this.replyTo = new Review(rObject);
		}
	}

	public String getId() {
		return this.id;
	}

	public String getText() {
		return this.text;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}

	public User getUser() {
		return this.user;
	}

	public Review getReplyTo() {
		return this.replyTo;
	}
}
