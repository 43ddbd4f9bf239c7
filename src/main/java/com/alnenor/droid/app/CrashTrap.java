package com.alnenor.droid.app;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

/**
 * The result of running this class is a .gz file in the [external_storage]/barzlog/ folder.
 */
public final class CrashTrap {

	private static final String TAG = "CrashTrap";

	private static Thread.UncaughtExceptionHandler previousHandler;

	public static void start(Context context) {
		readLog.start();
		// The dump thread is started before the handler is installed, and a Thread can only be
		// started once, so a second call to start throws.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
	}

	public static void stop() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Copies logcat output, gzip-compressed, into a file named by uptime in milliseconds, in
	 * 256-byte chunks.
	 */
	private static class ReadLogThread extends Thread {

		public AtomicBoolean stop = new AtomicBoolean(false);

		@Override
		public void run() {
			ReadableByteChannel in = null;
			WritableByteChannel out = null;
			try {
				// logcat without -d keeps following new log lines, so the read loop runs until
				// a crash has been trapped or the stream ends.
				final Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "long" });
				in = Channels.newChannel(process.getInputStream());

				final String path = Environment.getExternalStorageDirectory() + "/barzlog/";
				File pathf = new File(path);
				pathf.mkdirs();
				final File file = new File(pathf, SystemClock.uptimeMillis() + ".gz");
				out = Channels.newChannel(new GZIPOutputStream(new FileOutputStream(file)));
				ByteBuffer buf = ByteBuffer.allocateDirect(256);
				buf.order(ByteOrder.nativeOrder());
				// A read of 0 also ends the loop; on a blocking channel end of stream returns -1.
				while (in.read(buf) > 0) {
					buf.flip();
					out.write(buf);
					buf.clear();
					// once a crash has been trapped, stop after the current chunk
					if (stop.get())
						break;
				}
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// If exec or the file open fails, out or in can still be null; the empty catch
				// blocks swallow that NullPointerException along with any second-close error.
				try {
					out.close();
				} catch (Exception e) {
				}
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static final ReadLogThread readLog = new ReadLogThread();

	private static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(final Thread thread, final Throwable ex) {
			Log.i(TAG, "BOARD: " + Build.BOARD);
			Log.i(TAG, "BRAND: " + Build.BRAND);
			Log.i(TAG, "DEVICE: " + Build.DEVICE);
			Log.i(TAG, "DISPLAY: " + Build.DISPLAY);
			Log.i(TAG, "FINGERPRINT: " + Build.FINGERPRINT);
			Log.i(TAG, "HOST: " + Build.HOST);
			Log.i(TAG, "ID: " + Build.ID);
			Log.i(TAG, "MODEL: " + Build.MODEL);
			Log.i(TAG, "PRODUCT: " + Build.PRODUCT);
			Log.i(TAG, "TAGS: " + Build.TAGS);
			Log.i(TAG, "TIME: " + Build.TIME);
			Log.i(TAG, "TYPE: " + Build.TYPE);
			Log.i(TAG, "USER: " + Build.USER);
			Log.i(TAG, "VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL);
			Log.i(TAG, "VERSION.RELEASE: " + Build.VERSION.RELEASE);
			Log.i(TAG, "VERSION.SDK: " + Build.VERSION.SDK);
			Log.e(TAG, "Exception: ", ex);
			// This sets the flag; the dump thread sees it after its next chunk, then this
			// handler waits for it and chains to any previous default handler.
			readLog.stop.set(true);
			if (Thread.currentThread() != readLog) {
				try {
					readLog.join();
				} catch (InterruptedException e) {
				}
			}
			if (previousHandler != null)
				previousHandler.uncaughtException(thread, ex);
		}
	};
}
