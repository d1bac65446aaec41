/*
 * Lets the current user invite photographers: it shows their invite code and shares an invite link
 * from system settings, either as a WeChat session message or as an SMS draft. onClick builds the
 * link and message text on every click and then branches on the view. The back key and the left
 * button both close the screen with the bottom-out animation. The WeChat API object is created
 * once in onCreate and used only by the WeChat button.
 */
package cn.telvador.yuepai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.util.Util;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class InviteActivity extends BaseActivity implements View.OnClickListener{

	private TextView inviteCodeTextV = null;
	private Button wxBtn = null;
	private Button msgBtn = null;
	
	/**
	 * Read once in onCreate and reused in both the invite link and the message text.
	 */
	private String inviteCode = null;
	private IWXAPI weixin = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		
		this.inviteCodeTextV = (TextView) this.findViewById(R.id.invite_code_textView);
		
		this.inviteCode = ((XApplication)this.getApplication()).getCurrentUser().getInviteCode();
		this.inviteCodeTextV.setText(this.inviteCode);
		
		this.wxBtn = (Button) this.findViewById(R.id.invite_wx_btn);
		this.wxBtn.setOnClickListener(this);
		
		this.msgBtn = (Button) this.findViewById(R.id.invite_msg_btn);
		this.msgBtn.setOnClickListener(this);
		
		this.initNav();
		
		weixin = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
	}

	protected void initNav() {
		super.initNav();
		
		this.textView.setText("邀请摄影师加入");
		this.leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.personal_icon_close));
		this.leftBtn.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is handled here so that it closes with the same bottom-out animation as the close
		// button; returning true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Util.finishActivityWithAnmationType(this, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		
		// The settings are fetched and the text is built on every click, including the close
		// button.
		SystemSettings settings = ((XApplication)this.getApplication()).getSystemSettings(this);
		// The link has the form base?name=nick&invite_code=code; for example, code ABC12 gives
		// base?name=nick&invite_code=ABC12, with the nickname inserted as is.
		String inviteUrl = settings.getInviteUrl() + 
				"?name=" + ((XApplication)this.getApplication()).getCurrentUser().getNickname() + 
				"&invite_code=" + inviteCode;
		String content = "我正在使用约拍，可以展示作品和服务项目，能让更多人找到你。推荐你也下载并注册为摄影师用一下，记得输入我的邀请码"+this.inviteCode+"！下载地址："+ inviteUrl;
		
		if(v == this.leftBtn){
			Util.finishActivityWithAnmationType(this, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
		}else if (v == this.wxBtn) {
			
			WXMediaMessage msg = new WXMediaMessage();
			WXWebpageObject webobject = new WXWebpageObject();
			
			webobject.webpageUrl = inviteUrl;
			msg.mediaObject = webobject;
			msg.title = "约拍";
			msg.description = content;
			// The launcher icon is compressed as JPEG at quality 80, and the resulting bytes
			// become the share thumbnail.
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			msg.thumbData = bos.toByteArray();
			
			SendMessageToWX.Req reg = new SendMessageToWX.Req();
			reg.scene = SendMessageToWX.Req.WXSceneSession; // 将该信息发送到微信的好友
			reg.message = msg;
			weixin.sendReq(reg);
			
		}else if (v == this.msgBtn) {

			// "smsto:" with no number leaves the recipient empty; the sms_body extra prefills the
			// message text.
			Uri uri = Uri.parse("smsto:");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", content);
			startActivity(it);
		}
	}

}
