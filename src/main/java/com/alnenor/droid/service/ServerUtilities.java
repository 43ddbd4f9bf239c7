package com.alnenor.droid.service;

import android.content.Context;
import android.util.Log;

import com.alnenor.droid.R;
import com.alnenor.droid.rest.BestOfNetUtils;
import com.alnenor.droid.util.L;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the push server.
 */
public final class ServerUtilities 
{

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(Context context, String regId)
	{
		Log.i("BarZ-Internal", "registering device (regId = " + regId + ")");

		String serverUrl = context.getString(R.string.push_server) + "/api/push_notifications.json";
		Map<String, String> params = new HashMap<String, String>(2);
		params.put("token", regId);
		params.put("type", "android");

		// The first wait is 2 to 3 seconds and doubles after each failure; with a start of 2500 ms
		// the waits are 2500, 5000, 10000 and 20000.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		// As the server might be down, we will retry it a couple
		// times.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) 
		{
			Log.d("BarZ-Internal", "Attempt #" + i + " to register");
			try
			{
				CommonUtilities.displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
				boolean result = post(serverUrl, params);
				if (!result) 
				{
					// A non-200 answer goes through the same retry path as a network error.
					throw new IOException("Net result is false.");
				}
				String message = context.getString(R.string.server_registered);
				CommonUtilities.displayMessage(context, message);
				return true;
			} 
			catch (IOException e) 
			{
				// Retry on any error.
				Log.e("BarZ-Internal", "Failed to register on attempt " + i, e);
				// After the last attempt it stops without sleeping and reports the error.
				if (i == MAX_ATTEMPTS) 
				{
					break;
				}
				try
				{
					Log.d("BarZ-Internal", "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} 
				catch (InterruptedException ie) 
				{
					Log.d("BarZ-Internal", "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so callers can still see it.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		String message = context.getString(R.string.server_register_error, MAX_ATTEMPTS);
		CommonUtilities.displayMessage(context, message);

		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(Context context, String regId)
	{
		Log.i("BarZ-Internal", "unregistering device (regId = " + regId + ")");

		String serverUrl = "http://push.example/unregister";
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("regId", regId);
		try
		{
			// The result is ignored, so a non-200 answer is still reported as unregistered.
			post(serverUrl, params);
			String message = context.getString(R.string.server_unregistered);
			CommonUtilities.displayMessage(context, message);
		}
		catch (IOException e)
		{
			String message = context.getString(R.string.server_unregister_error, e.getMessage());
			CommonUtilities.displayMessage(context, message);
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 * @return whether the server answered with HTTP 200.
	 */
	private static boolean post(String endpoint, Map<String, String> params) throws IOException
	{
		// Only status 200 counts as success; the stream is closed and any close error is ignored.
		boolean res = true;
		L.p("Posting to URL: " + endpoint + ", params: " + params);
		BestOfNetUtils.NetResult result = BestOfNetUtils.postToUrl(true, false, endpoint, params);
		if (result.responseCode != 200)
		{
			res = false;
		}
		try
		{
			if (result.is != null) 
			{
				result.is.close();
			}
		}
		catch (Throwable e) 
		{
		}
		return res;
	}

}
