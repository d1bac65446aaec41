package cn.telvador.yuepai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import cn.telvador.yuepai.activity.LoginActivity;
import cn.telvador.yuepai.server.BackendServer;

/**
 * Runs the app's screens against the backend stand-in, started in-process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer().start(0);
		System.setProperty("yuepai.server", server.getUrl());
		System.setProperty("yuepai.third", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** loopj answers on the main looper from its own threads: runs the looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Fetches the settings as the app does at its start: XgtService runs Task 0. */
	protected static void loadSettings() throws Exception {
		XgtService.allTask.add(new Task(0));
		final XgtService service = Robolectric.buildService(XgtService.class).create().get();
		waitFor(() -> app().getSharedPreferences("system_settings", 0).contains("settings"));
		service.isRunning = false;
	}

	/**
	 * Signs in through LoginActivity's Weibo button; uid (e.g. "seed0", a photographer the stand-in
	 * seeds) picks the identity the Weibo stand-in keeps for this install, null a new one.
	 */
	protected static LoginActivity signIn(String uid) throws Exception {
		if (uid != null)
			app().getSharedPreferences("weibo_stub", 0).edit().putString("uid", uid).commit();
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_weibo_btn).performClick();
		waitFor(() -> app().getSharedPreferences("user_info", 0).contains("access_token"));
		return login;
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that from asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}
}
