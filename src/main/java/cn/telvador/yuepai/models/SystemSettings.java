/*
 * Turns a settings JSON object with a "main" and an "android_app_update" section into fields of
 * one holder, all filled by the constructor. The getters only return those fields, so the lists
 * and maps they hand out are the very objects the constructor built, and a change one caller makes
 * to them is seen by every other caller. The two sections are read independently: a missing
 * section leaves its own fields null or 0 without affecting the other.
 */
package cn.telvador.yuepai.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model of system settings.
 */
public class SystemSettings {

    /* Main settings */
    private String homeUrl;
    private String downloadUrl;
    private String inviteUrl;
    private String eulaUrl;
    private String worksUrl;
    private String itemUrl;
    private String photographerUrl;
    private String defaultLocation;
    private int intervalImWiFi;
    private int intervalImMobile;
    private int uploadResolutionAndroid;
    private List<String> availableLocations;
    /**
     * City name to photographer count, read from "available_locations_0" rather than from the
     * plain location list below it.
     */
    private HashMap<String, Integer> availableLocationPhotographers;
    private List<String> itemCategories;
    private List<String> priceRanges;
    /**
     * Keyed only by names that appear in itemCategories; see the constructor for how it is filled.
     */
    private HashMap<String, String> categoryUrls;
    private List<String> itemUnit;
    private List<String> serviceTime;
    private List<String> photographerLabels;
    private List<String> serviceLabels;
    private List<String> preOrderList;

    /* Android app update */
    private String latestVersion;
    /**
     * Version strings exactly as sent; nothing here compares them with the running version.
     */
    private List<String> forceUpgradeV;
    private String updateLog;
    private String updateUrl;

    /**
     * Reads every field at once; there are no setters. With a null argument every object field
     * stays null and every int stays 0. The optString and optInt defaults only apply when a
     * section exists but lacks a key, so a missing "main" gives 0 intervals, not 15 and 30.
     */
    public SystemSettings(JSONObject jObject) {

        if (jObject != null) {
            JSONObject mainJObject = jObject.optJSONObject("main");
            if (mainJObject != null) {
                this.homeUrl = mainJObject.optString("home_url", "http://www.photo-booking.example");
                this.downloadUrl = mainJObject.optString("download_url", "http://www.photo-booking.example");
                this.inviteUrl = mainJObject.optString("invite_url", "http://www.photo-booking.example");
                this.eulaUrl = mainJObject.optString("eula_url", "http://www.photo-booking.example");
                this.worksUrl = mainJObject.optString("works_url", "http://www.photo-booking.example");
                this.itemUrl = mainJObject.optString("item_url", "http://www.photo-booking.example");
                this.photographerUrl = mainJObject.optString("photographer_url", "http://www.photo-booking.example");
                this.defaultLocation = mainJObject.optString("default_location", "北京");
                // optInt also falls back to the default when the value is present but can't be
                // read as a number.
                this.intervalImWiFi = mainJObject.optInt("interval_im_wifi", 15);
                this.intervalImMobile = mainJObject.optInt("interval_im_mobile", 30);
                this.uploadResolutionAndroid = mainJObject.optInt("upload_resolution_android", 640);

                // Each list loop skips, with a printed stack trace, any element that getString
                // rejects, so a list can end up shorter than its source array. A missing or
                // non-array key yields an empty list, never null.
                List<String> locations = new ArrayList<>();
                JSONArray array = mainJObject.optJSONArray("available_locations");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            locations.add(array.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.availableLocations = locations;

                // Entries that aren't JSON objects are skipped. put overwrites, so a repeated city
                // keeps the last count. Entries lacking "location" all land on the "北京" key, and
                // an entry lacking "num_photographers" counts as 0.
                JSONArray lpArr = mainJObject.optJSONArray("available_locations_0");
                HashMap<String, Integer> availableLocationPhotographers = new HashMap<>();
                if (lpArr != null) {
                    for (int i = 0; i < lpArr.length(); i++) {
                        JSONObject ljObject = lpArr.optJSONObject(i);
                        if (ljObject != null) {
                            String city = ljObject.optString("location", "北京");
                            int num = ljObject.optInt("num_photographers", 0);
                            availableLocationPhotographers.put(city, num);
                        }
                    }
                }

                this.availableLocationPhotographers = availableLocationPhotographers;

                List<String> itemCategories = new ArrayList<>();
                JSONArray itemArr = mainJObject.optJSONArray("item_categories");
                if (itemArr != null) {
                    for (int i = 0; i < itemArr.length(); i++) {
                        try {
                            itemCategories.add(itemArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.itemCategories = itemCategories;

                List<String> priceRanges = new ArrayList<>();
                JSONArray priceArr = mainJObject.optJSONArray("item_price_ranges");
                if (priceArr != null) {
                    for (int i = 0; i < priceArr.length(); i++) {
                        try {
                            // Writes ".." as "-" in every entry but the last, where it becomes
                            // "以上". For ["0..100", "100..500", "500.."] this gives "0-100",
                            // "100-500", "500以上". The check is on the array index, so when the
                            // last element fails getString, the last string kept still uses "-".
                            priceRanges.add(priceArr.getString(i).replace("..", i == priceArr.length() - 1 ? "以上" : "-"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.priceRanges = priceRanges;

                // Must come after itemCategories is assigned, because the loop reads
                // this.itemCategories. Only listed categories get an entry, a category missing
                // from "item_category_urls" maps to "", and when that object is absent the map
                // stays empty.
                HashMap<String, String> itemCategoryUrls = new HashMap<>();
                JSONObject categoryUrlObject = mainJObject.optJSONObject("item_category_urls");
                if (categoryUrlObject != null) {
                    // The local list and this.itemCategories are the same object at this point, so
                    // mixing them in the loop is consistent.
                    for (int i = 0; i < itemCategories.size(); i++) {
                        itemCategoryUrls.put(this.itemCategories.get(i), categoryUrlObject.optString(this.itemCategories.get(i), ""));
                    }
                }
                this.categoryUrls = itemCategoryUrls;

                List<String> itemUnits = new ArrayList<>();
                JSONArray itemUnitArr = mainJObject.optJSONArray("item_units");
                if (itemUnitArr != null) {
                    for (int i = 0; i < itemUnitArr.length(); i++) {
                        try {
                            itemUnits.add(itemUnitArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.itemUnit = itemUnits;

                // From here on the field is created first and filled in place; the result is the
                // same as building a local list and assigning it afterwards.
                this.serviceTime = new ArrayList<>();
                JSONArray serviceTimeArr = mainJObject.optJSONArray("service_times");
                if (serviceTimeArr != null) {
                    for (int i = 0; i < serviceTimeArr.length(); i++) {
                        try {
                            this.serviceTime.add(serviceTimeArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                this.photographerLabels = new ArrayList<>();
                JSONArray pLabelsArr = mainJObject.optJSONArray("photographer_labels");
                if (pLabelsArr != null) {
                    for (int i = 0; i < pLabelsArr.length(); i++) {
                        try {
                            this.photographerLabels.add(pLabelsArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                this.serviceLabels = new ArrayList<>();
                JSONArray sLabelsArr = mainJObject.optJSONArray("service_labels");
                if (sLabelsArr != null) {
                    for (int i = 0; i < sLabelsArr.length(); i++) {
                        try {
                            this.serviceLabels.add(sLabelsArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                this.preOrderList = new ArrayList<>();
                // Day values are kept as strings and are not parsed into numbers.
                JSONArray preOrderArr = mainJObject.optJSONArray("pre_order_days");
                if (preOrderArr != null) {
                    for (int i = 0; i < preOrderArr.length(); i++) {
                        try {
                            this.preOrderList.add(preOrderArr.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


            }
            // Read even when "main" was absent or null.
            JSONObject androidJObject = jObject.optJSONObject("android_app_update");
            if (androidJObject != null) {
                // Without this section the version, log and URL fields all stay null, and so does
                // forceUpgradeV.
                this.latestVersion = androidJObject.optString("latest_version", "1.0.0");

                List<String> versions = new ArrayList<>();
                JSONArray vArray = androidJObject.optJSONArray("force_upgrade_versions");
                if (vArray != null) {
                    for (int i = 0; i < vArray.length(); i++) {
                        try {
                            versions.add(vArray.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                this.forceUpgradeV = versions;
                this.updateLog = androidJObject.optString("update_log", "what's new");
                // Callers that need a download link always get one once the section exists, even
                // if "update_url" is missing.
                this.updateUrl = androidJObject.optString("update_url", "https://www.photo-booking.example/downloads/android/android_app_1.0.0.apk");
            }
        }
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getDefaultLocation() {
        return defaultLocation;
    }

    /**
     * Null only when "main" was missing; otherwise a list, possibly empty.
     */
    public List<String> getAvailableLocations() {
        return availableLocations;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Null when "android_app_update" was missing, so callers must check before iterating.
     */
    public List<String> getForceUpgradeV() {
        return forceUpgradeV;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public List<String> getItemCategories() {
        return itemCategories;
    }

    public List<String> getItemUnit() {
        return itemUnit;
    }

    /**
     * Values are "" for categories the server gave no URL for, so a non-null lookup does not prove
     * a usable link.
     */
    public HashMap<String, String> getCategoryUrls() {
        return categoryUrls;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public String getEulaUrl() {
        return eulaUrl;
    }

    public String getWorksUrl() {
        return worksUrl;
    }

    /**
     * 15 if the key was absent, 0 if the whole "main" section was absent.
     */
    public int getIntervalImWiFi() {
        return intervalImWiFi;
    }

    public int getIntervalImMobile() {
        return intervalImMobile;
    }

    /**
     * Already reformatted with "-" and "以上" by the constructor, ready for display.
     */
    public List<String> getPriceRanges() {
        return priceRanges;
    }

    /**
     * Empty, not null, when "main" exists but "available_locations_0" is absent or holds no
     * objects.
     */
    public HashMap<String, Integer> getAvailableLocationPhotographers() {
        return availableLocationPhotographers;
    }

    public List<String> getServiceTime() {
        return serviceTime;
    }

    public List<String> getPhotographerLabels() {
        return photographerLabels;
    }

    public List<String> getServiceLabels() {
        return serviceLabels;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public List<String> getPreOrderList() {
        return preOrderList;
    }

    /**
     * 640 if the key was absent, 0 if the whole "main" section was absent.
     */
    public int getUploadResolutionAndroid() {
        return uploadResolutionAndroid;
    }

    public String getPhotographerUrl() {
        return photographerUrl;
    }
}
