package com.alnenor.droid.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RadioGroup;

import com.alnenor.droid.Host;
import com.alnenor.droid.TourGuideRunner;
import com.alnenor.droid.data.BarzSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import standin.ContentServer;

import java.util.Map;

/** The tour-guide data path: a form goes to the tour-guide server's registrations. */
@RunWith(TourGuideRunner.class)
@Config(application = TourGuideRunner.App.class)
public class SubmitAndSaveFormTest {

	/** The survey form, opened from the start and shown. */
	static Activity survey(Host host) {
		host.launchPage(0);
		Activity form = host.open("barz://regform?form_name=Survey");
		// The form's fields are built after it opens; a RadioGroup shows it is ready.
		assertTrue(Host.until(() -> Host.first(form, RadioGroup.class) != null));
		return form;
	}

	@Test
	public void theSurveyIsPostedToTheRegistrations() {
		Activity form = survey(new Host());
		Host.submit(form, "Send", "Ann");
		assertTrue(Host.until(form::isFinishing));
		assertTrue(BarzSettings.isFormSubmitted(form, "Survey"));
		assertTrue(Host.until(() -> !Host.server.registrations.isEmpty()));
		Map<String, String> posted = Host.server.registrations.get(0);
		assertEquals("Survey", posted.get("name"));
		// Each registration carries the app's token under tok.
		assertEquals("stcroix-app-token", posted.get("tok"));
		assertTrue(posted.get("json_chunk").contains("\"Ann\""));
	}

	@Test
	public void aSurveyThatDoesNotReachTheServerIsNotMarkedSent() {
		Activity form = survey(new Host());
		// The server stops after the form is shown, so only the send fails.
		ContentServer.stop();
		Host.submit(form, "Send", "Ann");
		assertTrue(Host.until(() -> "The form could not be submitted. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(form.isFinishing());
		assertFalse(BarzSettings.isFormSubmitted(form, "Survey"));
	}
}
