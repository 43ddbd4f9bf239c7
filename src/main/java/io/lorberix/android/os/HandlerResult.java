package io.lorberix.android.os;

/**
 * Simple class to hold a caller &quot;this&quot; reference and any object for a result.  The two are used together to allow
 * a background thread to work on multiple data without having to synchronize through static data or initiate
 * more threads for more work.  Passing the &quot;this&quot; reference allows the handler to determine which
 * instance of a background task is calling back.  The keyword &quot;caller&quot; is reserved in {@link HandlerResult} for
 * this purpose.
 */
public class HandlerResult
{
    /**
     * Lets a shared handler tell which task instance posted the message.
     */
    public Object caller;
    public Object result;

    private HandlerResult()
    {

    }

    /**
     * Make a new {@link HandlerResult} which will hold the caller and result object.
     * @param caller The 'this' pointer of the calling object.
     * @param result The result instance to return to the call site.
     * @return The {@link HandlerResult}
     */
    public static HandlerResult make(Object caller, Object result)
    {
        // Fields stay public and mutable after construction; HandlerMessenger.sendResult relies on
        // overwriting result.
        HandlerResult hr = new HandlerResult();
        hr.caller = caller;
        hr.result = result;

        return hr;
    }
}
