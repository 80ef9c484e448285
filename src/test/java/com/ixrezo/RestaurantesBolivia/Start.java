/*
 * Starts the login screen under Robolectric and waits until its sign-in button is enabled and
 * shown. It then prints the visible texts and pictures found by a depth-first walk of the window's
 * views, and draws the whole window into a PNG file.
 */
package com.ixrezo.RestaurantesBolivia;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): runs the launcher with the stub web service up, prints what the
 * screen shows and writes a picture of it to target/start.png. Not part of the test suite: run it
 * with mvn test -Dtest=Start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void launcher() throws Exception {
		final New_login_activity activity = Robolectric.buildActivity(New_login_activity.class).setup().get();
		final View sign = activity.findViewById(R.id.buttno_sign);
		// Capturing before the wait ends would print and draw the screen without its loaded
		// picture.
		waitUntil("the login picture has loaded", () -> sign.isEnabled() && sign.isShown());
		View root = activity.getWindow().getDecorView();
		StringBuilder screen = new StringBuilder("\n=== " + activity.getClass().getSimpleName() + " ===\n");
		describe(root, screen);
		System.out.println(screen);
		// createBitmap throws on a zero width or height, so the window must already be laid out
		// here.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/start.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality value; a false return from compress fails
			// the run.
			assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("picture of the screen: " + file.getAbsolutePath());
	}

	/** One line per shown text or picture. */
	private static void describe(View view, StringBuilder screen) {
		// isShown is false when this view or any ancestor is hidden, so returning here skips the
		// whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Buttons are TextViews and land here, marked when disabled; views with empty text print
		// nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			screen.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText())
					.append(view.isEnabled() ? "" : " (disabled)").append('\n');
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			screen.append("picture ").append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
