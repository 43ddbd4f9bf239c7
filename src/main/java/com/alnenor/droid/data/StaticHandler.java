/*
 * Base Handler that unwraps HandlerResult messages and passes each one, with the message's what
 * code, to a subclass through onResult.
 */
package com.alnenor.droid.data;

import android.os.Handler;
import android.os.Message;

/**
 * valid for 'standard' purposes, i.e. passing {@link LocalRestHandler}'s
 * HandlerResult's to.
 */
public abstract class StaticHandler extends Handler {

    @Override
    public final void handleMessage(Message msg) {
        // Null messages, null payloads and payloads that aren't a HandlerResult, such as a plain
        // cursor list, are all dropped.
        if (msg == null || msg.obj == null) {
            return;
        }
        if (msg.obj instanceof HandlerResult) {
            final HandlerResult result = (HandlerResult) msg.obj;
            onResult(msg.what, result);
        }
    }

    public abstract void onResult(int what, HandlerResult result);
}
