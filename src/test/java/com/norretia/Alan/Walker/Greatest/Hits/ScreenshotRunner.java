/*
 * Writes one PNG per player screen after letting the screen start its services; the images are for
 * looking at and nothing is asserted. It reuses PlayerScreenTest's list of screens and its service
 * loop, so each screen opens the same way it does in the tests.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts each player screen in Robolectric, plays the host for the services it starts, and
 * writes a PNG of its first screen to target/screenshots. Not a test: run it with
 * `mvn -B test -Dtest=ScreenshotRunner`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotRunner
{
	@Test
	public void writeScreenshots() throws Exception
	{
		File folder = new File("target/screenshots");
		folder.mkdirs();
		// Takes the screen class from the first column of each parameter row.
		for (Class<? extends Activity> screen : PlayerScreenTest.screens().stream()
				.map(row -> (Class<? extends Activity>)row[0]).toArray(Class[]::new))
		{
			Activity activity = Robolectric.setupActivity(screen);
			PlayerScreenTest.runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			View view = activity.getWindow().getDecorView();
			// The decor view covers the whole window and was laid out by setupActivity, so its
			// size is the window's; the class's NATIVE graphics mode lets draw put real pixels
			// into the bitmap.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File(folder, screen.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file))
			{
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}
	}
}
