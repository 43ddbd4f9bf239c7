/*
 * Drives the postcard flow end to end under native graphics, so real pixels can be read back. Page
 * 1's postcard entry opens a screen with a stock image, and clicking that image opens the postcard
 * editor. The test adds the stamp and the effect, then shares through the third item of the
 * dialog. It then unwraps the chooser intent to find the saved file and checks its folder and
 * name. Finally it samples pixels, scaled from the 800x500 layout to the decoded size.
 */
package com.alnenor.droid.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.ContentServer;

/** A postcard composed from a stock image, saved as a picture and handed to the email intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostcardScreenTest {

	@Test
	public void composedPostcardIsSavedWithItsPartsAndEmailed() {
		Host host = new Host();
		// no best-of download: its thumbnail threads would decode beside the postcard's own
		ContentServer.stop();
		host.launchPage(1).findViewById(R.id.postcard).performClick();
		Activity main = host.follow();
		ImageView stock = main.findViewById(R.id.imageView1);
		// Host.until's result is asserted, so a condition that never comes true fails the test
		// instead of hanging it.
		assertTrue(Host.until(() -> stock.getTag() != null));
		stock.performClick();
		Activity postcard = host.follow();
		Host.idle(200);
		ImageView background = postcard.findViewById(R.id.image);
		assertTrue(Host.until(() -> background.getDrawable() != null));
		postcard.findViewById(R.id.button_stamp).performClick();
		postcard.findViewById(R.id.button_effect).performClick();
		postcard.findViewById(R.id.button_share).performClick();
		// Index 2 is the third dialog item, the share option that the assertions below expect to
		// start a chooser.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertTrue(Host.until(() -> shadowOf(postcard).peekNextStartedActivity() != null));
		Intent chooser = shadowOf(postcard).getNextStartedActivity();
		// The chooser wraps the real intent in EXTRA_INTENT, and the picture's Uri sits in that
		// inner intent's EXTRA_STREAM.
		Uri sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(sent.getPath());
		assertEquals(new File(DataUtils.getPCFPFolder()), file.getParentFile());
		assertTrue(file.getName().contains("GREYSCALE"));
		Bitmap card = BitmapFactory.decodeFile(file.getPath());
		int w = card.getWidth(), h = card.getHeight();
		// texture 800x500: photo at 30..430 x 30..470, stamp at 640..770 x 30..150, text below it
		assertEquals(0xF5E6C8, card.getPixel(w * 10 / 800, h * 10 / 500) & 0xFFFFFF);
		int photo = card.getPixel(w * 230 / 800, h * 250 / 500);
		// Equal red, green and blue in the middle of the photo is the asserted sign of the
		// greyscale effect.
		assertTrue(Color.red(photo) == Color.green(photo) && Color.green(photo) == Color.blue(photo));
		assertEquals(0x2E7D32, card.getPixel(w * 760 / 800, h * 90 / 500) & 0xFFFFFF);
		boolean text = false;
		// Scans one row right of the photo, x from 460 to 769 in layout units at y 200, and looks
		// for any pixel whose red is below 0x80, taken as dark text.
		for (int x = w * 460 / 800; x < w * 770 / 800; x++) {
			text |= Color.red(card.getPixel(x, h * 200 / 500)) < 0x80;
		}
		assertTrue(text);
	}
}
