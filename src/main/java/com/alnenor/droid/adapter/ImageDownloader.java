/*
 * Runs one background thread that takes queued image requests, downloads each through
 * BitmapManager, decodes the saved file and puts the bitmap into BitmapManager's cache. After each
 * attempt it posts message 100, with the URL, to a weakly held Handler. Callers queue work with
 * the downloadImage methods, which start the thread on first use, skip URLs already queued, clear
 * the wait flag and interrupt the thread to wake it. onPause makes the loop sleep 90 seconds
 * between passes, and onResume lifts that only while work is queued. Failed attempts are counted
 * per URL, and a URL is dropped once its count passes 3.
 */
package com.alnenor.droid.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.L;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads queued images in the background on a single thread and notifies
 * the given Handler each time an image has been processed.
 */
public class ImageDownloader extends Thread {

    /**
     * This adds a counter so that we know which image downloader we are talking about when
     * looking at return messages
     */
    private static int mCount = 0;
    private HttpClient client = new DefaultHttpClient();
    /**
     * Shared by caller threads, which add, and the worker, which reads and removes. Items compare
     * equal by URL, so contains and remove match on URL alone.
     */
    List<DownloadItem> mToDownload = Collections.synchronizedList(new ArrayList<DownloadItem>());
    /**
     * Failure count per URL. The first failure stores 0, so the count reaches 4 after five
     * failures, and only then does the check in run drop the URL.
     */
    Map<String, Integer> mRetries = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * When true, the next loop pass first sleeps 90 seconds. It is set by onPause and by the loop
     * when the queue is empty, and cleared when an item is queued.
     */
    private AtomicBoolean mHasToWait = new AtomicBoolean(false);
    /**
     * Held weakly, so completion messages are skipped once the Handler has been collected or
     * cleared.
     */
    private WeakReference<Handler> mHandler;
    /**
     * Set by onDestroy. It ends the loop at its next check, and from then on the queueing methods
     * ignore new requests.
     */
    private boolean mHasToStop;
    /**
     * Thread.start may run only once per thread, so every path that calls start sets this first.
     */
    private boolean mStarted;

    public ImageDownloader(Handler handler, String additionalName) {
        mHandler = new WeakReference<Handler>(handler);

        // The counter is shared by all instances, so each thread name gets its own number, e.g.
        // "#2" for the second downloader created.
        mCount++;
        setName("Tour Guide Image Downloader #" + mCount + " from: " + ((DataUtils.isEmpty(additionalName)) ? "unknown" : additionalName));
    }

    public ImageDownloader(Handler handler) {
        this(handler, "");
    }

    @Override
    public void run() {
        try {
            while (!mHasToStop) {
                if (mHasToWait.get()) {
                    try {
                        Thread.sleep(1000 * 90);
                    } catch (InterruptedException ie) {
                        //we get interrupted when new files to download are queued or we are destroyed
                    }
                }

                // An empty queue sets the wait flag and loops again, so the thread sleeps until
                // the 90 seconds pass or new work interrupts it.
                if (mToDownload.size() == 0) {
                    mHasToWait.set(true);
                    continue;
                }

                boolean shouldAdd = true;
                HttpEntity entity = null;
                // works as LIFO: the last queued item is taken first
                DownloadItem item = mToDownload.get(mToDownload.size() - 1);
                String url = (item == null) ? null : item.url;
                String saveAs = (item == null) ? null : item.saveAs;

                // Items without a URL, or whose URL has failed more than three times, leave the
                // queue without any attempt or message.
                Integer i = mRetries.get(url);
                if (url == null || (i != null && i > 3)) {
                    mToDownload.remove(item);
                    continue;
                }

                // An image already cached under its save name is dropped without a download and
                // without a message.
                boolean existsInCache = BitmapManager.INSTANCE.existsInCache(saveAs);
                if (existsInCache) {
                    mToDownload.remove(item);
                    continue;
                }

                String uurl = url;
                try {
                    L.p("Downlader:Downloading: " + uurl);

                    // Returns the path the image was written to, and that file is what gets
                    // decoded.
                    String savedAs = BitmapManager.downloadImageResampledAndSaveAs(uurl, saveAs);
                    L.p("Decoding file....  " + savedAs);
                    Bitmap b = BitmapFactory.decodeFile(savedAs);
                    L.p("Decoded: " + b);

                    if (b != null) {
                        BitmapManager.INSTANCE.addToCache(savedAs, b, false, true);
                        shouldAdd = false;
                    } else {
                        shouldAdd = true; //the b is null so we should add to counter
                    }

                    // A null bitmap still removes the item and is counted as a failure. If
                    // IllegalStateException or OutOfMemoryError is thrown, the item stays queued
                    // and is tried again on a later pass.
                    mToDownload.remove(item);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                } catch (OutOfMemoryError e) {
                    Log.e("APP", "Not enough memory to load: " + url);
                } finally {
                    // Also counts a try that threw, because shouldAdd stays true unless a bitmap
                    // was decoded.
                    if (shouldAdd) {
                        Integer ret = mRetries.get(url);
                        ret = (ret == null) ? 0 : ret + 1;
                        mRetries.put(url, ret); //increase ret by 1
                    }

                    consumeEntity(entity);

                    // Sent after every attempt, successful or not. Items skipped earlier in the
                    // pass produce no message.
                    Handler handler = mHandler.get();
                    if (handler != null) {
                        Message.obtain(handler, 100, url).sendToTarget();
                    }
                }
            }
        } finally {
            mHandler = null;
        }
    }

    private void consumeEntity(HttpEntity entity) {
        if (entity != null)
            try {
                entity.consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    public void onPause() {
        mHasToWait.set(true);
    }

    public void onResume() {
        if (mToDownload.size() > 0)
            mHasToWait.set(false);
    }

    /**
     * Clears the whole shared BitmapManager cache and drops pending Handler messages. It then
     * interrupts the thread so any sleep ends and the loop sees the stop flag. A thread that was
     * never started is started here, and its loop exits at once because the stop flag is already
     * set.
     */
    public void onDestroy() {
        mHasToStop = true;

        BitmapManager.INSTANCE.clearCache();
        Handler handler = mHandler.get();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            mHandler.clear();
        }

        if (mStarted) {
            interrupt();
        } else {
            mStarted = true;
            start();
        }
    }

    public void downloadImage(String url) {
        if (!mHasToStop) {
            downloadImage(url, null);
        }
    }

    /**
     * Like downloadImage(url, saveAs), but it also stores saveAs as the item's full save path.
     */
    public void downloadImageWithFullPath(String url, String saveAs) {
        if (!mHasToStop) {
            // Locking on this makes the start check and the contains-then-add step atomic between
            // callers, so the thread is not started twice.
            synchronized (this) {
                if (!mStarted) {
                    mStarted = true;
                    start();
                }

                DownloadItem di = DownloadItem.make(url, saveAs, saveAs);
                if (!mToDownload.contains(di)) {
                    mToDownload.add(di);
                    mHasToWait.set(false);
                    // Wakes a sleeping worker. If the worker is mid-download, the interrupt flag
                    // stays set and its next sleep returns at once.
                    interrupt();
                }
            }
        }
    }

    public void downloadImage(String url, String saveAs) {
        if (!mHasToStop) {
            synchronized (this) {
                if (!mStarted) {
                    mStarted = true;
                    start();
                }

                DownloadItem di = DownloadItem.make(url, saveAs);
                if (!mToDownload.contains(di)) {
                    mToDownload.add(di);
                    mHasToWait.set(false);
                    interrupt();
                }
            }
        }
    }

    private static class DownloadItem {
        public String url;
        public String saveAs;
        public String fullSavePath;

        public static DownloadItem make(String url, String saveAs) {
            DownloadItem di = new DownloadItem();
            di.url = url;
            di.saveAs = saveAs;
            return di;
        }

        public static DownloadItem make(String url, String saveAs, String fullSavePath) {
            DownloadItem di = new DownloadItem();
            di.url = url;
            di.saveAs = saveAs;
            di.fullSavePath = fullSavePath;
            return di;
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (o != null) {
                if (o == this) {
                    equal = true;
                } else if (o instanceof DownloadItem) {
                    DownloadItem di = DownloadItem.class.cast(o);
                    if (di.url != null) {
                        equal = di.url.equals(url);
                    }
                }
            }

            return equal;
        }
    }
}
