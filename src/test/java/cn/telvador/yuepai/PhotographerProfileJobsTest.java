/*
 * Tests the signed-in user's own side: applying as a photographer, adding, editing and deleting
 * works and service items, and changing personal info and avatar. The screens ask other apps for
 * images, so helpers answer the recorded gallery, camera and crop requests with generated JPEGs or
 * bitmaps. A test content provider under the "media" authority maps a Uri's path back to the file.
 * Child screens such as pickers, text editors and the city list are built from the intent their
 * parent started and driven. Their result is then handed back to the parent with receiveResult, as
 * the platform would on finish. The backend's state is checked through direct commands under the
 * signed-in token.
 */
package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import cn.telvador.yuepai.activity.*;
import cn.telvador.yuepai.models.XItem;
import cn.telvador.yuepai.util.FileUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

/** My works, my items, personal info and avatar, applying as a photographer. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PhotographerProfileJobsTest extends JobTestBase {

	/** The media store: content://media/<path> is the file at <path> (DATA column; scanning a file gives its Uri). */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + arg));
			return out;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { u.getPath() });
			return c;
		}
		public String getType(Uri u) { return "image/jpeg"; }
		/**
		 * Writes are not supported: insert gives no Uri, and delete and update change nothing.
		 */
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void mediaStore() {
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/**
	 * A new user applies from the side menu with seed1's invite code. On success the backend
	 * stores the user as a photographer with the typed fields, sends seed1 a join message and
	 * keeps the three uploaded works. The menu then offers inviting friends.
	 */
	@Test
	public void applyAsPhotographerFromTheSideMenu() throws Exception {
		loadSettings();
		signIn(null);
		MainActivity main = start(MainActivity.class, new Intent());
		// Matches the first text that starts with the given words and clicks its nearest clickable
		// ancestor.
		click(main, "申请为认证摄影师");
		RegisterActivity reg = next(main, RegisterActivity.class);
		fill(reg);
		JSONObject su = as("seed1");
		// The invite code comes from seed1's own login answer.
		type(reg, R.id.invite_editText, su.getJSONObject("user").getString("invite_code"));
		View done = reg.findViewById(R.id.right_btn);
		assertTrue(done.isShown());
		done.performClick();
		waitFor(() -> reg.isFinishing());
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		JSONObject me = call("get_user");
		assertEquals("Photographer", me.getString("user_type"));
		// Gender row 1 in the popup is stored as F. The location is whatever text the city row put
		// on the button.
		assertEquals("王小二 F 13812345678 擅长人像 " + text(reg, R.id.loaction_btn), me.getString("realname") + " " + me.getString("gender") + " "
				+ me.getString("telephone") + " " + me.getString("description") + " " + me.getString("location"));
		// seed1's first message is the join notice, and its user is the new photographer.
		JSONObject join = call(token(su), "list_messages", "").getJSONArray("messages").getJSONObject(0);
		assertEquals(103, join.getJSONObject("meta").getInt("event_code"));
		assertEquals(me.getString("id"), join.getJSONObject("user").getString("id"));
		assertEquals(3, call("list_works").getJSONArray("works").length());
		// find returns null when no text starts with the words, so this checks that the new entry
		// is present.
		assertTrue(find(main.getWindow().getDecorView(), "邀请摄影师朋友加入") != null);
	}

	@Test
	public void applyRefusesMissingFields() throws Exception {
		signIn(null);
		RegisterActivity reg = start(RegisterActivity.class, new Intent());
		// The first work slot gets a pick without a file path, which shows an error toast and adds
		// no work.
		reg.findViewById(R.id.upload_work_imageV1).performClick();
		noPath(reg);
		// With nothing filled, each pass asserts the next refusal, then fills only that field, so
		// every check is met once in its order.
		for (String refusal : REFUSALS) {
			reg.findViewById(R.id.right_btn).performClick();
			assertEquals(refusal, ShadowToast.getTextOfLatestToast());
			step(reg, refusal);
		}
	}

	@Test
	public void myWorksAddEditDelete() throws Exception {
		signIn("seed0");
		// seed0 starts with three works; once the add below succeeds, the list holds four.
		MyWorksActivity works = next(my(R.id.item_work_btn), MyWorksActivity.class);
		works.findViewById(R.id.right_btn).performClick();
		ModifyWorkActivity add = next(works, ModifyWorkActivity.class);
		// The first pick has no path and is refused with a toast; the second pick is a real file.
		add.findViewById(R.id.work_imageView).performClick();
		noPath(add);
		add.findViewById(R.id.work_imageView).performClick();
		gallery(add, "work.jpg");
		type(add, R.id.work_des_edittext, "海边日落");
		type(add, R.id.work_tag_edittext, "清新 海景");
		// Category row 1 is chosen in the picker.
		pick(add, R.id.work_category_btn, 1);
		add.findViewById(R.id.right_btn).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
		JSONObject added = call("list_works").getJSONArray("works").getJSONObject(0);
		assertEquals("海边日落", added.getString("description"));
		// The tag text is split on the space into two labels.
		assertEquals("[\"清新\",\"海景\"]", added.getJSONArray("labels").toString());

		// A fresh MyWorksActivity is built so the list loads again. getCount includes the refresh
		// header and the footer, hence 4 + 2.
		ListView list = start(MyWorksActivity.class, new Intent()).findViewById(R.id.base_listView);
		waitFor(() -> list.getCount() == 4 + 2);
		tapHeaderAndFooter(list);
		// Child 1 is the first row under the header: the newest work, just added.
		ModifyWorkActivity edit = next(menu(list, 1, "编辑"), ModifyWorkActivity.class);
		assertEquals("海边日落", text(edit, R.id.work_des_edittext));
		edit.findViewById(R.id.work_imageView).performClick();
		gallery(edit, "work2.jpg");
		type(edit, R.id.work_des_edittext, "黄昏");
		edit.findViewById(R.id.right_btn).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("编辑成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("黄昏", call("list_works").getJSONArray("works").getJSONObject(0).getString("description"));

		menu(list, 1, "删除");
		// Deleting asks for confirmation; pressing the positive button sends the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		assertEquals(3, call("list_works").getJSONArray("works").length());
		// Three works plus the header and the footer.
		assertEquals(3 + 2, list.getCount());
	}

	@Test
	public void myItemsAddEditDelete() throws Exception {
		signIn("seed0");
		// seed0 starts with one seeded item.
		MyItemsActivity items = next(my(R.id.item_service_btn), MyItemsActivity.class);
		items.findViewById(R.id.right_btn).performClick();
		ModifyItemActivity add = next(items, ModifyItemActivity.class);
		add.findViewById(R.id.item_simple_imageV1).performClick();
		gallery(add, "s1.jpg");
		type(add, R.id.item_name_editText, "毕业照");
		pick(add, R.id.item_category_btn, 1);
		// A negative price gets past the checks and reaches the backend unchanged, as the
		// assertion below shows.
		type(add, R.id.item_price_editText, "-1");
		pick(add, R.id.item_price_unit_btn, 0);
		type(add, R.id.item_num_photo_editText, "30");
		type(add, R.id.item_process_num_photo_editText, "10");
		// Taken-time row 1 is chosen in the picker.
		pick(add, R.id.item_taken_time_btn, 1);
		edit(add, R.id.item_tag_btn, "清新 校园");
		edit(add, R.id.item_des_btn, "含服装");
		add.findViewById(R.id.item_other_des_btn).performClick();
		ModifyItemOtherActivity other = next(add, ModifyItemOtherActivity.class);
		pick(other, R.id.item_taken_positions_btn, 1);
		// Switching on the album option makes is_providing_album 1.
		other.findViewById(R.id.providingAlbum_switch_btn).performClick();
		done(add, other);
		add.findViewById(R.id.item_from_to_btn).performClick();
		ModifyItemFromToActivity period = next(add, ModifyItemFromToActivity.class);
		pick(period, R.id.item_service_time_btn, 2);
		pick(period, R.id.item_pre_order_btn, 2);
		// After both picks, a dialog is showing whose date button and limit field set the service
		// date and the number of bookings.
		Dialog dates = ShadowDialog.getLatestDialog();
		dates.findViewById(R.id.item_from_to_btn).performClick();
		// DatePicker months count from 0, so month 5 is June and the backend receives 2030-6-1.
		pickDate(2030, 5, 1);
		((TextView) dates.findViewById(R.id.item_num_limit_editText)).setText("5");
		dates.findViewById(R.id.item_sure_btn).performClick();
		done(add, period);
		add.findViewById(R.id.right_btn).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		JSONObject item = call("get_items").getJSONArray("items").getJSONObject(0);
		// In order: price -1, 30 and 10 photos, the two tags, the description, 2 positions from
		// picker row 1, the album flag 1, the date, limit 5, a pre-order of 7 days from picker row
		// 2, and one sample.
		assertEquals("毕业照 -1 30 10 [\"清新\",\"校园\"] 含服装 2 1 2030-6-1 5 7 1", item.getString("title") + " " + item.get("price") + " "
				+ item.get("num_taken_photos") + " " + item.get("num_processed_photos") + " " + item.get("styles") + " " + item.get("description")
				+ " " + item.get("num_taken_positions") + " " + item.get("is_providing_album") + " " + item.get("service_on") + " "
				+ item.get("num_inventory") + " " + item.get("days_pre_order") + " " + item.getJSONArray("samples").length());

		ListView list = start(MyItemsActivity.class, new Intent()).findViewById(R.id.base_listView);
		// The seeded item and the new one, plus the header and the footer.
		waitFor(() -> list.getCount() == 2 + 2);
		tapHeaderAndFooter(list);
		ModifyItemActivity edit = next(menu(list, 1, "编辑"), ModifyItemActivity.class);
		waitFor(() -> "毕业照".equals(text(edit, R.id.item_name_editText)));
		assertEquals("30", text(edit, R.id.item_num_photo_editText));
		// The first slot's delete button appears once the item's sample has been loaded into it.
		waitFor(() -> edit.findViewById(R.id.item_simple_delete_btn1).isShown());
		// Filling slot 2 uploads the sample at once under a progress dialog; the backend count
		// reaches 2 before any save.
		edit.findViewById(R.id.item_simple_imageV2).performClick();
		gallery(edit, "s2.jpg");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the app has the new sample's id
		waitFor(() -> call("get_item", item.getString("id")).getJSONArray("samples").length() == 2);
		// Deleting slot 1 removes that sample on the backend at once, without waiting for a save.
		edit.findViewById(R.id.item_simple_delete_btn1).performClick();
		waitFor(() -> call("get_item", item.getString("id")).getJSONArray("samples").length() == 1);
		// Slot 1 is filled again and then emptied again, so the count goes 1, 2, 1 a second time.
		edit.findViewById(R.id.item_simple_imageV1).performClick();
		gallery(edit, "s3.jpg");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the app has the new sample's id
		waitFor(() -> call("get_item", item.getString("id")).getJSONArray("samples").length() == 2);
		edit.findViewById(R.id.item_simple_delete_btn1).performClick();
		waitFor(() -> call("get_item", item.getString("id")).getJSONArray("samples").length() == 1);
		edit.findViewById(R.id.item_from_to_btn).performClick();
		ModifyItemFromToActivity again = next(edit, ModifyItemFromToActivity.class);
		// The date and pre-order chosen earlier are read back from the stored item, shown as
		// 2030/6/1 and 7天.
		assertEquals("2030/6/1 7天", text(again, R.id.item_date_textview) + " " + text(again, R.id.item_per_order_textview));
		done(edit, again);
		type(edit, R.id.item_name_editText, "毕业季");
		edit.findViewById(R.id.right_btn).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("编辑成功！", ShadowToast.getTextOfLatestToast());
		JSONObject edited = call("get_item", item.getString("id"));
		// Only the title changed; the date, the limit and the pre-order survive the edit.
		assertEquals("毕业季 2030-6-1 5 7", edited.getString("title") + " " + edited.getString("service_on") + " "
				+ edited.get("num_inventory") + " " + edited.get("days_pre_order"));

		menu(list, 1, "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		// Only the seeded item remains.
		assertEquals(1, call("get_items").getJSONArray("items").length());
	}

	@Test
	public void itemRefusesMissingFieldsAndNoPhotos() throws Exception {
		signIn("seed0");
		ModifyItemActivity add = start(ModifyItemActivity.class, new Intent());
		View done = add.findViewById(R.id.right_btn);
		add.findViewById(R.id.item_simple_imageV1).performClick();
		// A pick without a path leaves no sample, so the first refusal is still about samples.
		noPath(add);
		done.performClick();
		assertEquals("至少上传一张样片！", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.item_simple_imageV1).performClick();
		gallery(add, "s1.jpg");
		done.performClick();
		assertEquals("服务标题不能为空！", ShadowToast.getTextOfLatestToast());
		type(add, R.id.item_name_editText, "毕业照");
		done.performClick();
		assertEquals("请选择服务项目！", ShadowToast.getTextOfLatestToast());
		pick(add, R.id.item_category_btn, 1);
		done.performClick();
		assertEquals("请填写服务价格！", ShadowToast.getTextOfLatestToast());
		type(add, R.id.item_price_editText, "300");
		// A taken count of 0 is refused the same way as an empty field.
		type(add, R.id.item_num_photo_editText, "0");
		done.performClick();
		assertEquals("请填写拍摄照片数量！", ShadowToast.getTextOfLatestToast());
		type(add, R.id.item_num_photo_editText, "20");
		done.performClick();
		assertEquals("请填写精修照片数量！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editItemWithUnknownTakenCount() throws Exception {
		signIn("seed0");
		JSONObject seeded = call("get_items").getJSONArray("items").getJSONObject(0);
		// The item's taken count is set to -1 directly on the backend, after seeded was read.
		server.handle(new JSONObject().put("cmd", "modify_item").put("access_token", token()).put("item_id", seeded.getString("id"))
				.put("num_taken_photos", -1).toString());
		// The XItem carries the values read before the change, so the 未知 shown below must come
		// from the screen reloading the item.
		ModifyItemActivity edit = start(ModifyItemActivity.class, new Intent().putExtra("item", new XItem(seeded)));
		waitFor(() -> text(edit, R.id.item_name_editText).length() > 0);
		assertEquals("未知", text(edit, R.id.item_num_photo_editText));
		assertEquals(seeded.getString("num_processed_photos"), text(edit, R.id.item_process_num_photo_editText));
		edit.findViewById(R.id.item_from_to_btn).performClick(); // the seeded item is shot on any date
		assertEquals("任意日期都提供拍摄服务，请与摄影师提前确认", text(next(edit, ModifyItemFromToActivity.class), R.id.item_date_ensure_textview));
	}

	@Test
	public void sideMenuAvatarFromTheGallery() throws Exception {
		signIn("seed0");
		// The avatar URL before the change, compared with the one after.
		String before = call("get_user").getString("avatar");
		MainActivity main = start(MainActivity.class, new Intent());
		main.findViewById(R.id.user_avatar_image_view).performClick();
		// The photo dialog's library choice starts the gallery pick that gallery() answers.
		ShadowDialog.getLatestDialog().findViewById(R.id.select_photo_lib).performClick();
		gallery(main, "avatar.jpg");
		crop(main);
		waitForToast("修改成功！");
		String after = call("get_user").getString("avatar");
		assertNotEquals(before, after);
		ImageView avatar = main.findViewById(R.id.user_avatar_image_view);
		// The view has to show a bitmap that the image loader cached for the new URL, not only the
		// cropped bitmap.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && MemoryCacheUtil.findCachedBitmapsForImageUri(after,
				ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) avatar.getDrawable()).getBitmap()));
	}

	@Test
	public void editPersonInfo() throws Exception {
		signIn("seed0");
		String avatar = call("get_user").getString("avatar");
		// Opened from the "我的" page's person row.
		ModifyPersonInfoActivity info = next(my(R.id.person_layout), ModifyPersonInfoActivity.class);
		waitFor(() -> "林小满".equals(text(info, R.id.user_nickname_edittext)));
		assertEquals("北京", text(info, R.id.city_btn));
		type(info, R.id.user_nickname_edittext, "小满");
		type(info, R.id.user_contact_edittext, "13900001111");
		type(info, R.id.user_des_edittext, "专注人像");
		info.findViewById(R.id.city_btn).performClick();
		CityActivity city = next(info, CityActivity.class);
		((ListView) city.findViewById(R.id.city_list)).performItemClick(null, 1, 1);
		// City row 1 replaces 北京, which is asserted below.
		back(info, city);
		// The switch makes show_realname true.
		info.findViewById(R.id.public_name_switch_btn).performClick();
		info.findViewById(R.id.user_avatar_imageV).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.select_photo_camera).performClick();
		// The camera writes to the Uri the screen gave; the crop of that photo becomes the new
		// avatar.
		camera(info);
		crop(info);
		info.findViewById(R.id.right_btn).performClick();
		waitFor(() -> info.isFinishing());
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		JSONObject me = call("get_user");
		assertEquals("小满 13900001111 专注人像 " + text(info, R.id.city_btn), me.getString("nickname") + " " + me.getString("telephone") + " "
				+ me.getString("description") + " " + me.getString("location"));
		assertNotEquals("北京", me.getString("location"));
		assertTrue(me.getBoolean("show_realname"));
		assertNotEquals(avatar, me.getString("avatar"));
		// The app's cached current user takes the new nickname too.
		assertEquals("小满", ((XApplication) app()).getCurrentUser().getNickname());
	}

	/** What "完成" refuses, in the order the code checks it; step(reg, r) fills what r asks for. */
	private static final String[] REFUSALS = { "姓名不能为空！", "请选择性别！", "请选择所在地！", "联系电话不能为空！", "认证照片不能为空！", "必须上传三幅作品！" };

	/**
	 * Runs every step in check order, which fills all the fields the refusals name; the
	 * description is not among them and is typed last.
	 */
	private void fill(RegisterActivity reg) throws Exception {
		for (String r : REFUSALS)
			step(reg, r);
		type(reg, R.id.info_editText, "擅长人像");
	}

	/**
	 * Each case fills exactly the field its refusal asks for, so applyRefusesMissingFields can
	 * move one check at a time.
	 */
	private void step(RegisterActivity reg, String refusal) throws Exception {
		switch (refusal) {
		case "姓名不能为空！":
			type(reg, R.id.name_editText, "王小二");
			break;
		case "请选择性别！":
			reg.findViewById(R.id.gender_btn).performClick();
			// The gender choice is a PopupWindow; its row 1 is stored as F.
			ListView genders = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_listview);
			genders.performItemClick(null, 1, 1);
			break;
		case "请选择所在地！":
			reg.findViewById(R.id.loaction_btn).performClick();
			CityActivity city = next(reg, CityActivity.class);
			((ListView) city.findViewById(R.id.city_list)).performItemClick(null, 0, 0);
			// The city's result is handed back; the chosen name then shows on loaction_btn.
			back(reg, city);
			break;
		case "联系电话不能为空！":
			type(reg, R.id.contact_editText, "13812345678");
			break;
		case "认证照片不能为空！":
			reg.findViewById(R.id.upload_photo_imageV).performClick();
			// The certification photo comes from the camera.
			camera(reg);
			break;
		case "必须上传三幅作品！":
			// Each slot's file name includes its view id, so the three uploads are separate files.
			for (int id : new int[] { R.id.upload_work_imageV1, R.id.upload_work_imageV2, R.id.upload_work_imageV3 }) {
				reg.findViewById(id).performClick();
				gallery(reg, "w" + id + ".jpg");
			}
		}
	}

	// --- helpers ---

	/** Runs a command on the backend as the signed-in user (item_id for get_item). */
	private JSONObject call(String cmd, String... itemId) throws Exception {
		// itemId is optional; only its first value is sent, as item_id.
		JSONObject b = new JSONObject().put("cmd", cmd).put("access_token", token());
		return new JSONObject(server.handle((itemId.length > 0 ? b.put("item_id", itemId[0]) : b).toString()));
	}

	/** Opens "我的" from the home screen's side menu and clicks the button there; returns the home screen. */
	private MainActivity my(int button) throws Exception {
		// home() loads the settings first, which MainActivity needs.
		MainActivity main = home();
		((View) byText(main.getWindow().getDecorView(), "我的").getParent().getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(button).performClick();
		return main;
	}

	/** Picks row index of the PickerActivity that the button opens. */
	private static void pick(Activity a, int button, int index) {
		// The index is passed as both position and id. The picker finishes with its result, which
		// back() checks.
		a.findViewById(button).performClick();
		PickerActivity picker = next(a, PickerActivity.class);
		((ListView) picker.findViewById(R.id.work_category_listview)).performItemClick(null, index, index);
		back(a, picker);
	}

	/** Types text into AddItemEditTextActivity, opened by the button, and returns it to a. */
	private static void edit(Activity a, int button, String s) {
		a.findViewById(button).performClick();
		AddItemEditTextActivity editor = next(a, AddItemEditTextActivity.class);
		// One editor serves both tags and description; its isTag extra decides which field it
		// shows.
		type(editor, editor.getIntent().getBooleanExtra("isTag", false) ? R.id.add_item_tags_editText : R.id.add_item_description_editText, s);
		done(a, editor);
	}

	/** Presses the child's "完成" and hands its result back. */
	private static void done(Activity a, Activity child) {
		// The child sets its result and finishes on "完成"; back() then delivers that result.
		child.findViewById(R.id.right_btn).performClick();
		back(a, child);
	}

	/** Long-presses the list row and chooses the action in the context menu; returns the list's activity. */
	private static Activity menu(ListView list, int row, String action) {
		// Idling lays out the rows first. row counts list children, so 1 is the first row under
		// the header while the list is not scrolled; every menu entry whose text matches is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		list.showContextMenuForChild(list.getChildAt(row));
		ListView actions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < actions.getCount(); i++)
			if (actions.getItemAtPosition(i).toString().equals(action))
				actions.performItemClick(null, i, i);
		return (Activity) list.getContext();
	}

	/** Answers the crop the activity asked for last with a 240² bitmap. */
	private static void crop(Activity a) {
		// The crop request is taken from the recorded starts for a result and must be the camera
		// app's crop action.
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped image is returned inline as a 240 by 240 bitmap under "data".
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
	}

	private static File jpeg(String path) throws Exception {
		// Writes a 32 by 32 JPEG at quality 90, replacing any file already at the path.
		File f = new File(path);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Answers the gallery pick the activity asked for last with a JPEG. */
	private static void gallery(Activity a, String name) throws Exception {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://media" + jpeg(FileUtil.cachePath + name).getPath());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Answers the gallery pick with a document that gives no file path (no provider answers for it). */
	private static void noPath(Activity a) {
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
		assertEquals("好像出错了哦！", ShadowToast.getTextOfLatestToast());
	}

	/** Answers the camera: writes a JPEG where the activity asked for it. */
	private static void camera(Activity a) throws Exception {
		Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The file is written at the path of the EXTRA_OUTPUT Uri. The result carries no data
		// Intent, since the photo is already where the screen asked for it.
		jpeg(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
	}

	/** Hands the result child set back to from, as Android does when child finishes. */
	private static void back(Activity from, Activity child) {
		// The child must already have finished; otherwise its result code and intent are not
		// final.
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		// Climbs from the matching text to the first ancestor with a click listener; if no text
		// matches, v is null and this throws.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	private static TextView find(View v, String text) {
		// Prefix match, depth-first; the first hit in child order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}
}
