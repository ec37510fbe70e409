/*
 * Launches the app as the launcher would: it resolves this package's ACTION_MAIN and
 * CATEGORY_LAUNCHER activity from the manifest and builds it in Robolectric. It then draws the
 * whole window into a PNG file and prints the file's absolute path. NATIVE graphics mode makes the
 * drawing produce real pixels rather than empty bitmaps.
 */
package com.taldera.antivirus.security.android2016;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

// Starts the app in its host, Robolectric, as the launcher would, and draws
// the screen it opens into target/main-screen.png: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launch, 0).activityInfo;
		// setClassName makes the intent explicit, as the launcher's own is. setup then runs
		// create, start and resume before the window is drawn.
		View screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
				launch.setClassName(info.packageName, info.name)).setup().get().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect; compress returns false when
			// encoding fails, which fails the test.
			assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Main screen: " + file.getAbsolutePath());
	}
}
