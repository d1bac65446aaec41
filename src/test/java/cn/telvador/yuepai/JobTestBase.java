package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import cn.telvador.yuepai.activity.LoginActivity;
import cn.telvador.yuepai.activity.MainActivity;
import cn.telvador.yuepai.server.BackendServer;

/**
 * Runs the app's screens against the backend stand-in, started in-process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so getUrl is read only after start.
		server = new BackendServer().start(0);
		// Set before any screen or service is built, so every request of the app goes to this
		// server.
		System.setProperty("yuepai.server", server.getUrl());
		System.setProperty("yuepai.third", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		XgtService.allTask.clear(); // the queue is static: no task of this test is left for the next
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** loopj answers on the main looper from its own threads: runs the looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of at least 20 ms each give the condition about 10 s before the test fails.
		for (int i = 0; i < 500; i++) {
			// Idling runs the answers already posted to the main looper before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Fetches the settings as the app does at its start: XgtService runs Task 0. */
	protected static void loadSettings() throws Exception {
		// Queued before the service is created, so Task 0 is waiting when the service starts.
		XgtService.allTask.add(new Task(0));
		final XgtService service = Robolectric.buildService(XgtService.class).create().get();
		try {
			waitFor(() -> app().getSharedPreferences("system_settings", 0).contains("settings"));
		} finally {
			// Cleared in finally, so the service stops taking tasks even when the wait fails.
			service.isRunning = false;
		}
	}

	/**
	 * Signs in through LoginActivity's Weibo button; uid (e.g. "seed0", a photographer the stand-in
	 * seeds) picks the identity the Weibo stand-in keeps for this install, null a new one.
	 */
	protected static LoginActivity signIn(String uid) throws Exception {
		// commit, not apply: the uid must be stored before the button is pressed. With null,
		// whatever uid is stored stays.
		if (uid != null)
			app().getSharedPreferences("weibo_stub", 0).edit().putString("uid", uid).commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_weibo_btn).performClick();
		// Sign-in counts as done once a token is stored.
		waitFor(() -> app().getSharedPreferences("user_info", 0).contains("access_token"));
		return login;
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that from asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Consumes the intent; if nothing was started it is null and the test fails here.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** The settings loaded as at the app's start, then the home screen. */
	protected MainActivity home() throws Exception {
		loadSettings();
		return start(MainActivity.class, new Intent());
	}

	protected static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Sets the date in the date picker that is showing and presses its OK button. */
	protected static void pickDate(int y, int m, int d) {
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month counts from 0, as in DatePicker: pickDate(2030, 5, 1) is 1 June 2030.
		dlg.updateDate(y, m, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the date listener's work before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps and long-presses the list's refresh header and load-more footer: no row is there, so nothing opens. */
	protected static void tapHeaderAndFooter(ListView list) {
		// Taken before the taps: a dialog they open would become a different latest dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		Activity a = (Activity) list.getContext();
		while (shadowOf(a).getNextStartedActivity() != null)
			; // what was started before is not the list's
		// Position 0 is the header and count - 1 the footer; with no data rows these are 0 and 1.
		for (int p : new int[] { 0, list.getCount() - 1 }) {
			list.performItemClick(null, p, 0);
			// getChildAt counts only the rows on screen, so the position is offset by the first
			// visible one.
			View row = list.getChildAt(p - list.getFirstVisiblePosition());
			if (row != null) // a row out of sight takes no long press
				list.showContextMenuForChild(row);
		}
		// peek, so a wrongly started activity is reported and not consumed.
		assertNull(shadowOf(a).peekNextStartedActivity());
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** The first TextView below v (v included) whose text is text, or null. */
	protected static View byText(View v, String text) {
		// Depth first, children in order; the text is compared as a plain string.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = byText(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	// the backend, called directly

	/** Runs cmd on the backend with the token; fields are more JSON members, each after a comma. */
	protected JSONObject call(String token, String cmd, String fields) throws Exception {
		// Nothing is escaped, so no argument may hold a quote or backslash. call(t, "list_works",
		// ",\"photographer_id\":\"7\"") sends
		// {"cmd":"list_works","access_token":"t","photographer_id":"7"}; "" adds nothing.
		return new JSONObject(server.handle("{\"cmd\":\"" + cmd + "\",\"access_token\":\"" + token + "\"" + fields + "}"));
	}

	/** Signs the Weibo user uid in on the backend itself; returns its answer (user and token). */
	protected JSONObject as(String uid) throws Exception {
		// The token is empty because this is the sign-in itself.
		return call("", "login_with_sso", ",\"oauth\":{\"type\":\"sina\",\"uid\":\"" + uid + "\"}");
	}

	protected static String token(JSONObject login) throws Exception {
		return login.getJSONObject("token").getString("access_token");
	}

	/** The signed-in user's token; without one the app sends "anonymous". */
	protected static String token() {
		return app().getSharedPreferences("user_info", 0).getString("access_token", "anonymous");
	}
}
