/*
 * Starts, stops or force-stops the trigger service by sending it start intents. Each intent
 * carries a TriggerType, the caller's simple class name and the current time in milliseconds. The
 * three public methods differ only in the type they send, and INSTANCE is the only value.
 */
package com.alnenor.droid.service;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the proper commands to the TriggerService.
 */
public enum ServiceHelper {

    INSTANCE;

    /**
     * Shared builder that fixes the target service and sets the behavior-type extra that tells the
     * service what to do.
     */
    private Intent getTriggerServiceIntent(Context context, TriggerService.TriggerType type) {
        Intent i = new Intent(context, TriggerService.class);
        i.putExtra("EXTRA_BEHAVIOR_TYPE@com.alnenor.droid.data", type);
        return i;
    }



    /**
     * Sends TRIGGER_START, naming the calling context's class so the service can tell who asked.
     */
    public void startTriggering(Context context) {
        Intent i = getTriggerServiceIntent(context, TriggerService.TriggerType.TRIGGER_START);
        i.putExtra("EXTRA_CALLER@com.alnenor.droid.data", context.getClass().getSimpleName());
        i.putExtra("EXTRA_TIME@com.alnenor.droid.data", System.currentTimeMillis());
        context.startService(i);
    }



    public void stopTriggering(Context context) {
        Intent i = getTriggerServiceIntent(context, TriggerService.TriggerType.TRIGGER_STOP);
        i.putExtra("EXTRA_CALLER@com.alnenor.droid.data", context.getClass().getSimpleName());
        i.putExtra("EXTRA_TIME@com.alnenor.droid.data", System.currentTimeMillis());
        context.startService(i);
    }

    /**
     * Sends STOP_SERVICE, unlike stopTriggering, which sends TRIGGER_STOP.
     */
    public void forceStopTriggering(Context context) {
        Intent i = getTriggerServiceIntent(context, TriggerService.TriggerType.STOP_SERVICE);
        i.putExtra("EXTRA_CALLER@com.alnenor.droid.data", context.getClass().getSimpleName());
        i.putExtra("EXTRA_TIME@com.alnenor.droid.data", System.currentTimeMillis());
        context.startService(i);
    }

}
