/*
 * Tests of registration, login and logout through the BestOfRegLogin form, which opens from the
 * start page's login button or from the settings' best_of_button, with requests answered by
 * ContentServer as Host.server. A form action is driven by two Host.submit calls: one with a mode
 * button's label and blank values, then one with the action's label and its field values. Each
 * test checks the app's side through BestOfUtils, BestOfLogin.BestOfSession and BestOfDB and, for
 * logout, the server's list of sessions.
 */
package com.alnenor.droid.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.rest.BestOfLogin;
import com.alnenor.droid.rest.BestOfNetUtils;
import com.alnenor.droid.rest.GetBestOfData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Register, log in and log out through BestOfRegLogin against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BestOfRegLoginTest {

	/**
	 * A visible login button shows that nobody is logged in at launch; follow returns the form the
	 * button opens.
	 */
	private static Activity formFromPage(Host host) {
		Activity page = host.launchPage(1);
		Button login = page.findViewById(R.id.login_button);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		return host.follow();
	}

	@Test
	public void newAccountRegistersFromThePageAndIsLoggedIn() {
		Host host = new Host();
		Activity form = formFromPage(host);
		Host.submit(form, "New here? Register", "", "");
		Host.submit(form, "Register", "new@example.org", "pw1", "pw1");
		// The registration goes on only after the dialog that Register opens is accepted.
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		assertTrue(Host.until(form::isFinishing));
		assertEquals("Registration successful.", ShadowToast.getTextOfLatestToast());
		assertTrue(BestOfUtils.isLoggedIn());
		assertTrue(BestOfLogin.BestOfSession.INSTANCE.isUserInSession());
		// The account is also stored in the local database, with its email.
		assertEquals("new@example.org", BestOfDB.INSTANCE.getUser(BestOfUtils.getCurrentUser()).email);
	}

	@Test
	public void refusalsShowTheFormsCheckOrTheServersMessage() {
		Host host = new Host();
		Activity form = formFromPage(host);
		// A blank password is refused by the form itself and shown in an alert dialog.
		Host.submit(form, "Log in", "someone@example.org", "");
		assertEquals("Please fill in all required fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A wrong password reaches the server, whose answer comes back as a toast.
		Host.submit(form, "Log in", "someone@example.org", "nopass");
		// the server's body with its brackets taken off
		assertTrue(Host.until(() -> "\"Wrong username or password.\"".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(BestOfUtils.isLoggedIn());

		// The account is made directly, not through the form, so the form's registration of the
		// same email meets an existing account.
		assertNotNull(GetBestOfData.registerUserAndLogin("taken@example.org", "pw"));
		Host.submit(form, "New here? Register", "", "");
		Host.submit(form, "Register", "taken@example.org", "pw2", "pw2");
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		assertTrue(Host.until(() -> "\"The e-mail address taken@example.org is already taken.\""
				.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(BestOfUtils.isLoggedIn());
	}

	@Test
	public void settingsLogsInFetchingTheUsersVotesAndLogsOut() throws Exception {
		Host host = new Host();
		Activity page = host.launchPage(1);
		// an account with a vote on the server, made on another device
		GetBestOfData.registerUserAndLogin("voter@example.org", "pw");
		int uid = BestOfLogin.loginUser("voter@example.org", "pw").uid;
		BestOfNetUtils.postUserVote(true, 300, 200, uid, BestOfLogin.BestOfSession.INSTANCE.getCachedSessionCookie());
		BestOfLogin.BestOfSession.INSTANCE.clear();
		shadowOf(page).clickMenuItem(R.id.menu_item_common_settings);
		PreferenceActivity settings = (PreferenceActivity) host.follow();
		Preference button = settings.findPreference("best_of_button");
		assertEquals("Register or log in", button.getTitle().toString());
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		Activity form = host.follow();
		// Three blank values, one for each of the register mode's fields (email, password and its
		// repeat).
		Host.submit(form, "I have an account: log in", "", "", "");
		Host.submit(form, "Log in", "voter@example.org", "pw");
		assertTrue(Host.until(form::isFinishing));
		assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
		// the email is remembered, the password is not
		assertEquals("voter@example.org", BestOfUtils.getLastUser());
		// No preference value equals the password.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(form).getAll().containsValue("pw"));
		// Logging in fetches the account's votes: the server's vote on node 300 in category 200
		// becomes a localstatus row with voting status 1.
		assertEquals(1, DatabaseUtils.longForQuery(BestOfDB.INSTANCE.getDatabase(),
				"SELECT COUNT(*) FROM localstatus WHERE nid = 300 AND category_id = 200 AND local_voting_status = 1", null));

		// Logging out ends one session on the server, so its count drops by one.
		int sessions = Host.server.sessions.size();
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		assertTrue(Host.until(() -> !BestOfUtils.isLoggedIn()));
		assertEquals(sessions - 1, Host.server.sessions.size());
		assertFalse(BestOfLogin.BestOfSession.INSTANCE.isUserInSession());
		assertEquals("Register or log in", button.getTitle().toString());
	}
}
