/*
 * Converts server JSON into model lists and builds JSON request bodies. Each list method walks an
 * array, casts every element to a JSONObject and hands it to a model constructor; a JSONException
 * is printed and that element skipped. The entity builders pair keys with values by index, add
 * device and version fields, log the JSON and wrap it as a UTF-8 string entity for an HTTP
 * request.
 */
package cn.telvador.yuepai.util;

import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.Banner;
import cn.telvador.yuepai.models.City;
import cn.telvador.yuepai.models.MessageChannel;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.Review;
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.models.XMessage;
import cn.telvador.yuepai.models.XOrder;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Concatenates the cities under the 22 listed letter keys in this order, so the result is
	 * grouped alphabetically. Every key must be present, because a missing one passes null to the
	 * overload, which calls length() on it.
	 */
	public static List<City> jsonToCityList(JSONObject jObject){
		List<City> listCity = new ArrayList<City>();
		listCity.addAll(jsonToCityList("A",jObject.optJSONArray("A")));
		listCity.addAll(jsonToCityList("B",jObject.optJSONArray("B")));
		listCity.addAll(jsonToCityList("C",jObject.optJSONArray("C")));
		listCity.addAll(jsonToCityList("D",jObject.optJSONArray("D")));
		listCity.addAll(jsonToCityList("E",jObject.optJSONArray("E")));
		listCity.addAll(jsonToCityList("F",jObject.optJSONArray("F")));
		listCity.addAll(jsonToCityList("G",jObject.optJSONArray("G")));
		listCity.addAll(jsonToCityList("H",jObject.optJSONArray("H")));
		listCity.addAll(jsonToCityList("J",jObject.optJSONArray("J")));
		listCity.addAll(jsonToCityList("K",jObject.optJSONArray("K")));
		listCity.addAll(jsonToCityList("L",jObject.optJSONArray("L")));
		listCity.addAll(jsonToCityList("M",jObject.optJSONArray("M")));
		listCity.addAll(jsonToCityList("N",jObject.optJSONArray("N")));
		listCity.addAll(jsonToCityList("P",jObject.optJSONArray("P")));
		listCity.addAll(jsonToCityList("Q",jObject.optJSONArray("Q")));
		listCity.addAll(jsonToCityList("R",jObject.optJSONArray("R")));
		listCity.addAll(jsonToCityList("S",jObject.optJSONArray("S")));
		listCity.addAll(jsonToCityList("T",jObject.optJSONArray("T")));
		listCity.addAll(jsonToCityList("W",jObject.optJSONArray("W")));
		listCity.addAll(jsonToCityList("X",jObject.optJSONArray("X")));
		listCity.addAll(jsonToCityList("Y",jObject.optJSONArray("Y")));
		listCity.addAll(jsonToCityList("Z",jObject.optJSONArray("Z")));
		
		return listCity;
		
	}
	
	
	
	/**
	 * 根据JsonArray转化为City的集合
	 * @param letter
	 * @param jsonArr
	 * @return
	 */
	public static List<City> jsonToCityList(String letter,JSONArray jsonArr){
		// Each string becomes a City tagged with the given letter. An element that throws is
		// printed and dropped, so the list can be shorter than the array.
		List<City> listCity = new ArrayList<City>();
		int letterArrCount = jsonArr.length();
		for(int i=0;i<letterArrCount;i++){
			
			City city;
			try {
				city = new City();
				city.setFirstLetter(letter);
				city.setName(jsonArr.getString(i));
				listCity.add(city);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return listCity;
	}
	
	
	/**
	 * Every element must be a JSON object. The cast throws ClassCastException, which is not caught
	 * and ends the whole call, while a JSONException only skips that element.
	 */
	public static List<XMessage> jsonToMsgList(JSONArray jsonArr){
		List<XMessage> msgList = new ArrayList<XMessage>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				msgList.add(new XMessage(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return msgList;
	}
	
	/**
	 * Same loop as jsonToMsgList, producing MessageChannel objects.
	 */
	public static List<MessageChannel> jsonToChannelList(JSONArray jsonArr){
		List<MessageChannel> channelList = new ArrayList<MessageChannel>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				channelList.add(new MessageChannel(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return channelList;
	}

	
	public static List<Review> jsonToReviewList(JSONArray jsonArr){
		List<Review> reviewList = new ArrayList<Review>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				reviewList.add(new Review(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return reviewList;
	}
	
	/**
	 * jsonToServiceList below runs the identical loop and returns the same kind of XItem list.
	 */
	public static List<XItem> jsonToXItemList(JSONArray jsonArr){
		List<XItem> itemList = new ArrayList<XItem>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				itemList.add(new XItem(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return itemList;
	}
	
	
	/**
	 * Same loop, building Work objects from each element.
	 */
	public static List<Work> jsonToWorkList(JSONArray jsonArr){
		List<Work> workList = new ArrayList<Work>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				workList.add(new Work(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return workList;
	}
	
	public static List<Photographer> jsonToPhotographerList(JSONArray jsonArr){
		List<Photographer> photographerList = new ArrayList<Photographer>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				photographerList.add(new Photographer(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return photographerList;
	}
	
	/**
	 * Gives the same result as jsonToWorkList for the same array.
	 */
	public static List<Work> jsonToProtfolioList(JSONArray jsonArr){
		List<Work> workList = new ArrayList<Work>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				workList.add(new Work(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return workList;
	}
	
	public static List<XItem> jsonToServiceList(JSONArray jsonArr){
		List<XItem> serviceList = new ArrayList<XItem>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				serviceList.add(new XItem(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return serviceList;
	}
	
	/**
	 * Each order is parsed by XOrder, so missing fields take that class's defaults rather than
	 * being skipped here.
	 */
	public static List<XOrder> jsonToOrderList(JSONArray jsonArr){
		List<XOrder> orderList = new ArrayList<XOrder>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				orderList.add(new XOrder(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return orderList;
	}

	/**
	 * Same loop, building Banner objects.
	 */
	public static List<Banner> jsonToBannerList(JSONArray jsonArr){
		List<Banner> bannerList = new ArrayList<Banner>();
		int count = jsonArr.length();
		for(int i=0;i<count;i++){
			
			try {
				JSONObject jObject = (JSONObject) jsonArr.get(i);
				bannerList.add(new Banner(jObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return bannerList;
	}
	
	
	/**
	 * 将两个Array转化为JSON格式数据的Entity
	 * 
	 * @param keys
	 * @param values
	 * @return
	 * @throws JSONException
	 */
	public static HttpEntity jsonToEntity(String[] keys, Object[] values)
			throws JSONException {

		// keys drives the loop, so values needs at least as many entries; a null value throws on
		// getClass.
		JSONObject jObject = new JSONObject();
		int size = keys.length;
		for (int i = 0; i < size; i++) {
			// Empty strings are left out. For example, keys {"name","age"} with values {"", 3}
			// give only age plus device and version.
			if (values[i].getClass() == String.class) {
				if (values[i].toString().length() > 0)
					jObject.put(keys[i], values[i]);
			} else {
				jObject.put(keys[i], values[i]);
			}
		}
		// These are added after the caller's pairs, so they overwrite any caller key named device
		// or version.
		jObject.put("device", "Android");
		jObject.put("version", XApplication.getAppVersion());
		// Logs the complete body before it is wrapped.
		Util.showXgtLog("json:" + jObject.toString());


		StringEntity param = null;
		try {
			param = new StringEntity(jObject.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return param;
	}


	/**
	 * Unlike jsonToEntity, every pair is put as given, so empty strings are sent too.
	 */
	public static HttpEntity jsonToEntityNoSplit(String[] keys, Object[] values)
			throws JSONException {
		JSONObject jObject = new JSONObject();
		int size = keys.length;
		for (int i = 0; i < size; i++) {
			jObject.put(keys[i], values[i]);
		}
		jObject.put("device", "Android");
		jObject.put("version", XApplication.getAppVersion());
		Util.showXgtLog("json:" + jObject.toString());
		StringEntity param = null;
		try {
			param = new StringEntity(jObject.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return param;
	}

	/**
	 * Applies jsonToEntity's empty-string filtering but adds no device or version fields. It
	 * returns the object itself, neither logged nor wrapped.
	 */
	public static JSONObject makeJsonObject(String[] keys, Object[] values) throws JSONException {

		JSONObject jObject = new JSONObject();
		int size = keys.length;
		for (int i = 0; i < size; i++) {
			if (values[i].getClass() == String.class) {
				if (values[i].toString().length() > 0)
					jObject.put(keys[i], values[i]);
			} else {
				jObject.put(keys[i], values[i]);
			}
		}
		return jObject;
	}

}
