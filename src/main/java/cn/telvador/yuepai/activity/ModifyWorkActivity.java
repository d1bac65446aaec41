/*
 * Lets the user upload a new photo work or edit an existing one, and the mode depends on whether
 * the launching intent carries a Work. In edit mode, onCreate fills in the remote image, the
 * description, the space-joined labels and the category. The image picker and the category picker
 * both return through onActivityResult, which tells them apart by request code. The workBitmap
 * field holds the image that will be sent, taken from the image loader callback or from a picked
 * gallery file. uploadWork validates the input, builds a JSON request with the bitmap in base64,
 * posts it and closes the screen on success.
 */
package cn.telvador.yuepai.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.Work;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyWorkActivity extends BaseActivity {
	/**
	 * Work being edited; it is null when adding a new one, which leaves isModify false.
	 */
	private Work work;
	/**
	 * Decides the dialog text, the title, the request "cmd", the success rule and whether a real
	 * work_id is sent.
	 */
	private boolean isModify = false;
	
	private ImageView workImageView;
	private EditText desEditText;
	private EditText tagEditText;
	private Button categoryBtn;
	/**
	 * Image to upload; it stays null until the remote image finishes loading or a picture is
	 * picked, and uploadWork refuses to send while it is null.
	 */
	private Bitmap workBitmap;
	
	/**
	 * onActivityResult uses these codes to tell the photo picker result apart from the category
	 * picker result.
	 */
	private final static int WORK_REQUEST_CODE = 998;
	private final static int WORK_CATEGORY_CODE = 999;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_work);
		work = (Work) getIntent().getSerializableExtra("work");
		isModify = work != null;
		
		dialog = Util.createLoadingDialog(this, isModify ? "请稍候..." : "上传中...");
		initNav();
		
		workImageView = (ImageView) findViewById(R.id.work_imageView);
		workImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks any app that can supply openable JPEG content; the chosen URI comes back in
				// onActivityResult under WORK_REQUEST_CODE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/jpeg");
				intent.addCategory(Intent.CATEGORY_OPENABLE);

				startActivityForResult(intent, WORK_REQUEST_CODE);
			}
		});
		
		desEditText = (EditText) findViewById(R.id.work_des_edittext);
		tagEditText = (EditText) findViewById(R.id.work_tag_edittext);
		
		categoryBtn = (Button) findViewById(R.id.work_category_btn);
		categoryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				categoryBtnDidClick();
			}
		});
		
		if (isModify) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.home_photographer_work_default_icon) // 设置图片加载期间显示的图片
					.showImageOnFail(R.drawable.home_photographer_work_default_icon) // 设置图片加载或解码过程中发生错误显示的图片
					.cacheOnDisc(true) // 设置下载的图片是否缓存在sd卡中
					.cacheInMemory(true)
					.build();  // 创建配置过的DisplayImageOption对象
			// Loads the "-large" variant of the stored image, and the listener keeps the loaded
			// bitmap so an edit can be submitted without picking a new photo.
			ImageLoader.getInstance().displayImage(work.getImageBaseUrl() + "-large", workImageView, options, new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					((ImageView) view).setImageBitmap(loadedImage);
					workBitmap = loadedImage;
					super.onLoadingComplete(imageUri, view, loadedImage);
				}
			});
			
			desEditText.setText(work.getDescription());
			// Each label gets a leading space, so labels ["a", "b"] give " a b"; uploadWork later
			// splits on spaces and drops the empty first entry.
			String tags = "";
			int count = work.getLabels().size();
			for (int i = 0; i < count; i ++) {
				tags = tags + " " + work.getLabels().get(i);
			}
			tagEditText.setText(tags);
			
			categoryBtn.setText(work.getCategory());
		}
	}
	
	private void categoryBtnDidClick() {
		XApplication application = (XApplication) getApplication();
		SystemSettings settings = application.getSystemSettings(this);
		
		ArrayList<String> categories = new ArrayList<String>();
		// "不限" is always the first option, followed by the server categories or, when no settings
		// are available, the fixed fallback list below.
		categories.add("不限");
		if (settings != null) {
			categories.addAll(settings.getItemCategories());
		} else {
			categories.add("婚纱摄影");
			categories.add("儿童摄影");
			categories.add("写真摄影");
			categories.add("婚礼跟拍");
			categories.add("景物拍摄");
		}
		
		Intent intent = new Intent(this, PickerActivity.class);
		intent.putStringArrayListExtra("data", categories);
		// The chosen category comes back in the "data" extra under WORK_CATEGORY_CODE.
		Util.startActivityForResultWithIntent(this, intent, Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, WORK_CATEGORY_CODE);
	}
	
	protected void initNav() {
		super.initNav();
		textView.setText(isModify ? "编辑作品" : "上传作品");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.finishActivityWithAnmationType(ModifyWorkActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			}
		});
		rightBtn.setText("上传");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 上传作品
				uploadWork();				
			}
		});
	}
	
	private void uploadWork() {
		// 描述不能为空
		String desText = desEditText.getText().toString().replace(" ", "");
		if (desText.length() <= 0) {
			
			Util.showShortToast(this, "作品描述不能为空！");
			return;
		}
		
		if (workBitmap == null) {
			Util.showShortToast(this, "作品照片不能为空！");
			return;
		}
		// 判断网络是否能用
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不能用！");
			return;
		}
		
		dialog.show();
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"user_info", Activity.MODE_APPEND);
		// Falls back to "anonymous" when no access_token has been stored.
		String accessToken = mySharedPreferences.getString("access_token",
				"anonymous");
		// keys and values are paired by index, so both arrays must keep the same order and length.
		String[] keys = { "cmd", "access_token", "image_base64", "description", "item_category", "labels", "work_id" };
		// Spaces are stripped only to test whether any tag text exists; the array below is built
		// from the unmodified text.
		String tags = tagEditText.getText().toString().replace(" ", "");
		JSONArray jsonArr = new JSONArray();
		if (tags.length() > 0) {
			// Splitting the raw text on single spaces keeps empty strings. A leading space or
			// double spaces give "" entries, which are skipped, e.g. " a  b" becomes ["a", "b"].
			String[] tagArray = tagEditText.getText().toString().split(" ");
			for (int i = 0; i < tagArray.length; i++) {
				if (tagArray[i].length() <= 0)
					continue;
				try {
					Util.showXgtLog("tag: " + tagArray[i]);
					// Putting at index length() appends, so tags keep their typed order.
					jsonArr.put(jsonArr.length(), tagArray[i]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		// When adding, work_id is sent as an empty string, and the bitmap is re-encoded to base64
		// on every submit.
		Object[] values = { isModify ? "modify_work" : "add_work", accessToken, FileUtil.bitmapCovertToBase64(workBitmap), desEditText.getText().toString(), categoryBtn.getText().toString(), jsonArr, (isModify ? work.getId() : "") };
		HttpEntity entity;
		try {
			entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler(){
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Util.showXgtLog("add_work: " + response);
					dialog.dismiss();
					// A non-empty "error" string marks a failure whatever the HTTP status, and its
					// error_code and message go to the shared error toast.
					if (!response.optString("error").equals("")) {
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(getApplicationContext(), response.optString("message", ""),error_code);							
					} else {
						if (isModify) {
							// An edit also needs "result" to be true, while an add counts as
							// successful with any response that has no error.
							if (response.optBoolean("result", false)) {
								Util.showShortToast(getApplicationContext(), "编辑成功！");
								Util.finishActivityWithAnmationType(ModifyWorkActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
							} else {
								Util.showShortToast(getApplicationContext(), "编辑失败！");
							}
						} else {
							Util.showShortToast(getApplicationContext(), "上传成功！");
							Util.finishActivityWithAnmationType(ModifyWorkActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
						}						
					}
					
				}
				
				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					dialog.dismiss();
					Util.showShortToast(getApplicationContext(), isModify ? "编辑失败！" : "上传失败！");
				}
				
			});
		} catch (JSONException e) {
			e.printStackTrace();
			// Building the request body failed, so nothing was sent; the dialog is closed the same
			// way as in the HTTP failure path.
			dialog.dismiss();			
			Util.showShortToast(getApplicationContext(), isModify ? "编辑失败！" : "上传失败！");
		}
	}
			
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);			
        // 选择照片成功  
        if (data != null) {
        	if (requestCode == WORK_REQUEST_CODE) {
				Uri uri = data.getData(); 
				String[] proj = {MediaStore.Images.Media.DATA};
//				获取选择照片的数据视图
				Cursor cursor = managedQuery(uri, proj, null, null, null);
//				从数据视图中获取已选择图片的路径（没有数据视图、路径列或数据行时为 null）
				int column_index = cursor != null ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
				
				//获取选择的图片路径
				String picturePath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
	    	     
	    	     
				// If any step gives null (no cursor, no column, no row or an undecodable file),
				// the error toast shows and the previous workBitmap is kept.
				Bitmap bitmap = picturePath != null ? FileUtil.getNormalBitmap(this, picturePath) : null;
	    		if (bitmap != null) {
	    			//必须确定图片存在
	    			workImageView.setImageBitmap(bitmap);
	    			workBitmap = bitmap;
	    		} else {
	    			Util.showShortToast(ModifyWorkActivity.this, "好像出错了哦！");	    			
	    		} 
	    		
	    		
	    		
        	} 
        }
        
        // A category is applied only when the picker reports RESULT_OK.
        if (requestCode == WORK_CATEGORY_CODE && resultCode == RESULT_OK) {
        	categoryBtn.setText(data.getStringExtra("data"));
		}
    }
}
