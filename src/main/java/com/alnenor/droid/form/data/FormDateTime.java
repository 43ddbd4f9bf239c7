/*
 * A date, time or combined date-time element chosen by mode, backed by pickers inflated from a
 * layout the first time its view is needed. toJSON reads whichever pickers exist and formats them
 * with the pattern for that case. setData parses a saved string back into the pickers for the same
 * mode, and clear resets them to the current moment. The setters do nothing while their picker is
 * null, so values can only be applied after getView.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.feedreader.FeedFetcher;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FormDateTime extends BaseFormElement implements FormElement {

	public String title;
	public String mode;
	public String minDate;
	public String maxDate;
	public String value;

	/**
	 * Patterns for full date-time output, the date only, and the time with milliseconds and zone
	 * offset; all instances share them.
	 */
	private static SimpleDateFormat SDF_FULL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	private static SimpleDateFormat SDF_DATE = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm:ss.SSSZ");
	
	private TimePicker mTimePicker;
	private DatePicker mDatePicker;

	/**
	 * Inflated once; later getView calls return this same holder, so the pickers found on the
	 * first call are the ones used.
	 */
	private ViewGroup mHolder;

	public FormDateTime(JSONObject json) {
		super(json);
	}

	public Date getMinDate() {
		return new Date(minDate);
	}

	public Date getMaxDate() {
		return new Date(maxDate);
	}

	@Override
	public ElementType getType() {
		return ElementType.DateTime;
	}

	/**
	 * month is zero-based, as in Calendar and DatePicker, so 0 is January.
	 */
	public void setDate(int year, int month, int date) {
		if (mDatePicker != null) {
			mDatePicker.updateDate(year, month, date);
		}
	}

	/**
	 * Only the hour and minute are applied; the seconds of date are ignored.
	 */
	public void setTime(Date date) {
		if (mTimePicker != null) {
			mTimePicker.setCurrentHour(date.getHours());
			mTimePicker.setCurrentMinute(date.getMinutes());
		}
	}

	public void setDateTime(Date date) {
		// The one-argument form keeps the month, e.g. a date in March sets the picker to March.
		setDateTime(date, 0);
	}

	public void setDateTime(Date date, int monthAdd) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Shifts the month by monthAdd
		setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + monthAdd,
				cal.get(Calendar.DATE));
		setTime(date);
	}

	/**
	 * A mode of date or time gives a single picker; anything else, null included, gives both.
	 */
	@Override
	public View getView(Context context) {
		if ("date".equalsIgnoreCase(mode)) {
			return getDateView(context);
		} else if ("time".equalsIgnoreCase(mode)) {
			return getTimeView(context);
		} else {
			return getDateTimeView(context);
		}
	}

	private View getDateView(Context context) {
		if (mHolder == null) {
			mHolder = (ViewGroup) View.inflate(context,
					R.layout._form_date_picker, null);
			mDatePicker = (DatePicker) A.fromId(mHolder, R.id.date_picker);
		}
		return mHolder;
	}

	private View getTimeView(Context context) {
		if (mHolder == null) {
			mHolder = (ViewGroup) View.inflate(context,
					R.layout._form_time_picker, null);
			mTimePicker = (TimePicker) A.fromId(mHolder, R.id.time_picker);
		}

		return mHolder;
	}

	private View getDateTimeView(Context context) {
		if (mHolder == null) {
			mHolder = (ViewGroup) View.inflate(context,
					R.layout._form_datetime_picker, null);
			mDatePicker = (DatePicker) A.fromId(mHolder, R.id.date_picker);
			mTimePicker = (TimePicker) A.fromId(mHolder, R.id.time_picker);

		}

		return mHolder;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();

		// Before getView has run, the result is an empty object.
		if (mDatePicker == null && mTimePicker == null) {
			return ret;
		}

		try {
			if (mDatePicker != null && mTimePicker != null) {
				// Starts from the current moment, so the seconds and milliseconds in the output
				// come from the clock at the time of the call.
				Date dt = new Date();
				// Day 1 first so changing the month can't roll over
				dt.setDate(1);
				// Date counts years from 1900, so a picker year Y is stored as Y - 1900 and
				// formats back to Y.
				dt.setYear(mDatePicker.getYear() - 1900);
				dt.setMonth(mDatePicker.getMonth());
				dt.setDate(mDatePicker.getDayOfMonth());

				// getCurrentHour is on a 24-hour scale, which matches the HH pattern.
				dt.setHours(mTimePicker.getCurrentHour());
				dt.setMinutes(mTimePicker.getCurrentMinute());

				ret.put(valueLabel, SDF_FULL.format(dt));

			} else if (mDatePicker != null) {
				Date dt = new Date();
				dt.setDate(1);
				dt.setYear(mDatePicker.getYear() - 1900);
				dt.setMonth(mDatePicker.getMonth());
				dt.setDate(mDatePicker.getDayOfMonth());

				ret.put(valueLabel, SDF_DATE.format(dt));
			} else if (mTimePicker != null) {

				// The date part is today's, but SDF_TIME prints only the time.
				Date dt = new Date();
				dt.setHours(mTimePicker.getCurrentHour());
				dt.setMinutes(mTimePicker.getCurrentMinute());

				ret.put(valueLabel, SDF_TIME.format(dt));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static FormElement fromJSON(JSONObject json) {
		FormDateTime fdt = new FormDateTime(json);

		fdt.title = JsonUtils.getString(json, "title");
		fdt.mode = JsonUtils.getString(json, "mode");
		fdt.minDate = JsonUtils.getString(json, "minDate");
		fdt.maxDate = JsonUtils.getString(json, "maxDate");
		fdt.value = JsonUtils.getString(json, "value");

		return fdt;
	}

	@Override
	public String getLabelText() {
		return title;
	}

	/**
	 * Clearing sets the pickers to now rather than to a blank value.
	 */
	@Override
	public void clear() {
		Date now = Calendar.getInstance().getTime();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE));
		setTime(now);
	}

	@Override
	public boolean isEmpty() {
		// Always false, so a required date or time never counts as missing.
		return false;
	}

	/**
	 * The branch follows mode, and each branch needs its pickers to exist. A date string that
	 * cannot be parsed leaves the pickers unchanged.
	 */
	@Override
	public void setData(Object data) {
		L.p("Setting DateTime from: " + data);
		if (data != null) {
			if ("date".equalsIgnoreCase(mode) && mDatePicker != null) {
				String dt = (String) data;

				Date d = FeedFetcher.dateFromString(dt);

				if (d == null) {
					L.p("Coudln't parse date... Exiting...");
					return;
				}

				Calendar cal = Calendar.getInstance();
				cal.setTime(d);

				setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE));

			} else if ("time".equalsIgnoreCase(mode) && mTimePicker != null) {
				String dt = (String) data;
				// The string must hold at least HH:mm:ss; for example, 14:05:30.000+0000 is cut to
				// 14:05:30 and split into 14, 05 and 30.
				if (DataUtils.notEmpty(dt) && dt.length() >= 8) {

					String[] time = dt.substring(0, 8).split(":");

					Date d = new Date();

					d.setHours(Integer.parseInt(time[0]));
					d.setMinutes(Integer.parseInt(time[1]));
					// Seconds are set on d, but setTime applies only the hour and minute.
					d.setSeconds(Integer.parseInt(time[2]));

					setTime(d);
				}

			} else if (mDatePicker != null && mTimePicker != null) {
				Date d = FeedFetcher.dateFromString((String) data);

				if (d == null) {
					L.p("Coudln't parse date... Exiting...");
					return;
				}

				// Passes 0 so the parsed month is kept, as setDateTime(Date) does.
				setDateTime(d, 0);
			}
		}
	}
}
