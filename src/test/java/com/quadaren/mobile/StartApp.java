/*
 * Builds the launch activity from the package's launch intent, so the class under test is whatever
 * the manifest names as the launcher. It then waits until either the phone activation screen or
 * the try-again screen appears. The texts come from a depth-first walk of the window's visible
 * views. The PNG is drawn from the decor view, which NATIVE graphics mode renders with real
 * pixels.
 */
package com.quadaren.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start command (not part of the test run): the stand-ins on localhost, the app's
 * settings pointed at them, HomeActivity launched as the launcher would; prints the first screen's
 * texts and saves its screenshot to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		final Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		waitUntil("the first screen", new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends on either screen, whether the first screen is phone entry or a
				// retry after an error.
				return home.findViewById(R.id.activation_phone_number) != null
						|| home.findViewById(R.id.try_again) != null;
			}
		});
		View root = home.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The drawing uses the decor view's laid-out size, so the image covers the whole window.
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/start-screen.png");
	}

	private static void printTexts(View v) {
		// An invisible view hides its whole subtree, so the walk stops there.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// A hint is printed only when one is set, in parentheses after the text.
			System.out.println("[" + t.getText() + "]" + (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
