/*
 * Decides when to show a prompt asking the user to rate the app, keeping all of its state in the
 * default SharedPreferences: a first-run timestamp, a use counter, a rating status code and a
 * reminder timestamp. setFirstRun stamps the first run once, onPause bumps the use counter, and
 * onResume reads the status to pick a check. It returns, waits out the reminder period, or waits
 * until both the days-since-first-run and use-count thresholds from BarzSettings are met. The
 * dialog's three buttons write the status that steers every later onResume, so setFirstRun should
 * run before the first onResume; otherwise the missing timestamp reads as 0 and the day condition
 * is met at once.
 */
package com.alnenor.droid.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public enum AppRater {

	INSTANCE;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic; dividing by it truncates,
	 * so 47 hours counts as 1 day.
	 */
	private static final long DAY = 1000 * 60 * 60 * 24;

	/**
	 * Shows the rating dialog once the prompt or reminder conditions are met
	 * 
	 * @param context
	 */
	public void onResume(final Context context) {
		boolean enabled = BarzSettings.INSTANCE.isAppRaterEnabled();
		L.p("APP_RATER. Enabled: " + enabled);

		if (!enabled) {
			return;
		}

		int status = getRatingStatus(context);
		L.p("APP_RATER. Status: " + status);

		// Once the user rated or declined, the stored status keeps the dialog from ever showing
		// again unless that status is rewritten.
		if (status == RATING_STATUS_ALREADY_RATED
				|| status == RATING_STATUS_CATEGORICALLY_NO) {
			return;

		} else if (status == RATING_REMIND) {
			long remindOnDays = getDaysSinceRemindingSet(context);
			int days = BarzSettings.INSTANCE.getReminderDays();
			L.p("APP_RATER. Reminding mode: " + remindOnDays
					+ "(" + days + ")");

			// With reminder days 3, the dialog shows from the third full day after "remind" was
			// tapped; status and reminder time change only through the buttons, so until one is
			// tapped it shows on every resume past the threshold.
			if (remindOnDays >= days) {
				showRateDialog(context);
			}

		} else {
			long firstRun = getDaysSinceFirstRunCount(context);
			long locationsViewed = getUsesCount(context);
			int days = BarzSettings.INSTANCE.getDaysUntilPrompt();
			int locations = BarzSettings.INSTANCE.getUsesUntilPrompt();
			// Both thresholds must hold: with 3 days and 5 uses required, 4 days but 2 uses gives
			// false.
			boolean showDialog = firstRun >= days && locationsViewed >= locations;
			L.p("APP_RATER. No action yet: " + firstRun + "(" + days + "), "
					+ locationsViewed + "(" + locations + ")");
			L.p("APP_RATER. Should show dialog: " + showDialog);

			if (showDialog) {
				showRateDialog(context);
			}
		}
	}

	/**
	 * Increases the stored use count when the app rater is enabled
	 * 
	 * @param context
	 */
	public void onPause(final Context context) {
		boolean enabled = BarzSettings.INSTANCE.isAppRaterEnabled();

		// The counter only grows while the rater is enabled, and it grows on pause, so a session
		// counts once the user leaves it.
		if (enabled) {
			int uses = getUsesCount(context);
			uses += 1;

			L.p("APP_RATER. Increasing uses to: " + uses + " (" + (uses - 1)
					+ ")");
			setUsesCount(context, uses);
		}
	}

	/**
	 * These codes are persisted under "rating_status", so renumbering them would change how stored
	 * values are read back.
	 */
	static final int RATING_STATUS_NORATINGYET = 0, //
			RATING_STATUS_ALREADY_RATED = 1, //
			RATING_REMIND = 2, //
			RATING_STATUS_CATEGORICALLY_NO = 3;

	public void setFirstRun(Context context) {
		long firstRun = getFirstRun(context);

		// An absent key reads as 0, so any value below 1000 counts as unset; later calls keep the
		// original stamp.
		if (firstRun < 1000) {
			sp(context).edit().putLong("first_run", System.currentTimeMillis())
					.commit();
		}
	}

	private long getDaysSinceFirstRunCount(Context context) {
		long fRun = getFirstRun(context);
		long now = System.currentTimeMillis();
		long dayss = (now - fRun) / DAY;
		L.p("First run: " + fRun + ", now: " + now + ", Days: " + dayss);
		return dayss;
	}

	private int getUsesCount(Context context) {
		int uc = sp(context).getInt("uses_count", 0);
		return uc;
	}

	private void setUsesCount(Context context, int uses) {
		sp(context).edit().putInt("uses_count", uses).commit();
	}

	private long getDaysSinceRemindingSet(Context context) {
		// An absent reminder time reads as 0, giving a days count measured from the epoch.
		long bRun = getLastReminderTime(context);
		long now = System.currentTimeMillis();
		long dayss = (now - bRun) / DAY;
		L.p("Last reminder set: " + bRun + ", now: " + now + ", Days: "
				+ dayss);
		return dayss;
	}

	private long getLastReminderTime(Context context) {
		long rt = sp(context).getLong("reminder_time", 0);
		return rt;
	}

	private void setLastReminderTime(Context context) {
		sp(context).edit()
				.putLong("reminder_time", System.currentTimeMillis()).commit();
	}

	private long getFirstRun(Context context) {
		long fr = sp(context).getLong("first_run", 0);
		return fr;
	}

	private SharedPreferences sp(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp;
	}

	private void setRatingStatus(Context context, int status) {
		sp(context).edit().putInt("rating_status", status).commit();
	}

	private int getRatingStatus(Context context) {
		// With no stored status, the default NORATINGYET sends onResume to the first-run and
		// use-count check.
		int rs = sp(context).getInt("rating_status", RATING_STATUS_NORATINGYET);
		return rs;
	}

	@SuppressWarnings("resource")
	private void showRateDialog(final Context context) {
		View layout = View.inflate(context, R.layout.__rater_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(layout);
		final AlertDialog alertDialog = builder.create();

		View.OnClickListener onclick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int id = v.getId();

				// Rate tries the store app's market: URI first and falls back to the web store
				// page when no activity handles it; the status is marked rated after either
				// launch.
				if (id == R.id.rate) {
					alertDialog.dismiss();
					try {
						Intent rateIntent = new Intent(Intent.ACTION_VIEW);
						rateIntent.setData(Uri.parse("market://details?id="
								+ context.getPackageName()));
						context.startActivity(rateIntent);
					} catch (ActivityNotFoundException e) {
						Intent rateIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ context.getPackageName()));

						context.startActivity(rateIntent);
					}
					L.p("Market URL: market://details?id="
							+ context.getPackageName());
					setRatingStatus(context, RATING_STATUS_ALREADY_RATED);
				} else if (id == R.id.remind) {
					// Storing the tap time makes the reminder countdown start from this moment.
					setRatingStatus(context, RATING_REMIND);
					setLastReminderTime(context);
					alertDialog.dismiss();
				} else if (id == R.id.nothanks) {
					setRatingStatus(context,
							RATING_STATUS_CATEGORICALLY_NO);
					alertDialog.dismiss();
				}
			}
		};
		TextView tv = A.fromId(layout, R.id.textView1);
		// The message resource is formatted with the app name as its argument.
		tv.setText(context.getString(R.string.rater_msg,
				context.getString(R.string.app_name)));

		A.fromId(layout, R.id.rate).setOnClickListener(onclick);
		A.fromId(layout, R.id.remind).setOnClickListener(onclick);
		A.fromId(layout, R.id.nothanks).setOnClickListener(onclick);

		DialogManager.showDialog(context, alertDialog);
	}

}
