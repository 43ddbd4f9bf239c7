/*
 * Tests the forms: a survey reached from the page's image, the popup survey offered at launch, and
 * a webform node opened as a page. The survey test checks that the form builds each widget kind
 * and refuses to send without its required field. A valid submission creates a webform on the test
 * server, and a second submission from the reopened form updates the same entry using the stored
 * sid. The webform node opens a page whose address carries the device's location.
 */
package com.alnenor.droid.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.alnenor.droid.Host;
import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.feedreader.InappBrowser;
import com.alnenor.droid.rest.BarzService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

	@Test
	public void theSurveyChecksItsRequiredFieldThenCreatesAndUpdatesItsWebform() {
		Host host = new Host();
		Activity page = host.launchPage(0);
		View image = page.findViewById(R.id.display);
		// Explore's Survey region: barz://regform?form_name=Survey
		Host.tap(image, image.getWidth() / 4f, image.getHeight() * 3 / 10f);
		Activity form = host.follow();
		assertEquals(FormActivity.class, form.getClass());
		// the form is read in the background
		assertTrue(Host.until(() -> Host.first(form, RadioGroup.class) != null));
		// Each widget kind the form uses must have at least one instance on the screen.
		for (Class<? extends View> kind : java.util.List.of(RadioGroup.class, CheckBox.class, WheelView.class, DatePicker.class, TimePicker.class)) {
			assertNotNull(kind.getSimpleName(), Host.first(form, kind));
		}
		// Sending with the required name empty shows the required-fields message instead of
		// sending.
		Host.submit(form, "Send", "");
		assertEquals("Please fill in all required fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Host.submit(form, "Send", "Ann");
		// A successful send finishes the form and marks it as submitted in the settings.
		assertTrue(Host.until(form::isFinishing));
		assertTrue(BarzSettings.isFormSubmitted(form, "Survey"));
		// The server keeps submissions by sid; the first submission gets sid "1" and refers to
		// node 800.
		Map<?, ?> created = (Map<?, ?>) Host.server.webforms.get("1");
		assertEquals("800", created.get("nid"));
		assertEquals("Ann", ((Map<?, ?>) created.get("data")).get("name"));

		Activity again = host.open("barz://regform?form_name=Survey");
		Host.submit(again, "Send", "Bob");
		assertTrue(Host.until(again::isFinishing));
		// the stored sid makes it an update of the same submission
		assertEquals(1, Host.server.webforms.size());
		Map<?, ?> updated = (Map<?, ?>) Host.server.webforms.get("1");
		assertEquals("1", updated.get("sid"));
		assertEquals("Bob", ((Map<?, ?>) updated.get("data")).get("name"));
	}

	@Test
	public void theSelectorOffersThePopupForm() {
		Host host = new Host();
		// The plain launch, not launchPage, is what shows the survey offer.
		host.launch();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to fill in a short survey?", shadowOf(offer).getMessage());
		// In this dialog the negative button is the one that opens the form.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(FormActivity.class, host.follow().getClass());
	}

	@Test
	public void aWebformNodeOpensItsPageWithTheDevicesLocation() {
		Host host = new Host();
		host.launchPage(0);
		assertTrue(Host.until(() -> BarzService.BEST_OF_STATUS == BarzService.BarzOperationStatus.DONE));
		// The location has to be set before the node opens, because its page address carries it.
		Host.locate(17.75, -64.70);
		InappBrowser browser = (InappBrowser) host.open("barz://detail?id=800");
		// The coordinates go into the query as doubles, so -64.70 appears as -64.7.
		assertEquals("http://localhost:8089/webform-800.html?lat=17.75&lon=-64.7", browser.getIntent().getStringExtra("com.alnenor.droid.data.EXTRA_URL"));
	}
}
