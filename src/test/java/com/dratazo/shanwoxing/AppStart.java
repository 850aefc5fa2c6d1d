package com.dratazo.shanwoxing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start: the server stand-in on 127.0.0.1, then the manifest's launcher activity under
 * Robolectric with the app's own Application, left to run on its own. The main looper's clock
 * follows real time; every activity the current one starts is created from its intent, as Android
 * would, until nothing new happens for a few seconds. Prints the activity it settled on and writes
 * its screenshot to target/start.png. Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final long QUIET_MS = 8000;

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(0);
		System.setProperty(AppConstants.SERVER_PROPERTY, server.origin());
		System.out.println("[start] server stand-in at " + server.origin());

		Context context = RuntimeEnvironment.getApplication();
		System.out.println("[start] application " + context.getClass().getName());
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> controller = launch(intent);

		long last = System.currentTimeMillis();
		long quietSince = last;
		while (System.currentTimeMillis() - quietSince < QUIET_MS) {
			Thread.sleep(50);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Intent next = shadowOf(controller.get()).getNextStartedActivity();
			if (next == null) {
				continue;
			}
			quietSince = now;
			if (next.getComponent() == null) {
				System.out.println("[start] " + controller.get().getClass().getSimpleName() + " started " + next);
				continue;
			}
			ActivityController<? extends Activity> previous = controller.pause();
			controller = launch(next);
			previous.stop();
			if (previous.get().isFinishing()) {
				previous.destroy();
			}
		}

		Activity activity = controller.get();
		System.out.println("[start] settled on " + activity.getClass().getName());
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File shot = new File("target/start.png");
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] screenshot " + shot.getAbsolutePath());
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		System.out.println("[start] creating " + intent.getComponent().getClassName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}
}
