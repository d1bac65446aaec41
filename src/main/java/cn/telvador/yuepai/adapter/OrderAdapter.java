/*
 * Binds orders to list_order_item rows through a ViewHolder stored as each row's tag. getView
 * picks the buyer's or the photographer's nickname from the isPhotographer flag given to the
 * constructor. It maps the trade state to a text and icon through three arrays kept index for
 * index, and shows "面议" in place of the price and unit when the price is "-1".
 */
package cn.telvador.yuepai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.models.XOrder;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Order list: item image and title, the other party's nickname (the buyer for a photographer,
 * the photographer otherwise), service date, trade state with its icon, and price.
 */
public class OrderAdapter extends BaseAdapter {

	// Trade states with their text and icon, index for index. An unknown state shows no text
	// and no icon.
	private static final List<String> TRADE_STATES = Arrays.asList("WAIT_SELLER_CONFIRM_ORDER", "WAIT_BUYER_PAY", "WAIT_CONFIRM_PAY",
			"WAIT_SELLER_SERVICE_GOODS", "WAIT_SELLER_SEND_GOODS", "WAIT_BUYER_CONFIRM_GOODS", "TRADE_FINISHED", "TRADE_CLOSED");
	/**
	 * Must keep the same length and order as TRADE_STATES, because both arrays are read with the
	 * index that indexOf returns.
	 */
	private static final String[] STATE_TEXTS = {"等待摄影师确认", "等待客户支付", "等待系统确认付款",
			"等待摄影师拍摄", "拍摄完成，等待摄影师交片", "摄影师已交片", "服务已完成", "订单已取消"};
	private static final int[] STATE_ICONS = {R.drawable.orders_request, R.drawable.orders_wait_payment, R.drawable.orders_wait_payment,
			R.drawable.orders_wait_shooting, R.drawable.orders_finish_shooting, R.drawable.orders_cross_piece, R.drawable.orders_service_completed, R.drawable.orders_cancel_reservation};

	private Context mContext;
	/**
	 * Fixed at construction; it chooses whose nickname each row shows.
	 */
	private boolean isPhotographer;
	public List<XOrder> orderList = new ArrayList<XOrder>();

	/**
	 * Caches the row's view lookups so a recycled row skips findViewById; it is kept as the row
	 * view's tag.
	 */
	private class ViewHolder {
		ImageView simpleImageV;
		TextView nameTextView;
		TextView userNameTextView;
		TextView dateTextView;
		TextView stateTextView;
		TextView priceTextView;
		TextView pUnitTextView;

		ViewHolder() {
		}
	}

	public OrderAdapter(Context context, boolean isPhotographer) {
		mContext = context;
		this.isPhotographer = isPhotographer;
	}

	public int getCount() {
		return orderList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A row is inflated only when the ListView has no view to recycle.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_order_item, null);
			holder.simpleImageV = (ImageView) convertView.findViewById(R.id.order_item_simple_imageV);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.item_name_textView);
			holder.userNameTextView = (TextView) convertView.findViewById(R.id.order_book_username_textV);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.order_date_textV);
			holder.stateTextView = (TextView) convertView.findViewById(R.id.order_state_textV);
			holder.priceTextView = (TextView) convertView.findViewById(R.id.price_text_view);
			holder.pUnitTextView = (TextView) convertView.findViewById(R.id.price_unit_text_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Guards against a position past the current list; such a row keeps whatever it showed
		// before.
		if (position < orderList.size()) {
			XOrder order = orderList.get(position);
			Util.loadImage(order.getItem().getImageUrl() + "-thumbnail", holder.simpleImageV, true, true, false);
			holder.nameTextView.setText(order.getItem().getTitle());
			// A photographer sees the buyer's nickname; anyone else sees the seller's.
			holder.userNameTextView.setText(isPhotographer ? order.getBuyer().getNickname() : order.getSeller().getNickname());
			// When the service date is the empty string, the creation time is converted from ISO
			// form and shown through getMDTime instead.
			holder.dateTextView.setText(order.getServiceDate().equals("") ? Util.getMDTime(Util.convertISODate(order.getCreatedAt())) : order.getServiceDate());
			// Example: "WAIT_BUYER_PAY" gives index 1, so the row shows the second text and
			// orders_wait_payment. A state not in the list gives -1.
			int stateIndex = TRADE_STATES.indexOf(order.getTradeState());
			holder.stateTextView.setText(stateIndex >= 0 ? STATE_TEXTS[stateIndex] : "");
			// A resource id of 0 means no drawable, which clears an icon left on a recycled row.
			holder.stateTextView.setCompoundDrawablesWithIntrinsicBounds(stateIndex >= 0 ? STATE_ICONS[stateIndex] : 0, 0, 0, 0);
			holder.priceTextView.setText(order.getItem().getPrice().equals("-1") ? "面议" : order.getItem().getPrice());
			// The unit is set to empty text rather than left alone, so a recycled row does not
			// keep a previous order's unit.
			holder.pUnitTextView.setText(order.getItem().getPrice().equals("-1") ? "" : "元/" + order.getItem().getPriceUnit());
		}

		return convertView;
	}
}
