/*
 * Reaches the More screen by tapping the home page image, then checks where each of its buttons
 * leads. The about, terms and contest-rules pages load bundled asset files into a WebView. Privacy
 * opens the in-app browser with its HTML in an extra. The info, feedback and share buttons hand
 * intents to other apps. opens and page are the helpers that click a button and read the URL it
 * loaded.
 */
package com.alnenor.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.feedreader.InappBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/** Taps the button and returns the screen it opens, which then closes again. */
	static Activity opens(Host host, More more, int button) {
		more.findViewById(button).performClick();
		Activity shown = host.follow();
		host.back();
		return shown;
	}

	static String page(Activity about) {
		// Host.first picks a WebView among the screen's views; its shadow reports the last URL
		// loaded into it.
		return shadowOf(Host.first(about, WebView.class)).getLastLoadedUrl();
	}

	@Test
	public void informationOpensItsPagesTheInfoLinksFeedbackAndSharing() {
		Host host = new Host();
		Page home = (Page) host.launchPage(1);
		View image = home.findViewById(R.id.display);
		// the right of the fifth row: barz://information
		Host.tap(image, image.getWidth() * 3 / 4f, image.getHeight() * 9 / 10f);
		More more = (More) host.follow();

		assertEquals("file:///android_asset/about.html", page(opens(host, more, R.id.more_about)));
		assertEquals("file:///android_asset/terms.html", page(opens(host, more, R.id.more_terms_and_conditions)));
		assertEquals("file:///android_asset/contestrules.html", page(opens(host, more, R.id.more_contest_rules)));
		Activity privacy = opens(host, more, R.id.more_pp);
		assertEquals(InappBrowser.class, privacy.getClass());
		assertTrue(privacy.getIntent().getStringExtra("EXTRA_HTML@com.alnenor.droid.data").contains("Privacy policy"));
		// an info_view button opens its page in the device's browser
		more.findViewById("Visitor Information".hashCode()).performClick();
		// Each getNextStartedActivity call takes the next started intent off the queue, so the
		// three checks below see their intents in order.
		assertEquals("http://localhost:8089/info/visitors.html", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		more.findViewById(R.id.more_email_feedback).performClick();
		Intent feedback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("feedback@example.com", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		more.findViewById(R.id.share_app).performClick();
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("St. Croix Guide"));
	}
}
