/*
 * Turns one JSON message object into a read-only notification. The id, text, creation time and
 * sender are copied with empty-string defaults, and the numeric event code inside "meta" picks
 * which extra keys go into a string map. Callers read everything through getters, and no field
 * changes after construction.
 */
package cn.telvador.yuepai.models;

import java.util.HashMap;

import org.json.JSONObject;

public class XMessage {

	/**
	 * Event codes matched against meta's "event_code". The constructor checks only some of them;
	 * codes it does not list leave the meta map empty.
	 */
	public static int EVENT_CODE_WELCOME = 100;
	public static int EVENT_CODE_REG_APPROVED = 101;
	public static int EVENT_CODE_REG_REJECT = 102;
	public static int EVENT_CODE_JOIN_APP = 103;
	public static int EVENT_CODE_ADD_FOLLOW = 104;
	public static int EVENT_CODE_LIKE_WORK = 105;
	public static int EVENT_CODE_ADD_REVIEW = 106;	
	public static int EVENT_CODE_REPLY_REVIEW = 107;	
	public static int EVENT_CODE_IM_RECEIVED = 108;
	public static int EVENT_SYS_NOTIFICATION = 109;

	public static int EVENT_BUYER_PLACE_ORDER = 110;
	public static int EVENT_BUYER_MODIFY_ORDER = 114;
	public static int EVENT_SELLER_MODIFY_ORDER = 115;
	public static int EVENT_PAY_ORDER = 116;
	public static int EVENT_SERVICE_ORDER = 117;
	public static int EVENT_DELIVER_ORDER = 118;
	public static int EVENT_RECEIVE_ORDER = 119;
	public static int EVENT_BUYER_CLOSE_ORDER = 120;
	public static int EVENT_SELLER_CLOSE_ORDER = 121;		
	

	private String msgId;
	private String content;
	private int type;
	private String createAt;
	private User user;
	private HashMap<String,String> meta;
	
	/**
	 * With a null argument nothing is assigned, so the strings and meta stay null and type stays
	 * 0.
	 */
	public XMessage(JSONObject jObject){
		if(jObject != null){
			msgId = jObject.optString("id","");
			content = jObject.optString("text","");
			createAt = jObject.optString("created_at","");
			// A User is built even when "user" is absent, in which case it receives null.
			user = new User(jObject.optJSONObject("user"));

			// Created before the meta check, so meta is never null for a non-null argument, though
			// it may be empty.
			meta = new HashMap<String, String>();
			JSONObject metaObject = jObject.optJSONObject("meta");
			if(metaObject != null){
				// Type keeps 0 when there is no meta object, and 0 matches none of the codes
				// above.
				type = metaObject.optInt("event_code", 0);
				if(type == EVENT_CODE_REG_APPROVED){
					meta.put("url", metaObject.optString("url", ""));
				}else if(type == EVENT_CODE_REG_REJECT){
					meta.put("url", metaObject.optString("url", ""));
				}else if(type == EVENT_CODE_ADD_REVIEW){
					meta.put("work_id", metaObject.optString("work_id", ""));
					meta.put("review_id", metaObject.optString("review_id", ""));
				}else if(type == EVENT_CODE_REPLY_REVIEW){
					meta.put("work_id", metaObject.optString("work_id", ""));
					meta.put("review_id", metaObject.optString("review_id", ""));										
				}else if(type == EVENT_CODE_JOIN_APP){
					meta.put("user_id", metaObject.optString("user_id", ""));
				}else if(EVENT_BUYER_MODIFY_ORDER == type
						|| EVENT_SERVICE_ORDER == type
						|| EVENT_DELIVER_ORDER == type
						|| EVENT_RECEIVE_ORDER == type
						|| EVENT_PAY_ORDER == type
						|| EVENT_SELLER_CLOSE_ORDER == type
						|| EVENT_BUYER_CLOSE_ORDER == type
						|| EVENT_SELLER_MODIFY_ORDER == type
						|| EVENT_BUYER_PLACE_ORDER == type){
					// For example, event_code 116 lands here and stores the order id, or "" if
					// that key is missing.
					meta.put("order_id", metaObject.optString("order_id", ""));
				}
			}
		}
	}

	public String getMsgId() {
		return msgId;
	}

	public String getContent() {
		return content;
	}

	public String getCreateAt() {
		return createAt;
	}

	public User getUser() {
		return user;
	}

	public int getType() {
		return type;
	}

	public HashMap<String, String> getMeta() {
		return meta;
	}

}
