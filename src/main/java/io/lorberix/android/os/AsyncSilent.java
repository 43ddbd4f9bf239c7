package io.lorberix.android.os;

import android.os.Handler;
import android.os.Message;

/**
 * Simple implementation to execute and return a result to the initiating thread.
 * Usage follows this example:
 * in the UI or originating thread:
 *
 * AsyncSilent job = new AsyncSilent&lt;Integer&gt;() {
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
public abstract class AsyncSilent<T>
{
    public abstract T work();

    public abstract void onResult(T value);

    /**
     * Binds at class load to the current thread's looper; onResult runs on that thread.
     */
    private static final Handler sHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 100)
            {
                HandlerResult res = (HandlerResult) msg.obj;
                AsyncSilent job = (AsyncSilent)res.caller;
                job.handleResult(res.result);
            }
        }
    };

    private void handleResult(Object result)
    {
        onResult((T)result);
    }

    public void execute()
    {
        // There is no cancellation here: once started, the result is always posted unless work
        // throws.
        new Thread(new Runnable() {
            public void run()
            {
                T result = work();

                HandlerResult msg = HandlerResult.make(AsyncSilent.this, result);
                Message.obtain(sHandler, 100, msg).sendToTarget();
            }
        }).start();
    }

}
