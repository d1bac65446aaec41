/*
 * Holds a Weibo account's name, token, expiry and uid read from JSON.
 */
package cn.telvador.yuepai.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaUser {
	private String name;
	private String accessToken;
	private String expiresOn;
	private String uid;

	/**
	 * A missing key stops reading at that point; the printed exception leaves the later fields
	 * null.
	 */
	public SinaUser(JSONObject jObject) {
		try {
			this.name = jObject.getString("name");
			this.accessToken = jObject.getString("access_token");
			this.expiresOn = jObject.getString("expires_on");
			this.uid = jObject.getString("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves every field null.
	 */
	public SinaUser() {
	}

	public String getName() {
		return this.name;
	}

	public String getAccessToken() {
		return this.accessToken;
	}

	public String getExpiresOn() {
		return this.expiresOn;
	}

	public String getUid() {
		return this.uid;
	}
}
