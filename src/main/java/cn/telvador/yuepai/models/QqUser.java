/*
 * Holds a QQ account's name, token, expiry and uid read from JSON.
 */
package cn.telvador.yuepai.models;

import org.json.JSONException;
import org.json.JSONObject;

public class QqUser {
	private String name;
	private String accessToken;
	private String expiresOn;
	private String uid;

	/**
	 * getString throws on a missing key; the exception is only printed, so fields read before it
	 * keep their values and the rest stay null.
	 */
	public QqUser(JSONObject jObject) {
		try {
			this.name = jObject.getString("name");
			this.accessToken = jObject.getString("access_token");
			this.expiresOn = jObject.getString("expires_on");
			this.uid = jObject.getString("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
