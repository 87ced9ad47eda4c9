package com.fenlarex.android.androidpaper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): `mvn -q test -Dtest=AppStart`.
 * Runs the stub server on a free local port with the setting pointed at it, creates and binds both
 * services, starts the launcher screen under Robolectric, prints what it shows and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ScreenTestBase {

	@Test
	public void start() throws Exception {
		bindServices();
		final Activity screen = Robolectric.buildActivity(TitlesListActivity.class).setup().get();
		await(() -> texts(screen).size() > 2);
		System.out.println("cortado.server=" + System.getProperty("cortado.server"));
		System.out.println(screen.getClass().getSimpleName() + " shows: " + texts(screen));
		final View root = screen.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}
}
