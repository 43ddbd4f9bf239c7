/*
 * Launches the app through Host, then walks the host's stack of activity controllers in order. It
 * draws each one's decor view into a bitmap and saves it as a numbered PNG under target/screens.
 * After the pictures it prints the message of each alert dialog still showing and the class of the
 * top activity.
 */
package com.alnenor.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its launcher does (README: "Run"), prints each screen it shows and saves a
 * picture of each under target/screens/. Left out of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch();
		File dir = new File("target/screens");
		dir.mkdirs();
		int n = 0;
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : host.stack) {
			View root = c.get().getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; the class's native graphics mode is
			// what makes draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// ++n numbers the files from 1 in stack order, so the bottom activity's file name
			// starts with 1-.
			File file = new File(dir, (++n) + "-" + c.get().getClass().getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + file);
		}
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// The shadow's list also keeps dialogs already dismissed, hence the isShowing check;
			// only alert dialogs give a message through their shadow.
			if (d.isShowing() && d instanceof AlertDialog) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) d).getMessage());
			}
		}
		System.out.println("Now showing: " + host.top().getClass().getName());
	}
}
