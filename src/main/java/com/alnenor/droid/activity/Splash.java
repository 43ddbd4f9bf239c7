/*
 * Shows a splash screen and, unless the launching intent carries the kill flag, does the app's
 * start-up work. It makes sure a push registration id exists, registering in the background when
 * none is stored. It schedules a daily repeating alarm for the refresh service and posts a delayed
 * task that opens either the page selector or the configured main page. A kill-flag intent, at
 * launch or arriving later, instead stops triggering, clears shared state and dialogs, and
 * finishes. The lifecycle callbacks pair analytics session start and end calls with app activate
 * and deactivate calls.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.alnenor.droid.R;
import com.alnenor.droid.RefreshAlarm;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.service.ServerUtilities;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.L;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Splash extends Activity {

    // Splash screen timer
    private final int SPLASH_SCREEN_DURATION = 2000;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * gcm.register blocks on the network, so registration runs in doInBackground. The id is
     * reported to the server first and stored in BarzSettings only after that call returns. If an
     * IOException is thrown, the stack trace is printed and nothing is stored.
     */
    private void registerBackground() {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        final String senderId = getString(R.string.push_sender_id);
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    L.p("Registering with: " + senderId);
                    String regId = gcm.register(senderId);
                    L.p("Got reg id: " + regId);
                    ServerUtilities.register(Splash.this, regId);
                    BarzSettings.INSTANCE.setRegistrationId(regId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }
    /**
     * Handles push registration and registration data stored on server (to send push to device).
     */
    private void handleGCM() {
        final String pusherId = getString(R.string.push_sender_id);
        // An empty sender id skips push entirely; with a sender id, registration starts only when
        // no stored id is found.
        if (!DataUtils.isEmpty(pusherId)) {
            final String regId = BarzSettings.INSTANCE.getGcmRegId();
            if (DataUtils.isEmpty(regId)) {
                registerBackground();
            } else {
                L.p("I have GCM ID. " + regId);
            }
        } else {
            L.p("Push SENDER id empty. Not registernig for push services.");
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A kill-flag intent short-circuits start-up: no layout, no alarm, no navigation and no
        // analytics session.
        if (!handledNewIntent(getIntent())) {
            handleGCM();
            
            setContentView(R.layout.activity_splash);
            
            setupDataRefreshAlarm();
            
            // Start main app
            startMain();
            
            Flurry.INSTANCE.startSession(this);
            Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_application_became_active);
        }
    }

    private void setupDataRefreshAlarm() {
        Intent refreshAlarmIntent = new Intent(this, RefreshAlarm.class);
        // Request code 0 with no flags returns a matching existing PendingIntent when there is
        // one, so setRepeating replaces the alarm set on an earlier launch instead of adding a
        // second one.
        PendingIntent alarmPendingIntent = PendingIntent.getService(this, 0, refreshAlarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first trigger is the current elapsed time, so the refresh fires at once and then
        // about every 24 hours. ELAPSED_REALTIME does not wake a sleeping device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_DAY, alarmPendingIntent);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Ends the analytics session opened in onCreate.
        Flurry.INSTANCE.endSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * An empty body means Back is ignored while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }
    
    /**
     * Stops location triggering, clears the static last known location and the dialog state, and
     * only then finishes.
     */
    private void quitApp() {
        ServiceHelper.INSTANCE.forceStopTriggering(this);
        TriggerService.mLastKnownLocation = null;
        DialogManager.cleanUp();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handledNewIntent(intent);
    }

    /**
     * Returns true only when the kill extra is present and true; a missing extra reads as false.
     */
    private boolean handledNewIntent(Intent intent) {
        boolean handled = false;
        if (intent != null && intent.getBooleanExtra("com.alnenor.droid.data.EXTRA_KILL", false)) {
            quitApp();
            handled = true;
        }
        return handled;
    }

    /**
     * Looks only at the root of the assets folder. A null context or an IOException while listing
     * gives false.
     */
    public static boolean hasSelector(Context activity) {
        boolean hasSelector = false;
        
        if (activity != null) {
            try {
                List<String> assets = Arrays.asList(activity.getResources().getAssets().list(""));
                hasSelector = assets.contains("PageSelector.json");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return hasSelector;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogManager.hideDialogs(this);
    }
    
    /**
     * Drops a fixed 12-character prefix from the main_page string. If the rest contains '&', the
     * first part becomes the page, the second loses 11 characters to become launch, and an
     * optional third loses 17 to become parent; any further parts are ignored. For a value of
     * exactly 12 characters, mainPage is "" and contains no '&', so Page.start is called with an
     * empty page.
     */
    private String startMainPage() {
        String page = getString(R.string.main_page);
        
        if (!DataUtils.isEmpty(page) && page.length() >= 12) {
            String mainPage = page.substring(12);
            String launch=null, parent=null;
            
            L.p("Base: " + mainPage);
            
            if (mainPage.contains("&")) {
                String[] keys = mainPage.split("&");
                mainPage = keys[0];
                launch = keys[1].substring(11);
                if (keys.length > 2) {
                    parent = keys[2].substring(17);
                }
            }

            L.p("Keys: %s | %s", launch, parent);

            Page.start(this, mainPage, null, false, launch, parent, false);
        } else {
            page = "";
        }
        
        // Returns the unstripped resource value, or "" when it was empty or too short; startMain
        // logs this as the destination.
        return page;
    }
    
    /**
     * Launches next activity at delay.
     */
    private void startMain() {
        // Runs on the main thread after the delay. "Home" is the logged destination only on the
        // selector path. The Flurry context is set before the event is built.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String page = "Home";
                if (hasSelector(Splash.this)) {
                    Pages.start(Splash.this);
                } else {
                    page = startMainPage();
                }
                Flurry.INSTANCE.setContext(Splash.this);
                Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition).setParam("path", PageInfo.pathFromData(page, "barz://launch")).setParam("destination", page).fire();
            }
        };
        // A Handler created here is bound to the main looper, so the runnable runs on the UI
        // thread 2000 ms later.
        Handler h = new Handler();
        h.postDelayed(r, SPLASH_SCREEN_DURATION);
    }
}
