/*
 * Turns incoming GCM broadcasts into app actions. An intent that carries a registration_id is
 * saved and sent to the server on a worker thread, but only when no id is stored yet. Send-error
 * and deleted messages are only logged in debug builds. Any other intent that has extras and no
 * "error" extra becomes a notification that opens Splash with the push extras. onReceive sets ctx
 * before sendNotification reads it, so sendNotification must only run after that assignment.
 */
package com.alnenor.droid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.alnenor.droid.activity.Splash;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.service.ServerUtilities;
import com.alnenor.droid.util.L;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
    static final String TAG = "GCMDemo";
    /**
     * Fixed id, so each new push replaces the previous notification instead of adding another one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Key in the default shared preferences that holds the "message" text of the latest push.
     */
    public static final String PUSH_NOTIFICATION_TEXT = "push_notification_text";
    
    private NotificationManager mNotificationManager;

    NotificationCompat.Builder builder;
    /**
     * Reassigned on every broadcast by onReceive; sendNotification depends on it being set.
     */
    Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        if(L.debug)
        {
            L.p("Received intent: " + intent);
            L.p("messageType: " + messageType);
            if(intent != null && intent.getExtras() != null)
            {
                Bundle bundle = intent.getExtras();
                for (String key : bundle.keySet()) 
                    L.p("GCM Bundle [%s: %s]", key, String.valueOf(bundle.get(key)));
            }
        }

        // Registration intents are checked before the message type, so an intent with
        // registration_id never reaches the notification branch.
        if (intent.hasExtra("registration_id"))
        {
            // registration_id is part of the intent.  This should only happen when Play Services
            // wasn't able to register us.
            String appRegId = BarzSettings.INSTANCE.getGcmRegId();
            
            // An id that is already saved is kept, and the incoming one is ignored.
            if(DataUtils.isEmpty(appRegId))
            {
                if(L.debug)
                    L.p("Couldn't register for GCM with Play Services. Fall back to manual registration.");
                
                final String regId = intent.getStringExtra("registration_id");
                // Cache it -- locally and on the server -- on a worker thread.
                
                new Thread(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        // Runs on a new thread rather than the receiver's thread;
                        // setRegistrationId runs only after register returns.
                        ServerUtilities.register(context, regId);
                        BarzSettings.INSTANCE.setRegistrationId(regId);
                        
                    }
                }).start();
                
                
                
            }
        }
        else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
        {
            if(L.debug)
                L.p("GCM Error (MESSAGE_TYPE_SEND_ERROR): " + intent.getExtras());
        } 
        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
        {
            if(L.debug)
                L.p("GCM Error (MESSAGE_TYPE_DELETED): " + intent.getExtras());
        } 
        else 
        {
             // If it's a regular GCM message, do some work.
             if(intent.getExtras() != null && !intent.hasExtra("error"))
             {
                 // Intents with no extras or with an "error" extra are dropped without any
                 // notification.
                 sendNotification(intent.getExtras());
             }
        }
    }
    
    /**
     * Reads the "message" extra three times; if it is missing, null is stored in preferences and
     * the notification has no text.
     */
    private void sendNotification(Bundle extras) 
    {
        // Put the message into a notification and post it.
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(ctx, Splash.class);

        // Copying every push extra lets Splash read the payload when the user taps the
        // notification.
        notificationIntent.putExtras(extras);
        // With SINGLE_TOP, a Splash already on top of the task receives the intent instead of a
        // new instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit() writes synchronously, so the text is saved before the notification is posted.
        sp.edit().putString(PUSH_NOTIFICATION_TEXT, extras.getString("message")).commit();
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later push overwrite the extras of the
        // pending intent; FLAG_ONE_SHOT lets it fire once.
        PendingIntent contentIntent = 
                PendingIntent.getActivity(ctx, 
                                          0, 
                                          notificationIntent,
                                          PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(ctx)
            .setAutoCancel(true)
            .setVibrate(new long[] { 0, 500, 200, 500, 200, 500 })
            .setContentIntent(contentIntent)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_launcher)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("message")))
            .setContentText(extras.getString("message"))
            .setWhen(System.currentTimeMillis())
            .setOngoing(false);

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
