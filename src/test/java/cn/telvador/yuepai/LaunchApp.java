/*
 * Launches the app the way the platform would and captures its home screen. It resolves the
 * manifest's launcher activity, builds it, and creates the service that activity asked to start.
 * It then waits for the settings to be stored and for the welcome screen to start its next
 * activity, and builds that activity as the home screen. Once the home screen shows its "全部" text,
 * it prints every visible non-empty TextView in tree order. It then draws the decor view into a
 * PNG, using native graphics so the picture has real pixels.
 */
package cn.telvador.yuepai;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: runs the app in its host as Android would, from the manifest's launcher into the home
 * screen, prints the visible texts and saves a screenshot as target/home.png.
 * Run with: mvn -B test -Dtest=LaunchApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends JobTestBase {
	@Test
	public void launch() throws Exception {
		// The launcher is found by action, category and package rather than by class name; if
		// nothing matches, resolveActivity returns null and the next line throws.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(app(), info.activityInfo.name);
		Activity welcome = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		// Robolectric only records the service start the welcome activity made, so the test builds
		// and creates that service itself from the recorded intent's class.
		Intent service = shadowOf(app()).getNextStartedService();
		Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(XgtService.class), service).create();
		waitFor(() -> app().getSharedPreferences("system_settings", 0).contains("settings"));
		waitFor(() -> {
			// Each poll moves the paused main looper's clock on by 100 ms so delayed posts from
			// the welcome screen come due; the idle() inside waitFor runs only what is already
			// due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return shadowOf(welcome).peekNextStartedActivity() != null;
		});
		// getNextStartedActivity consumes the recorded intent, and its component names the class
		// to build, so the home class is read from the intent rather than written in the test.
		Intent main = shadowOf(welcome).getNextStartedActivity();
		Activity home = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
		View decor = home.getWindow().getDecorView();
		waitFor(() -> texts(decor, new StringBuilder()).indexOf("全部") >= 0);
		// A real pause lets background threads post late answers, which the idle() after it then
		// runs before the texts and picture are taken.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Visible texts on " + home.getClass().getSimpleName() + ":\n" + texts(decor, new StringBuilder()));
		// The bitmap takes the decor's laid-out size; a width or height of zero would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File file = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Depth-first walk: a view that is hidden, or has no part on screen (getGlobalVisibleRect
	 * returns false), is skipped together with all its children.
	 */
	private static StringBuilder texts(View view, StringBuilder out) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
