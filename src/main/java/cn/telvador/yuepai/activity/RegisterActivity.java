/*
 * Collects a photographer application form (name, gender, city, phone, description, invite code,
 * one camera photo and three gallery images) and posts it as one JSON request. onClick routes each
 * click: the gender button opens a two-item popup that is built on first use, the location button
 * starts a city picker, and the image views start the camera or a content picker. onActivityResult
 * puts each returned image into its view and into a matching bitmap field. register reads those
 * fields, so all four images must come back before it will send. On success the current user is
 * marked as a photographer, a menu-update broadcast is sent and the screen closes.
 */
package cn.telvador.yuepai.activity;

import static cn.telvador.yuepai.util.JsonUtil.jsonToEntity;
import static cn.telvador.yuepai.util.Util.finishActivityWithAnmationType;
import static cn.telvador.yuepai.util.Util.showShortToast;
import static cn.telvador.yuepai.util.Util.showToastWithErrorCode;
import static cn.telvador.yuepai.util.Util.showXgtLog;
import static cn.telvador.yuepai.util.Util.startIntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.telvador.yuepai.Constants;
import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request codes for the three gallery picks. All of them sit below PHOTOGRAPHER_REQUEST_CODE,
	 * and onActivityResult relies on that to tell them apart from the camera result.
	 */
	private static final int WORK_REQUEST_CODE1 = 998;
	private static final int WORK_REQUEST_CODE2 = 999;
	private static final int WORK_REQUEST_CODE3 = 1000;
	private static final int PHOTOGRAPHER_REQUEST_CODE = 1001;

	private EditText nameEditText;
	private Button genderBtn;
	private EditText contactEditText;
	private EditText infoEditText;
	private EditText inviteEditText;
	
	private Button locationBtn;

	private ImageView photoImageV;
	private ImageView workImageV1;
	private ImageView workImageV2;
	private ImageView workImageV3;

	/**
	 * Built on the first gender click and reused afterwards, so its list, adapter and listener are
	 * set up only once.
	 */
	private PopupWindow popupWindow;
	private ListView plistView;

	/**
	 * Images as returned by FileUtil.getNormalBitmap. Each stays null until its pick succeeds, and
	 * register refuses to send while any of them is null.
	 */
	private Bitmap avatarBitmap;
	private Bitmap workBitmap1;
	private Bitmap workBitmap2;
	private Bitmap workBitmap3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		initNav();

		// Shown while the upload runs and dismissed on every response path in register.
		dialog = Util.createLoadingDialog(this, "请稍候...");

		nameEditText = (EditText) findViewById(R.id.name_editText);

		genderBtn = (Button) findViewById(R.id.gender_btn);
		genderBtn.setOnClickListener(this);

		locationBtn = (Button) findViewById(R.id.loaction_btn);
		locationBtn.setOnClickListener(this);
				
		contactEditText = (EditText) findViewById(R.id.contact_editText);
		infoEditText = (EditText) findViewById(R.id.info_editText);

		photoImageV = (ImageView) findViewById(R.id.upload_photo_imageV);
		photoImageV.setOnClickListener(this);
		workImageV1 = (ImageView) findViewById(R.id.upload_work_imageV1);
		workImageV1.setOnClickListener(this);
		workImageV2 = (ImageView) findViewById(R.id.upload_work_imageV2);
		workImageV2.setOnClickListener(this);
		workImageV3 = (ImageView) findViewById(R.id.upload_work_imageV3);
		workImageV3.setOnClickListener(this);

		inviteEditText = (EditText) findViewById(R.id.invite_editText);
	}
	
	@Override
	protected void initNav(){
		super.initNav();
		
		textView.setText("注册为摄影师");
		
		leftBtn.setOnClickListener(this);
		
		rightBtn.setText("完成");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored fields, so a click only counts if it
		// comes from the exact instance held in that field.
		if (v == leftBtn) {
			finishActivityWithAnmationType(this, ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		} else if (v == rightBtn) {
			register();
		} else if (v == genderBtn) {
			showPopUpWindow();
		} else if(v == locationBtn){
			// 9998 is the request code that onActivityResult checks before it reads the city
			// extra.
			startIntentForResult(RegisterActivity.this, CityActivity.class, ActivityFinishAnmationType.ANMATION_BOTTOM_IN, 9998);
		} else if(v == photoImageV){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to the cache file instead of returning it in data,
			// and onActivityResult reads that same file back.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(intent, PHOTOGRAPHER_REQUEST_CODE);
		} else if (v == workImageV1) {
			// Opens any app that can supply a JPEG. The returned content Uri is resolved to a file
			// path in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
			intent.setType("image/jpeg");  
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		    startActivityForResult(intent, WORK_REQUEST_CODE1);
		} else if (v == workImageV2) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
			intent.setType("image/jpeg");  
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		    startActivityForResult(intent, WORK_REQUEST_CODE2);
		} else if (v == workImageV3) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
			intent.setType("image/jpeg");  
			intent.addCategory(Intent.CATEGORY_OPENABLE);
		    startActivityForResult(intent, WORK_REQUEST_CODE3);
		}
	}

	private void showPopUpWindow() {
		if (null == popupWindow) {// 创建popupwindow类型的对象
			final String[] genders = { "男", "女" };
			LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup, null);
			plistView = (ListView) linearLayout.findViewById(R.id.pop_listview);
			plistView.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_item, R.id.pop_item_text, genders));
			popupWindow = new PopupWindow(this);
			popupWindow.setWidth(Util.getDeviceWidth(this) / 2);

			// Height leaves room for one row beyond the choices. With two genders and an item
			// height of 48 px it is 3 * 48 = 144 px.
			popupWindow.setHeight((genders.length + 1) * getResources().getDimensionPixelSize(R.dimen.menu_item_child_height));
			/* 设置popupwindow外部可点击 */
			popupWindow.setOutsideTouchable(true);
			/* 设置弹出窗口可点击，主要是为了下面的监听事件可以执行 */
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setContentView(linearLayout);

			plistView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// arg2 is the clicked row, and it indexes straight into genders because the
					// adapter was built from the same array.
					genderBtn.setText(genders[arg2]);
					popupWindow.dismiss();
				}
			});
		}
		// The popup's vertical position comes from the location button's top in the window, raised
		// by 20 px. It is offset from the right edge by a third of the screen width.
		int[] xy = new int[2];
		locationBtn.getLocationInWindow(xy);
		popupWindow.showAtLocation((View) findViewById(R.id.gender_btn), Gravity.TOP | Gravity.RIGHT, Util.getDeviceWidth(this) / 3, xy[1] - 20);
	}
	
	private Uri getImageUri(){
		// Same cache file name as the one read back in onActivityResult for
		// PHOTOGRAPHER_REQUEST_CODE.
		return Uri.fromFile(new File(FileUtil.cachePath, "photographer.jpg"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Util.showXgtLog("requestCode: "+requestCode + " resultCode: "+resultCode);
		Bitmap ZoomBitmap = null;
		// The city result is handled first. 9998 is neither below 1001 nor equal to it, so it
		// enters neither image branch.
		if (resultCode == Activity.RESULT_OK && requestCode == 9998) {
			locationBtn.setText(data.getStringExtra("city"));
		}
		// For example, requestCode 999 passes the below-1001 test and lands in the
		// WORK_REQUEST_CODE2 case. A cancelled pick has a resultCode other than RESULT_OK and
		// leaves the old image in place.
		if (data != null && requestCode < PHOTOGRAPHER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			String[] proj = { Media.DATA };
			// 好像是android多媒体数据库的封装接口，具体的看Android文档
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			// The picked content Uri is resolved to a file path through the media DATA column, so
			// getNormalBitmap can read it from disk; no cursor, column or row gives no path.
			int column_index = cursor != null ? cursor.getColumnIndex(Media.DATA) : -1;
			String imagePath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
			
			ZoomBitmap = imagePath != null ? FileUtil.getNormalBitmap(this, imagePath) : null;
			// A null bitmap, from a missing path or a failed decode, leaves the previous image and
			// field unchanged and only shows an error toast.
			if(ZoomBitmap != null){
				switch (requestCode) {
				case WORK_REQUEST_CODE1:
					workImageV1.setImageBitmap(ZoomBitmap);
					workBitmap1 = ZoomBitmap;
					break;
				case WORK_REQUEST_CODE2:
					workImageV2.setImageBitmap(ZoomBitmap);
					workBitmap2 = ZoomBitmap;
					break;
				case WORK_REQUEST_CODE3:
					workImageV3.setImageBitmap(ZoomBitmap);
					workBitmap3 = ZoomBitmap;
					break;
				}
			} else{
				Util.showShortToast(this, "好像出错了哦！");
			}
		}
		if(requestCode==PHOTOGRAPHER_REQUEST_CODE && resultCode==RESULT_OK){ 
			// data is not consulted here, since the image is read from the file that was passed as
			// EXTRA_OUTPUT.
			ZoomBitmap = FileUtil.getNormalBitmap(this, FileUtil.cachePath + "photographer.jpg");
			if(ZoomBitmap != null){
				photoImageV.setImageBitmap(ZoomBitmap);
				avatarBitmap = ZoomBitmap;
			} else {
				Util.showShortToast(this, "好像出错了哦！");
			}
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void register() {
		// Spaces are stripped only for the emptiness test. The unstripped field text is what gets
		// sent.
		String name = nameEditText.getText().toString().replace(" ", "");
		if (name.length() <= 0) {
			showShortToast(getApplicationContext(), "姓名不能为空！");
			return;
		}
		// Rejects the form while the gender button's text still equals the fixed label compared
		// here, so the user must pick from the popup first.
		if(genderBtn.getText().equals("性别")){
			showShortToast(getApplicationContext(), "请选择性别！");
			return;
		}
		if(locationBtn.getText().equals("所在地")){
			showShortToast(getApplicationContext(), "请选择所在地！");
			return;
		}
		String contact = contactEditText.getText().toString()
				.replace(" ", "");
		if (contact.length() <= 0) {
			showShortToast(getApplicationContext(), "联系电话不能为空！");
			return;
		}
		if (!Util.isValidPhoneNum(contactEditText.getText().toString())) {
			showShortToast(getApplicationContext(), "联系电话格式不对！");
			return;
		}
		if (avatarBitmap == null) {
			showShortToast(getApplicationContext(), "认证照片不能为空！");
			return;
		}
		if (workBitmap1 == null || workBitmap2 == null || workBitmap3 == null) {
			showShortToast(getApplicationContext(), "必须上传三幅作品！");
			return;
		}
		// Checks run in order and stop at the first failure, so each attempt shows at most one
		// toast. The network test comes last, so the dialog never appears for an incomplete form.
		if(!Util.isNetWorkAvailable(this)){
			Util.showShortToast(this, "当前网络不能用！");
			return;
		}
		dialog.show();
		SharedPreferences sp = getSharedPreferences("user_info",
				Activity.MODE_APPEND);
		// Falls back to the literal anonymous when no token is stored.
		String accessToken = sp.getString("access_token", "anonymous");
		// fields and values are paired by position, so a new key needs its value inserted at the
		// same index in values.
		String[] fields = { "cmd", "access_token", "realname", "gender",
				"location", "telephone", "image_base64", "description",
				"join_code", "works_base64" };
		// The three works go out as a JSON array at indices 0 to 2. A JSONException here is only
		// logged, and the request is still sent.
		JSONArray array = new JSONArray();
		try {
			array.put(0, FileUtil.bitmapCovertToBase64(workBitmap1));
			array.put(1, FileUtil.bitmapCovertToBase64(workBitmap2));
			array.put(2, FileUtil.bitmapCovertToBase64(workBitmap3));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Any gender text other than the first popup choice is sent as F.
		Object[] values = { "apply_photographer", accessToken,
				nameEditText.getText().toString(),
				genderBtn.getText().equals("男") ? "M"
						: "F", locationBtn.getText().toString(),
				contactEditText.getText().toString(),
				FileUtil.bitmapCovertToBase64(avatarBitmap),
				infoEditText.getText().toString(),
				inviteEditText.getText().toString(), array };
		HttpEntity entity;
		try {
			entity = jsonToEntity(fields, values);
			// The timeout is raised while the base64 images upload, and both callbacks set it back
			// to 30.
			XHttpClient.setTimeOut(120);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					XHttpClient.setTimeOut(30);
					super.onSuccess(statusCode, headers, response);
					showXgtLog("apply_photographer: " + response);
					dialog.dismiss();
					// optString returns an empty string when error is absent, so a reply without
					// that key counts as success.
					if(!response.optString("error").equals("")){
						int error_code = response.optInt("error_code");
						showToastWithErrorCode(getApplicationContext(),response.optString("message", ""), error_code);
					}
					else{
						//update user object
						Photographer photographer = new Photographer(response);
						XApplication xApplication = (XApplication)getApplication();
						User user = xApplication.getCurrentUser();
						if(user != null){
							user.setUserType("Photographer");
							user.setScore(photographer.getCredit());
							user.setState(photographer.getState());
							// Sent only when a current user exists, so that listeners can refresh
							// the menu for the changed user type.
							Intent intent = new Intent(Constants.XGT_ACTION_UPDATE_MENU);
							sendBroadcast(intent);
						}
						showShortToast(getApplicationContext(), "注册成功！");
						finishActivityWithAnmationType(RegisterActivity.this, ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
					}
				}

				@Override
				public void onFailure(Throwable throwable,
						JSONObject errorResponse) {
					XHttpClient.setTimeOut(30);
					super.onFailure(throwable, errorResponse);
					dialog.dismiss();
					showShortToast(getApplicationContext(), "注册失败！");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			dialog.dismiss();
			showShortToast(getApplicationContext(), "注册失败！");
		}
	}
}
