package com.alnenor.droid.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.activity.More;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	static More more(Host host) {
		host.launchPage(1);
		return (More) host.open("barz://information");
	}

	@Test
	public void twitterSignInAndFollowEndInTheSignInFailureWithoutTwittersServer() {
		Host host = new Host();
		More more = more(host);
		for (int button : new int[] {R.id.more_twitter_login_logout, R.id.more_follow_us_on_twitter}) {
			// Clears earlier dialogs so the latest dialog comes from this click.
			ShadowAlertDialog.reset();
			more.findViewById(button).performClick();
			// "Connecting to Twitter…", then the failure
			assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Twitter sign-in failed.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
			assertTrue(!Social.isTwitterLoggedIn(more));
		}
	}

	@Test
	public void facebookSignInEndsInTheCancelledLoginTheSignInServiceAlwaysGives() {
		Host host = new Host();
		More more = more(host);
		more.findViewById(R.id.more_facebook_login_logout).performClick();
		assertTrue(!Social.INSTANCE.isFacebookLoggedIn());
		// No screen is started, so following still gives More.
		assertEquals(more, host.follow());
	}
}
