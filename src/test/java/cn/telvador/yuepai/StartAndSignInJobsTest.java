/*
 * Drives the app's start-up, background service, sign-in, role choice, logout and exit under
 * Robolectric, against a backend reached over local HTTP. answer() swaps in a throwaway HttpServer
 * by setting the "yuepai.server" system property, and firstQqLoginChoosesUserRole sets it back to
 * server.getUrl(). The service's background thread is steered from outside: wake() interrupts
 * every thread running XgtService code to cut its wait between tasks, and clearing isRunning
 * followed by wake() lets the thread leave. Results are read back from the "user_info"
 * preferences, the views, toasts and logs, and the server's get_user reply for a saved token.
 */
package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import cn.telvador.yuepai.activity.FirstLoginActivity;
import cn.telvador.yuepai.activity.LoginActivity;
import cn.telvador.yuepai.activity.MainActivity;
import cn.telvador.yuepai.activity.RegisterActivity;
import cn.telvador.yuepai.activity.WelcomeActivity;
import cn.telvador.yuepai.models.User;

import com.sun.net.httpserver.HttpServer;

/** First start, service tasks, sign-in, role, logout, exit. */
public class StartAndSignInJobsTest extends JobTestBase {

	@Test
	public void firstStartLoadsSettingsRefreshesUserAndOpensHome() throws Exception {
		signIn("seed0");
		// A stale cached user here and no in-memory user on the next line mean the nickname
		// checked below can only come from a fresh get_user reply during start-up.
		prefs().edit().putString("user_info", "{\"nickname\":\"旧\"}").commit();
		((XApplication) app()).setUser(null);
		MainActivity main = next(welcome(), MainActivity.class);
		assertTrue(prefs().getString("user_info", "").contains("林小满"));
		assertEquals("林小满", text(main, R.id.user_nickname_text_view));
	}

	@Test
	public void startWithExpiredLoginClearsItAndStillOpensHome() throws Exception {
		// The server knows no token "expired", so get_user fails with error 104, and start-up must
		// wipe every stored key yet still reach home.
		prefs().edit().putString("access_token", "expired").putString("user_id", "1").commit();
		next(welcome(), MainActivity.class);
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void startWithAnErrorPageOrAnArrayForTheUserStillOpensHome() throws Exception {
		prefs().edit().putString("access_token", "t").putString("user_id", "1").commit();
		// Each reply is a pair of status and body: a non-JSON 502 page, then a JSON array with
		// status 500, then a JSON array with status 200. None of them is a user object.
		for (String[] reply : new String[][] { { "502", "Bad Gateway" }, { "500", "[]" }, { "200", "[]" } }) {
			HttpServer other = answer(Integer.parseInt(reply[0]), reply[1]);
			try {
				WelcomeActivity welcome = start(WelcomeActivity.class, new Intent());
				waitFor(() -> {
					// Advancing the main looper clock by 100 ms on each poll lets the splash's
					// delayed start fire.
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					return shadowOf(welcome).peekNextStartedActivity() != null;
				});
				assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
			} finally {
				// Stopped in finally so the port is freed even when an assertion fails.
				other.stop(0);
			}
		}
	}

	@Test
	public void serviceRunsQueuedTasksInTurn() throws Exception {
		signIn("seed0");
		String token = prefs().getString("access_token", null);
		((XApplication) app()).setUser(new User(new JSONObject()));
		for (int id = 0; id < 4; id++)
			XgtService.allTask.add(new Task(id));
		XgtService service = Robolectric.buildService(XgtService.class).create().get();
		try {
			// The waits follow the order in which the four queued tasks are expected to run:
			// settings, user refresh, device registration, then logout. Logout is seen when
			// get_user with the old token fails with 104. Each wake() skips the 10 s pause before
			// the next task.
			waitFor(() -> app().getSharedPreferences("system_settings", 0).contains("settings"));
			wake();
			waitFor(() -> "林小满".equals(((XApplication) app()).getCurrentUser().getNickname()));
			wake();
			waitFor(() -> logged("Register device success."));
			wake();
			waitFor(() -> serverUser(token).optInt("error_code") == 104);
			assertTrue(XgtService.allTask.isEmpty());
		} finally {
			// The flag is cleared first, then wake() interrupts the pause so the loop sees the
			// flag instead of sleeping out its wait.
			service.isRunning = false;
			wake();
		}
	}

	@Test
	public void destroyedServiceEndsItsThreadAndStartsAgain() throws Exception {
		ServiceController<XgtService> service = Robolectric.buildService(XgtService.class).create();
		try {
			service.destroy();
			// Destroying the service is expected to ask the app to start it again.
			assertEquals(XgtService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
			waitFor(() -> {
				// The thread is woken on every poll until no thread has an XgtService frame left,
				// which shows that the old thread ended.
				wake();
				return Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
						.noneMatch(e -> e.getClassName().equals(XgtService.class.getName()));
			});
		} finally {
			service.get().isRunning = false;
			wake();
		}
	}

	@Test
	public void signInFromMenuShowsNicknameAndScore() throws Exception {
		MainActivity main = home();
		// The intent is kept because the login result has to be handed back to main by hand at the
		// receiveResult step.
		Intent asked = clickMenu(main, "我的");
		LoginActivity login = next(main, LoginActivity.class);
		// Sets the uid the Weibo login uses to the first seeded user, so the nickname and score
		// shown afterwards are that user's.
		app().getSharedPreferences("weibo_stub", 0).edit().putString("uid", "seed0").commit();
		login.findViewById(R.id.login_weibo_btn).performClick();
		waitFor(login::isFinishing);
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(asked, shadowOf(login).getResultCode(), null);
		assertEquals("林小满", text(main, R.id.user_nickname_text_view));
		assertEquals("积分：0", text(main, R.id.user_credit_text_view));
		assertEquals("我的", text(main, R.id.title_text_view));
	}

	@Test
	public void firstQqLoginChoosesUserRole() throws Exception {
		MainActivity main = home();
		clickMenu(main, "我的");
		LoginActivity login = next(main, LoginActivity.class);
		// No uid is set for QQ, so the server makes a new user named "QQ用户" plus the last four
		// characters of the uid. That user has first_login true, so the role screen opens.
		login.findViewById(R.id.login_qq_btn).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		FirstLoginActivity first = next(login, FirstLoginActivity.class);
		assertTrue(text(first, R.id.nickname_textView).startsWith("QQ用户"));
		HttpServer other = answer(502, "Bad Gateway");
		try {
			first.findViewById(R.id.user_btn).performClick();
			waitForToast("好像出了点小问题，请重试...");
			// After a failed request the progress dialog must be closed, not left showing over the
			// role screen.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			other.stop(0);
		}
		System.setProperty("yuepai.server", server.getUrl());
		first.findViewById(R.id.user_btn).performClick();
		waitFor(first::isFinishing);
		JSONObject user = serverUser(prefs().getString("access_token", null));
		assertEquals("User", user.getString("user_type"));
		assertFalse(user.getBoolean("first_login"));
	}

	@Test
	public void photographerRoleNeedsTermsTickedThenOpensRegister() throws Exception {
		// signIn(null) is expected to give a fresh user whose first login leads to the role
		// screen.
		FirstLoginActivity first = next(signIn(null), FirstLoginActivity.class);
		first.findViewById(R.id.photographer_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您必须同意约拍服务条款！", ShadowToast.getTextOfLatestToast());
		// first_login is still true, which shows the unticked tap never reached set_user_role.
		assertTrue(serverUser(prefs().getString("access_token", null)).getBoolean("first_login"));
		((CheckBox) first.findViewById(R.id.checkbox_agree)).setChecked(true);
		first.findViewById(R.id.photographer_btn).performClick();
		waitFor(first::isFinishing);
		assertEquals("Photographer", serverUser(prefs().getString("access_token", null)).getString("user_type"));
		next(first, RegisterActivity.class);
	}

	@Test
	public void logoutFromMenuEndsTheSessionOnTheServer() throws Exception {
		signIn("seed0");
		// The token is read before logout, because logout clears every preference.
		String token = prefs().getString("access_token", null);
		MainActivity main = home();
		clickMenu(main, "退出登录");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// logout_user drops the token on the server, so get_user with it then fails with 104.
		waitFor(() -> serverUser(token).optInt("error_code") == 104);
		assertTrue(prefs().getAll().isEmpty());
		assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("未登录", text(main, R.id.user_nickname_text_view));
		// null means the logout item is gone from the menu.
		assertNull(menuItem(main, "退出登录"));
	}

	@Test
	public void backTwiceExitsTheApp() throws Exception {
		MainActivity main = home();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press only warns, and the activity stays open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so only checkExit acts. It turns System.exit into an
		// exception, which stops the test JVM from ending.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("exitApp did not reach System.exit");
		} catch (SecurityException e) {
			// The app is expected to exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
			Field ready = XgtService.class.getDeclaredField("isReadyToExit"); // no later back press in this JVM may exit
			ready.setAccessible(true);
			// A static field, so the target object is null.
			ready.setBoolean(null, false);
		}
		// Exiting also stops the service.
		assertEquals(XgtService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	/** Points the app at a server that answers every request with this status and body. */
	private static HttpServer answer(int status, String body) throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", x -> {
			// length() counts characters, which equals the byte count only for the ASCII bodies
			// passed here.
			x.sendResponseHeaders(status, body.length());
			x.getResponseBody().write(body.getBytes());
			x.close();
		});
		other.start();
		System.setProperty("yuepai.server", "http://127.0.0.1:" + other.getAddress().getPort() + "/");
		return other;
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE.
		return app().getSharedPreferences("user_info", 0);
	}

	/** Launches the manifest's launcher, runs the service it asks for and the splash until it asks for the next screen. */
	private static WelcomeActivity welcome() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// The component comes from resolving the launcher category in the manifest, so the intent
		// matches a real launch.
		launcher.setComponent(app().getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
		WelcomeActivity welcome = start(WelcomeActivity.class, launcher);
		// The service is built from the intent the splash asked for, so it gets the same extras.
		XgtService service = Robolectric.buildService(XgtService.class, shadowOf(app()).getNextStartedService()).create().get();
		waitFor(() -> app().getSharedPreferences("system_settings", 0).contains("settings"));
		// Cleared once settings are saved, so the thread stops after its current task and does not
		// run others while the test goes on.
		service.isRunning = false;
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(welcome).peekNextStartedActivity() != null;
		});
		return welcome;
	}

	private static ViewGroup menuItem(MainActivity main, String title) {
		ViewGroup menu = (ViewGroup) main.getResideMenu().findViewById(R.id.layout_menu);
		for (int i = 0; i < menu.getChildCount(); i++)
			if (text(menu.getChildAt(i), R.id.tv_title).equals(title))
				return (ViewGroup) menu.getChildAt(i);
		// Returns null when no item has that title, which the logout test relies on.
		return null;
	}

	/** Opens the side menu and taps an item; returns what it asked to start, if anything. */
	private static Intent clickMenu(MainActivity main, String title) {
		main.findViewById(R.id.left_bar_menu).performClick();
		// 300 ms of main looper time lets the menu finish opening before an item is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		menuItem(main, title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the intent queued, so next() can still take it afterwards.
		return shadowOf(main).peekNextStartedActivity();
	}

	private JSONObject serverUser(String token) throws Exception {
		return call(token, "get_user", "");
	}

	private static boolean logged(String msg) {
		// Needs an exact match on the whole message.
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(msg));
	}

	/** Ends the service thread's 10 s wait between tasks, as if the time had passed. */
	private static void wake() {
		// Every thread with an XgtService frame anywhere on its stack is interrupted, so more than
		// one may be.
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(XgtService.class.getName()))
					t.interrupt();
	}
}
