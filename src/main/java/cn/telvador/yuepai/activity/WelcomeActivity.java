/*
 * Splash screen that also does app start-up work: it goes full screen, adds itself to
 * XgtService.allActivity, starts push and WeChat registration, creates the root folder, syncs
 * feedback, queues a Task and starts XgtService. The welcome image then fades from half to full
 * opacity over 1.5 seconds. When the fade ends, a stored access token decides the next step:
 * loadUser refreshes the profile from the server, otherwise startMain opens MainActivity at once.
 * Every callback the response handler overrides, success or failure, ends in startMain, so the
 * user is not left on the splash.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.Task;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.XgtService;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity{
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Maximum heap the VM allows, in kilobytes; it is only printed.
        long mMaxVmHeap = Runtime.getRuntime().maxMemory() / 1024;
        System.out.println( "maxVmheap: " + mMaxVmHeap);
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcome);
        XgtService.allActivity.add(this);
        PushManager.startWork(WelcomeActivity.this,  0, "YOUR_BAIDU_PUSH_API_KEY");
    	IWXAPI api =WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);
    	api.registerApp("YOUR_WECHAT_APP_ID");
    	FileUtil.createRootDir(); 
    	FeedbackAgent agent = new FeedbackAgent(WelcomeActivity.this);
        agent.sync();
        final ImageView welImageView = (ImageView)this.findViewById(R.id.welcome_imageView);
        // The task is added to the shared XgtService.allTask list before the service is started
        // below.
        Task tkSettings =new Task(0);
        XgtService.allTask.add(tkSettings); 
      
        Intent intentS = new Intent(this, XgtService.class);
        this.startService(intentS);
        // The next screen is chosen only in onAnimationEnd, so the splash stays up for the full
        // 1500 ms fade.
        AlphaAnimation alphaAnimation=new AlphaAnimation(0.5f, 1.0f);  
        alphaAnimation.setDuration(1500);  
        alphaAnimation.setAnimationListener(new AnimationListener(){  
            @Override  
            public void onAnimationStart(Animation animation) {  
            }  
            @Override  
            public void onAnimationRepeat(Animation animation) {  
            }  
  
            @Override  
            public void onAnimationEnd(Animation animation) {  
            	// A null default tells "never stored" apart from any saved token, so a first
            	// launch skips the network call.
            	SharedPreferences prf =getSharedPreferences("user_info", Context.MODE_APPEND);
                String token = prf.getString("access_token", null);

                if (token != null) {
                    loadUser();
                }else{
                	startMain();
                }            } });  
        welImageView.startAnimation(alphaAnimation);  
		
	}
	
    @Override
    public void onResume() {
         
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
         
        super.onPause();
          MobclickAgent.onPause(this);

    }

    /**
     * Offline devices skip the request and go straight to MainActivity; otherwise it posts a
     * get_user command with the saved token and user id.
     */
    private void loadUser() {
        if (!Util.isNetWorkAvailable(WelcomeActivity.this)) {
            startMain();
            return;
        }
        final SharedPreferences prf =getSharedPreferences("user_info", Context.MODE_APPEND);
        String currentToken = prf.getString("access_token", "anonymous");
        String userId = prf.getString("user_id", "");
        String[] keys = new String[]{"cmd", "access_token", "user_id"};
        Object[] values =  new Object[]{"get_user", currentToken, userId};
        HttpEntity entity=null;
        try {
            // If building the JSON fails, entity stays null and the post below still runs with it.
            entity = JsonUtil.jsonToEntity(keys, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XHttpClient.post(WelcomeActivity.this, entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.showXgtLog("welcome get_user:" + response.toString());

                // optString returns "" when "error" is absent, so a reply with no error field
                // counts as success: the raw JSON is cached under "user_info" and a User built
                // from it is set on the application.
                if (response.optString("error").equals("")) {
                    prf.edit().putString("user_info", response.toString()).commit();
                    ((XApplication)WelcomeActivity.this.getApplication()).setUser(new User(response));
                } else if (response.optInt("error_code") == 104) {
                    prf.edit().clear().commit();
                }
                // Runs whatever the outcome, so a bad reply still leaves the splash.
                startMain();
            }
            public void onFailure(Throwable throwable, JSONObject errorResponse) {
                super.onFailure(throwable, errorResponse);
            	startMain();
            }
            @Override
            public void onFailure(Throwable throwable, String errorResponse) {
                super.onFailure(throwable, errorResponse);
            	startMain();
            }
            @Override
            public void onFailure(Throwable throwable, JSONArray errorResponse) {
                super.onFailure(throwable, errorResponse);
            	startMain();
            }
            @Override
            public void onSuccess(int statusCode, JSONArray response) {
                super.onSuccess(statusCode, response);
            	startMain();
            }
        });
    }

    /**
     * Opens MainActivity with no finish animation.
     */
    private void startMain() {
        Util.startIntent(WelcomeActivity.this, MainActivity.class, Util.ActivityFinishAnmationType.ANMATION_NONE);
    }
}
