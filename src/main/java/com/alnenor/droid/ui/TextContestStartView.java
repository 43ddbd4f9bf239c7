/*
 * Shows a live countdown to a start time, or a fixed label instead. setStartDate arms the counter,
 * and refresh draws the text and schedules the next tick about 400 ms later. A Handler shared by
 * all instances delivers each tick back to refresh unless the view is stopped. onPause and
 * onDestory set mStopped and remove this view's pending message, so refresh must be called again
 * to restart the loop.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.util.L;

public class TextContestStartView extends TextView {
    private boolean mStopped;
    private boolean mNeedsCounter;
    private long mStartDate;
    private int mFormatId;
    private HandlerResult mResult;

    /**
     * One static Handler serves every instance; each message's obj is a HandlerResult, and its
     * caller field is cast back to the view to refresh.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                final HandlerResult res = (HandlerResult) msg.obj;
                final TextContestStartView view = (TextContestStartView) res.caller;
                if (!view.mStopped) {
                    view.refresh();
                }
            }
        }
    };

    public TextContestStartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextContestStartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextContestStartView(Context context) {
        super(context);
    }

    public void refresh() {
        if (mNeedsCounter) {
            mStopped = false;

            // Created once and then reused, so that removeMessages(100, mResult) can match the
            // pending message by this same object.
            if (mResult == null) {
                mResult = HandlerResult.make(this, null);
            }
            final String text;
            final long now = System.currentTimeMillis();
            final long diff = mStartDate - now;

            if (diff < 0) {
                text = getContext().getString(R.string.already_started_);
            } else {

                // Example: a diff of 90061000 ms gives 1 day and a remainder of 3661000 ms, which
                // yields hours 1, minutes 1 and seconds 1, so the time string is "1:1:1" with no
                // zero padding.
                final String days = String.valueOf(diff / 86400000L);
                final long remaining = diff % 86400000L;
                final long hours = remaining / 3600000L;
                final long minutes = (remaining % 3600000L) / (60000L);
                final long seconds = (remaining % 3600000L) % (60000L) / 1000L;

                final StringBuilder builder = new StringBuilder(10);
                builder.append(hours);
                builder.append(':');
                builder.append(minutes);
                builder.append(':');
                builder.append(seconds);
                // mFormatId must name a format string that takes two arguments: the days first,
                // then the time string.
                text = getContext().getString(mFormatId, days, builder.toString());
            }
            setText(text);
            // The next tick is scheduled even when the start time has passed, so the loop keeps
            // running until it is stopped or the counter is cleared.
            final Message message = Message.obtain(mHandler, 100, mResult);
            mHandler.sendMessageDelayed(message, 400);
        }
    }

    public void setStartDate(int formatId, long date) {
        mStartDate = date;
        mFormatId = formatId;
        // This only arms the counter; nothing is shown until refresh is called.
        mNeedsCounter = true;
    }

    public void onDestory() {
        mStopped = true;
        // Removes only this instance's message 100, since the Handler is shared.
        if (mResult != null) {
            mHandler.removeMessages(100, mResult);
        }
    }

    public void onPause() {
        mStopped = true;
        if (mResult != null) {
            mHandler.removeMessages(100, mResult);
        }
    }

    public void setLabel(int resId) {
        // With mNeedsCounter cleared, a tick that is still pending calls refresh, which then does
        // nothing, and the loop ends.
        mNeedsCounter = false;
        setText(resId);
        L.p("Settings text: " + getContext().getString(resId));
    }
}
