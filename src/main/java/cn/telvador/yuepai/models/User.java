/*
 * Base account record built from a server JSON object, and the parent of Photographer. Each key is
 * read with an opt call, so missing keys give defaults instead of throwing. userType, state, score
 * and numUnReads can be changed later through setters; the other fields have no setters.
 */
package cn.telvador.yuepai.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户。On null input every field stays null or 0.
 */
public class User implements Serializable {
	private String id;
	private String avatar;
	private String nickname;
	private String userType;
	private String state;
	private int score;
	private int numUnReads;
	private boolean firstLogin;
	private String inviteCode;

	public User(JSONObject jObject) {
		if (jObject != null) {
			this.id = jObject.optString("id");
			// 没有头像时为null（修改头像以getAvatar()!=null判断成功）
			this.avatar = jObject.isNull("avatar") ? null : jObject.optString("avatar");
			this.nickname = jObject.optString("nickname");
			// userType defaults to "User" when the key is absent.
			this.userType = jObject.optString("user_type", "User");
			this.state = jObject.optString("state");
			this.score = jObject.optInt("score", 0);
			this.numUnReads = jObject.optInt("num_unreads", 0);
			this.firstLogin = jObject.optBoolean("first_login", false);
			// Like id, nickname and state, a missing invite_code becomes "", not null.
			this.inviteCode = jObject.optString("invite_code");
		}
	}

	public String getId() {
		return id;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getNumUnReads() {
		return numUnReads;
	}

	public void setNumUnReads(int numUnReads) {
		this.numUnReads = numUnReads;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public String getInviteCode() {
		return inviteCode;
	}
}
