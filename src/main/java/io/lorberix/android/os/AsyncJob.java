package io.lorberix.android.os;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple implementation to execute and return a result to the initiating thread.
 * Usage follows this example:
 * in the UI or originating thread:
 *
 * AsyncJob job = new AsyncJob&lt;Void, Integer&gt;() {
 *          public Integer work() {
 *             return 5 * 5;
 *          }
 *
 *          public void onResult(Integer value) {
 *             mUIText.setText(&quot;Your result was: &quot; + value);
 *          }
 *      };
 *  job.execute(null);
 *
 *
 * Generic parameters required:
 *
 * Y: The data type for the data argument of execute, available to the work method implementation through the data field
 * T: the data type for the return type of the work method and onResult implementation.
 */
public abstract class AsyncJob<Y, T>
{
    /**
     * Shared between the caller's thread and the worker thread, hence atomic.
     */
    private AtomicBoolean mCancel = new AtomicBoolean(false);

    public AtomicBoolean getCancel()
    {
        return mCancel;
    }

    public void cancel()
    {
        mCancel.set(true);
    }

    public boolean isCancelled()
    {
        return mCancel.get();
    }

    public Y data;

    public abstract T work();

    public abstract void onResult(T value);

    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of whichever
     * thread first loads this class; results are delivered there, not necessarily to the thread
     * that called execute.
     */
    private static final Handler sHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Code 100 is the only message this handler acts on; every job class here uses the
            // same value on its own handler.
            if (msg.what == 100)
            {
                HandlerResult res = (HandlerResult) msg.obj;
                AsyncJob job = (AsyncJob)res.caller;
                job.handleResult(res.result);
            }
        }
    };

    private void handleResult(Object result)
    {
        onResult((T)result);
    }

    public void execute(Y data)
    {
        // Set before the thread starts, so work can read data; calling execute again on the same
        // job overwrites it while an earlier run may still read it.
        this.data = data;
        new Thread(new Runnable() {
            public void run()
            {
                T result = work();

                // Cancellation is checked only after work returns, so work still runs to
                // completion; cancelling merely drops the result. A cancel arriving after this
                // check still lets onResult run.
                if (!mCancel.get())
                {
                    HandlerResult msg = HandlerResult.make(AsyncJob.this, result);
                    Message.obtain(sHandler, 100, msg).sendToTarget();
                }
            }
        }).start();
    }

}
