/*
 * Shows the service terms by loading the EULA URL from the application's system settings into a
 * WebView. It also sets the nav title and makes the back button close the screen with a left-in,
 * right-out animation.
 */
package cn.telvador.yuepai.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.util.Util;

public class ProtocolActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocol);
		XApplication application = (XApplication) getApplication();
		SystemSettings systemSettings = application.getSystemSettings(this);
		WebView protocolWebV = (WebView) findViewById(R.id.protocol_webview);
		protocolWebV.loadUrl(systemSettings.getEulaUrl());
		initNav();
	}

	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("服务条款");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(ProtocolActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
	}
}
