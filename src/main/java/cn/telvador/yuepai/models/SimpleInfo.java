/*
 * Keeps an item's id, image URL and timestamps from JSON, and is Serializable so it can be passed
 * as a whole object.
 */
package cn.telvador.yuepai.models;

import java.io.Serializable;

import org.json.JSONObject;

public class SimpleInfo implements Serializable {
	private String id;
	private String imageBaseUrl;
	private String createdAt;
	private String updatedAt;

	/**
	 * Each missing key reads as an empty string; only a null object leaves the fields null.
	 */
	public SimpleInfo(JSONObject jObject) {
		if (jObject != null) {
			this.id = jObject.optString("id", "");
			this.imageBaseUrl = jObject.optString("image_base_url");
			this.createdAt = jObject.optString("created_at");
			this.updatedAt = jObject.optString("updated_at");
		}
	}

	public String getId() {
		return this.id;
	}

	public String getImageBaseUrl() {
		return this.imageBaseUrl;
	}

	public String getCreatedAt() {
		return this.createdAt;
	}

	public String getUpdatedAt() {
		return this.updatedAt;
	}
}
