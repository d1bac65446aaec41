/*
 * Builds a photographer from a server JSON object. The User constructor reads the shared account
 * fields first. This one then reads profile text, counters and the follow flag, and fills labels,
 * works and service items from optional arrays. The only setter declared here is setIsFollow. The
 * list getters return the lists themselves, not copies.
 */
package cn.telvador.yuepai.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.telvador.yuepai.util.JsonUtil;

/**
 * 摄影师。The lists are never null; they stay empty when their arrays are absent.
 */
public class Photographer extends User implements Serializable {
	private String realname;
	private boolean showRealname;
	private String telephone;
	/**
	 * The "" initializer is what a null jObject leaves behind, since the whole parse below is
	 * skipped in that case.
	 */
	private String description = "";
	private String city;
	private String gender;
	private boolean isFollow;
	private int credit;
	private int numWorks;
	private int numLikes;
	private int numReviews;
	private int numFollowers;
	private List<String> labelList = new ArrayList<String>();
	private List<Work> workList = new ArrayList<Work>();
	private List<XItem> serviceList = new ArrayList<XItem>();

	public Photographer(JSONObject jObject) {
		super(jObject);
		// On null input, super also skipped its fields, so the object keeps every default.
		if (jObject != null) {
			// optString without a fallback gives "" for a missing key, so realname, telephone and
			// city are "" rather than null when absent.
			this.realname = jObject.optString("realname");
			this.showRealname = jObject.optBoolean("show_realname", false);
			this.telephone = jObject.optString("telephone");
			this.description = jObject.optString("description", "");
			this.city = jObject.optString("location");
			// A missing gender counts as "M".
			this.gender = jObject.optString("gender", "M");
			this.isFollow = jObject.optBoolean("is_follow", false);
			this.credit = jObject.optInt("credit", 0);
			this.numWorks = jObject.optInt("num_works", 0);
			this.numLikes = jObject.optInt("num_likes", 0);
			this.numReviews = jObject.optInt("num_reviews", 0);
			this.numFollowers = jObject.optInt("num_followers", 0);
			// A missing labels array leaves labelList empty. optString(i) turns entries that are
			// not strings into their string form.
			JSONArray labelArr = jObject.optJSONArray("labels");
			if (labelArr != null) {
				for (int i = 0; i < labelArr.length(); i++) {
					labelList.add(labelArr.optString(i));
				}
			}
			// The default empty list is replaced only when the array is present, so a missing
			// "works" key keeps the list empty.
			JSONArray worksArr = jObject.optJSONArray("works");
			if (worksArr != null)
				this.workList = JsonUtil.jsonToProtfolioList(worksArr);
			// The service items are read from the "items" key, and the default list is kept when
			// that key is absent.
			JSONArray itemsArr = jObject.optJSONArray("items");
			if (itemsArr != null)
				this.serviceList = JsonUtil.jsonToServiceList(itemsArr);
		}
	}

	public String getRealname() {
		return realname;
	}

	public boolean isShowRealname() {
		return showRealname;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getDescription() {
		return description;
	}

	public String getCity() {
		return city;
	}

	/**
	 * "M"男 "F"女
	 */
	public String getGender() {
		return gender;
	}

	public boolean isFollow() {
		return isFollow;
	}

	public void setIsFollow(boolean isFollow) {
		this.isFollow = isFollow;
	}

	public int getCredit() {
		return credit;
	}

	public int getNumWorks() {
		return numWorks;
	}

	public int getNumLikes() {
		return numLikes;
	}

	public int getNumReviews() {
		return numReviews;
	}

	public int getNumfollowers() {
		return numFollowers;
	}

	public List<String> getLabelList() {
		return labelList;
	}

	public List<Work> getWorkList() {
		return workList;
	}

	public List<XItem> getServiceList() {
		return serviceList;
	}
}
