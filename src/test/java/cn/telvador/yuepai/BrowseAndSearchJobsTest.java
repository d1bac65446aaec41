/*
 * Robolectric tests for browsing: the home photographer list and its label row, paging, the
 * services tab, search through picker screens, device location and the city picker. Lists are
 * checked by reading the wrapped adapter's model list through names, while rows and labels are
 * found and tapped by their rendered text through text and click. pick drives each picker screen
 * and hands its result back to the caller as Android would. Two Geocoder shadows, chosen per test
 * with @Config, fix what a location resolves to.
 */
package cn.telvador.yuepai;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cn.telvador.yuepai.activity.*;
import cn.telvador.yuepai.adapter.PhotographerAdapter;
import cn.telvador.yuepai.adapter.ServiceAdapter;
import cn.telvador.yuepai.libs.listview.PullAndLoadListView;
import cn.telvador.yuepai.models.Photographer;
import cn.telvador.yuepai.models.XItem;

/** Home photographers, the services tab, search, location and city picking. */
public class BrowseAndSearchJobsTest extends JobTestBase {

	@Test
	public void homeListsPhotographersUnderBannersAndOpensOne() throws Exception {
		MainActivity main = home();
		ListView list = list(main);
		// The seeded photographers, in list order; the banner pager's parent is visible above
		// them.
		assertEquals(asList("林小满", "苏青", "陈默"), names(list));
		assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.activity_viewpager).getParent()).getVisibility());
		tapHeaderAndFooter(list);
		// Tapping the row opens PhotographerActivity, whose page text includes 苏青的空间.
		click(list, "苏青");
		PhotographerActivity page = next(main, PhotographerActivity.class);
		waitFor(() -> text(page).contains("苏青的空间"));
	}

	@Test
	public void homeLabelRowFiltersByTheSettingsLabels() throws Exception {
		MainActivity main = home();
		ListView list = list(main);
		// The label row's texts joined together: 全部 followed by the labels from the settings.
		assertEquals("全部人像婚纱儿童写真旅拍", text(view(main, R.id.category_scrollV)));
		// Each label reloads the list: one match for 婚纱, none for 旅拍 with the empty text shown,
		// and all three again for 全部.
		label(main, "婚纱");
		waitFor(() -> names(list).equals(asList("苏青")));
		label(main, "旅拍");
		waitFor(() -> names(list).isEmpty());
		assertEquals(View.VISIBLE, view(main, R.id.empty_text_view).getVisibility());
		label(main, "全部");
		waitFor(() -> names(list).size() == 3);
	}

	@Test
	public void homePullRefreshesAndLoadsMoreUntilTheLastPage() throws Exception {
		MainActivity main = home();
		ListView list = list(main);
		// Eight more photographers make 3 + 8 = 11: a refresh loads a page of 10, and scrolling to
		// the end loads the 11th and clears canLoadMore.
		for (int i = 0; i < 8; i++)
			photographer("more" + i);
		pull(list);
		waitFor(() -> names(list).size() == 10);
		scrollToEnd(list);
		waitFor(() -> names(list).size() == 11);
		assertFalse(((PullAndLoadListView) list).canLoadMore);
		// A further scroll loads nothing: after a short wait and an idle the count stays 11 and
		// the no-more toast shows.
		scrollToEnd(list);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, names(list).size());
		assertEquals("亲，没有更多了哦！", ShadowToast.getTextOfLatestToast());
		// Back at the top, a new pull starts again from 10 and loading more reaches 11, so a
		// refresh resets paging.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(list);
		waitFor(() -> names(list).size() == 10);
		scrollToEnd(list);
		waitFor(() -> names(list).size() == 11);
	}

	@Test
	public void servicesTabListsItemsByServiceLabelAndOpensOne() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.activity_btn).performClick();
		// The services tab replaces the tagged fragment with ItemsFragment; the wait also needs
		// its three items to be listed.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("fragment") instanceof ItemsFragment && names(list(main)).size() == 3);
		ListView list = list(main);
		assertEquals("全部人像婚纱儿童写真旅拍", text(view(main, R.id.category_scrollV)));
		// Label 儿童 leaves one item, whose detail screen shows its seller 陈默.
		label(main, "儿童");
		waitFor(() -> names(list).equals(asList("儿童成长纪念照")));
		tapHeaderAndFooter(list);
		click(list, "儿童成长纪念照");
		ItemDetailActivity detail = next(main, ItemDetailActivity.class);
		waitFor(() -> text(detail).contains("陈默"));
	}

	@Test
	public void searchTakesThePickedValuesAndListsOnlyMatchingPhotographers() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.right_btn).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		((EditText) search.findViewById(R.id.search_editText)).setText("苏");
		pick(search, R.id.category_btn, PickerActivity.class, R.id.work_category_listview, "婚纱");
		pick(search, R.id.loaction_btn, LocationActivity.class, R.id.location_listview, "上海");
		pick(search, R.id.price_btn, SearchPriceActivity.class, R.id.work_category_listview, "5000-10000");
		search.findViewById(R.id.search_btn).performClick();
		// peek leaves the intent in place for next; its extras carry the picked values, with the
		// range 5000-10000 sent as 5000..10000.
		Intent it = shadowOf(search).peekNextStartedActivity();
		assertEquals("苏 婚纱 上海 5000..10000", it.getStringExtra("keyword") + " " + it.getStringExtra("category") + " "
				+ it.getStringExtra("city") + " " + it.getStringExtra("price"));
		// Only 苏青 matches the keyword, label, city and price.
		ListPhotographerActivity result = next(search, ListPhotographerActivity.class);
		ListView list = result.findViewById(R.id.base_listView);
		waitFor(() -> names(list).equals(asList("苏青")));
		tapHeaderAndFooter(list);
		click(list, "苏青");
		PhotographerActivity page = next(result, PhotographerActivity.class);
		waitFor(() -> text(page).contains("苏青的空间"));
	}

	@Test
	public void searchOnTheServicesTabListsMatchingItemsOrTheEmptyText() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.activity_btn).performClick();
		main.findViewById(R.id.right_btn).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		((EditText) search.findViewById(R.id.search_editText)).setText("婚纱");
		search.findViewById(R.id.search_btn).performClick();
		ListItemsActivity result = next(search, ListItemsActivity.class);
		ListView list = result.findViewById(R.id.base_listView);
		waitFor(() -> names(list).equals(asList("外景婚纱全天拍摄")));
		tapHeaderAndFooter(list);
		click(list, "外景婚纱全天拍摄");
		ItemDetailActivity detail = next(result, ItemDetailActivity.class);
		waitFor(() -> text(detail).contains("苏青"));

		// The same search screen keeps its keyword; adding 深圳 as the city matches no item, so the
		// empty text shows and the list is empty.
		pick(search, R.id.loaction_btn, LocationActivity.class, R.id.location_listview, "深圳");
		search.findViewById(R.id.search_btn).performClick();
		ListItemsActivity none = next(search, ListItemsActivity.class);
		waitFor(() -> none.findViewById(R.id.empty_text_view).getVisibility() == View.VISIBLE);
		assertTrue(names(none.findViewById(R.id.base_listView)).isEmpty());
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void locationListsTheSettingsCitiesAndLocatesTheDevice() throws Exception {
		loadSettings();
		LocationActivity location = start(LocationActivity.class, new Intent());
		assertTrue(text(location.findViewById(R.id.location_listview)).contains("北京上海广州深圳杭州成都"));
		// Confirming before any fix only toasts 请先定位.
		location.findViewById(R.id.locaton_btn).performClick();
		assertEquals("请先定位", ShadowToast.getTextOfLatestToast());
		// right_btn starts locating; the simulated fix is delivered through the LocationManager
		// shadow.
		location.findViewById(R.id.right_btn).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.27);
		fix.setLongitude(120.15);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// CityGeocoder answers 杭州市, and the city is stored as 杭州 in location_city; confirming
		// returns it to the caller and finishes the screen.
		waitFor(() -> "杭州".equals(app().getSharedPreferences("location_city", 0).getString("city", null)));
		location.findViewById(R.id.locaton_btn).performClick();
		assertEquals("杭州", shadowOf(location).getResultIntent().getStringExtra("city"));
		assertTrue(location.isFinishing());
	}

	@Test
	@Config(shadows = NoCityGeocoder.class)
	public void locatingWhereTheGeocoderFindsNoCityLeavesItUnknown() throws Exception {
		loadSettings();
		start(MainActivity.class, new Intent());
		LocationActivity location = start(LocationActivity.class, new Intent());
		ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		// Covers both geocoder outcomes: at 30.27 an address with no locality, at 0 an empty list.
		// Each leaves the city 未知, toasts failure and removes the location listeners.
		for (double lat : new double[] { 30.27, 0 }) {
			location.findViewById(R.id.right_btn).performClick();
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(lat);
			gps.simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("未知", text(location, R.id.city_textview));
			assertEquals("定位失败！", ShadowToast.getTextOfLatestToast());
			assertTrue(gps.getRequestLocationUpdateListeners().isEmpty());
		}
		// A failed fix stores no city.
		assertFalse(app().getSharedPreferences("location_city", 0).contains("city"));
	}

	@Test
	public void cityPickerReturnsTheTappedCity() throws Exception {
		RegisterActivity register = start(RegisterActivity.class, new Intent());
		// The picked city becomes the text of the register form's location button.
		pick(register, R.id.loaction_btn, CityActivity.class, R.id.city_list, "成都");
		assertEquals("成都", ((TextView) register.findViewById(R.id.loaction_btn)).getText().toString());
	}

	/** The device's geocoder: every fix lies in 杭州市. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			a.setLocality("杭州市");
			return asList(a);
		}
	}

	/** A geocoder that finds a place without a city north of the equator, and nothing on it. */
	@Implements(Geocoder.class)
	public static class NoCityGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// A latitude above 0 gives one address with no locality set; 0 or below gives an empty
			// list.
			return lat > 0 ? asList(new Address(Locale.CHINA)) : new ArrayList<Address>();
		}
	}

	/** The home screen, once it lists photographers. */
	@Override
	protected MainActivity home() throws Exception {
		// Waits until the list holds at least one photographer.
		MainActivity main = super.home();
		waitFor(() -> names(list(main)).size() > 0);
		return main;
	}

	/** A view of the fragment MainActivity shows. */
	private static View view(FragmentActivity a, int id) {
		// Finds MainActivity's content fragment by the tag fragment, then the view with that id
		// inside it.
		return a.getSupportFragmentManager().findFragmentByTag("fragment").getView().findViewById(id);
	}

	private static ListView list(FragmentActivity a) {
		return (ListView) view(a, R.id.base_listView);
	}

	private static List<String> names(ListView list) {
		// These lists are wrapped for header and footer, so the inner adapter is unwrapped and its
		// model list read: nicknames for a PhotographerAdapter, titles for any other adapter,
		// which must then be a ServiceAdapter.
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> r = new ArrayList<String>();
		if (a instanceof PhotographerAdapter)
			for (Photographer p : ((PhotographerAdapter) a).photoGrapherList)
				r.add(p.getNickname());
		else
			for (XItem i : ((ServiceAdapter) a).itemList)
				r.add(i.getTitle());
		return r;
	}

	private static String text(View v) {
		// Joins all text under v: a TextView's own text, each position's view of a ListView built
		// fresh with getView (rows off screen included), otherwise each child in order; label
		// children 全部, 人像 and so on give 全部人像婚纱儿童写真旅拍.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getCount(); i++)
				s.append(text(((ListView) v).getAdapter().getView(i, null, (ListView) v)));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(text(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	private static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	/** Taps the row that shows this text. */
	private static void click(ListView list, String row) {
		// Positions include the header, so the matching index goes straight to performItemClick;
		// matching uses contains, so the first row holding the text wins.
		for (int i = 0; i < list.getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list)).contains(row)) {
				list.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError("no row " + row);
	}

	/** Taps the refresh header and the load-more footer: neither is a row that opens a screen. */
	private static void label(MainActivity main, String label) {
		// Clicks every child of the label row whose text equals label exactly.
		ViewGroup row = (ViewGroup) view(main, R.id.category_scrollV);
		for (int i = 0; i < row.getChildCount(); i++)
			if (text(row.getChildAt(i)).equals(label))
				row.getChildAt(i).performClick();
	}

	/** Opens a picker with its button, taps a row and hands the result back, as Android would. */
	private static void pick(Activity from, int button, Class<? extends Activity> cls, int listId, String row) {
		from.findViewById(button).performClick();
		// The request intent is kept so it can be paired with the picker's result code and data in
		// receiveResult, which reaches the caller's onActivityResult.
		Intent request = shadowOf(from).peekNextStartedActivity();
		Activity picker = next(from, cls);
		click((ListView) picker.findViewById(listId), row);
		shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void pull(ListView list) {
		// A drag at x 10 from y 0 to y 2000, sent as down, move and up.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 2000 }, { MotionEvent.ACTION_UP, 2000 } })
			list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
	}

	private static void scrollToEnd(ListView list) {
		// Selecting the last position scrolls the list to its end; idling runs the main-thread
		// work queued after it.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A certified photographer made through the backend's own commands. */
	private void photographer(String uid) throws Exception {
		// Applies as this user, with extra fields given as raw JSON text starting with a comma,
		// here a location of 北京.
		call(token(as(uid)), "apply_photographer", ",\"location\":\"北京\"");
	}
}
