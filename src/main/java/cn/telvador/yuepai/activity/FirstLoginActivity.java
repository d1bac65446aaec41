/*
 * Lets a newly logged-in user pick a role: it shows the current user's avatar and nickname, and
 * sends each button click through onClick. The two role buttons call setUserRole, which posts a
 * set_user_role command with the stored access token. A "User" result closes the screen. A
 * "Photographer" result opens RegisterActivity and finishes this screen. The inherited loading
 * dialog is created in onCreate, shown before the request and dismissed in each handled outcome.
 */
package cn.telvador.yuepai.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstLoginActivity extends BaseActivity implements View.OnClickListener{

	private ImageView avatarImageV = null; 
	private TextView nameTextV = null;
	private Button userBtn = null;
	private Button photographerBtn = null;
	private CheckBox ck = null;
	private Button protocolBtn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finish_register);
		
		this.initNav();
		// dialog is an inherited field; it is created here so that setUserRole can show it on any
		// later click.
		dialog = Util.createLoadingDialog(this, "请稍候...");
		
		this.avatarImageV = (ImageView) this.findViewById(R.id.avatar_imageView);
		this.nameTextV = (TextView) this.findViewById(R.id.nickname_textView);
		
		// The application must already hold a current user when this screen opens, since its
		// avatar and nickname are read without a null check.
		User user = ((XApplication)this.getApplication()).getCurrentUser();
		Util.loadAvatarImage(user.getAvatar(), avatarImageV);
		this.nameTextV.setText(user.getNickname());
		
		this.userBtn = (Button) this.findViewById(R.id.user_btn);
		this.userBtn.setOnClickListener(this);
		
		this.photographerBtn = (Button) this.findViewById(R.id.photographer_btn);
		this.photographerBtn.setOnClickListener(this);
		
		// The checkbox has no listener of its own; its state is read only when the photographer
		// role is chosen.
		this.ck = (CheckBox) this.findViewById(R.id.checkbox_agree);
		
		this.protocolBtn = (Button) this.findViewById(R.id.protocol_btn);
		this.protocolBtn.setOnClickListener(this);
	}
	
	protected void initNav() {
		// super.initNav must run first because it provides the textView and leftBtn used below.
		super.initNav();
		
		this.textView.setText("完成注册");
		this.leftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// Views are matched by identity, so every clickable view has to be stored in a field.
		if(v == this.leftBtn){
			Util.finishActivityWithAnmationType(this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		}else if (v == this.userBtn) {
			this.setUserRole("User");
			
		}else if (v == this.photographerBtn) {
			this.setUserRole("Photographer");
			
		}else if (v == this.protocolBtn) {
			Util.startIntent(this, ProtocolActivity.class, Util.ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT);
		}
	}
	
	/**
	 * role is "User" or "Photographer" as passed from onClick; it is final because the response
	 * handler reads it to pick the next screen.
	 */
	private void setUserRole(final String role){
		if(!Util.isNetWorkAvailable(this)){
			Util.showShortToast(this, "当前网络不可用！");
			return;
		}else{
			// Only the photographer role must accept the terms; the user role skips the checkbox.
			if(role.equals("Photographer")){
				if(!this.ck.isChecked()){
					Util.showShortToast(this, "您必须同意约拍服务条款！");
					return;
				}
			}
			
			// After this point every handled outcome below dismisses the dialog, including the
			// JSON build failure.
			this.dialog.show();
			
			SharedPreferences shared = getSharedPreferences("user_info", MODE_MULTI_PROCESS);
			// Without a stored token the literal "anonymous" is sent.
			String accessToken = shared.getString("access_token", "anonymous");
			
			// keys and values are parallel arrays paired by index, so "role" at index 2 carries
			// the chosen role.
			String[] keys = new String[]{"cmd", "access_token", "role"};
			Object[] values = new Object[]{"set_user_role", accessToken, role};
			
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						
						dialog.dismiss();
						// A missing "result" field counts as failure.
						boolean result = response.optBoolean("result", false);
						if(result){
							
							if(role.equals("User")){
								Util.finishActivityWithAnmationType(FirstLoginActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
							}else {
								Util.startIntent(FirstLoginActivity.this, RegisterActivity.class, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN);
								// Finishing after starting RegisterActivity keeps this screen out
								// of the back stack.
								finish();
							}
						}else{
							Util.showShortToast(getApplicationContext(), "好像出了点小问题，请重试...");
						}
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						
						dialog.dismiss();
						Util.showShortToast(getApplicationContext(), "好像出了点小问题，请重试...");
					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						
						dialog.dismiss();
						Util.showShortToast(getApplicationContext(), "好像出了点小问题，请重试...");
					}
					
				});
			} catch (JSONException e) {
				// Building the entity failed, so no request was sent and no callback will dismiss
				// the dialog.
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(getApplicationContext(), "好像出了点小问题，请重试...");
			}
		}
	}
}
