package io.lorberix.android.os;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Simple class to hold all the information required to send a handler message to a calling thread.
 * {@link HandlerMessenger} is exposed to the consuming program utilizing the {@link AsyncHandlerJob}
 * class to start background tasks.
 *
 * The caller parameter should be inspected in a handler message:
 *
 * <pre>
 *public void handleMessage(Message msg)
 *{
 *    if (msg.what == AsyncHandlerJob.DONE_WITH_WORK)
 *    {
 *        HandlerResult res = (HandlerResult) msg.obj;
 *        AsyncHandlerJob job = (AsyncHandlerJob)res.caller;
 *        MyDataArg arg = job.data;
 *    }
 *    else if (msg.what == AsyncHandlerJob.UPDATE_RESULT)
 *    {
 *        HandlerResult res = (HandlerResult) msg.obj;
 *        Object result = res.result;
 *    }
 *}
 * </pre>
 */
public class HandlerMessenger
{
    /**
     * A null handler turns both send methods into no-ops.
     */
    public Handler handler;
    public HandlerResult result;
    public Context context;

    private HandlerMessenger()
    {
    }

    /**
     * Make a new {@link HandlerMessenger} which will hold the caller, handler and context.
     * @param caller The 'this' pointer of the calling {@link AsyncHandlerJob} object.
     * @param handler The handler with which to send the temporary or final result.
     * @param context The context of the activity that handler is a part of.
     * @return The {@link HandlerMessenger}.
     */
    public static HandlerMessenger make(Object caller, Handler handler, Context context)
    {
        HandlerMessenger hr = new HandlerMessenger();
        // The caller is fixed here and reused for every message this messenger sends.
        hr.result = HandlerResult.make(caller, null);
        hr.handler = handler;
        hr.context = context;

        return hr;
    }

    public void sendNewResult(Object res, int msg)
    {
        if (handler != null)
        {
            // Builds a fresh holder per message, so intermediate results already queued are not
            // overwritten by later ones.
            HandlerResult re = HandlerResult.make(result.caller, res);
            Message.obtain(handler, msg, re).sendToTarget();
        }
    }

    /**
     * Reuses the single shared holder; calling this again before the handler reads the earlier
     * message changes what that message carries.
     */
    public void sendResult(Object res, int msg)
    {
        if (handler != null)
        {
            result.result = res;
            Message.obtain(handler, msg, result).sendToTarget();
        }
    }

    @Override
    public String toString()
    {
        // result is always set by make, so the placeholder appears only if the field is later
        // cleared.
        String s = "Handler Messenger for: " + (result == null ? "[no result]" : result.caller);

        return s;
    }
}
