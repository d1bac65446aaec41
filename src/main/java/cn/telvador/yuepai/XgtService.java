/*
 * A background service whose own thread polls a static task list, sends one JSON request per pass
 * for the task at its head, and stores or logs the reply according to the task ID. Static helpers
 * share a list of activities so callers can finish screens by class-name substring or exit the
 * whole app. A double-tap helper arms a two-second window before exiting. Stopping the service
 * restarts it from onDestroy; only exitApp ends the process.
 */
package cn.telvador.yuepai;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class XgtService extends Service implements Runnable{
	/**
	 * Loop condition for run; onCreate sets it true and onDestroy sets it false, ending this
	 * instance's polling thread.
	 */
	public boolean isRunning = true;
	
	/**
	 * Static, so one list serves the whole process; getActivityByName searches it, finishActivity
	 * removes from it, and exitApp finishes each entry.
	 */
	public static ArrayList<Activity> allActivity = new ArrayList<Activity>();
	/**
	 * Each pass of run handles only index 0 and doTask removes it, so tasks are taken in insertion
	 * order, one per pass.
	 */
	public static ArrayList<Task> allTask = new ArrayList<Task>();
	
	public static Activity getActivityByName(String name) {
		for (Activity activity : allActivity) {
			// Substring match on the fully qualified class name, and the first match in list order
			// wins; for example "Review" matches AddReviewActivity. Returns null when nothing
			// matches.
			if (activity.getClass().getName().indexOf(name)>=0) {
				Util.showXgtLog(activity.getClass().getName());
				return activity;
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning=true;
		// Polling runs on its own thread so the sleeps below never block the main thread.
		Thread t=new Thread(this);
		t.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.showXgtLog("Service is destroied...");
		// This instance's thread ends; the restarted service runs its own.
		isRunning=false;
		startService(new Intent(this,XgtService.class));
	}

	@Override
	public void run() {
		while(isRunning){
			// The list is locked while the head task is handled; doTask only posts the request,
			// and the reply arrives later on the handler.
			synchronized (XgtService.allTask) {
				if (XgtService.allTask.size()>0) {
					doTask(XgtService.allTask.get(0));
				}
			}
			try {
				// Sleeps 10 s while tasks remain and 30 s when idle, so three queued tasks take
				// three passes, about 30 s. An interrupted sleep is ignored and the loop
				// continues.
				if (XgtService.allTask.size()>0) {
					Thread.sleep(10000);
				}
				else{
					Thread.sleep(30000);
				}
				Util.showXgtLog("service is working ...");
			} catch (Exception e) {
			}
		}
	}

	private void doTask(final Task task){
		// Without a network, the removal at the end is skipped, so the task stays at the head and
		// is retried on a later pass.
		if (!Util.isNetWorkAvailable(this)) 
			return;
		SharedPreferences prf = getSharedPreferences("user_info", Context.MODE_APPEND);
		// When nothing is stored, the token defaults to "anonymous" and the user id to an empty
		// string.
		String accessToken = prf.getString("access_token", "anonymous");
		String userId = prf.getString("user_id", "");
		
		
		// Task IDs map to commands: 0 get_system_settings, 1 get_user, 2 register_device, 3
		// logout_user. Any other ID sends nothing but is still removed.
		if (task.getTaskID()==0) {
			String[] jsonKeys = {"cmd","access_token"};
			Object[] jsonValues = {"get_system_settings",accessToken};
			loadData(task,jsonKeys,jsonValues);
		}
		else if (task.getTaskID()==1) {
			String[] jsonKeys = {"cmd","access_token","user_id"};
			Object[] jsonValues = {"get_user",accessToken,userId};
			loadData(task,jsonKeys,jsonValues);
		}
		else if (task.getTaskID()==2) {
			String[] jsonKeys = {"cmd","access_token","device_info"};
			Object devicejObject = Util.getDevicejObject(getApplicationContext());
			// Sends an empty string when no device object is available.
			Object[] jsonValues = {"register_device",accessToken,devicejObject!=null?devicejObject:""};
			loadData(task,jsonKeys,jsonValues);
		}
		else if (task.getTaskID()==3) {
			String[] jsonKeys = {"cmd","access_token","device_info"};
			Object devicejObject = Util.getDevicejObject(getApplicationContext());
			Object[] jsonValues = {"logout_user",accessToken,devicejObject!=null?devicejObject:""};
			loadData(task,jsonKeys,jsonValues);
		}
		
		// Removed as soon as the request is posted, before any reply, so an error reply does not
		// put the task back.
		XgtService.allTask.remove(task);
	}
	
	/**
	 * Keys and values are paired by index to build the JSON body, and the reply is dispatched on
	 * the same task ID that chose the command.
	 */
	private void loadData(final Task task,String[] jsonKeys,Object[] jsonValues){
		HttpEntity entity=null;
		try {
			entity = JsonUtil.jsonToEntity(jsonKeys, jsonValues);
		} catch (JSONException e1) {
			Util.showXgtLog("service error...");
			e1.printStackTrace();
		}
		XHttpClient.post(this, entity,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				Util.showXgtLog("service: "+response.toString());				
				// A non-empty "error" field marks a failed reply; it is only logged.
				if (!response.optString("error").equals("")) {
					Util.showXgtLog("error: "+response.optString("error"));
				} else {
					// For 0 the raw reply JSON is saved under "settings"; for 1 a User is built
					// and set on the application object; for 2 and 3 the "result" boolean is
					// logged and counts as false when missing.
					switch (task.getTaskID()) {
					case 0:
						SharedPreferences prf = getApplicationContext().getSharedPreferences("system_settings", MODE_APPEND);
						SharedPreferences.Editor editor = prf.edit();
						editor.putString("settings",response.toString());
						editor.commit();
						break;
					case 1:
						User user = new User(response);
						((XApplication)getApplicationContext()).setUser(user);
						break;
					case 2:
						boolean result_register_device = response.optBoolean("result",false);
						if (result_register_device) {
							Util.showXgtLog("Register device success.");
						}else {
							Util.showXgtLog("Register device failed.");
						}
						break;
					case 3:
						boolean result_logout_user = response.optBoolean("result",false);
						if (result_logout_user) {
							Util.showXgtLog("logout user success.");
						}else {
							Util.showXgtLog("logout user failed.");
						}
						break;

					default:
						break;
					}
					
				}
			}
		});
	}
	
	/**
	 * True only during the two seconds after a first tap; static, so shared by every caller.
	 */
	private static boolean isReadyToExit = false;
	/**
	 * double tap to exit program.
	 * @param context current Context.
	 */
	public static void doubleTapToExit(final Context context) {
	    // A second tap within 2000 ms calls exitApp; otherwise the timer clears the flag and
	    // cancels itself. Taps at 0 s and 1.5 s exit, while taps at 0 s and 2.5 s just re-arm.
	    if (!isReadyToExit) {   //if current state is not ready ,just change state to ready.
	        isReadyToExit = true;
	        Util.showShortToast(context, "再按一次退出程序");
	        final Timer mTimer = new Timer();
	        mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					isReadyToExit = false; 
					mTimer.cancel();
				}
			}, 2000);
	    }
	    else {
	    	exitApp(context);
	    }		
	}
	
	/**
	 * finish the recent activity of XGT.
	 * @param activityName name of Activity class.
	 */
	public static void finishActivity(String activityName) {
		// Only the first matching activity is finished per call.
		Activity activity = getActivityByName(activityName);
		if (activity == null) {
			return;
		}
		// Removed before finishing so later lookups no longer return it.
		allActivity.remove(activity);
		activity.finish();
	}
	
	/**
	 * finish some recent activities of XGT.
	 * @param activityNames name of Activity class.
	 */
	public static void finishActivities(String[] activityNames) {
		for (String activityName : activityNames) {
			finishActivity(activityName);
		}
	}
	
	/**
	 * exit the application,and stop the service.
	 * @param context current Context.
	 */
	public static void exitApp(final Context context){
		// Stops the service by its class and then kills the process, so the restart in
		// onDestroy cannot keep it alive.
		Intent service = new Intent(context, XgtService.class);
		context.stopService(service);
		// Each registered activity is finished before System.exit ends the process.
		for (Activity ac : allActivity) {
			ac.finish();
		}
		System.exit(0);
	}
}
