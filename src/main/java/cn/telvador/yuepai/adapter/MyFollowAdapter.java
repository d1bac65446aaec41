/*
 * Shows followed photographers, one recycled row each: avatar, nickname, description, joined tags,
 * work/like/review counts and up to two work thumbnails. The row's button calls cancleFollow,
 * which posts a remove_follow command. On a true result the photographer is removed from
 * photoGrapherList and the list redraws. The thumbnail code casts the context to Activity, so the
 * adapter must be built with an Activity.
 */
package cn.telvador.yuepai.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFollowAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Filled by the caller; getCount and getView read it directly.
	 */
	public List<Photographer> photoGrapherList = new ArrayList<Photographer>();
	
	private class ViewHolder {
		ImageView avatarImgView;
        TextView userNameTxtView;
        Button   followBtn;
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
	
	public MyFollowAdapter(Context context) {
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_follow_item, null);
			holder.avatarImgView = (ImageView) convertView.findViewById(R.id.user_avatar_image_view);
			holder.userNameTxtView = (TextView) convertView.findViewById(R.id.user_nickname_text_view);
            holder.followBtn = (Button) convertView.findViewById(R.id.follow_pg_btn);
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
		
		if(position < photoGrapherList.size()) {
			Util.showXgtLog("postion--->:" + position);
			final Photographer photographer = photoGrapherList.get(position);
		     
            Util.loadAvatarImage(photographer.getAvatar(), holder.avatarImgView, true, true, true);
            holder.userNameTxtView.setText(photographer.getNickname());
            // The listener is set again on every bind and captures this row's final photographer,
            // so a recycled button always acts on the row it now shows.
            holder.followBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					cancleFollow(photographer);
				}});
			holder.desTextView.setText(photographer.getDescription());
			// Labels are joined with no separator, e.g. ["a","b"] gives "ab".
			String tags="";
			int count = photographer.getLabelList().size();
			for(int i=0;i<count;i++){
				 tags+=photographer.getLabelList().get(i);
			}
			holder.tagTxtView.setText(tags);
			// Prefixing "" turns each int count into text.
			holder.numWorksTxtView.setText(""+photographer.getNumWorks());
			holder.numLikesTxtView.setText(""+photographer.getNumLikes());
			holder.numReviewsTxtView.setText(""+photographer.getNumReviews());
		    
		    // Recycled rows may have hidden thumbnails, so both are made visible before the work
		    // count is checked.
		    holder.workImageView1.setVisibility(View.VISIBLE);
            holder.workImageView2.setVisibility(View.VISIBLE);
            // With no works both thumbnails are hidden and the method returns early.
            if(photographer.getWorkList().size()<=0){
            	holder.workImageView1.setVisibility(View.GONE);
                holder.workImageView2.setVisibility(View.GONE);
                return convertView;
            }
            if (photographer.getWorkList().size() == 1) {
            	// Width under 640 pixels picks the "-small" suffix, otherwise "-medium"; e.g. a
            	// 480-wide screen loads base URL + "-small".
            	String workUrl1 = photographer.getWorkList().get(0).getImageBaseUrl() +(Util.getDeviceWidth((Activity) mContext) < 640 ? "-small" :"-medium");
                Util.loadImage(workUrl1, holder.workImageView1, true, true, false);
            } else if (photographer.getWorkList().size() > 1){
            	String workUrl1 = photographer.getWorkList().get(0).getImageBaseUrl() +(Util.getDeviceWidth((Activity) mContext) < 640 ? "-small" :"-medium");
                Util.loadImage(workUrl1, holder.workImageView1, true, true, false);
                String workUrl2 = photographer.getWorkList().get(1).getImageBaseUrl() +(Util.getDeviceWidth((Activity) mContext) < 640 ? "-small" :"-medium");
                Util.loadImage(workUrl2, holder.workImageView2, true, true, false);
            }
		}
		
		return convertView;
	}
	//取消关注
	private void cancleFollow(final Photographer pg){
		// Falls back to "anonymous" when no token is stored.
		SharedPreferences prf =mContext.getSharedPreferences("user_info", Context.MODE_APPEND);
        String currentToken = prf.getString("access_token", "anonymous");
        String[] keys = new String[]{"cmd", "access_token", "user_id"};
        // The photographer's id is sent in the user_id field.
        Object[] values =  new Object[]{"remove_follow", currentToken, pg.getId()};
        try {
            HttpEntity reqEntity = JsonUtil.jsonToEntity(keys, values);
            XHttpClient.post(mContext,reqEntity,new JsonHttpResponseHandler(){
            	 @Override
                 public void onSuccess(final int statusCode, Header[] headers, JSONObject response) {
                     super.onSuccess(statusCode, headers, response);
                     Util.showXgtLog("remove_follow: " + response);
                     // A missing "result" counts as false, so only an explicit true removes the
                     // row.
                     boolean result = response.optBoolean("result", false);
                     if(result){
                    	 // List.remove(Object) matches by equals; pg is the instance taken from
                    	 // this list, and notifyDataSetChanged redraws without it.
                    	 photoGrapherList.remove(pg);
                    	 notifyDataSetChanged();
                    	 Util.showShortToast(mContext,"取消关注成功！");
                     }else{
                    	 Util.showShortToast(mContext,"取消关注失败！");
                     }
                 }
            	// A JSON error reply shows the failure toast.
            	public void onFailure(Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(throwable, errorResponse);
                    Util.showShortToast(mContext,"取消关注失败！");
                }
            });
        } catch (JSONException e) {
            // If the request body cannot be built, nothing is sent and the failure toast shows.
            e.printStackTrace();
            Util.showShortToast(mContext,"取消关注失败！");
        }
        
	}
}
