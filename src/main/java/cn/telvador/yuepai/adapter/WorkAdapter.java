/*
 * Binds each Work in workList to a list_work_item row of a ListView. getView inflates a row only
 * when no recycled view is offered, and otherwise reuses the ViewHolder stored in the row's tag.
 * It then fills the image, description, joined labels and the two counts. Callers fill workList
 * directly, and rows are reached only by position, since getItem and getItemId return null and 0.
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
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Work list: image, description, labels, and like and review counts.
 */
public class WorkAdapter extends BaseAdapter {

	private Context mContext;
	public List<Work> workList = new ArrayList<Work>();

	/**
	 * Caches the findViewById results of one row so a recycled row skips the lookups.
	 */
	private class ViewHolder {
		ImageView workImageView;
		TextView desTextView;
		TextView tagTxtView;
		TextView numLikesTxtView;
		TextView numReviewsTxtView;

		ViewHolder() {
		}
	}

	public WorkAdapter(Context context) {
		mContext = context;
	}

	public int getCount() {
		return workList.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_work_item, null);
			holder.workImageView = (ImageView) convertView.findViewById(R.id.work_image_view);
			holder.desTextView = (TextView) convertView.findViewById(R.id.work_description_textView);
			holder.tagTxtView = (TextView) convertView.findViewById(R.id.work_tag_textView);
			holder.numLikesTxtView = (TextView) convertView.findViewById(R.id.work_num_like_textV);
			holder.numReviewsTxtView = (TextView) convertView.findViewById(R.id.work_num_review_textV);
			// The tag is what lets the else branch get this holder back when the row is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position outside workList leaves the row showing whatever it was last bound to.
		if (position < workList.size()) {
			// mContext must be an Activity, because the width check below casts it.
			Work work = workList.get(position);
			// Screens narrower than 640 px get the "-small" variant; otherwise "-medium".
			Util.loadImage(work.getImageBaseUrl() + (Util.getDeviceWidth((Activity) mContext) < 640 ? "-small" : "-medium"), holder.workImageView, true, true, false);
			holder.desTextView.setText(work.getDescription());
			// Each label gets a leading space, so ["a", "b"] becomes " a b", and an empty list
			// gives "".
			String tags = "";
			for (String label : work.getLabels()) {
				tags += " " + label;
			}
			holder.tagTxtView.setText(tags);
			// Concatenating with "" makes the counts Strings; passing the int itself to setText
			// would be taken as a resource id.
			holder.numLikesTxtView.setText("" + work.getNumLikes());
			holder.numReviewsTxtView.setText("" + work.getNumReviews());
		}

		return convertView;
	}
}
