/*
 * Binds photographers to list_photographer_item rows through a ViewHolder stored as the row tag.
 * Each row shows the avatar, nickname, description, the labels joined with spaces, the three
 * counts, and up to two work thumbnails. Thumbnails go through showWork, which sets visibility on
 * every bind and picks the image size from the device width.
 */
package cn.telvador.yuepai.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Photographer list: avatar, nickname, description, labels, counts and the first two works.
 */
public class PhotographerAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Callers fill this list directly; getCount reports its size.
	 */
	public List<Photographer> photoGrapherList = new ArrayList<Photographer>();
	
	/**
	 * Holds the looked-up views of one row so a recycled row skips findViewById.
	 */
	private class ViewHolder {
		ImageView avatarImgView;
        TextView userNameTxtView;
        TextView desTextView;
        TextView tagTxtView;
        ImageView workImageView1;
        ImageView workImageView2;
        TextView numWorksTxtView;
        TextView numLikesTxtView;
        TextView numReviewsTxtView;
		
		ViewHolder() {
		}
	}
	
	public PhotographerAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return photoGrapherList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_photographer_item, null);
			holder.avatarImgView = (ImageView) convertView.findViewById(R.id.user_avatar_image_view);
			holder.userNameTxtView = (TextView) convertView.findViewById(R.id.user_nickname_text_view);
			holder.desTextView = (TextView) convertView.findViewById(R.id.user_description_text_view);
			holder.tagTxtView = (TextView) convertView.findViewById(R.id.photographer_tags_text_view);
			holder.workImageView1 = (ImageView) convertView.findViewById(R.id.work_image_view_1);
            holder.workImageView2 = (ImageView) convertView.findViewById(R.id.work_image_view_2);
            holder.numWorksTxtView = (TextView) convertView.findViewById(R.id.home_num_work_textV);
            holder.numLikesTxtView = (TextView) convertView.findViewById(R.id.home_num_like_textV);
            holder.numReviewsTxtView = (TextView) convertView.findViewById(R.id.home_num_review_textV);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A position outside the list leaves the row as it was.
		if(position < photoGrapherList.size()) {
			Photographer photographer = photoGrapherList.get(position);
		     
            Util.loadAvatarImage(photographer.getAvatar(), holder.avatarImgView, true, true, true);
            holder.userNameTxtView.setText(photographer.getNickname());
			holder.desTextView.setText(photographer.getDescription());
			// Each label is prefixed with one space, so labels "a" and "b" give " a b", and no
			// labels give an empty string.
			String tags="";
			for (Object label : photographer.getLabelList()) {
				tags += " " + label;
			}
			holder.tagTxtView.setText(tags);
			// Concatenating with "" turns the count into text, so setText(CharSequence) is called
			// rather than setText(int), which would treat the number as a resource id.
			holder.numWorksTxtView.setText(""+photographer.getNumWorks());
			holder.numLikesTxtView.setText(""+photographer.getNumLikes());
			holder.numReviewsTxtView.setText(""+photographer.getNumReviews());
		    
		    // Each thumbnail shows one of the first two works. With no works both are gone; with
		    // one work the second keeps its space but is blank. A recycled row is reset here too.
		    showWork(photographer.getWorkList(), 0, holder.workImageView1);
		    showWork(photographer.getWorkList(), 1, holder.workImageView2);
		}
		
		return convertView;
	}

	/**
	 * Example: with one work, index 0 shows it and index 1 is made INVISIBLE; with zero works,
	 * both thumbnails are GONE.
	 */
	private void showWork(List<Work> works, int index, ImageView imageView) {
		if (index >= works.size()) {
			imageView.setVisibility(works.size() == 0 ? View.GONE : View.INVISIBLE);
			return;
		}
		// Set back to VISIBLE on every shown work, because a recycled row may have hidden this
		// view.
		imageView.setVisibility(View.VISIBLE);
		// Screens narrower than 640 px get the "-small" variant; otherwise "-medium".
		Util.loadImage(works.get(index).getImageBaseUrl() + (Util.getDeviceWidth((Activity) mContext) < 640 ? "-small" : "-medium"), imageView, true, true, false);
	}
}
