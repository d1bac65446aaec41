/*
 * Binds message channels to list_private_msg_item rows through a ViewHolder kept as the row tag.
 * Each row shows the other user's avatar and nickname, the update time converted from ISO form and
 * formatted by getFormatTime, the channel status text, and an unread badge that appears only when
 * the count is above zero.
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
import cn.telvador.yuepai.models.MessageChannel;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel list: the other party's avatar and nickname, formatted update time, the channel status
 * text, and the unread count when there is one.
 */
public class PrivateMsgAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Callers fill this list directly; getCount reports its size.
	 */
	public List<MessageChannel> channelList = new ArrayList<MessageChannel>();
	
	/**
	 * Caches one row's views so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		ImageView avatarImageV;
		TextView nameTextView;
		TextView timeTxtView;
		TextView msgTxtView;
		TextView numUnreadTxtView;
		
		ViewHolder() {
		}
	}
	
	public PrivateMsgAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return channelList.size();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_private_msg_item, null);
			holder.avatarImageV = (ImageView) convertView.findViewById(R.id.user_avatar_imageView);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.user_name_textView);
			holder.timeTxtView = (TextView) convertView.findViewById(R.id.time_textView);
			holder.msgTxtView = (TextView) convertView.findViewById(R.id.msg_textView);
			holder.numUnreadTxtView = (TextView) convertView.findViewById(R.id.num_unread_private_msg_textv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A position past the list leaves the row unchanged.
		if(position < channelList.size()) {
			MessageChannel channel = channelList.get(position);
            Util.loadAvatarImage(channel.getUser().getAvatar(), holder.avatarImageV, true, true, true);
            holder.nameTextView.setText(channel.getUser().getNickname());
            // The ISO update time is converted to a date before getFormatTime formats it.
            holder.timeTxtView.setText(Util.getFormatTime(Util.convertISODate(channel.getUpdateAt())));
            holder.msgTxtView.setText(channel.getStatus());
            // Prefixed with "" so the count is shown as text and not taken as a string resource
            // id.
            holder.numUnreadTxtView.setText("" + channel.getNumUnreads());
            // Set on every bind, because a recycled row may still show an earlier channel's badge.
            holder.numUnreadTxtView.setVisibility(channel.getNumUnreads() > 0 ? View.VISIBLE : View.GONE);
		}
		
		return convertView;
	}

}
