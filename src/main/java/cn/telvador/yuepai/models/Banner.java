/*
 * Holds a banner's image URL and click URL, read from a JSON object.
 */
package cn.telvador.yuepai.models;

import org.json.JSONObject;

public class Banner {
	private String bannerImageUrl;
	private String bannerClickUrl;

	/**
	 * A null object leaves both fields null; a missing key gives an empty string instead.
	 */
	public Banner(JSONObject jObject) {
		if (jObject != null) {
			this.bannerImageUrl = jObject.optString("image_base_url", "");
			this.bannerClickUrl = jObject.optString("click_url", "");
		}
	}

	public String getBannerImageUrl() {
		return this.bannerImageUrl;
	}

	public String getBannerClickUrl() {
		return this.bannerClickUrl;
	}
}
