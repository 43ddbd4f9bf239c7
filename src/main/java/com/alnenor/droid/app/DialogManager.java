/*
 * Shows the app's alert, progress, prompt and confirmation dialogs and keeps a shared static map
 * from the showing context's class to the dialogs shown for it, so that later calls can dismiss
 * them together or ask whether any are recorded. Methods that call putDialog add to that map;
 * hideDialogs dismisses and drops one class's list, and cleanUp drops every list. Most show
 * methods catch any Throwable from building or showing, so a failure shows nothing and records
 * nothing. The info, OK and OK/cancel variants and showThreeButtonDialog are never recorded.
 */
package com.alnenor.droid.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzUrls;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.form.FormActivity;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;
import java.util.Map;

public final class DialogManager {

	/**
	 * Keyed by Class rather than by instance, so two live instances of one activity class share a
	 * list. An entry exists only while it holds at least one dialog, because putDialog always adds
	 * one and hideDialogs removes the whole entry.
	 */
	private static final Map<Class<?>, List<Dialog>> dialogs = J.newHashMap();

	private DialogManager() {}

	/**
	 * Forgets every recorded dialog without dismissing any of them.
	 */
	public static void cleanUp() {
		dialogs.clear();
	}

	/**
	 * A null context, or a class with no entry, is a no-op.
	 */
	public static void hideDialogs(Context context) {
		if (context == null || !dialogs.containsKey(context.getClass()))
			return;
		final List<Dialog> list = dialogs.get(context.getClass());
		for (int i = 0; i < list.size(); i++) {
			try {
				// A dismiss failure is swallowed so that the rest of the list is still dismissed
				// and the entry is still removed.
				list.get(i).dismiss();
			} catch (final Throwable e) {
			}
		}
		dialogs.remove(context.getClass());
	}

	/**
	 * Appends to the class's list, creating the list on first use; the same dialog added twice
	 * appears twice.
	 */
	private static void putDialog(Class<?> cla, Dialog dialog) {
		if (dialogs.containsKey(cla))
			dialogs.get(cla).add(dialog);
		else {
			List<Dialog> newList = J.newArrayList();
			newList.add(dialog);
			dialogs.put(cla, newList);
		}
	}

	public static void showSimpleInfoDialog(final Context context, final int titleId, final int infoId) {
		try {
			// Builds and shows in one chain; the OK button has no listener and simply closes the
			// dialog.
			new AlertDialog.Builder(context).setTitle(titleId).setMessage(infoId).setPositiveButton(R.string.ok, null).show();
		} catch (final Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	public static void showSimpleInfoDialog(final Context context, final String title, final String info) {
		try {
			new AlertDialog.Builder(context).setTitle(title).setMessage(info).setPositiveButton(R.string.ok, null).show();
		} catch (final Throwable throwable) {
		}
	}

	public static void showSimpleInfoDialog(final Context context, final String title, final String info, int okButtonId) {
		try {
			new AlertDialog.Builder(context).setTitle(title).setMessage(info).setPositiveButton(okButtonId, null).show();
		} catch (final Throwable throwable) {
		}
	}

	public static void showQuitDialog(final Context context) {
		try {
			final AlertDialog alert = new AlertDialog.Builder(context).setTitle(context.getString(R.string.quit_title))
					.setMessage(context.getString(R.string.quit_question))
					.setPositiveButton(context.getString(R.string.quit_app), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							BarzApp.INSTANCE.closeApp(context);
						}
					}).setNegativeButton(context.getString(R.string.cancel_quit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					}).show();

			// Recorded only after show() returns, so a dialog that failed to show is not tracked.
			putDialog(context.getClass(), alert);
		} catch (final Throwable throwable) {
		}
	}

	public static void showSimpleBusyDialog(final Context context, final int titleId, final int msgId) {
		showSimpleBusyDialog(context, titleId, msgId, true);
	}

	public static void showSimpleBusyDialog(final Context context, final int titleId, final int msgId, final boolean cancelable) {
		// The resource strings are looked up here, outside any try, so an invalid id throws to the
		// caller instead of being swallowed.
		showSimpleBusyDialog(context, context.getString(titleId), context.getString(msgId), cancelable);
	}

	public static void showSimpleBusyDialog(final Context context, final String title, final String msg, final boolean cancelable) {
		try {
			final ProgressDialog simpleBusyDialog = new ProgressDialog(context);
			simpleBusyDialog.setCancelable(cancelable);
			simpleBusyDialog.setTitle(title);
			simpleBusyDialog.setMessage(msg);
			simpleBusyDialog.show();
			putDialog(context.getClass(), simpleBusyDialog);
		} catch (final Throwable throwable) {
		}
	}

	public static void showSimpleOkCancelDialog(final Context context, final String okLabel, final String msg, final Runnable onOk) {
		// Sends no title and no cancel action.
		showSimpleOkCancelDialog(context, okLabel, msg, context.getString(R.string.cancel_quit), null, onOk, null);
	}

	public static void showSimpleOkDialog(Context context, String okLabel, final String msg, String title, final Runnable onOk) {
		try {
			// The dialog is dismissed before onOk runs, so onOk may safely open another dialog.
			new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if (onOk != null)
						onOk.run();
				}
			}).show();
		} catch (final Throwable throwable) {
		}
	}

	/**
	 * Each button dismisses the dialog first and then runs its Runnable if it is not null.
	 */
	public static void showSimpleOkCancelDialog(final Context context, final String okLabel, final String msg,
			String cancelLabel, String title, final Runnable onOk, final Runnable onCancel) {
		try {
			new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if (onOk != null)
						onOk.run();
				}
			}).setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					if (onCancel != null)
						onCancel.run();
				}
			}).show();
		} catch (final Throwable throwable) {
		}
	}

	public static void showSimpleOkCancelDialog(final Context context, final int okTextId, final int messageId, final Runnable onOk) {
		showSimpleOkCancelDialog(context, context.getString(okTextId), context.getString(messageId), onOk);
	}

	public static void showCallConfirmationDialog(final Context context, final String number) {
		try {
			final String msg = context.getString(R.string.call_confirmation, number);
			final Dialog d = new AlertDialog.Builder(context).setMessage(msg)
					.setPositiveButton(context.getString(R.string.call), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							try {
								// ACTION_CALL places the call directly rather than opening the
								// dialer; any failure to start it, such as a missing permission,
								// is only printed.
								Intent intent = new Intent(Intent.ACTION_CALL);
								intent.setData(Uri.parse("tel:" + number));
								context.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(context.getString(R.string.cancel_quit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
						}
					}).show();
			putDialog(context.getClass(), d);
		} catch (final Throwable throwable) {
		}
	}

	/**
	 * The positive button runs onFirst and the neutral button runs onSecond; the negative button
	 * always shows the cancel_quit string and runs onThird.
	 */
	public static void showThreeButtonDialog(final Context context, int message, int first, int second, int third, final Runnable onFirst, final Runnable onSecond,
			final Runnable onThird) {
		try {
			new AlertDialog.Builder(context).setMessage(context.getString(message))
					.setPositiveButton(first, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							if (onFirst != null)
								onFirst.run();
						}
					}).setNeutralButton(second, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (onSecond != null)
								onSecond.run();
						}
					}).setNegativeButton(context.getString(R.string.cancel_quit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							if (onThird != null)
								onThird.run();
						}
					}).show();
		} catch (final Throwable throwable) {
		}
	}

	/**
	 * Recorded before show() and outside any try, so the dialog stays tracked and the exception
	 * reaches the caller if show() throws.
	 */
	public static void showDialog(Context context, Dialog dialog) {
		putDialog(context.getClass(), dialog);
		dialog.show();
	}

	public static void showFormDialog(final Context context) {
		showFormDialog(context, context.getString(R.string.popup_form));
	}

	/**
	 * Asks only when the form name is non-empty and the form has not been submitted yet.
	 */
	public static void showFormDialog(final Context context, final String formName) {
		if (!DataUtils.isEmpty(formName) && !BarzSettings.isFormSubmitted(context, formName)) {
			Runnable showForm = new Runnable() {
				@Override
				public void run() {
					FormActivity.displayForm(context, formName, false);
				}
			};
			// The labels are swapped on purpose: the positive button reads "skip" and does
			// nothing, while the negative button reads OK and opens the form.
			showSimpleOkCancelDialog(context, context.getString(R.string.skip), context.getString(R.string.form_popup_msg), context.getString(R.string.ok_upper),
					context.getString(R.string.welcome), null, showForm);
		}
	}

	/**
	 * Returns true only when the download prompt was shown, letting the caller wait for onDismiss
	 * instead of continuing at once.
	 */
	public static boolean showDownloadDialog(final Context context, final Runnable onDismiss) {
		boolean show = BarzSettings.INSTANCE.shouldShowDownloadDialog();
		L.p("Should show Download Dialog? " + show);
		if (show) {
			// The count used below is the one read before incrementing, so the prompt can appear
			// on the very first launch.
			int dialogCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("app_launch_count", 0);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("app_launch_count", dialogCount + 1).commit();
			int frequency = BarzSettings.INSTANCE.promptForDownloadEveryXLaunches();
			L.p("Launch Download Dialog: " + dialogCount + "/" + frequency);
			// A frequency of 0 turns the prompt off and also avoids a modulo by zero. With
			// frequency 3, stored counts 0, 3 and 6 show it, while 1, 2, 4 and 5 do not.
			if (frequency != 0 && dialogCount % frequency == 0) {
				int state = PreferenceManager.getDefaultSharedPreferences(context).getInt("full_asset_download_completed", 0);
				// A value above 0 means a full download was already started, and the prompt never
				// returns after that.
				if (state <= 0) {
					Runnable showForm = new Runnable() {
						@Override
						public void run() {
							// The flag is set before the download starts, so the prompt is not
							// offered again even if the download later fails.
							PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("full_asset_download_completed", 1).commit();
							DownloadService.startNewDownload(context, BarzUrls.getClientsUrl(-1L, null), 0L, RestStatic.BarzDataType.ASSET);
							if (onDismiss != null)
								onDismiss.run();
						}
					};
					// Positive "stream" only runs onDismiss; negative "download" runs showForm,
					// which starts the asset download and then runs onDismiss.
					showSimpleOkCancelDialog(context, context.getString(R.string.stream), context.getString(R.string.download_msg), context.getString(R.string.download),
							context.getString(R.string.download_or_stream_dialog_title), onDismiss, showForm);
					return true;
				}
			}
		}
		return false;
	}

	public static void showLoadingDialog(final Context context, final int busyMsgId) {
		showSimpleBusyDialog(context, R.string.busy_title, busyMsgId);
	}

	public static void showLoadingDialog(final Context context) {
		showLoadingDialog(context, R.string.busy_getting_data);
	}

	/**
	 * Records a dialog that the caller shows itself, so that hideDialogs can dismiss it later.
	 */
	public static void add(final Context context, final Dialog d) {
		putDialog(context.getClass(), d);
	}

	/**
	 * Display a dialog with the given content view
	 * 
	 * @param context
	 * @param viewId
	 *            the content view of the dialog
	 * @param dismissable
	 *            the ok button is only included if the #dismissable flag is set to true
	 */
	public static void showSimpleOkDialogWithResource(final Context context, final int viewId, final boolean dismissable) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).setView(View.inflate(context, viewId, null));
		if (dismissable) {
			dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		}
		final AlertDialog dialog = dialogBuilder.create();
		// Without the OK button, and with cancelling turned off, the user cannot close this
		// dialog; it goes away only through hideDialogs or by code.
		if (!dismissable) {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
		dialog.show();
		putDialog(context.getClass(), dialog);
	}

	public static interface OnPromptText {
		public void onPromptText(String text);
	}

	public static void showSimplePromptDialog(final Context context, final OnPromptText onPrompt) {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
		A.hideKeyboardOnEnter(input);
		// Entered text goes to onPrompt only when OK is tapped; cancel just hides the keyboard.
		final Dialog d = new AlertDialog.Builder(context).setTitle(null).setMessage(R.string.please_enter_passport_code).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String text = input.getText().toString();
						if (onPrompt != null) {
							onPrompt.onPromptText(text);
						}
						A.hideKeyboard(input);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						A.hideKeyboard(input);
					}
				}).create();
		// A View holds a single focus listener, so this one replaces the earlier one: on focus it
		// now sets the dialog window's soft-input mode instead of toggling the keyboard.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		d.show();
		// Requests focus and forces the keyboard once the dialog is showing, so the user can start
		// typing at once.
		input.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		putDialog(context.getClass(), d);
	}

	/**
	 * Reports whether the context's class has a recorded entry, not whether a dialog is still on
	 * screen; entries remain until hideDialogs or cleanUp even after the user closes a dialog.
	 */
	public static boolean isDisplayingDialog(Context context) {
		return context == null ? false : dialogs.containsKey(context.getClass());
	}
}
