/*
 * Posts a new comment on a work or, when a review_id extra is present, a reply to that review.
 * Every mode choice (title, request key, command, toast text) follows reviewId != null. The
 * loading dialog is shown once input passes its checks and is dismissed on success, on failure,
 * and when the body cannot be built. Only a successful reply finishes the screen.
 */
package cn.telvador.yuepai.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AddReviewActivity extends BaseActivity {
	private String reviewId;
	private String workId;
	private String userName;
	private EditText reviewEditText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_review);
		dialog = Util.createLoadingDialog(this, "请稍候...");
		workId = getIntent().getStringExtra("work_id");
		reviewId = getIntent().getStringExtra("review_id");
		userName = getIntent().getStringExtra("user_name");
		reviewEditText = (EditText) findViewById(R.id.add_review_editText);
		initNav();
	}
	
	@Override
	protected void initNav() {
		super.initNav();
		// In reply mode the title includes the name of the user being replied to.
		textView.setText(reviewId!=null?"回复"+userName:"添加评论");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(AddReviewActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("完成");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addReview();
			}
		});
	}
	
	private void addReview(){
		// The network check runs before input validation, so with no connection the text is never
		// checked.
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}
			
		// Spaces are removed only to test for emptiness; "   " is rejected, but accepted text is
		// sent unchanged.
		String reviewText = reviewEditText.getText().toString().replace(" ", "");
		if (reviewText.length()<=0) {
			Util.showShortToast(this, "评论内容不能为空！");
			return;
		}
		dialog.show();
		SharedPreferences prf = getSharedPreferences("user_info", MODE_APPEND);
		String accessToken = prf.getString("access_token", "anonymous");
		// Keys and values pair by index: a reply sends cmd reply_review with review_id=reviewId,
		// otherwise add_review with work_id=workId.
		String[] jsonKeys = {"cmd","access_token",reviewId!=null?"review_id":"work_id","text"};
		Object[] jsonValues = {reviewId!=null?"reply_review":"add_review",accessToken,reviewId!=null?reviewId:workId,reviewEditText.getText().toString()};
		
		HttpEntity entity;
		try {
			entity = JsonUtil.jsonToEntity(jsonKeys, jsonValues);
			XHttpClient.post(this, entity,new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					dialog.dismiss();
					// A non-empty "error" field passes the message and error_code (0 when absent)
					// to the error toast; the screen stays open so the user can retry.
					if (!response.optString("error").equals("")) {
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(getApplicationContext(), response.optString("message",""), error_code);
					} else {
						Util.showShortToast(getApplicationContext(), reviewId!=null?"回复成功！":"评论成功！");
						Util.finishActivityWithAnmationType(AddReviewActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
					}
				}
				
				@Override
				public void onFailure(Throwable e,JSONObject errorResponse) {
					super.onFailure(e,errorResponse);
					dialog.dismiss();
					Util.showShortToast(getApplicationContext(), reviewId!=null?"回复失败！":"评论失败！");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			// Dismissed here too, because the post is never sent and no handler would close the
			// dialog.
			dialog.dismiss();
			Util.showShortToast(getApplicationContext(), reviewId!=null?"回复失败！":"评论失败！");
		}
	}
}
