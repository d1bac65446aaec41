/*
 * Binds reviews to list_message_item rows through a ViewHolder kept as the row tag. Each row shows
 * the reviewer's avatar and nickname, the creation time converted from ISO form and formatted by
 * getFormatTime, and the review text. When the review has a replyTo review, the text is prefixed
 * with "回复 ", that review author's nickname and a full-width colon.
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
import cn.telvador.yuepai.models.Review;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Review list: avatar, reviewer nickname, formatted time, and the text; a reply starts with
 * "回复 <nickname>：".
 */
public class ReviewsAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Callers fill this list directly; its size is the row count.
	 */
	public List<Review> reviewList = new ArrayList<Review>();
	
	/**
	 * Caches a row's views so recycling avoids repeated lookups.
	 */
	private class ViewHolder {
		ImageView avatarImageV;
		TextView nameTextView;
		TextView timeTxtView;
		TextView msgTxtView;
		
		ViewHolder() {
		}
	}
	
	public ReviewsAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return reviewList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_message_item, null);
			holder.avatarImageV = (ImageView) convertView.findViewById(R.id.user_avatar_imageView);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.user_name_textView);
			holder.timeTxtView = (TextView) convertView.findViewById(R.id.time_textView);
			holder.msgTxtView = (TextView) convertView.findViewById(R.id.msg_textView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Out-of-range positions leave the row as it was.
		if(position < reviewList.size()) {
			Review review = reviewList.get(position);
            Util.loadAvatarImage(review.getUser().getAvatar(), holder.avatarImageV, true, true, true);
            holder.nameTextView.setText(review.getUser().getNickname());
            holder.timeTxtView.setText(Util.getFormatTime(Util.convertISODate(review.getCreatedAt())));
            // Example: a reply to user X with text t shows "回复 X：t"; a review with no replyTo
            // shows just t.
            holder.msgTxtView.setText((review.getReplyTo() != null ? "回复 " + review.getReplyTo().getUser().getNickname() + "：" : "") + review.getText());
		}
		
		return convertView;
	}

}
