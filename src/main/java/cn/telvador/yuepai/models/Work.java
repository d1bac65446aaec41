/*
 * Holds one work parsed from server JSON. Each key has a default when it is missing, and only
 * getters are exposed. getLabels returns the list itself, not a copy.
 */
package cn.telvador.yuepai.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 作品。description is "" and labels empty when absent.
 */
public class Work implements Serializable {
	private String id;
	private String imageBaseUrl;
	private String description = "";
	private String category;
	private List<String> labels = new ArrayList<String>();
	private int numLikes;
	private int numReviews;

	public Work(JSONObject jObject) {
		if (jObject != null) {
			this.id = jObject.optString("id");
			this.imageBaseUrl = jObject.optString("image_base_url");
			this.description = jObject.optString("description", "");
			// The category comes from the "item_category" key, not "category".
			this.category = jObject.optString("item_category");
			// A missing labels array keeps labels empty. Entries that are not strings are kept in
			// their string form.
			JSONArray labelArr = jObject.optJSONArray("labels");
			if (labelArr != null) {
				for (int i = 0; i < labelArr.length(); i++) {
					labels.add(labelArr.optString(i));
				}
			}
			this.numLikes = jObject.optInt("num_likes", 0);
			this.numReviews = jObject.optInt("num_reviews", 0);
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * 图片基础地址，使用时加上"-thumbnail"、"-small"、"-medium"或"-large"
	 */
	public String getImageBaseUrl() {
		return imageBaseUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public List<String> getLabels() {
		return labels;
	}

	public int getNumLikes() {
		return numLikes;
	}

	public int getNumReviews() {
		return numReviews;
	}
}
