/*
 * Follows the launch chain. It builds the launcher activity from the package's launch intent, and
 * for as long as the activity on top starts another one, it builds that one from the started
 * intent. The last activity's decor view is drawn into an ARGB_8888 bitmap and written out as a
 * PNG at quality 100.
 */
package org.dallarex.signaltracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test; surefire's patterns leave it out): launches the app as the phone
 * does, runs each activity that it starts in turn, and writes the screen on top to
 * target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity top = null;
		// The chain ends when an activity starts nothing further, because getNextStartedActivity
		// then gives null.
		while (intent != null) {
			System.out.println("Starting " + intent.getComponent().getClassName());
			// setup takes the activity through create, start and resume and makes it visible, so
			// its views are laid out before the next step.
			top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup().get();
			intent = shadowOf(top).getNextStartedActivity();
		}
		View screen = top.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the native graphics mode set on the
		// class lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}
