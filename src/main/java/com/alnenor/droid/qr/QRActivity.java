package com.alnenor.droid.qr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.util.L;

/**
 * Asks the installed barcode scanner for one scan and returns its text as RESULT_OK with the
 * extra "intentqrdata"; anything else returns RESULT_CANCELED.
 */
public class QRActivity extends Activity {

	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	private static final int REQUEST_SCAN = 1;

	/**
	 * The page link the last scan was started from ("barz://page/Name"); a scanned code is opened
	 * as a link of that page.
	 */
	private static String sFrom;

	public static void startQRScanner(Context ctx, String from) {
		// Static, so only the latest start is remembered; a second start before the scan returns
		// overwrites it.
		sFrom = from;
		((Activity) ctx).startActivityForResult(new Intent(ctx, QRActivity.class), 1234);
	}

	public static void handleInternalQRScan(Activity a, String qrCode) {
		String page = null;
		if (sFrom != null && sFrom.startsWith("barz://page/")) {
			page = sFrom.substring("barz://page/".length()).replace("%20", " ");
		}
		DB.StateType state = BarzSettings.isDownloaded(a) ? DB.StateType.DOWNLOAD : DB.StateType.DUMP;
		PageInfo.parseAndStartLink(a, new PageInfo(page, a, state), qrCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on the first creation: after a recreation the scan is already running and its
		// result still arrives here.
		if (savedInstanceState == null) {
			Intent intent = new Intent(SCAN_ACTION);
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			try {
				startActivityForResult(intent, REQUEST_SCAN);
			} catch (ActivityNotFoundException e) {
				L.p("No barcode scanner: " + e.getMessage());
				Toast.makeText(this, "No barcode scanner app is installed.", Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored and this screen stays open.
		if (requestCode == REQUEST_SCAN) {
			if (resultCode == RESULT_OK && data != null) {
				Intent result = new Intent();
				// When the scanner sent no SCAN_RESULT, the extra is null but the result is still
				// RESULT_OK.
				result.putExtra("intentqrdata", data.getStringExtra("SCAN_RESULT"));
				setResult(RESULT_OK, result);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
