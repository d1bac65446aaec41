/*
 * Lets a user create a new service item or edit an existing one, depending on whether an "item"
 * extra arrives. In edit mode getItem fetches the full item with "get_item", and update copies it
 * into the form and the option fields. Each field button opens a picker or sub-screen under its
 * own request code, and onActivityResult writes the returned values back into the views, the
 * fields and, when editing, xItem. Up to three sample images fill slots in order. In edit mode
 * each sample is uploaded or deleted on the server at once; in add mode the samples are
 * base64-encoded and sent with the form. modifyItem validates the form and posts "add_item" or
 * "modify_item".
 */
package cn.telvador.yuepai.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvador.yuepai.R;
import cn.telvador.yuepai.XApplication;
import cn.telvador.yuepai.XHttpClient;
import cn.telvador.yuepai.models.SimpleInfo;
import cn.telvador.yuepai.models.SystemSettings;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.FileUtil;
import cn.telvador.yuepai.util.JsonUtil;
import cn.telvador.yuepai.util.Util;
import cn.telvador.yuepai.util.Util.ActivityFinishAnmationType;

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

/** 添加，编辑服务项目 */
public class ModifyItemActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes count up from 1000: category 1000, price unit 1001, service time 1002, tag
	 * 1003, detail 1004, other options 1005 and date range 1006. onActivityResult tells results
	 * apart only by these values, so they must stay distinct.
	 */
	private static int ITEM_CATEGORY_CODE = 1000;
	private static int ITEM_PRICE_CODE = ITEM_CATEGORY_CODE + 1;
	private static int ITEM_SERVICE_TIME_CODE = ITEM_PRICE_CODE + 1;
	private static int ITEM_TAG_CODE = ITEM_SERVICE_TIME_CODE + 1;
	private static int ITEM_DETAIL_DES_CODE = ITEM_TAG_CODE + 1;
	private static int ITEM_OTHER_CODE = ITEM_DETAIL_DES_CODE + 1;
	private static int ITEM_FROM_TO_CODE = ITEM_OTHER_CODE + 1;

	/** 选取照片结果 */
	private static int SIMPLE1_IMAGE_CODE = ITEM_FROM_TO_CODE + 1;
	/**
	 * The sample codes continue as 1007, 1008 and 1009. addSimple uses code - SIMPLE1_IMAGE_CODE
	 * as a list index from 0 to 2, so the three codes must stay consecutive and in slot order.
	 */
	private static int SIMPLE2_IMAGE_CODE = SIMPLE1_IMAGE_CODE + 1;
	private static int SIMPLE3_IMAGE_CODE = SIMPLE2_IMAGE_CODE + 1;

	/** 样片 */
	private Bitmap simpleImage1;
	/**
	 * A non-null bitmap means its slot holds a sample, either picked or loaded from the server.
	 * modifyItem's add-mode check and its samples array read these fields. The delete and
	 * upload-error paths set them back to null.
	 */
	private Bitmap simpleImage2;
	private Bitmap simpleImage3;

	/**
	 * Each image view is also the pick button for its slot. Slots 2 and 3 are made visible only
	 * after the slot before them receives an image.
	 */
	private ImageView simpleImageV1;
	private ImageView simpleImageV2;
	private ImageView simpleImageV3;

	/**
	 * Each delete button is shown once its slot holds an image, and deleteSimple hides it again.
	 */
	private Button delBtn1;
	private Button delBtn2;
	private Button delBtn3;

	private EditText titleEditText;
	private Button categoryBtn;
	/** 服务类型 */
	private TextView categoryTextV;
	private EditText priceEditText;
	/** 价格单位 */
	private Button priceUnitBtn;
	/**
	 * In edit mode this box shows "未知" for a negative count, and modifyItem reads "未知" as 0, which
	 * it rejects.
	 */
	private EditText numPhotoEditText;
	/** 服务时间 */
	private Button serviceTimeBtn;
	/** 价格单位 */
	private TextView priceUnitTextV;
	/** 精修照片数量 */
	private EditText numProcessedEditText;
	/** 服务时间 */
	private TextView serviceTimeTextV;

	/** 风格标签 */
	private Button tagBtn;
	/** 风格标签 */
	private TextView tagTextV;

	/** 详细介绍 */
	private Button detailDesBtn;
	/** 详细介绍 */
	private TextView detailDesTextV;

	/** 其他说明 */
	private Button otherBtn;
	/** 其他说明 */
	private TextView otherTextV;

	/** 服务时间 */
	private Button serviceFromToBtn;
	/** 服务时间 */
	private TextView serviceFromToTextV;

	/** 原图备份 */
	private int isGivingOriginals;
	/** 成品相册 */
	private int isProvidingAlbum;
	/** 成品相册说明 */
	private String albumInfo;
	/** 相框 */
	private int isProvidingFrame;
	/**
	 * Holds the detail texts from update or from the other-options screen; modifyItem sends "" in
	 * place of null.
	 */
	private String frameInfo;
	/**
	 * Uses 1 to mean provided. Any other value is listed under "不提供" in the options summary.
	 */
	private int isProvidingMakeup;
	private int isProvidingCostume;
	private String costumeInfo;
	/** 拍摄机位数 */
	private int numTakenPositons;
	/** 订单处理时间 */
	private int daysPerOrder;
	/** 拍摄日期 */
	private String serviceOn;
	/** 库存数量 */
	private int numInventory;

	/** 默认是添加 */
	private boolean isModify = false;
	/**
	 * Null in add mode. In edit mode getItem replaces it with the server copy, and result handlers
	 * keep its option fields current so the sub-screens open with the latest values.
	 */
	private XItem xItem;

	/**
	 * Dispatches on the identity of the clicked view. Every listener in init points here.
	 */
	@Override
	public void onClick(View v) {
		// The back button leaves without saving anything.
		if (v == leftBtn) {
			Util.finishActivityWithAnmationType(this,
					Util.ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
		} else if (v == rightBtn) {
			// The "完成" button sends the whole form.
			modifyItem();
		} else if (v == categoryBtn) {
			// The category list always begins with "不限". The remaining entries come from the
			// system settings, or from a built-in list when no settings are available.
			SystemSettings systemSettings = ((XApplication) getApplication())
					.getSystemSettings(this);

			ArrayList<String> categories = new ArrayList<String>();
			categories.add("不限");
			if (systemSettings != null) {
				categories.addAll(systemSettings.getItemCategories());
			} else {
				categories.add("婚纱摄影");
				categories.add("儿童摄影");
				categories.add("写真摄影");
				categories.add("婚礼跟拍");
				categories.add("静物拍摄");
			}

			// PickerActivity receives the list under "data" and returns the chosen string under
			// "data", which onActivityResult writes into categoryTextV.
			Intent intent = new Intent(this, PickerActivity.class);
			intent.putStringArrayListExtra("data", categories);

			Util.startActivityForResultWithIntent(this, intent,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					ITEM_CATEGORY_CODE);
		} else if (v == priceUnitBtn) {
			// The price-unit picker uses ITEM_PRICE_CODE, so its result lands in priceUnitTextV.
			SystemSettings systemSettings = ((XApplication) getApplication())
					.getSystemSettings(this);

			ArrayList<String> dataList = new ArrayList<String>();
			if (systemSettings != null) {
				dataList.addAll(systemSettings.getItemUnit());
			} else {
				dataList.add("天");
				dataList.add("半天");
				dataList.add("次");
			}

			Intent intent = new Intent(this, PickerActivity.class);
			intent.putStringArrayListExtra("data", dataList);
			Util.startActivityForResultWithIntent(this, intent,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					ITEM_PRICE_CODE);

		} else if (v == serviceTimeBtn) {
			// Same pattern as above; without settings, the fallback durations run from half an
			// hour to one week.
			SystemSettings systemSettings = ((XApplication) getApplication())
					.getSystemSettings(this);

			ArrayList<String> dataList = new ArrayList<String>();
			if (systemSettings != null) {
				dataList.addAll(systemSettings.getServiceTime());
			} else {
				dataList.add("半小时");
				dataList.add("1小时");
				dataList.add("2小时");
				dataList.add("4小时");
				dataList.add("1天");
				dataList.add("2天");
				dataList.add("4天");
				dataList.add("1周");
			}

			Intent intent = new Intent(this, PickerActivity.class);
			intent.putStringArrayListExtra("data", dataList);
			Util.startActivityForResultWithIntent(this, intent,
					Util.ActivityFinishAnmationType.ANMATION_BOTTOM_IN,
					ITEM_SERVICE_TIME_CODE);
		} else if (v == tagBtn) {
			// The tag editor gets the text currently shown, which may be the placeholder "未填写".
			// The "isTag" flag tells this editor apart from the description editor, which uses the
			// same activity.
			Intent intent = new Intent(this, AddItemEditTextActivity.class);
			intent.putExtra("isTag", true);
			intent.putExtra("data", tagTextV.getText().toString());
			Util.startActivityForResultWithIntent(this, intent,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT,
					ITEM_TAG_CODE);
		} else if (v == detailDesBtn) {
			Intent intent = new Intent(this, AddItemEditTextActivity.class);
			intent.putExtra("isTag", false);
			intent.putExtra("data", detailDesTextV.getText().toString());
			Util.startActivityForResultWithIntent(this, intent,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT,
					ITEM_DETAIL_DES_CODE);
		} else if (v == otherBtn) {
			// Only edit mode passes xItem, which lets the sub-screen prefill from the item's
			// current option values.
			Intent intent = new Intent(this, ModifyItemOtherActivity.class);
			if (isModify)
				intent.putExtra("item", xItem);
			Util.startActivityForResultWithIntent(this, intent,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT,
					ITEM_OTHER_CODE);
		} else if (v == serviceFromToBtn) {
			Intent intent = new Intent(this, ModifyItemFromToActivity.class);
			if (isModify)
				intent.putExtra("item", xItem);
			Util.startActivityForResultWithIntent(this, intent,
					ActivityFinishAnmationType.ANMATION_RIGHT_IN_LEFT_OUT,
					ITEM_FROM_TO_CODE);
		} else if (v == simpleImageV1) {
			// Tapping a slot opens the content picker under that slot's code.
			selectSimpleWork(SIMPLE1_IMAGE_CODE);
		} else if (v == simpleImageV2) {
			selectSimpleWork(SIMPLE2_IMAGE_CODE);
		} else if (v == simpleImageV3) {
			selectSimpleWork(SIMPLE3_IMAGE_CODE);
		} else if (v == delBtn1) {
			// Deleting a sample goes through the server first in edit mode (see deleteSimple).
			deleteSimple(delBtn1);
		} else if (v == delBtn2) {
			deleteSimple(delBtn2);
		} else if (v == delBtn3) {
			deleteSimple(delBtn3);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_item);

		// The mode is decided once here. A missing "item" extra means add mode.
		xItem = (XItem) getIntent().getSerializableExtra("item");
		isModify = xItem != null ? true : false;

		// The dialog must exist before getItem runs, because getItem shows it straight away.
		dialog = Util.createLoadingDialog(this, "请稍候...");

		// init must run before getItem, because update writes into the views that init binds.
		init();
		// initNav runs after isModify is set, since the title text depends on the mode.
		initNav();

		// Does nothing in add mode.
		getItem();

	}

	/**
	 * In edit mode, posts "get_item" with the item id. An error-free reply replaces xItem and
	 * refills the form through update. An error reply or a failed request dismisses the dialog and
	 * only shows a toast.
	 */
	private void getItem() {
		if (isModify) {
			dialog.show();

			// The access token comes from the "user_info" preferences and defaults to "anonymous"
			// when none is stored.
			SharedPreferences sp = getSharedPreferences("user_info",
					Context.MODE_APPEND);
			String accessToken = sp.getString("access_token", "anonymous");

			String[] keys = { "cmd", "caccess_token", "item_id" };
			Object[] values = { "get_item", accessToken, xItem.getServiceId() };

			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						dialog.dismiss();

						// org.json's optString returns "" for a missing key, so a reply without
						// "error" counts as success.
						if (!response.optString("error").equals("")) {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(
									getApplicationContext(), response
											.optString("message", ""),
									error_code);
						} else {
							// update runs only after the new item is assigned, because it reads
							// every value from xItem.
							xItem = new XItem(response);
							update();
						}
					}

					@Override
					public void onFailure(Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						dialog.dismiss();
						Util.showShortToast(getApplicationContext(),
								"亲，好像出错了哦！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			}
		}
	}

	/** 更新项目 */
	private void update() {

		// Samples are loaded by list size; only sizes 1, 2 and 3 are handled. Each base URL gets
		// "-large" appended; for example, a base "u" loads "u-large". Slot i always shows sample
		// i.
		if (xItem.getSimpleS().size() == 1) {
			loadSimple(simpleImageV1,
					0,
					xItem.getSimpleS().get(
							0).getImageBaseUrl()
							+ "-large");
		} else if (xItem.getSimpleS().size() == 2) {
			loadSimple(simpleImageV1,
					0,
					xItem.getSimpleS().get(
							0).getImageBaseUrl()
							+ "-large");

			loadSimple(simpleImageV2,
					1,
					xItem.getSimpleS().get(
							1).getImageBaseUrl()
							+ "-large");

		} else if (xItem.getSimpleS().size() == 3) {
			loadSimple(simpleImageV1,
					0,
					xItem.getSimpleS().get(
							0).getImageBaseUrl()
							+ "-large");

			loadSimple(simpleImageV2,
					1,
					xItem.getSimpleS().get(
							1).getImageBaseUrl()
							+ "-large");

			loadSimple(simpleImageV3,
					2,
					xItem.getSimpleS().get(
							2).getImageBaseUrl()
							+ "-large");

		}

		// From here on, text views receive the item's values in the same formats that the pickers
		// return.
		titleEditText.setText(xItem.getTitle());
		categoryTextV.setText(xItem.getCategory());
		priceEditText.setText(xItem.getPrice());
		priceUnitTextV.setText(xItem.getPriceUnit());
		// A negative count shows "未知" in its photo-count box.
		numPhotoEditText.setText(xItem.getNumTakenPhotos() < 0 ? "未知"
				: xItem.getNumTakenPhotos() + "");
		numProcessedEditText.setText(xItem.getNumProcessedPhotos() < 0 ? "未知"
				: xItem.getNumProcessedPhotos() + "");
		serviceTimeTextV.setText(xItem.getServiceTime());

		String tags = "";
		// Every tag is prefixed with a space, so the styles ["a", "b"] display as " a b". With no
		// styles the placeholder "未填写" is shown instead.
		int styleCount = xItem.getStyles().size();
		for (int i = 0; i < styleCount; i++) {
			tags += " " + xItem.getStyles().get(i);
		}
		if (tags.length() < 1) {
			tags = "未填写";
		}
		tagTextV.setText(tags);

		// An empty description shows "未填写", and modifyItem turns that placeholder back into ""
		// when it sends the form.
		detailDesTextV.setText(xItem.getDescription().length() <= 0 ? "未填写"
				: xItem.getDescription());

		// The option values are copied into fields so that submitting sends them even if the
		// other-options screen is never opened.
		isGivingOriginals = xItem.isGivingOriginals();

		isProvidingAlbum = xItem.isProvidingAlbum();
		albumInfo = xItem.getAlbumInfo();

		isProvidingFrame = xItem.isProvidingFrame();
		frameInfo = xItem.getFrameInfo();

		isProvidingMakeup = xItem.isProvidingMakeup();
		isProvidingCostume = xItem.isProvidingCostume();
		costumeInfo = xItem.getCostumeInfo();

		numInventory = xItem.getNumInventory();

		numTakenPositons = xItem.getNumTakenPositons();
		daysPerOrder = xItem.getDaysPerOrder();

		// "提供相册、相框、服装、化妆"
		String isProvidingText = "提供";
		// Builds a "provided" list and a "not provided" list. A list left at its bare prefix is
		// dropped from the summary. With all four options at 1 the summary reads "提供相册、相框、服装、化妆"
		// followed by the camera-position part.
		String NoProviding = "不提供";
		if (isProvidingAlbum == 1) {
			isProvidingText += "相册";
		} else {
			NoProviding += "相册";
		}
		if (isProvidingFrame == 1) {
			isProvidingText += "、相框";
		} else {
			NoProviding += "、相框";
		}
		if (isProvidingCostume == 1) {
			isProvidingText += "、服装";
		} else {
			NoProviding += "、服装";
		}
		if (isProvidingMakeup == 1) {
			isProvidingText += "、化妆";
		} else {
			NoProviding += "、化妆";
		}

		// A camera-position count of 1 reads "单机位" and 0 reads "未知"; any other value is printed as
		// a number, so 3 gives " 拍摄机位:3".
		otherTextV.setText((isProvidingText.equals("提供") ? "" : isProvidingText)
				+ (NoProviding.equals("不提供") ? "" : NoProviding)
				+ " 拍摄机位:"
				+ (numTakenPositons == 1 ? "单机位"
						: numTakenPositons == 0 ? "未知" : "" + numTakenPositons));

		// serviceOn is either "Weekend", "任意日期" or a date string containing "-". A date is
		// displayed with "/" in place of "-"; any other value shows "未知".
		serviceOn = xItem.getServiceOn();
		if (serviceOn.equals("Weekend")) {
			serviceFromToTextV.setText("仅周末提供拍摄服务，与摄影师提前确认");
		} else if (serviceOn.equals("任意日期")) {
			serviceFromToTextV.setText("任意日期都能提供拍摄服务，与摄影师提前确认");
		} else if (serviceOn.contains("-")) {
			serviceFromToTextV.setText("设置的特定日期 " + serviceOn.replace("-", "/")
					+ " 提供拍摄服务，与摄影师提前确认");
		} else {
			serviceFromToTextV.setText("未知");
		}
	}

	/**
	 * Shows a server sample with a default icon while it loads or when it fails, and caches it on
	 * disk and in memory. When loading completes, the bitmap is stored in the slot's field, that
	 * slot's delete button is shown and the next slot is revealed. Any position other than 0 or 1
	 * is treated as slot 3.
	 */
	private void loadSimple(ImageView imageV, final int position, String url) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.home_photographer_work_default_icon)
				.showImageOnFail(R.drawable.home_photographer_work_default_icon)
				.cacheOnDisc(true).cacheInMemory(true).build();

		ImageLoader.getInstance().displayImage(url, imageV, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						((ImageView) view).setImageBitmap(loadedImage);

						if (position == 0) {
							simpleImage1 = loadedImage;
							delBtn1.setVisibility(View.VISIBLE);
							simpleImageV2.setVisibility(View.VISIBLE);
						} else if (position == 1) {
							simpleImage2 = loadedImage;
							delBtn2.setVisibility(View.VISIBLE);
							simpleImageV3.setVisibility(View.VISIBLE);
						} else {
							delBtn3.setVisibility(View.VISIBLE);
							simpleImage3 = loadedImage;
						}
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
	}

	/**
	 * Binds every form view and registers this activity as the click listener for every button and
	 * image slot. The edit boxes for title, price and photo counts are only read, never clicked.
	 */
	private void init() {
		simpleImageV1 = (ImageView) findViewById(R.id.item_simple_imageV1);
		simpleImageV1.setOnClickListener(this);

		simpleImageV2 = (ImageView) findViewById(R.id.item_simple_imageV2);
		simpleImageV2.setOnClickListener(this);

		simpleImageV3 = (ImageView) findViewById(R.id.item_simple_imageV3);
		simpleImageV3.setOnClickListener(this);

		delBtn1 = (Button) findViewById(R.id.item_simple_delete_btn1);
		delBtn1.setOnClickListener(this);

		delBtn2 = (Button) findViewById(R.id.item_simple_delete_btn2);
		delBtn2.setOnClickListener(this);

		delBtn3 = (Button) findViewById(R.id.item_simple_delete_btn3);
		delBtn3.setOnClickListener(this);

		titleEditText = (EditText) findViewById(R.id.item_name_editText);

		categoryBtn = (Button) findViewById(R.id.item_category_btn);
		categoryBtn.setOnClickListener(this);

		categoryTextV = (TextView) findViewById(R.id.item_category_textview);

		priceEditText = (EditText) findViewById(R.id.item_price_editText);

		priceUnitBtn = (Button) findViewById(R.id.item_price_unit_btn);
		priceUnitBtn.setOnClickListener(this);

		priceUnitTextV = (TextView) findViewById(R.id.item_price_unit_textview);

		numPhotoEditText = (EditText) findViewById(R.id.item_num_photo_editText);
		numProcessedEditText = (EditText) findViewById(R.id.item_process_num_photo_editText);

		serviceTimeBtn = (Button) findViewById(R.id.item_taken_time_btn);
		serviceTimeBtn.setOnClickListener(this);

		serviceTimeTextV = (TextView) findViewById(R.id.item_taken_time_textview);

		tagBtn = (Button) findViewById(R.id.item_tag_btn);
		tagBtn.setOnClickListener(this);
		tagTextV = (TextView) findViewById(R.id.item_tag_textview);

		detailDesBtn = (Button) findViewById(R.id.item_des_btn);
		detailDesBtn.setOnClickListener(this);
		detailDesTextV = (TextView) findViewById(R.id.item_des_textview);

		otherBtn = (Button) findViewById(R.id.item_other_des_btn);
		otherBtn.setOnClickListener(this);
		otherTextV = (TextView) findViewById(R.id.item_other_des_textview);

		serviceFromToBtn = (Button) findViewById(R.id.item_from_to_btn);
		serviceFromToBtn.setOnClickListener(this);
		serviceFromToTextV = (TextView) findViewById(R.id.item_from_to_textview);
	}

	/**
	 * Sets the title from the mode and turns the right button into the "完成" submit button.
	 */
	@Override
	protected void initNav() {
		super.initNav();

		textView.setText(isModify ? "编辑服务项目" : "添加服务项目");

		leftBtn.setOnClickListener(this);

		rightBtn.setText("完成");
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
	}

	/**
	 * In edit mode, maps the button to sample index 0, 1 or 2 of xItem, posts "delete_sample", and
	 * resets the slot only when the reply has "result" true. In add mode nothing has been uploaded
	 * yet, so the slot is reset locally. A reset shows the upload placeholder, hides the delete
	 * button and clears the bitmap, but leaves later slots visible.
	 */
	private void deleteSimple(final Button button) {
		if (isModify) {
			String simple_id = "";
			if (button == delBtn1) {
				simple_id = xItem.getSimpleS().get(0)
						.getId();
			} else if (button == delBtn2) {
				simple_id = xItem.getSimpleS().get(1)
						.getId();
			} else if (button == delBtn3) {
				simple_id = xItem.getSimpleS().get(2)
						.getId();
			}

			SharedPreferences sp = getSharedPreferences("user_info",
					Context.MODE_APPEND);
			String accessToken = sp.getString("access_token", "anonymous");

			String[] keys = { "cmd", "caccess_token", "sample_id" };
			Object[] values = { "delete_sample", accessToken, simple_id };

			try {
				HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if (!response.optString("error").equals("")) {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(
									getApplicationContext(), response
											.optString("message", ""),
									error_code);
						} else {
							// A reply without "result" counts as false, and then the slot is left
							// unchanged.
							boolean result = response.optBoolean("result",
									false);
							if (result) {
								button.setVisibility(View.INVISIBLE);
								if (button == delBtn1) {
									simpleImageV1.setImageBitmap(BitmapFactory
											.decodeResource(getResources(),
													R.drawable.upload_work_btn_image));
									simpleImage1 = null;
								} else if (button == delBtn2) {
									simpleImageV2.setImageBitmap(BitmapFactory
											.decodeResource(getResources(),
													R.drawable.upload_work_btn_image));
									simpleImage2 = null;
								} else if (button == delBtn3) {
									simpleImageV3.setImageBitmap(BitmapFactory
											.decodeResource(getResources(),
													R.drawable.upload_work_btn_image));
									simpleImage3 = null;
								}
							}
						}
					}

					@Override
					public void onFailure(Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						Util.showShortToast(getApplicationContext(),
								"亲，好像出错了哦！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				Util.showShortToast(getApplicationContext(), "亲，好像出错了哦！");
			}
		} else {
			// Add mode only drops the local bitmap, so this slot is left out of the samples array
			// that modifyItem sends.
			button.setVisibility(View.INVISIBLE);
			if (button == delBtn1) {
				simpleImageV1.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.upload_work_btn_image));
				simpleImage1 = null;
			} else if (button == delBtn2) {
				simpleImageV2.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.upload_work_btn_image));
				simpleImage2 = null;
			} else if (button == delBtn3) {
				simpleImageV3.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.upload_work_btn_image));
				simpleImage3 = null;
			}
		}
	}

	/**
	 * Asks any app able to return openable JPEG content. The result comes back to onActivityResult
	 * under the slot's code and is handled by setSimpleImage.
	 */
	private void selectSimpleWork(int code) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/jpeg");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, code);
	}

	/**
	 * Checks run in order, and the first failure shows a toast and returns before any network
	 * call. The checks are: at least one sample in add mode, a non-blank title, a chosen category,
	 * a price, and positive photo and processed-photo counts. The form is then posted with the
	 * timeout raised for the upload.
	 */
	private void modifyItem() {

		// The sample check applies only in add mode, because in edit mode samples are uploaded one
		// at a time by addSimple and this request sends "" for samples_base64.
		if (!isModify && simpleImage1 == null && simpleImage2 == null
				&& simpleImage3 == null) {
			Util.showShortToast(this, "至少上传一张样片！");
			return;
		}

		// Spaces are removed first, so a title made only of spaces counts as empty.
		if (titleEditText.getText().toString().replace(" ", "").length() <= 0) {
			Util.showShortToast(this, "服务标题不能为空！");
			return;
		}

		// A category text equal to "请选择" counts as no choice made.
		if (categoryTextV.getText().toString().equals("请选择")) {
			Util.showShortToast(this, "请选择服务项目！");
			return;
		}

		if (priceEditText.getText().toString().length() <= 0) {
			Util.showShortToast(this, "请填写服务价格！");
			return;
		}

		// A count box must be non-empty and must hold a positive number. "未知" is read as 0, so it
		// is rejected as well.
		if (numPhotoEditText.getText().toString().length() <= 0) {
			Util.showShortToast(this, "请填写拍摄照片数量！");
			return;
		} else {
			int numPhotos;
			if (numPhotoEditText.getText().toString().equals("未知")) {
				numPhotos = 0;
			} else {
				numPhotos = Integer.valueOf(numPhotoEditText.getText().toString());
			}
			if (numPhotos <= 0) {
				Util.showShortToast(this, "请填写拍摄照片数量！");
				return;
			}
		}

		if (numProcessedEditText.getText().toString().length() <= 0) {
			Util.showShortToast(this, "请填写精修照片数量！");
			return;
		} else {
			int numProcessedPhotos;
			if (numProcessedEditText.getText().toString().equals("未知")) {
				numProcessedPhotos = 0;
			} else {
				numProcessedPhotos = Integer.valueOf(numProcessedEditText
						.getText().toString());

			}
			if (numProcessedPhotos <= 0) {
				Util.showShortToast(this, "请填写精修照片数量！");
				return;
			}
		}

		// This check fails only for text that is blank after removing spaces. The placeholder
		// "未填写" is not blank, so it never blocks submission, and a missing tag list is allowed.
		if (tagTextV.getText().toString().replace(" ", "").length() <= 0
				&& !tagTextV.getText().toString().equals("未填写")) {
			Util.showShortToast(this, "请填写风格标签！");
			return;
		}

		// Without a network, the form is not sent and only a toast is shown.
		if (Util.isNetWorkAvailable(this)) {
			dialog.show();

			SharedPreferences sp = getSharedPreferences("user_info",
					Context.MODE_APPEND);
			String accessToken = sp.getString("access_token", "anonymous");

			// Keys pair with the values array by position, and both hold 25 entries. Adding or
			// reordering a key requires the same change in values.
			String[] keys = { "cmd", "access_token", "item_id",
					"samples_base64", "title", "category", "price",
					"price_unit", "description", "num_taken_photos",
					"num_processed_photos", "service_time", "styles",
					"is_providing_original", "is_providing_frame",
					"frame_info", "is_providing_album", "album_info",
					"is_providing_makeup", "is_providing_costume",
					"costume_info", "num_taken_positions", "service_on",
					"num_inventory", "days_pre_order" };

			// Each sample goes to its slot's index. org.json pads any skipped index with null, so
			// if only slot 2 is filled, the array has a null at index 0 and the data at index 1.
			JSONArray simples = new JSONArray();
			try {
				if (simpleImage1 != null)
					simples.put(0, FileUtil.bitmapCovertToBase64(simpleImage1));
				if (simpleImage2 != null)
					simples.put(1, FileUtil.bitmapCovertToBase64(simpleImage2));
				if (simpleImage3 != null)
					simples.put(2, FileUtil.bitmapCovertToBase64(simpleImage3));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// 该值取自价格输入框，作为 "price" 发送
			int price = 0;
			if (numPhotoEditText.getText().toString().equals("未知")) {
				price = 0;
			} else {
				price = Integer.valueOf(priceEditText.getText()
						.toString());
			}

			int numProcessedPhotos;
			if (numProcessedEditText.getText().toString().equals("未知")) {
				numProcessedPhotos = 0;
			} else {
				numProcessedPhotos = Integer.valueOf(numProcessedEditText
						.getText().toString());

			}

			// Tags are rebuilt from the displayed text rather than from xItem, so whatever the tag
			// editor returned is what gets sent.
			JSONArray tags = new JSONArray();
			// The shown tag text is split on single spaces; the empty first tag that the leading
			// space from update gives, and the placeholder "未填写", are not sent as tags.
			String[] tagArr = tagTextV.getText().toString().split(" ");
			for (int i = 0; i < tagArr.length; i++) {
				if (tagArr[i].length() > 0 && !tagArr[i].equals("未填写"))
					tags.put(tagArr[i]);
			}

			// Edit mode sends the item id and "" for samples; add mode sends "" for the id and the
			// samples array. The description placeholder is sent as "". An inventory of 0 is sent
			// as -1.
			Object[] values = { isModify ? "modify_item" : "add_item",
					accessToken, isModify ? xItem.getServiceId() : "",
					isModify ? "" : simples,
					titleEditText.getText().toString(),
					categoryTextV.getText().toString(),
					price,
					priceUnitTextV.getText().toString(),
					detailDesTextV.getText().toString()
							.equals("未填写") ? "" :

							detailDesTextV.getText().toString(),
					Integer.valueOf(numPhotoEditText.getText().toString()),
					numProcessedPhotos,
					serviceTimeTextV.getText().toString(),
					tags, 
					isGivingOriginals, 
					isProvidingFrame,
					frameInfo != null? frameInfo : "",
					isProvidingAlbum, 
					albumInfo != null? albumInfo : "",
					isProvidingMakeup, 
					isProvidingCostume,
					costumeInfo != null? costumeInfo : "", numTakenPositons,
					serviceOn, 
					numInventory == 0? -1 : numInventory,
					daysPerOrder };

			try {
				HttpEntity entity = JsonUtil.jsonToEntityNoSplit(keys, values);

				// The timeout is raised to 120 for this upload. It is set back to 30 after
				// success, after failure and when building the request throws, so later requests
				// run with the normal value.
				XHttpClient.setTimeOut(120);
				XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						Util.showXgtLog("add_item: " + response);

						dialog.dismiss();

						if (!response.optString("error").equals("")) {
							int error_code = response.optInt("error_code");
							Util.showToastWithErrorCode(
									getApplicationContext(), response
											.optString("message", ""),
									error_code);
						} else {
							// In edit mode the reply must also carry "result" true to count as
							// success. In add mode any error-free reply finishes the screen.
							if (isModify) {
								boolean result = response
										.optBoolean("result", false);
								if (result) {
									Util.showShortToast(
											getApplicationContext(), "编辑成功！");
									Util.finishActivityWithAnmationType(
											ModifyItemActivity.this,
											ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
								} else {
									Util.showShortToast(
											getApplicationContext(), "编辑失败！");
								}
							} else {
								Util.showShortToast(getApplicationContext(),
										"添加成功！");
								Util.finishActivityWithAnmationType(
										ModifyItemActivity.this,
										ActivityFinishAnmationType.ANMATION_LEFT_IN_RIGHT_OUT);
							}
						}

						// 恢复HTTP延迟
						XHttpClient.setTimeOut(30);
					}

					@Override
					public void onFailure(Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(throwable, errorResponse);
						dialog.dismiss();

						// 恢复HTTP延迟
						XHttpClient.setTimeOut(30);

						Util.showShortToast(getApplicationContext(),
								isModify ? "编辑失败" : "添加失败！");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();

				// 恢复HTTP延迟
				XHttpClient.setTimeOut(30);

				dialog.dismiss();
				Util.showShortToast(getApplicationContext(), isModify ? "编辑失败"
						: "添加失败！");
			}
		} else {
			Util.showShortToast(this, "当前网络不能用！");
		}
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled picker or sub-screen leaves the form as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == ITEM_CATEGORY_CODE) {
				categoryTextV.setText(data.getStringExtra("data"));
			} else if (requestCode == ITEM_PRICE_CODE) {
				priceUnitTextV.setText(data.getStringExtra("data"));
			} else if (requestCode == ITEM_SERVICE_TIME_CODE) {
				serviceTimeTextV.setText(data.getStringExtra("data"));
			} else if (requestCode == ITEM_TAG_CODE) {
				// A screen that returns no text shows the placeholder, which modifyItem later
				// treats as empty.
				String tags = data.getStringExtra("data");
				if (tags != null)
					tagTextV.setText(data.getStringExtra("data"));
				else
					tagTextV.setText("未填写");
			} else if (requestCode == ITEM_DETAIL_DES_CODE) {
				String des = data.getStringExtra("data");
				if (des != null)
					detailDesTextV.setText(data.getStringExtra("data"));
				else
					detailDesTextV.setText("未填写");
			} else if (requestCode == ITEM_OTHER_CODE) {
				// Each extra falls back to a default when it is absent. In edit mode the values
				// are also written into xItem, so reopening the other-options screen shows what
				// was just chosen.
				isGivingOriginals = data.getIntExtra("is_providing_original", 0);
				numTakenPositons = data.getIntExtra("numTakenPositons", 1);
				if (isModify)
					xItem.setNumTakenPositons(numTakenPositons);

				isProvidingAlbum = data.getIntExtra("isProvidingAlbum", 0);
				albumInfo = data.getStringExtra("albumInfo");
				if (isModify) {
					xItem.setIsProvidingAlbum(isProvidingAlbum);
					xItem.setAlbumInfo(albumInfo);
				}

				isProvidingFrame = data.getIntExtra("isProvidingFrame", 0);
				frameInfo = data.getStringExtra("frameInfo");
				if (isModify) {
					xItem.setIsProvidingFrame(isProvidingFrame);
					xItem.setFrameInfo(frameInfo);
				}

				isProvidingMakeup = data.getIntExtra("isProvidingMakeup", 0);
				isProvidingCostume = data.getIntExtra("isProvidingCostume", 0);
				costumeInfo = data.getStringExtra("costumeInfo");
				if (isModify) {
					xItem.setIsProvidingMakeup(isProvidingMakeup);
					xItem.setIsProvidingCostume(isProvidingCostume);
					xItem.setCostumeInfo(costumeInfo);
				}

				if (isModify)
					xItem.setIsGivingOriginals(isGivingOriginals);

				// "提供相册、相框、服装、化妆"
				String isProvidingText = "提供";
				String NoProviding = "不提供";
				if (isProvidingAlbum == 1) {
					isProvidingText += "相册";
				} else {
					NoProviding += "相册";
				}
				if (isProvidingFrame == 1) {
					isProvidingText += "、相框";
				} else {
					NoProviding += "、相框";
				}
				if (isProvidingCostume == 1) {
					isProvidingText += "、服装";
				} else {
					NoProviding += "、服装";
				}
				if (isProvidingMakeup == 1) {
					isProvidingText += "、化妆";
				} else {
					NoProviding += "、化妆";
				}

				otherTextV
						.setText((isProvidingText.equals("提供") ? ""
								: isProvidingText)
								+ (NoProviding.equals("不提供") ? "" : NoProviding)
								+ " 拍摄机位:"
								+ (numTakenPositons == 1 ? "单机位"
										: numTakenPositons == 0 ? "未知" : ""
												+ numTakenPositons));
			} else if (requestCode == ITEM_FROM_TO_CODE) {
				// "/" is replaced with "-" to store the date in the same form as update reads. The
				// displayed text further down uses the original extra, with its "/".
				serviceOn = data.getStringExtra("serviceOn").replace("/", "-");
				if (isModify)
					xItem.setServiceOn(serviceOn);
				// Inventory defaults to -1 and days per order to 3 when the screen omits them.
				// Only serviceOn and days per order are copied into xItem.
				numInventory = data.getIntExtra("numInventory", -1);
				daysPerOrder = data.getIntExtra("daysPerOrder", 3);
				if (isModify)
					xItem.setDaysPerOrder(daysPerOrder);

				if (serviceOn.equals("Weekend")) {
					serviceFromToTextV.setText("仅周末提供拍摄服务，与摄影师提前确认");
				} else if (serviceOn.equals("任意日期")) {
					serviceFromToTextV.setText("任意日期都能提供拍摄服务，与摄影师提前确认");
				} else {
					serviceFromToTextV.setText("设置的特定日期 "
							+ data.getStringExtra("serviceOn") + " 提供拍摄服务，与摄影师提前确认");
				}

			} else if (requestCode == SIMPLE1_IMAGE_CODE) {
				// All three sample codes go through setSimpleImage, which picks the slot by code.
				setSimpleImage(data, requestCode);
			} else if (requestCode == SIMPLE2_IMAGE_CODE) {
				setSimpleImage(data, requestCode);
			} else if (requestCode == SIMPLE3_IMAGE_CODE) {
				setSimpleImage(data, requestCode);
			}
		}
	}

	/**
	 * Resolves the picked content URI to a file path through the media store's DATA column, then
	 * decodes it. No cursor, no DATA column or no row gives no path and the toast below.
	 */
	private void setSimpleImage(Intent data, int code) {
		Uri uri = data.getData();
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
		int actual_image_column_index = actualimagecursor != null
				? actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;

		String image_path = actual_image_column_index >= 0 && actualimagecursor.moveToFirst()
				? actualimagecursor.getString(actual_image_column_index) : null;

		// A missing path skips decoding, so the toast below is shown instead.
		Bitmap bitmap = image_path != null ? FileUtil.getNormalBitmap(this, image_path) : null;

		if (bitmap != null) {
			// Fills the slot the same way loadSimple does: the bitmap is shown and stored, the
			// delete button appears and the next slot is revealed.
			if (code == SIMPLE1_IMAGE_CODE) {
				simpleImageV1.setImageBitmap(bitmap);
				simpleImage1 = bitmap;
				delBtn1.setVisibility(View.VISIBLE);
				simpleImageV2.setVisibility(View.VISIBLE);
			} else if (code == SIMPLE2_IMAGE_CODE) {
				simpleImageV2.setImageBitmap(bitmap);
				simpleImage2 = bitmap;
				delBtn2.setVisibility(View.VISIBLE);
				simpleImageV3.setVisibility(View.VISIBLE);
			} else {
				simpleImageV3.setImageBitmap(bitmap);
				simpleImage3 = bitmap;
				delBtn3.setVisibility(View.VISIBLE);
			}

			// In edit mode the sample is uploaded at once, and a failure there rolls the slot back
			// through addSimpleError. In add mode it waits for modifyItem.
			if (isModify) {
				addSimple(code, bitmap);
			}
		} else {
			Util.showShortToast(this, "好像出错了哦！");
		}
	}

	/**
	 * Posts "add_sample" with the bitmap as base64 and records the returned sample in xItem, so
	 * that a later delete can send its id. An empty id, a failed request or an error building the
	 * request rolls the slot back. An error reply only shows its toast and leaves the slot filled.
	 */
	private void addSimple(final int code, final Bitmap simple) {
		dialog.show();

		SharedPreferences sp = getSharedPreferences("user_info",
				Context.MODE_APPEND);
		String accessToken = sp.getString("access_token", "anonymous");

		String[] keys = { "cmd", "caccess_token", "item_id", "image_base64" };
		Object[] values = { "add_sample", accessToken, xItem.getServiceId(),
				FileUtil.bitmapCovertToBase64(simple) };

		try {
			HttpEntity entity = JsonUtil.jsonToEntity(keys, values);
			XHttpClient.post(this, entity, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					dialog.dismiss();

					if (!response.optString("error").equals("")) {
						int error_code = response.optInt("error_code");
						Util.showToastWithErrorCode(getApplicationContext(),
								response.optString("message", ""), error_code);
					} else {
						SimpleInfo simpleInfo = new SimpleInfo(response);
						// A reply whose parsed id is empty is treated as a failed upload.
						if (simpleInfo.getId().length() <= 0) {
							addSimpleError(code);
						} else if (xItem.getSimpleS().size() > code - SIMPLE1_IMAGE_CODE) {
							// The slot's sample is now this one, so its delete sends this id.
							xItem.getSimpleS().set(code - SIMPLE1_IMAGE_CODE, simpleInfo);
						} else {
							// When the list is too short for the slot's index, the sample is
							// appended. For example, with one sample listed, picking slot 2 (code
							// 1008, index 1) fails the size check 1 > 1 and appends, which places
							// the new sample at index 1.
							xItem.getSimpleS().add(simpleInfo);
						}
					}
				}

				@Override
				public void onFailure(Throwable throwable,
						JSONObject errorResponse) {
					super.onFailure(throwable, errorResponse);
					dialog.dismiss();
					addSimpleError(code);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			dialog.dismiss();
			addSimpleError(code);
		}
	}

	/**
	 * Undoes a filled slot: it restores the upload placeholder, clears the bitmap, hides the
	 * slot's delete button and hides the next slot's view. Any other code only shows the toast.
	 */
	private void addSimpleError(int code) {
		if (code == SIMPLE1_IMAGE_CODE) {
			simpleImageV1.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.upload_work_btn_image));
			simpleImage1 = null;
			delBtn1.setVisibility(View.INVISIBLE);
			simpleImageV2.setVisibility(View.INVISIBLE);
		} else if (code == SIMPLE2_IMAGE_CODE) {
			simpleImageV2.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.upload_work_btn_image));
			simpleImage2 = null;
			delBtn2.setVisibility(View.INVISIBLE);
			simpleImageV3.setVisibility(View.INVISIBLE);
		} else if (code == SIMPLE3_IMAGE_CODE) {
			simpleImageV3.setImageBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.upload_work_btn_image));
			simpleImage3 = null;
			delBtn3.setVisibility(View.INVISIBLE);
		}
		Util.showShortToast(this, "亲，好像出错了哦，请重试！");
	}
}
