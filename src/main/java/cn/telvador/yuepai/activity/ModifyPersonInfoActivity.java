/*
 * Lets the signed-in user edit a profile: avatar and nickname, plus, for photographers, phone,
 * description, city and whether the real name is shown. onCreate wires the views and fills them
 * either from the cached User or, for photographers, from a get_photographer request. Picking an
 * avatar runs camera or gallery, then a crop intent, and onActivityResult keeps the cropped bitmap
 * in tempBitmap until saving. Saving posts every field; on success it replaces the application's
 * user, evicts the cached avatar, broadcasts a menu update and finishes. Leaving compares the
 * edits with the loaded values and asks before discarding them.
 */
package cn.telvador.yuepai.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvador.yuepai.Constants;
import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.User;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.widget.SwitchButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPersonInfoActivity extends BaseActivity {
		
	/**
	 * Request codes that tell apart the three image results: camera capture, gallery pick, and the
	 * crop that both of them feed into.
	 */
	private static final int CAMERA_REQUEST_CODE = 300;
	private static final String IMAGE_FILE_NAME = "avatar.jpg";
	private static final int IMAGE_REQUEST_CODE = 299;
	private static final int RESET_REQUEST_CODE = 301;
	/**
	 * Not a compile-time constant, so onActivityResult tests it with an if before the switch
	 * instead of as a case label.
	 */
	private static int CITY_REQUEST_CODE = 9998;
	
	private ImageView avatarV;
	private EditText nicknameEditText;
	private EditText contactEditText;
	private LinearLayout layout;
	private TextView realNameTextV;
	private EditText infoEditText;
	private SwitchButton switchBtn;
	private Button cityBtn;
	/**
	 * Cropped avatar waiting for upload; null means the avatar was not changed, which both back()
	 * and the save request rely on.
	 */
	private Bitmap tempBitmap;
	/**
	 * Loading dialog shared by the fetch and the save request; every callback and catch path
	 * dismisses it.
	 */
	private Dialog dialog;
	/**
	 * Set only after a successful get_photographer response, so it stays null for ordinary users
	 * and when the fetch fails.
	 */
	private Photographer photographer;
	private TextView pRealNameTextV;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = Util.createLoadingDialog(this, "请稍候...");
		setContentView(R.layout.modify_person_info);
		avatarV = (ImageView) findViewById(R.id.user_avatar_imageV);
		avatarV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPhotoMenu();
			}
		});
		nicknameEditText = (EditText) findViewById(R.id.user_nickname_edittext);
		layout = (LinearLayout) findViewById(R.id.photographer_layout);
		realNameTextV = (TextView) findViewById(R.id.realname_textView);
		pRealNameTextV = (TextView) findViewById(R.id.public_realname_textV);
		infoEditText = (EditText) findViewById(R.id.user_des_edittext);
		switchBtn = (SwitchButton) findViewById(R.id.public_name_switch_btn);
		// Only relabels the text; the checked state itself is read when the save request is built.
		switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				pRealNameTextV.setText(isChecked ? "公开真实姓名" : "不公开真实姓名");
			}
		});
		contactEditText = (EditText) findViewById(R.id.user_contact_edittext);
		cityBtn = (Button) findViewById(R.id.city_btn);
		cityBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// CityActivity is expected to return the chosen name in the "city" extra, which
				// onActivityResult puts on this button.
				Util.startIntentForResult(ModifyPersonInfoActivity.this, CityActivity.class,
						Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN, CITY_REQUEST_CODE);
			}
		});
		initNav();
		// Photographers load their editable fields from the server and get the extra layout; other
		// users are filled straight from the cached user object.
		User user = ((XApplication)ModifyPersonInfoActivity.this.getApplication()).getCurrentUser();
		if (user.getUserType().equals("Photographer")) {
			getPhotographer();
			layout.setVisibility(View.VISIBLE);
		} else {
			Util.loadAvatarImage(user.getAvatar(), avatarV);
			nicknameEditText.setText(user.getNickname());
		}
	}
	
	/**
	 * Fetches the photographer's current profile and copies it into the views; the fields array
	 * limits the response to the five listed columns.
	 */
	private void getPhotographer() {
		
		if (!Util.isNetWorkAvailable(this)) {
			Util.showShortToast(this, "当前网络不可用！");
		} else {
			dialog.show();
			// Falls back to "anonymous" when no token was stored.
			String accessToken = getSharedPreferences("user_info", Context.MODE_APPEND).getString("access_token", "anonymous");
			// keys and values are matched by position when jsonToEntity builds the request body.
			String[] keys = {"cmd", "access_token", "fields"};
			JSONArray fields = new JSONArray();
			fields.put("realname");
			fields.put("show_realname");
			fields.put("telephone");
			fields.put("description");
			fields.put("location");
			Object[] values = {"get_photographer", accessToken, fields};
			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.showXgtLog("get_photographer: " + response);
						dialog.dismiss();
						// optString yields an empty string when "error" is absent, so any
						// non-empty value marks a server-side failure reported through error_code.
						if (!response.optString("error").equals("")) {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(ModifyPersonInfoActivity.this,
									response.optString("message", ""), error_code);
						} else {
							photographer = new Photographer(response);
							Util.loadAvatarImage(photographer.getAvatar(), avatarV);
							nicknameEditText.setText(photographer.getNickname());
							realNameTextV.setText("真实姓名：" + photographer.getRealname() + "（经过实名认证，不可修改）");
							switchBtn.setChecked(photographer.isShowRealname());
							infoEditText.setText(photographer.getDescription());
							contactEditText.setText(photographer.getTelephone());
							cityBtn.setText(photographer.getCity());
						}
					}
					@Override
					public void onFailure(Throwable throwable, JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						dialog.dismiss();
						Util.showShortToast(ModifyPersonInfoActivity.this, "获取信息失败！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(this, "修改失败！");
			}
		}
	}
	
	@Override
	protected void initNav() {
		super.initNav();
		textView.setText("编辑个人信息");
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back();
			}
		});
		rightBtn.setText("保存");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyPersonInfo();
			}
		});
	}
	
	/**
	 * The first test parses as (type is "User" and nickname changed) or tempBitmap != null,
	 * because && binds tighter than ||. A photographer with only a new avatar is caught there; one
	 * who edited only the description reaches the second branch, whose mismatch also shows the
	 * dialog.
	 */
	private void back() {
		User user = ((XApplication)ModifyPersonInfoActivity.this.getApplication()).getCurrentUser();
		if (user.getUserType().equals("User") && !nicknameEditText.getText().toString().equals(user.getNickname())
				|| tempBitmap != null) {
			showBackDlg();
		} else if (photographer != null) {
			if (nicknameEditText.getText().toString().equals(photographer.getNickname()) && tempBitmap == null
					&& infoEditText.getText().toString().equals(photographer.getDescription())
					&& contactEditText.getText().toString().equals(photographer.getTelephone())
					&& cityBtn.getText().toString().equals(photographer.getCity())) {
				Util.finishActivityWithAnmationType(this,
						Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
			} else {
				showBackDlg();
			}
		} else {
			Util.finishActivityWithAnmationType(this,
					Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		}
	}

	/**
	 * Cancel only closes the prompt; give up finishes the activity without sending anything, so
	 * tempBitmap and the edited text are dropped.
	 */
	private void showBackDlg() {
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("亲，您放弃修改吗？")
			.setCancelable(true)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
				}
			})
			.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					dlg.dismiss();
					Util.finishActivityWithAnmationType(ModifyPersonInfoActivity.this,
							Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
				}
			})
			.create();
		dlg.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch requires RESULT_OK, so a cancelled picker, camera or crop leaves the
		// current state untouched.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				if (requestCode == CITY_REQUEST_CODE) {
					cityBtn.setText(data.getStringExtra("city"));
				}
			}
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				if (data != null) {
					resizeImage(data.getData());
				}
				break;
			case CAMERA_REQUEST_CODE:
				// The camera was told to write to getImageUri(), so the result intent is not read
				// and the crop opens that same cache file.
				resizeImage(getImageUri());
				break;
			case RESET_REQUEST_CODE:
				// The crop was started with return-data true, so the bitmap arrives in the "data"
				// extra.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					// Scales wider images down to 640 keeping the aspect ratio, e.g. 800x600
					// becomes 640x480.
					if (photo.getWidth() > 640) 
						photo = Util.zoomImg(photo, 640,  640 * photo.getHeight() / photo.getWidth());
					avatarV.setImageBitmap(photo);
					// Kept for the save request, which encodes it to base64; its presence also
					// tells back() the avatar changed.
					tempBitmap = photo;
				} else {
					Util.showShortToast(this, "好像出错了哦！");
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Validates and then posts the whole profile. The nickname is checked with spaces removed, so
	 * "  " counts as empty, yet the raw text with its spaces is what is sent.
	 */
	private void modifyPersonInfo() {
		String nameText = nicknameEditText.getText().toString().replace(" ", "");
		if (nameText.length() <= 0) {
			Util.showShortToast(this, "昵称不能为空！");
		} else {
			if (((XApplication)getApplication()).getCurrentUser().getUserType().equals("Photographer")) {
				String contactText = contactEditText.getText().toString().replace(" ", "");
				if (contactText.length() <= 0) {
					Util.showShortToast(this, "联系电话不能为空！");
					return;
				}
				// The button still showing this label means no city was picked in CityActivity.
				if (cityBtn.getText().equals("所在城市")) {
					Util.showShortToast(this, "所在城市不能为空！");
					return;
				}
			}
			if (!Util.isNetWorkAvailable(this)) {
				Util.showShortToast(this, "当前网络不可用！");
			} else {
				dialog.show();
				String accessToken = getSharedPreferences("user_info", Context.MODE_APPEND).getString("access_token", "anonymous");
				// Eight keys matched by index with values below; avatar_base64 is sent as an empty
				// string when no new avatar was cropped.
				String[] keys = {"cmd", "access_token", "avatar_base64", "nickname", "telephone", "description", "location", "show_realname"};
				Object[] values = new Object[8];
				values[0] = "modify_photographer";
				values[1] = accessToken;
				values[2] = tempBitmap != null ? FileUtil.bitmapCovertToBase64(tempBitmap) : "";
				values[3] = nicknameEditText.getText().toString();
				values[4] = contactEditText.getText().toString();
				values[5] = infoEditText.getText().toString();
				values[6] = cityBtn.getText().toString();
				// show_realname goes as a boolean taken from the switch.
				values[7] = switchBtn.isChecked();
				try {
					HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
					XHttpClient.post(this, entity, new JsonHttpResponseHandler() {
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							Util.showXgtLog("modify_user: " + response);
							dialog.dismiss();
							if (!response.optString("error").equals("")) {
								int error_code = response.optInt("error_code");
								Util.showToastWithErrorCode(ModifyPersonInfoActivity.this, response.optString("message", ""), error_code);
							} else {
								// A response that parses into a User with a non-null avatar is
								// taken as success.
								User user = new User(response);
								if (user.getAvatar() != null) {
									((XApplication) getApplication()).setUser(user);
									// The avatar URL may stay the same after upload, so it is
									// removed from the memory and disk caches to make the image
									// loader fetch the new picture.
									MemoryCacheUtil.removeFromCache(user.getAvatar(), ImageLoader.getInstance().getMemoryCache());
									DiscCacheUtil.removeFromCache(user.getAvatar(), ImageLoader.getInstance().getDiscCache());
									// Lets whichever receiver listens for this action refresh the
									// shown user info.
									Intent intent = new Intent(Constants.XGT_ACTION_UPDATE_MENU);
								    sendBroadcast(intent);      
									Util.showShortToast(ModifyPersonInfoActivity.this, "保存成功！");
									Util.finishActivityWithAnmationType(ModifyPersonInfoActivity.this, Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
								} else {
									Util.showShortToast(ModifyPersonInfoActivity.this, "保存失败！");
								}
							}
						}
						@Override
						public void onFailure(Throwable e, JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
							dialog.dismiss();
							Util.showShortToast(ModifyPersonInfoActivity.this, "保存失败！");
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					dialog.dismiss();
					Util.showShortToast(this, "保存失败！");
				}
			}
		}
		
	}
	
	/**
	 * Shows a three-option dialog (camera, gallery, cancel); each option dismisses it first.
	 */
	private void showPhotoMenu() {
		View menuV = View.inflate(this, R.layout.select_photo_menu, null);
		Dialog menuDialog = new Dialog(this);
		menuDialog.setContentView(menuV);
		menuDialog.setTitle("设置头像");
		menuDialog.show();
		WindowManager.LayoutParams lp = menuDialog.getWindow().getAttributes();
		// Dialog width is three quarters of the device width, e.g. 1080 px gives 810 px.
		lp.width = Util.getDeviceWidth(this) * 3 / 4;
		menuDialog.getWindow().setAttributes(lp);
		
		menuV.findViewById(R.id.select_photo_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDialog.dismiss();
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The full-size photo goes to the cache file instead of coming back as a thumbnail
				// in the result intent.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
			}
		});
		menuV.findViewById(R.id.select_photo_lib).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDialog.dismiss();
				// Any openable image; the returned content URI is passed to resizeImage.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_REQUEST_CODE);
			}
		});
		menuV.findViewById(R.id.select_photo_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDialog.dismiss();
			}
		});
	}

	/**
	 * Both image sources end here; the crop result returns as RESET_REQUEST_CODE and is handled in
	 * onActivityResult.
	 */
	public void resizeImage(Uri uri) {
		// 调用系统中自带的图片剪裁
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		// Makes the crop return the bitmap in the "data" extra rather than writing it to a file.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESET_REQUEST_CODE);
	}
	
	/**
	 * 
	 * 拍照图片的保存路径
	 */
	private Uri getImageUri() {
		// The same path serves as the camera's output and the crop's input, so both must agree on
		// it.
		return Uri.fromFile(new File(FileUtil.cachePath, IMAGE_FILE_NAME));
	}

}
