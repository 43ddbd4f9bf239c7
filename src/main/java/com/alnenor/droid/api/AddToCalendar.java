/*
 * Adds one place to the device calendar on a background thread and reports the outcome through an
 * optional Handler. From Ice Cream Sandwich on, run() fills CalendarContract event columns. Below
 * that, it writes legacy column names to a URI base found by probing two calendar authorities.
 * Both paths take start and end times only from timed places or Drupal nodes, and both turn an
 * insert failure into a null URI. run() maps that URI to an error or success dialog Runnable and
 * hands it to the handler.
 */
package com.alnenor.droid.api;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract.Events;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.util.L;

import java.util.TimeZone;

/**
 * ****************************************************************************
 * AddToCalendar
 * <p/>
 * <p/>
 * A thread that adds a place as an event to the device calendar.
 */
public class AddToCalendar extends Thread {

    /**
     * The constructors set these fields and nothing else; they are only read afterwards. A null
     * handler means the dialog Runnable is built but never delivered.
     */
    private Interfaces.BarzPlace mPlace;
    private Handler mHandler;
    private Context mContext;

    /**
     * Constructor which sets fields and defaults
     */
    public AddToCalendar(Context context, Interfaces.BarzPlace place) {
        mPlace = place;
        mContext = context;
        mHandler = null;
    }

    /**
     * Constructor which sets fields and defaults
     */
    public AddToCalendar(Context context, Handler handler, Interfaces.BarzPlace place) {
        mPlace = place;
        mContext = context;
        mHandler = handler;


    }

    @Override
    public void run() {
        L.p("Adding to calendar...");
        // A null place or context skips all work, and no message is sent in that case.
        if (mPlace != null && mContext != null) {
            // Both insert paths put the event into this calendar, whatever calendars the device
            // has.
            int id = 1; // fixed calendar ID
            Uri calResult;
            // CalendarContract is not available below API 14, so the legacy path writes raw column
            // names instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                calResult = makeNewCalendarEntry(id);
            else
                calResult = makeNewCalendarEntryAPI14(id);
            Message mMsg = Message.obtain();
            Runnable mRunnable;
            // The dialog is only wrapped here, not shown. A null URI covers both a thrown insert
            // and a provider that returned null.
            if (calResult == null)
                mRunnable = new Runnable() {

                    public void run() {
                        DialogManager.showSimpleOkDialog(
                                mContext,
                                mContext.getResources().getString(R.string.ok),
                                mContext.getResources().getString(R.string.calendar_error_desc),
                                mContext.getResources().getString(R.string.calendar_error),
                                null);
                    }
                };
            else
                mRunnable = new Runnable() {

                    public void run() {
                        DialogManager.showSimpleOkDialog(
                                mContext,
                                mContext.getResources().getString(R.string.ok),
                                mContext.getResources().getString(R.string.calendar_success_desc),
                                mContext.getResources().getString(R.string.calendar_success),
                                null);
                    }
                };
            // The Runnable travels in obj, not as the message callback, so it runs only if the
            // handler's own handling takes it out of obj. dispatchMessage calls that handling
            // directly on this worker thread rather than queueing it.
            mMsg.obj = mRunnable;
            if(mHandler != null)
                mHandler.dispatchMessage(mMsg);
        }
    }

    @SuppressLint("NewApi")
    private Uri makeNewCalendarEntryAPI14(int calId) {
        Uri uri;
        // Repeats the API check locally because the NewApi lint warning is suppressed for this
        // method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return null;
        else {
            ContentResolver cr = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            // TimedBarzPlace is tested first, so a place of both types uses its timed values. Any
            // other place is inserted with no start or end.
            if (mPlace instanceof Interfaces.TimedBarzPlace) {
                values.put(Events.DTSTART, ((Interfaces.TimedBarzPlace) mPlace).getStartDateTime());
                values.put(Events.DTEND, ((Interfaces.TimedBarzPlace) mPlace).getEndDateTime());
            } else if (mPlace instanceof BarzDrupalNode) {
                values.put(Events.DTSTART, ((BarzDrupalNode) mPlace).getStartDateTime());
                values.put(Events.DTEND, ((BarzDrupalNode) mPlace).getEndDateTime());
            }
            values.put(Events.TITLE, mPlace.getName());
            values.put(Events.DESCRIPTION, DataUtils.stripHtml(mPlace.getDescription()).toString());
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(Events.CALENDAR_ID, calId);
            // The event is flagged as having an alarm, but no reminder rows are inserted here.
            values.put(Events.HAS_ALARM, 1);
            // The organizer comes from the place's email. This path sets no location, unlike the
            // legacy one.
            values.put(Events.ORGANIZER, mPlace.getEmail());

            // Any exception from the insert is printed and becomes a null URI, which run() reports
            // with the error dialog.
            try {
                uri = cr.insert(Events.CONTENT_URI,
                        values);
                L.p("Added to calendar and got uri: " + uri);
            } catch (Exception e) {
                uri = null;
                e.printStackTrace();
            }
        }
        return uri;
    }



    /**
     * Inserts the event through the legacy calendar provider.
     * @param calId the calendar to insert into
     * @return the inserted event URI, or null on failure
     */
    private Uri makeNewCalendarEntry(int calId) {
        // The legacy columns are plain strings with no contract class behind them. The location is
        // written here, but the organizer is not.
        ContentValues event = new ContentValues();
        event.put("calendar_id", calId);
        event.put("title", mPlace.getName());
        event.put("description", DataUtils.stripHtml(mPlace.getDescription()).toString());
        event.put("eventLocation", mPlace.getAddress());
        if (mPlace instanceof Interfaces.TimedBarzPlace) {
            event.put("dtstart", ((Interfaces.TimedBarzPlace) mPlace).getStartDateTime());
            event.put("dtend", ((Interfaces.TimedBarzPlace) mPlace).getEndDateTime());
        } else if (mPlace instanceof BarzDrupalNode) {
            event.put("dtstart", ((BarzDrupalNode) mPlace).getStartDateTime());
            event.put("dtend", ((BarzDrupalNode) mPlace).getEndDateTime());
        }

        // The remaining flags are fixed integer codes and do not depend on the place.
        event.put("allDay", 0);
        event.put("hasAlarm", 1);
        event.put("eventStatus", 1);
        event.put("visibility", 0);
        event.put("transparency", 0);

        Uri uri;
        try {
            Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
            uri = mContext.getContentResolver().insert(eventsUri, event);

            L.p("Added to calendar and got uri: " + uri);
        } catch (Exception e) {
            // Failures are dropped here without a stack trace, and the null result goes back to
            // run().
            uri = null;
        }
        return uri;
    }

    /**
     * Finds the calendar provider URI base available on the device
     * @return the URI base, or null if no calendar provider answered
     */
    private String getCalendarUriBase() {

        String calendarUriBase = null;
        Uri calendars;
        calendars = Uri.parse("content://calendar/calendars");

        Cursor managedCursor = null;
        try {
            managedCursor = mContext.getContentResolver().query(calendars, null, null, null, null);
        } catch (Exception e) {
        }
        if (managedCursor != null) {
            calendarUriBase = "content://calendar/";
        } else {
            calendars = Uri.parse("content://com.android.calendar/calendars");
            try {
                managedCursor = mContext.getContentResolver().query(calendars, null, null, null, null);
            } catch (Exception e) {
            }
            // If neither authority answers, null is returned and the caller builds its events URI
            // from it.
            if (managedCursor != null) {
                calendarUriBase = "content://com.android.calendar/";
            }
        }
        return calendarUriBase;
    }

}
