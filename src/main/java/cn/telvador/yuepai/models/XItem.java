/*
 * Parses one service item from server JSON into fields that the UI reads through getters, and some
 * of which setters can change later. Counts and yes/no flags use -1 as a sentinel, the price is
 * kept as a String, samples become SimpleInfo objects and the nested user becomes a Photographer.
 * The field initializers matter only when jObject is null. Otherwise every opt call supplies its
 * own default.
 */
package cn.telvador.yuepai.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务项目。Strings default to "", counts and the tri-state flags (1 是, 0 否, -1 未知) to -1.
 */
public class XItem implements Serializable {
	private String serviceId;
	private String title;
	private String category;
	/**
	 * Kept as a String so it can be shown directly; "-1" is the same sentinel the parser writes
	 * when price is missing.
	 */
	private String price = "-1";
	private String priceUnit;
	private String description = "";
	private String imageUrl;
	private String serviceTime;
	private String serviceOn = "";
	private String albumInfo = "";
	private String frameInfo = "";
	private String costumeInfo = "";
	/**
	 * Both the initializer and the parser use 3 when nothing is given.
	 */
	private int daysPerOrder = 3;
	private int numInventory = -1;
	private int numTakenPhotos = -1;
	private int numProcessedPhotos = -1;
	/**
	 * With no initializer this starts at 0, unlike the other counts' -1, and the parser also uses
	 * 0, which the getter treats as unknown.
	 */
	private int numTakenPositons;
	private int isGivingOriginals = -1;
	private int isProvidingAlbum = -1;
	private int isProvidingFrame = -1;
	private int isProvidingMakeup = -1;
	private int isProvidingCostume = -1;
	private List<SimpleInfo> simpleS = new ArrayList<SimpleInfo>();
	private List<String> styles = new ArrayList<String>();
	private Photographer user;

	public XItem(JSONObject jObject) {
		if (jObject != null) {
			this.serviceId = jObject.optString("id");
			this.title = jObject.optString("title");
			this.category = jObject.optString("category");
			// 价格为整数字符串，"-1"表示面议
			this.price = String.valueOf(jObject.optInt("price", -1));
			this.priceUnit = jObject.optString("price_unit");
			this.description = jObject.optString("description", "");
			this.imageUrl = jObject.optString("image_base_url");
			this.serviceTime = jObject.optString("service_time");
			this.serviceOn = jObject.optString("service_on", "");
			this.albumInfo = jObject.optString("album_info", "");
			this.frameInfo = jObject.optString("frame_info", "");
			this.costumeInfo = jObject.optString("costume_info", "");
			this.daysPerOrder = jObject.optInt("days_pre_order", 3);
			this.numInventory = jObject.optInt("num_inventory", -1);
			this.numTakenPhotos = jObject.optInt("num_taken_photos", -1);
			this.numProcessedPhotos = jObject.optInt("num_processed_photos", -1);
			this.numTakenPositons = jObject.optInt("num_taken_positions", 0);
			// The flags stay ints rather than booleans so that -1 can mean unknown next to the
			// server's 1 and 0. This one is read from "is_providing_original".
			this.isGivingOriginals = jObject.optInt("is_providing_original", -1);
			this.isProvidingAlbum = jObject.optInt("is_providing_album", -1);
			this.isProvidingFrame = jObject.optInt("is_providing_frame", -1);
			this.isProvidingMakeup = jObject.optInt("is_providing_makeup", -1);
			this.isProvidingCostume = jObject.optInt("is_providing_costume", -1);
			// A missing samples array leaves simpleS empty. Each entry becomes one SimpleInfo, in
			// array order.
			JSONArray samplesArr = jObject.optJSONArray("samples");
			if (samplesArr != null) {
				for (int i = 0; i < samplesArr.length(); i++) {
					// optJSONObject(i) gives null for an entry that is not an object, and that
					// null is what the SimpleInfo constructor receives.
					simpleS.add(new SimpleInfo(samplesArr.optJSONObject(i)));
				}
			}
			JSONArray stylesArr = jObject.optJSONArray("styles");
			if (stylesArr != null) {
				for (int i = 0; i < stylesArr.length(); i++) {
					styles.add(stylesArr.optString(i));
				}
			}
			// The user is always built, even when "user" is absent. Photographer then gets null
			// and keeps its defaults, so getUser is non-null whenever jObject was non-null.
			this.user = new Photographer(jObject.optJSONObject("user"));
		}
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getTitle() {
		return title;
	}

	public String getCategory() {
		return category;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * 封面图片基础地址
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	/**
	 * "Weekend"、"任意日期"、""或具体日期（"-"分隔）
	 */
	public String getServiceOn() {
		return serviceOn;
	}

	public void setServiceOn(String serviceOn) {
		this.serviceOn = serviceOn;
	}

	public String getAlbumInfo() {
		return albumInfo;
	}

	public void setAlbumInfo(String albumInfo) {
		this.albumInfo = albumInfo;
	}

	public String getFrameInfo() {
		return frameInfo;
	}

	public void setFrameInfo(String frameInfo) {
		this.frameInfo = frameInfo;
	}

	public String getCostumeInfo() {
		return costumeInfo;
	}

	public void setCostumeInfo(String costumeInfo) {
		this.costumeInfo = costumeInfo;
	}

	public int getDaysPerOrder() {
		return daysPerOrder;
	}

	public void setDaysPerOrder(int daysPerOrder) {
		this.daysPerOrder = daysPerOrder;
	}

	/**
	 * -1表示不限
	 */
	public int getNumInventory() {
		return numInventory;
	}

	public int getNumTakenPhotos() {
		return numTakenPhotos;
	}

	public int getNumProcessedPhotos() {
		return numProcessedPhotos;
	}

	/**
	 * 拍摄机位，0表示未知
	 */
	public int getNumTakenPositons() {
		return numTakenPositons;
	}

	public void setNumTakenPositons(int numTakenPositons) {
		this.numTakenPositons = numTakenPositons;
	}

	/**
	 * Despite the "is" prefix this returns the tri-state int, so callers compare it with 1, 0 or
	 * -1.
	 */
	public int isGivingOriginals() {
		return isGivingOriginals;
	}

	public void setIsGivingOriginals(int isGivingOriginals) {
		this.isGivingOriginals = isGivingOriginals;
	}

	public int isProvidingAlbum() {
		return isProvidingAlbum;
	}

	public void setIsProvidingAlbum(int isProvidingAlbum) {
		this.isProvidingAlbum = isProvidingAlbum;
	}

	public int isProvidingFrame() {
		return isProvidingFrame;
	}

	public void setIsProvidingFrame(int isProvidingFrame) {
		this.isProvidingFrame = isProvidingFrame;
	}

	public int isProvidingMakeup() {
		return isProvidingMakeup;
	}

	public void setIsProvidingMakeup(int isProvidingMakeup) {
		this.isProvidingMakeup = isProvidingMakeup;
	}

	public int isProvidingCostume() {
		return isProvidingCostume;
	}

	public void setIsProvidingCostume(int isProvidingCostume) {
		this.isProvidingCostume = isProvidingCostume;
	}

	public List<SimpleInfo> getSimpleS() {
		return simpleS;
	}

	public List<String> getStyles() {
		return styles;
	}

	/**
	 * 发布该服务的摄影师
	 */
	public Photographer getUser() {
		// null only when the item was built from a null jObject.
		return user;
	}
}
