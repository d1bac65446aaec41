/*
 * Settings screen that shows the on-disk cache size, lets the user clear the image caches, opens
 * the feedback screen and reports whether a newer app version exists. onCreate reads the cache
 * size and the new-version flag once, and onClick dispatches on which view was tapped. Clearing
 * runs ClearCacheTask off the main thread: the loading dialog is shown before the task starts and
 * dismissed in onPostExecute. Both the back key and the nav close button finish with the
 * bottom-out animation.
 */
package cn.telvador.yuepai.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.Util;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackAgent;

public class SettingsActivity extends BaseActivity implements OnClickListener {

	private Button clearBtn, feedbackBtn, checkUpdateBtn;
	private TextView versionTextV,versionNewTextV;
	/**
	 * Computed once in onCreate; the update button reads this stored value rather than asking the
	 * application again.
	 */
	private boolean hasNewV = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		initNav();
		// dialog is an inherited field; clearCache shows it and ClearCacheTask.onPostExecute
		// dismisses it.
		dialog = Util.createLoadingDialog(this, "正在清空缓存...");
		clearBtn = (Button) findViewById(R.id.setting_clear_cache_btn);
		// Integer division truncates to whole megabytes, so a cache under 1 MB shows as 0MB, e.g.
		// 921600 bytes / 1048576 = 0.
		long size = FileUtil.getFileSize(FileUtil.cachePath) / (1024 * 1024);
		clearBtn.setText("清除缓存（" + size + "MB）");
		clearBtn.setOnClickListener(this);
		feedbackBtn = (Button) findViewById(R.id.settings_feedback_btn);
		feedbackBtn.setOnClickListener(this);
		checkUpdateBtn = (Button) findViewById(R.id.settings_check_update_btn);
		checkUpdateBtn.setOnClickListener(this);
		versionTextV = (TextView) findViewById(R.id.settings_app_version_textview);
		versionTextV.setText("V" + ((XApplication)getApplication()).getAppVersion());
		hasNewV = ((XApplication)getApplication()).hasNewVersion(this);
		versionNewTextV = (TextView) findViewById(R.id.settings_new_app_version_textview);
		versionNewTextV.setVisibility(hasNewV?View.VISIBLE:View.INVISIBLE);
	}

	protected void initNav() {
		super.initNav();
		this.textView.setText("设置");
		this.leftBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.personal_icon_close));
		this.leftBtn.setOnClickListener(this);
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.finishActivityWithAnmationType(this,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
			// Returning true consumes the back key, so the default back handling does not also
			// run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v == this.leftBtn) {
			Util.finishActivityWithAnmationType(this,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_OUT);
		}else if (v == clearBtn) {
			clearCache();
		} else if (v == feedbackBtn) {
			// 意见反馈
			 FeedbackAgent agent = new FeedbackAgent(this);
			 agent.startFeedbackActivity();
		} else if (v == checkUpdateBtn) {
			// 检查更新
			if(hasNewV){
				Util.showNewVersionDlg(this, ((XApplication)getApplication()).shouldForceUpdate(this));
			}else{
				Util.showShortToast(getApplicationContext(), "当前版本已是最新版本");
			}
		}
	}

	private void clearCache() {
		dialog.show();
		ClearCacheTask task = new ClearCacheTask();
		// doInBackground ignores its parameters; the empty string only fills execute's varargs.
		task.execute("");
	}

	public class ClearCacheTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Both caches are cleared on the worker thread, which keeps the disk-cache file
			// deletion off the UI thread.
			ImageLoader.getInstance().clearDiscCache();
			ImageLoader.getInstance().clearMemoryCache();
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so views can be touched here; the label is
			// set to 0MB directly rather than by measuring the cache directory again.
			clearBtn.setText("清除缓存（0MB）");
			dialog.dismiss();
			Util.showShortToast(SettingsActivity.this, "缓存已清空！");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
