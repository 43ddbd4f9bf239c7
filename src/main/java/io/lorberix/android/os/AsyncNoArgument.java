package io.lorberix.android.os;

import android.os.Handler;
import android.os.Message;

/**
 * Simple implementation to execute and return a result to the initiating thread.
 * Usage follows this example:
 * in the UI or originating thread:
 *
 * AsyncNoArgument job = new AsyncNoArgument&lt;Integer&gt;() {
 *          public Integer work() {
 *             return 5 * 5;
 *          }
 *
 *          public void onResult(Integer value) {
 *             mUIText.setText(&quot;Your result was: &quot; + value);
 *          }
 *      };
 *  job.execute();
 *
 *
 * Generic parameter required: T - the data type for the return type of the work method and onResult implementation.
 */
public abstract class AsyncNoArgument<T>
{
    public abstract T work();

    public abstract void onResult(T value);

    public void onBeforeExecute()
    {

    }

    /**
     * Binds to the looper of the thread that first loads this class, which decides where onResult
     * runs.
     */
    private static final Handler sHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 100)
            {
                HandlerResult res = (HandlerResult) msg.obj;
                AsyncNoArgument job = (AsyncNoArgument)res.caller;
                job.handleResult(res.result);
            }
        }
    };

    private void handleResult(Object result)
    {
        onResult((T)result);
    }

    public AsyncNoArgument()
    {
        // Runs from the constructor, before a subclass's field initialisers, and not from execute,
        // so it fires once per instance even if execute is never called.
        onBeforeExecute();
    }

    public void execute()
    {
        // Every call starts a new thread; there is no guard against running the same job twice.
        new Thread(new Runnable() {
            public void run()
            {
                // An exception from work ends the thread and no result message is sent, so
                // onResult never runs.
                T result = work();

                HandlerResult msg = HandlerResult.make(AsyncNoArgument.this, result);
                Message.obtain(sHandler, 100, msg).sendToTarget();
            }
        }).start();
    }

}
