package com.alnenor.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alnenor.droid.data.BarzSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

	@Test
	public void aRegistrationIdIsStoredAndSentToTheServer() {
		Host host = new Host();
		Context app = RuntimeEnvironment.getApplication();
		new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-from-intent"));
		// The upload runs on the app's own threads, so until keeps the main looper running and
		// polls for up to 20 s.
		assertTrue(Host.until(() -> Host.server.pushTokens.contains("reg-from-intent")));
		assertTrue(Host.until(() -> "reg-from-intent".equals(BarzSettings.INSTANCE.getGcmRegId())));
	}

	@Test
	public void aMessageIsNotifiedAndItsTapShowsItOnceOnThePage() {
		Host host = new Host();
		Context app = RuntimeEnvironment.getApplication();
		new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Harbour festival tonight"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(GcmBroadcastReceiver.NOTIFICATION_ID);
		assertEquals("Harbour festival tonight", shadowOf(notification).getBigText().toString());

		// The tap is played by starting the intent saved in the notification's PendingIntent, and
		// 2100 ms passes the splash's 2 s delay, as in launch.
		host.start(shadowOf(notification.contentIntent).getSavedIntent());
		Host.idle(2100);
		host.follow();
		// Picks item 1 of the page selector, then waits 2500 ms past the page's intro, as
		// launchPage does.
		shadowOf(((com.alnenor.droid.activity.Pages) host.top()).getListView()).performItemClick(1);
		host.follow();
		Host.idle(2500);
		AlertDialog shown = null;
		// Other dialogs may show too, so the alert is found by its message.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && "Harbour festival tonight".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				shown = (AlertDialog) d;
			}
		}
		assertTrue(shown != null);
		// once: the page opened again has nothing to say
		ShadowDialog.reset();
		host.open("barz://page/Home");
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(!(d instanceof AlertDialog) || !"Harbour festival tonight".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
		}
	}
}
