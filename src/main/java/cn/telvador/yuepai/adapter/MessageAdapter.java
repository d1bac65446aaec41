/*
 * Inbox-style list over the public messageList: each recycled row shows the sender's avatar and
 * nickname, a formatted time and the message text.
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
import cn.telvador.yuepai.models.XMessage;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

	private Context mContext;
	public List<XMessage> messageList = new ArrayList<XMessage>();
	
	private class ViewHolder {
		ImageView avatarImageV;
		TextView nameTextView;
		TextView timeTxtView;
		TextView msgTxtView;
		
		ViewHolder() {
		}
	}
	
	public MessageAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return messageList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Reuses recycled rows; the holder is stored in the view tag on first inflation.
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
		
		// Logs the bound position and skips binding when it lies past the list end.
		if(position < messageList.size()) {
			Util.showXgtLog("postion--->:" + position);
			
			XMessage msg = messageList.get(position);
			String avatarUrl = msg.getUser().getAvatar();
            Util.loadAvatarImage(avatarUrl, holder.avatarImageV, true, true, true);
            holder.nameTextView.setText(msg.getUser().getNickname());
            // Uses getFormatTime, unlike the chat list's month-day format.
            holder.timeTxtView.setText(Util.getFormatTime(Util.convertISODate(msg.getCreateAt())));
            holder.msgTxtView.setText(msg.getContent());
		}
		
		return convertView;
	}

}
