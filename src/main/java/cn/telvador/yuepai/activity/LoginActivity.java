/*
 * Shows the login screen with two social-login buttons and relays the outcome through LoginModel.
 * A click shows the inherited loading dialog and starts the chosen login in the model, which
 * reports back through the LoginModel.LoginListener callbacks this activity implements.
 * onActivityResult must forward third-party authorization results into the model's handlers for
 * the login to complete. On success a menu-update broadcast is sent, then first-time users go to
 * FirstLoginActivity while others finish with RESULT_OK.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import cn.telvador.yuepai.Constants;
import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.LoginModel;
import cn.telvador.yuepai.util.Util;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,LoginModel.LoginListener{
	
	private Button weiboBtn,qqBtn;
	private LoginModel loginModel;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.login);
		// Built before any click handling, since onClick shows this dialog and both result
		// callbacks dismiss it.
		dialog = Util.createLoadingDialog(this, "正在登录...");
		initNav();
		weiboBtn = (Button)findViewById(R.id.login_weibo_btn);
		weiboBtn.setOnClickListener(this);
		qqBtn = (Button)findViewById(R.id.login_qq_btn);
		qqBtn.setOnClickListener(this);
		// Both arguments are this activity; as LoginModel.LoginListener it receives loginOnSuccess
		// and loginonFailure from the model.
		loginModel = new LoginModel(this,this);
	}

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("登录");
		leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_icon_close));
		leftBtn.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with the same bottom-out animation as the close button; returning true keeps
		// the default back handling from also running.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Util.finishActivityWithAnmationType(this,Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == leftBtn){
			Util.finishActivityWithAnmationType(this,Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
		}
		else if(v == weiboBtn){
			dialog.show();
			loginModel.onClickWeiboLogin();
		}else if(v == qqBtn){
			dialog.show();
			loginModel.onClickQQLogin();
		}
	}

	@Override
	public void loginOUtSuccess() {
		
	}

	@Override
	public void loginOnSuccess() {
		dialog.dismiss();
		Util.showShortToast(this, "登录成功！");
		Intent intent = new Intent(Constants.XGT_ACTION_UPDATE_MENU);
		sendBroadcast(intent);
		// Reads the current user from the application, so the model must have stored it before
		// this callback; a null user here would throw.
		if(((XApplication)getApplication()).getCurrentUser().isFirstLogin()){
			// In this branch the activity is neither finished nor given a result, so it stays
			// under FirstLoginActivity.
			Util.startIntent(this,FirstLoginActivity.class,Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN);
		}else{
			setResult(RESULT_OK);
			Util.finishActivityWithAnmationType(this,Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
		}
	}

	@Override
	public void loginonFailure(JSONObject jObject) {
		dialog.dismiss();
		// A null error object gives only the generic toast; otherwise optString defaults missing
		// keys to "", so the toast appends "message" while "error" and "error_code" are only
		// logged.
		if(jObject != null){
			String errorMsg = jObject.optString("message","");
			String errorDev = jObject.optString("error","");
			String errorCode = jObject.optString("error_code", "");
			Util.showXgtLog("errorCode: "+errorCode+" "+errorDev);
			Util.showShortToast(this, "登录失败！"+errorMsg);
		}else{
			Util.showShortToast(this, "登录失败！");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
		    // Only request code 32973 reaches the SSO handler, and only when the model has one;
		    // every other code, even one not started by login, goes to the Tencent object.
		    switch (requestCode) {
		    // Weibo SSO authorization result
		    case 32973:
		        if (loginModel.getSsoHandler() != null) {
		        	loginModel.getSsoHandler().authorizeCallBack(requestCode, resultCode, intent);
		        }else{
		        	Util.showXgtLog("null ...... ");
		        }
		        break;
		    default:
		    	loginModel.getTencent().onActivityResult(requestCode, resultCode, intent);
		        break;
		    }
	}
}
