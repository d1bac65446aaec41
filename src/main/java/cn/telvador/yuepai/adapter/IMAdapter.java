/*
 * Chat bubble list over the public messageList. Each row is inflated fresh: the right-side layout
 * when the message's user id equals the current user's id, the left-side layout otherwise. The
 * avatar, a month-day time and the text are then filled in.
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
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.models.XMessage;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

public class IMAdapter extends BaseAdapter {

	private Context mContext;
	public List<XMessage> messageList = new ArrayList<XMessage>();
	
	private class ViewHolder {
		ImageView avatarImageV;
		TextView timeTxtView;
		TextView msgTxtView;
		
		ViewHolder() {
		}
	}
	
	public IMAdapter(Context context) {
		mContext = context;
	}

	/**
	 * getItem returns null and getItemId returns 0, so callers must read messageList directly.
	 */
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
		
		XMessage msg = messageList.get(position);
		// convertView is never reused because rows come from two different layouts, and a recycled
		// view could be the wrong side.
		ViewHolder holder = new ViewHolder();
		// Assumes a current user is set; its id is compared with equals against the sender's id.
		User user = ((XApplication)mContext.getApplicationContext()).getCurrentUser();
		
		if (msg.getUser().getId().equals(user.getId()))
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_im_right_item, null);
			holder.avatarImageV = (ImageView) convertView.findViewById(R.id.user_avatar_imageView);
			holder.timeTxtView = (TextView) convertView.findViewById(R.id.time_textView);
			holder.msgTxtView = (TextView) convertView.findViewById(R.id.msg_textView);
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_im_left_item, null);
			holder.avatarImageV = (ImageView) convertView.findViewById(R.id.user_avatar_imageView);
			holder.timeTxtView = (TextView) convertView.findViewById(R.id.time_textView);
			holder.msgTxtView = (TextView) convertView.findViewById(R.id.msg_textView);
		}
			
		String avatarUrl = msg.getUser().getAvatar();
        Util.loadAvatarImage(avatarUrl, holder.avatarImageV, true, true, true);
        // The ISO timestamp is parsed first, then formatted by getMDTime.
        holder.timeTxtView.setText(Util.getMDTime(Util.convertISODate(msg.getCreateAt())));
        holder.msgTxtView.setText(msg.getContent());
		
		return convertView;
	}

}
