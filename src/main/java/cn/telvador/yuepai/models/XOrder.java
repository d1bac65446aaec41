/*
 * Maps one order JSON object onto fields. Buyer, seller and item are built as nested models, and
 * text and timestamps fall back to fixed defaults; quantity falls back to 1 and amount to 0. Only
 * state can be changed afterwards, through setState.
 */
package cn.telvador.yuepai.models;

import org.json.JSONObject;

public class XOrder {

	private String idStr;
	private String orderId;
	private String name;
	private String telephone;
	private String description;
	private XItem item;
	private String state;
	private String closeReason;
	private String tradeState;
	private String createdAt;
	private String paiedAt;
	private String servicedAt;
	private String deliveredAt;
	private String finishedAt;
	private String closedAt;
	private String updatedAt;
	private String confirmedAt;
	private int quantity;
	private double amount;
	private User buyer;
	private Photographer seller;
	private String closedBy;
	private String serviceDate;
	
	/**
	 * A null argument leaves every field at its Java default: null references, quantity 0 and
	 * amount 0.0.
	 */
	public XOrder(JSONObject jObject) {
		if(jObject != null){
			// Two identifiers are kept, id_str and id, both read as strings. optString without a
			// default gives "" when the key is missing.
			idStr = jObject.optString("id_str");
			orderId = jObject.optString("id");
			name = jObject.optString("name");
			telephone = jObject.optString("telephone");
			description = jObject.optString("description");
			// When absent, state defaults to "Unconfirmed", closedBy to "system", and the close
			// reason to a fixed Chinese message.
			state = jObject.optString("state","Unconfirmed");
			closedBy = jObject.optString("closed_by","system");
			closeReason = jObject.optString("close_reason","好像出错了哦，亲！");
			// Nested models are always constructed and receive null when their key is missing, so
			// for a non-null argument these getters never return null.
			buyer = new User(jObject.optJSONObject("buyer"));
			seller = new Photographer(jObject.optJSONObject("seller"));
			item = new XItem(jObject.optJSONObject("item"));
			tradeState = jObject.optString("trade_state","WAIT_BUYER_PAY");
			// Every missing timestamp gets the same fixed ISO-8601 value with a +08:00 offset. A
			// missing time therefore cannot be told apart by value from a real one equal to it.
			createdAt = jObject.optString("created_at","2014-02-10T14:43:38+08:00");
			paiedAt = jObject.optString("paid_at","2014-02-10T14:43:38+08:00");
			servicedAt = jObject.optString("serviced_at","2014-02-10T14:43:38+08:00");
			deliveredAt = jObject.optString("delivered_at","2014-02-10T14:43:38+08:00");
			finishedAt = jObject.optString("finished_at","2014-02-10T14:43:38+08:00");
			closedAt = jObject.optString("closed_at","2014-02-10T14:43:38+08:00");
			updatedAt = jObject.optString("updated_at","2014-02-10T14:43:38+08:00");
			confirmedAt = jObject.optString("confirmed_at","2014-02-10T14:43:38+08:00");
			serviceDate = jObject.optString("service_date","");
			quantity = jObject.optInt("quantity",1);
			// optDouble also accepts a numeric string; a missing or unparsable amount gives 0.
			amount = jObject.optDouble("amount",0);
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public String getName() {
		return name;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getDescription() {
		return description;
	}

	public XItem getItem() {
		return item;
	}

	public String getState() {
		return state;
	}
	
	public String getCloseReason(){
		return closeReason;
	}

	/**
	 * The only setter; it lets a caller update the local status without rebuilding the order.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public String getTradeState() {
		return tradeState;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getPaiedAt() {
		return paiedAt;
	}

	public String getServicedAt() {
		return servicedAt;
	}

	public String getDeliveredAt() {
		return deliveredAt;
	}

	public String getFinishedAt() {
		return finishedAt;
	}

	public String getClosedAt() {
		return closedAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getConfirmedAt() {
		return confirmedAt;
	}

	public int getQuantity() {
		return quantity;
	}

	public double getAmount() {
		return amount;
	}

	public User getBuyer() {
		return buyer;
	}

	public Photographer getSeller() {
		return seller;
	}

	public String getClosedBy() {
		return closedBy;
	}

	public String getIdStr() {
		return idStr;
	}

	public String getServiceDate() {
		return serviceDate;
	}

}
