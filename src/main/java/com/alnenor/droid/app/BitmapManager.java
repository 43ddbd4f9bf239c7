/*
 * Downloads, downsizes, caches and displays bitmaps for the app through one enum instance.
 * Downloads write image bytes under a caller-given name in the dump storage path. Any saved image
 * wider than 640 pixels is then decoded with a power-of-two factor from setSampleSize and, if
 * still too wide, scaled to 640 and rewritten as PNG. getFromCache checks an in-memory map keyed
 * by file name, then decodes from storage and stores the result through addToCache, which caps the
 * map by entry count and total pixel bytes. get builds per-type thumbnail files beside the source
 * and reuses them, getAndSetBitmap places the result in an ImageView, and registered listeners
 * receive ImageResult objects from notifyListeners.
 */
package com.alnenor.droid.app;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.ImageResult;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The single INSTANCE owns the listener list and the memory cache; the static methods work on
 * files and the network without it.
 */
public enum BitmapManager {
	INSTANCE;

	/**
	 * Entry limit for the memory map; once reached, addToCache evicts the oldest key recorded in
	 * mOrder before inserting.
	 */
	private static final int BITMAP_CACHE_SIZE = 50;
    /**
     * Byte budget, summed as row bytes times height over cached bitmaps, that empties the memory
     * cache when exceeded. Example: two 640x640 ARGB_8888 bitmaps take 1,638,400 bytes each,
     * 3,276,800 in all, under 4,194,304; with a third the sum is 4,915,200, so the next addToCache
     * clears everything.
     */
    private static final long FOUR_MEGS = (1024 * 1024 * 4); // size of all pixels in four megs
	/**
	 * Listeners in registration order; registerImageListener rejects duplicates by equals, and
	 * notifyListeners locks on this list while it iterates.
	 */
	private List<ImageResultListener> ImageResultListeners = J.newArrayList();
	/**
	 * Keys are file names, the same names used under the dump storage path, so memory and disk
	 * lookups share one key.
	 */
	private final Map<String, Bitmap> mBitmapCache = J.newLinkedHashMap();
	/**
	 * Keys in insertion order, used to choose the oldest entry to evict; it is cleared together
	 * with mBitmapCache so the two stay in step.
	 */
	private final List<Object> mOrder = J.newLinkedList();

	/**
	 * registers a listener for image results
	 */
	public void registerImageListeners(ImageResultListener... newListeners) {
		// A null array is ignored; each element goes through registerImageListener, which itself
		// skips null and already-present listeners.
		if(newListeners != null) {
            for(ImageResultListener newListener: newListeners) {
                registerImageListener(newListener);
            }
        }
        else {
            return;
        }
	}

    /**
     * Returns true only when the listener is non-null and not yet in the list, in which case it is
     * appended.
     */
    public boolean registerImageListener(final ImageResultListener newListener) {
        boolean result = false;
        if(newListener != null) {
            result = !ImageResultListeners.contains(newListener);
            if(result) {
                ImageResultListeners.add(newListener);
            }
        }
        return result;
    }

	/**
	 * removes a listener from notification of image results
	 */
	public void unregisterImageListeners(ImageResultListener... listeners) {
		// A null array is ignored; each element goes through unregisterImageListener, which skips
		// nulls and listeners not found.
		if(listeners != null) {
            for(ImageResultListener newListener: listeners) {
                unregisterImageListener(newListener);
            }
        }
        else {
            return;
        }
	}

    /**
     * removes a listener from notification of image results
     */
    public boolean unregisterImageListener(final ImageResultListener newListener) {
        // Returns true when an equal listener was found and removed; duplicates are never
        // registered, so removing the first match removes it entirely.
        boolean result = false;
        if(newListener != null) {
            final int index = ImageResultListeners.indexOf(newListener);
            result = index > -1;
            if(result) {
                ImageResultListeners.remove(index);
            }
        }
        return result;
    }

    /**
     * Calls onBitmap synchronously on the caller's thread, in registration order, while holding
     * the list's lock; null entries are logged and skipped.
     */
    public void notifyListeners(final ImageResult result) {
        synchronized(ImageResultListeners) {
            L.p("Notifying Bitmap Listeners: " + ImageResultListeners.size());
            for(final ImageResultListener listener: ImageResultListeners) {
                if(listener != null) {
                    listener.onBitmap(result);
                }
                else {
                    L.p("Listener expired. ");
                }
            }
        }
    }

	/**
	 * Shortcut that always asks for a storage write (done only when storage is good) and puts the
	 * bitmap in memory only on request.
	 */
	public void addToCache(final String key, final Bitmap bmp, boolean putInMemory) {
        addToCache(key, bmp, true, putInMemory);
    }

    /**
     * Decodes only the header via inJustDecodeBounds, so no pixel memory is allocated; a missing
     * file yields 0x0, and an undecodable one yields whatever bounds the decoder reports.
     */
    public static BitmapSize getBitmapSizeFromFile(String fullFileName) {
        BitmapFactory.Options opts;
        final File file = new File(fullFileName);
        final BitmapSize size = new BitmapSize();
        if(file.exists()) {
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fullFileName, opts);

            size.width = opts.outWidth;
            size.height = opts.outHeight;
        }

        return size;
    }

    /**
     * Connects with a five-second connect timeout and decodes only the dimensions from the stream;
     * a malformed URL or I/O error prints the trace and returns 0x0. Callers that then download
     * the image open a second connection.
     */
    public static BitmapSize getBitmapSizeFromUrl(String url) {
        BitmapFactory.Options opts;
        final BitmapSize size = new BitmapSize();

        try {
            final URL u = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.connect();

            final InputStream is = conn.getInputStream();
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            is.close();
            conn.disconnect();
            size.width = opts.outWidth;
            size.height =  opts.outHeight;
        }catch (MalformedURLException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Returns null when the file is missing. When the caller-given width exceeds maxWidth, it
     * decodes with a power-of-two sample and scales to exactly maxWidth if still wider. Example:
     * width 3000, max 640 gives sample 4, decoding 750 wide, then scaled to 640. The size argument
     * must describe this file.
     */
    public static Bitmap resampleRescaleBitmap(String fullFileName, final BitmapSize size, final int maxWidth) {
        final File f = new File(fullFileName);
        Bitmap presized = null;
        final boolean exists = f.exists();

        if(!exists) {
            presized = null;
        }
        else {
            if(size.width > maxWidth) {
                //resample
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = setSampleSize(size.width, maxWidth);
                L.p("Bitmap too large. Resampling with a sample factor of " + opts.inSampleSize);

                final Bitmap bmp = BitmapFactory.decodeFile(fullFileName, opts);
                if(bmp.getWidth() > maxWidth) {
                    final int newWidth = maxWidth;
                    // Keeps the aspect ratio: a 750x500 decode becomes 640 x (int)(500 * 0.8533) =
                    // 426.
                    final int newHeight = (int) (bmp.getHeight() * (maxWidth / (float) bmp.getWidth()));
                    presized = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
                    return presized;
                }
                return bmp;
            }
            // Width within the limit, so the file is decoded at full size.
            presized = BitmapFactory.decodeFile(fullFileName);
        }
        return presized;
    }

    /**
     * Reads the remote dimensions, then downloads again and decodes with sampling toward 640 when
     * wider, saving the result as PNG in the dump path. If the saved width still exceeds 640 it is
     * rescaled to 640 in place. The path is returned even when nothing was written or an exception
     * was caught, so callers must check the file exists.
     */
    public static String downloadImageResampledAndSaveAs(final String url, final String saveAsFileName) {
        final long ts = System.currentTimeMillis();
        String liveFileName = DataUtils.getStoragePath(DB.StateType.DUMP) + saveAsFileName;
        final File f = new File(liveFileName);

        try {
            final BitmapSize size = getBitmapSizeFromUrl(url);

            if(size == null) {
                return liveFileName;
            }
            final URL u = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.connect();

            L.p("Downloading Image Url: " + url);
            final InputStream is = conn.getInputStream();
            //resample
            L.p("Decoded Image size to: " + size + ", is: " + is);

            Bitmap temp;
            // Example: width 1500 gives 1500/640 = 2, hence sample 2 and a 750-wide decode, which
            // the check on the saved file later brings to 640.
            if(size.width > 640) {
                BitmapFactory.Options opts;
                opts = new BitmapFactory.Options();
                opts.inSampleSize = setSampleSize(size.width, 640);
                temp = BitmapFactory.decodeStream(is, null, opts);
            }
            else {
                temp = BitmapFactory.decodeStream(is);
                L.p("Decoded Image because width is : " + size.width);
            }
            is.close();
            conn.disconnect();

            // decodeStream returns null for data it cannot decode; in that case no file is written
            // here.
            if(temp != null) {
                final FileOutputStream tempOut = new FileOutputStream(liveFileName);
                temp.compress(Bitmap.CompressFormat.PNG, 80, tempOut);
                tempOut.close();
                temp.recycle();
            }


            if(f.exists()) {
                final float megs = (f.length() / (1024f * 1024));
                if(megs > 1f) {
                    final String filelength = String.valueOf(Math.round(megs * 100.0) / 100.0) + " MB";
                }
                else {
                    final float kbs = (megs / 1024f);
                    final String filelength = String.valueOf(Math.round(kbs * 100.0) / 100.0) + " KB";
                }

                // Sampling only divides by powers of two, so the saved width can still exceed 640;
                // this pass rescales to exactly 640 and overwrites the same file.
                final BitmapSize sizeOfSaved = getBitmapSizeFromFile(liveFileName);
                if(sizeOfSaved.width > 640) {
                    L.p("Resizing because " + sizeOfSaved.width + " > 640");
                    final Bitmap bmp = resampleRescaleBitmap(liveFileName, sizeOfSaved, 640);
                    final FileOutputStream overWrite = new FileOutputStream(liveFileName);
                    bmp.compress(Bitmap.CompressFormat.PNG, 80, overWrite);
                    overWrite.close();
                    bmp.recycle();
                    final File saved = new File(liveFileName);

                    final float fsize = (saved.length() / (1024f * 1024));
                    if(fsize > 1f) {
                        final String fnewlength = String.valueOf(Math.round(fsize * 100.0) / 100.0) + " MB";
                    }
                    else {
                        final float ksize = (fsize / 1024f);
                        final String fnewlength = String.valueOf(Math.round(ksize * 100.0) / 100.0) + " KB";
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        final long ts2 = System.currentTimeMillis();
        return liveFileName;
    }

    /**
     * Copies the raw bytes straight to the dump file without decoding them. Images over 640 wide
     * are then rescaled and rewritten as PNG under the same name, while smaller ones keep their
     * downloaded format. The path is returned even after failure.
     */
    public static String downloadImageLazilyResampledAndSaveAs(final String url, final String saveAsFileName) {
        final long ts = System.currentTimeMillis();

        String liveFileName = DataUtils.getStoragePath(DB.StateType.DUMP) + saveAsFileName;

        try {
            final URL u = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.connect();

            L.p("Downloading Image Url: " + url);
            final InputStream is = conn.getInputStream();
            try {
                final FileOutputStream out = new FileOutputStream(liveFileName);
                try {
                    // Bytes are copied through a 256 KB buffer until read returns -1 at end of
                    // stream.
                    final byte[] buffer = new byte[1024 * 256];
                    while(true) {
                        int bytesRead = is.read(buffer);
                        if(bytesRead == -1) break;
                        out.write(buffer, 0, bytesRead);
                    }

                    out.flush();
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A partial file is deleted so that getFromCache and existsInCache cannot later
                // treat a truncated download as cached; the exception is rethrown to the outer
                // catch.
                new File(liveFileName).delete();
                throw e;
            } finally {
                is.close();
                conn.disconnect();
            }

            final File f = new File(liveFileName);
            if(f.exists()) {
                final float megs = (f.length() / (1024f * 1024));
                if(megs > 1f) {
                    final String filelength = String.valueOf(Math.round(megs * 100.0) / 100.0) + " MB";
                }
                else {
                    final float kbs = (megs / 1024f);
                    final String filelength = String.valueOf(Math.round(kbs * 100.0) / 100.0) + " KB";
                }

                // Header-only read of the saved file decides whether the resize pass is needed.
                final BitmapSize size = getBitmapSizeFromFile(liveFileName);
                if(size.width > 640) {
                    L.p("Resizing because " + size.width + " > 640");
                    final Bitmap bmp = resampleRescaleBitmap(liveFileName, size, 640);
                    final FileOutputStream overWrite = new FileOutputStream(liveFileName);
                    bmp.compress(Bitmap.CompressFormat.PNG, 80, overWrite);
                    overWrite.close();
                    bmp.recycle();
                    final File saved = new File(liveFileName);

                    final float fsize = (saved.length() / (1024f * 1024));
                    if(fsize > 1f) {
                        final String fnewlength = String.valueOf(Math.round(fsize * 100.0) / 100.0) + " MB";
                    }
                    else {
                        final float ksize = (fsize / 1024f);
                        final String fnewlength = String.valueOf(Math.round(ksize * 100.0) / 100.0) + " KB";
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        final long ts2 = System.currentTimeMillis();
        return liveFileName;
    }



    /**
     * Looks up by hash: first memory, then the dump file, which is decoded and cached in memory.
     * If neither holds it, the image is downloaded under the hash name and decoded from disk
     * without entering the memory map, so it is cached on a later call. Returns null if either
     * argument is null or decoding fails.
     */
    public static Bitmap getBitmapFromUrlOrCache(final String url, final String hash) {
        Bitmap bmp = null;
        if(url != null && hash != null) {
            bmp = BitmapManager.INSTANCE.getFromCache(hash, DB.StateType.DUMP, true);
            if(bmp == null) {
                final String fileName = downloadImageLazilyResampledAndSaveAs(url, hash);
                bmp = BitmapFactory.decodeFile(fileName);
            }
        }

        return bmp;
    }

    /**
     * Writes the bitmap as PNG, which is lossless and ignores the quality of 80, under the dump
     * path; failures are only printed.
     */
    public void saveLiveBitmap(final String fileName, final Bitmap bmp) {
        String liveFileName;
        try {
            liveFileName = DataUtils.getStoragePath(DB.StateType.DUMP) + fileName;
            final FileOutputStream out = new FileOutputStream(liveFileName);
            bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null bitmap does nothing. Otherwise it optionally saves the bitmap to storage, then, under
     * the lock on this, sums the bytes of the existing entries and clears all of them if over
     * FOUR_MEGS. If the entry count has reached BITMAP_CACHE_SIZE it evicts the oldest key, then
     * inserts the new one.
     */
    public void addToCache(final String key, final Bitmap bmp, final boolean write, final boolean putInMemory) {
        if(bmp != null) {
            if(write && DataUtils.isStorageGood())
                saveLiveBitmap(key, bmp);

            if(putInMemory) {
                synchronized (this) {
                    // The do-while calls next before hasNext, so it needs at least one entry,
                    // which is why the size is checked first.
                    if(mBitmapCache.size() > 0) {
                        final Iterator<Map.Entry<String, Bitmap>> it = mBitmapCache.entrySet().iterator();
                        long totalPixels = 0;
                        do {
                            final Map.Entry<String, Bitmap> e = it.next();
                            final Bitmap b = e.getValue();
                            if(b != null) {
                                totalPixels += (b.getRowBytes() * b.getHeight());
                            }
                        }while(it.hasNext());
                        // The budget check counts only entries already cached, not the incoming
                        // bitmap, and drops the whole cache rather than single entries.
                        if(totalPixels > FOUR_MEGS) {
                            mBitmapCache.clear();
                            mOrder.clear();
                        }
                    }

                    // Evicts the earliest key in mOrder, keeping the map below the entry limit
                    // after the put.
                    if(mBitmapCache.size() >= BITMAP_CACHE_SIZE) {
                        final Object key2 = mOrder.remove(0);
                        mBitmapCache.remove(key2);
                    }

                    mBitmapCache.put(key, bmp);
                    mOrder.add(key);
                }
            }
        }
    }

    /**
     * Empties only the memory structures; files on storage remain and can be decoded again.
     */
    public void clearCache() {
        mOrder.clear();
        mBitmapCache.clear();
    }

    /**
     * Memory-only lookup with no disk fallback; returns null when the key is absent.
     */
    public Bitmap getFromMemoryCache(final String fileName) {
        return mBitmapCache.get(fileName);

    }

    /**
     * A null name returns null. It checks memory first, then decodes the file at its stored pixel
     * size and caches it, without writing it back, when putInMemory is set. On OutOfMemoryError it
     * clears the memory cache and retries the whole lookup; any other Throwable gives null, as
     * does a missing file.
     */
    @SuppressLint({ "NewApi", "NewApi" })
    public Bitmap getFromCache(final String fileName, final DB.StateType state, final boolean putInMemory) {
        Bitmap bitmap = null;
        if (fileName == null) {
            return null;
        }

        try {
            String fullFileName = DataUtils.getStoragePath(state) + fileName;
            final File f = new File(fullFileName);

            bitmap = mBitmapCache.get(fileName);
            if (bitmap == null && f.exists()) {
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                // inScaled false keeps decoded dimensions equal to the file's regardless of screen
                // density.
                opts.inScaled = false;
                opts.inTargetDensity = 1;
                bitmap = BitmapFactory.decodeFile(fullFileName, opts);
                addToCache(fileName, bitmap, false, putInMemory);
            }
        }
        catch (OutOfMemoryError e) {
            clearCache();
            return getFromCache(fileName, state, putInMemory);
        }
        catch (Throwable t) {
            t.printStackTrace();
            L.p(t.getMessage());
            return null;
        }
        return bitmap;
    }

    /**
     * True when the key is in memory or a file with that name exists under the dump path; the key
     * is turned into text by string concatenation.
     */
    public boolean existsInCache(final Object key) {
        boolean exists = false;
        synchronized (mBitmapCache) {
            final File f = new File(DataUtils.getStoragePath(DB.StateType.DUMP) + key);
            exists = (mBitmapCache.get(key) != null || f.exists());
        }
        return exists;
    }

    /**
     * Selects the target width in get: ORIGINAL keeps the image width, and the thumbnail types use
     * fixed dp widths.
     */
    public static enum ImageType {
        ORIGINAL,
        THUMB_NORMAL,
        THUMB_CATEGORY
    }

    /**
     * Dimensions in pixels, both 0 until set, usually filled from decoder bounds.
     */
    public static class BitmapSize {
        public int width;
        public int height;

        /**
         * A square image counts as not portrait.
         */
        public boolean isPortrait() {
            return width < height;
        }

        @Override
        public String toString() {
            return "Image Size::Bitmap Size: " + width + ", " + height;
        }
    }

    /**
     * Values are dp units, converted to pixels by getWidthFromType; setImageView also uses
     * THUMB_NORMAL_PX as a dp width.
     */
    private static final int THUMB_NORMAL_PX = 96;
    private static final int THUMB_SIZE_PX = 48;

    public static interface ImageResultListener {
        public void onBitmap(final ImageResult result);
    }

    /**
     * Picks a dp value for the type and converts it to pixels with the app's display metrics.
     * Example at density 1.5: THUMB_NORMAL gives 96 * 1.5 = 144. ORIGINAL also goes through this
     * conversion, so a 500-pixel image at density 2 yields 1000.
     */
    private static int getWidthFromType(final int width, final ImageType type) {
        final Resources r = BarzApp.INSTANCE.getResources();
        float px = width;

        switch(type) {
            case ORIGINAL:
                px = width;
                break;

            case THUMB_NORMAL:
                px = THUMB_NORMAL_PX;
                break;

            case THUMB_CATEGORY:
                px = THUMB_SIZE_PX;
                break;

            default:
                px = width;
        }

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                px, r.getDisplayMetrics());
    }

    /**
     * Creates the directory when needed and writes PNG to path plus fileName joined directly, so
     * path must end with a separator; errors are only printed.
     */
    public void add(String path, String fileName, Bitmap value) {
        FileOutputStream out;
        synchronized (this) {
            if (value != null) {
                try {
                    File p = new File(path);
                    if (p.exists() || p.mkdirs()) {
                        out = new FileOutputStream(path + fileName);
                        value.compress(Bitmap.CompressFormat.PNG, 80, out);
                        out.flush();
                        out.close();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null name clears the view with a null bitmap; otherwise get loads or builds the bitmap,
     * which may also be null.
     */
    public void getAndSetBitmap(ImageView iv, String fileName, ImageType type, final boolean setImageView) {
        Bitmap bm;
        if (fileName == null) {
            setBitmap(iv, null, setImageView);
        }
        else {
            bm = get(fileName, type);
            setBitmap(iv, bm, setImageView);
        }
    }

    /**
     * Sizes the view's layout from the aspect ratio. Images wider than 1.5:1 get 96 dp width and
     * proportional height; narrower ones get 64 dp height and proportional width; exactly 1.5 gets
     * 96x64 dp. Example at density 2: 300x100 (ratio 3) gives 192x64 px, and 100x200 (ratio 0.5)
     * gives 64x128 px.
     */
    public static void setImageView(final ImageView iv, final Bitmap bm) {
        if(bm != null && iv != null) {
            int width = 0;
            int height = 0;
            final float w = bm.getWidth();
            final float h = bm.getHeight();
            float ratio = w / h;

            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            if (lp == null) {
                // Used when the view has no layout params yet; the initial values are replaced
                // below.
                lp  = new ViewGroup.LayoutParams(THUMB_NORMAL_PX, THUMB_NORMAL_PX);
            }

            final Resources resources = iv.getContext().getResources();
            if (ratio > 1.5f) {
                width = THUMB_NORMAL_PX;
                lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        width, resources.getDisplayMetrics());
                lp.height = (int)(lp.width / ratio);
            }
            else if (ratio < 1.5f) {
                height = 64;
                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        height, resources.getDisplayMetrics());
                lp.width = (int)(lp.height * ratio);
            }
            else {
                width = THUMB_NORMAL_PX;
                height = 64;
                lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        width, resources.getDisplayMetrics());
                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        height, resources.getDisplayMetrics());
            }

            // Density 0 is Bitmap.DENSITY_NONE, so the bitmap is drawn without density scaling.
            bm.setDensity(0);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            L.p(false, "Just setLP: " + lp.width + ", " + lp.height + " | " + bm.getWidth() + ", " + bm.getHeight());
        }
    }

    /**
     * Detaches and recycles the bitmap of the view's current drawable before setting the new one,
     * so that old bitmap must not be held anywhere else, such as in mBitmapCache. The cast
     * requires the view's drawable to be a BitmapDrawable or null; any other Drawable throws
     * ClassCastException.
     */
    private static void setBitmap(final ImageView iv, final Bitmap bm, final boolean setImageView) {
        final BitmapDrawable bmd = (BitmapDrawable) iv.getDrawable();
        if (bmd != null) {
            bmd.setCallback(null);
            if (bmd.getBitmap() != null) {
                bmd.getBitmap().recycle();
            }
        }
        if(setImageView) setImageView(iv, bm);

        iv.setImageBitmap(bm);
    }

    /**
     * ORIGINAL decodes the file at its stored size. Thumbnail types compute a pixel width and
     * insert "_" plus that width before the extension, so /x/pic.png at 144 becomes
     * /x/pic_144.png, reused when present and created otherwise. A name with no '.' makes
     * substring throw, which is caught, so null is returned.
     */
    public static Bitmap get(String fileName, ImageType type) {
        Bitmap decoded = null;
        if (fileName == null) {
            return decoded;
        }
        try {
            File original = new File(fileName);
            boolean exsits = original.exists();

            if (exsits) {
                if (type == ImageType.ORIGINAL) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = false;
                    opts.inTargetDensity = 1;
                    decoded = BitmapFactory.decodeFile(original.getAbsolutePath(), opts);
                }
                else {
                    //resample
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileName, opts);
                    int w = opts.outWidth;
                    int width = getWidthFromType(w, type);

                    int li = fileName.lastIndexOf('.');
                    String resizedFileName = fileName.substring(0, li) + "_" + width + fileName.substring(li, fileName.length());
                    File file = new File(resizedFileName);
                    if(file.exists()) {
                        decoded = BitmapFactory.decodeFile(resizedFileName);
                    }
                    else {
                        decoded = createThumbnail(fileName, resizedFileName, width);
                    }

                }
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }

        return decoded;
    }

    /**
     * Reads the bounds, decodes with a power-of-two sample, then scales to exactly width with
     * height width*h/w in integer division. Example: 1000x750 to 144 gives ratio 6 and sample 4, a
     * 250-wide decode, then 144x108. Narrower sources get sample 1 and are scaled up. A failed
     * write is printed and the bitmap is still returned.
     */
    private static Bitmap createThumbnail(String fileName, String resizedFileName, int width) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, opts);

        int w = opts.outWidth;
        int h = opts.outHeight;
        int sampleSize = setSampleSize(w, width);
        opts.inSampleSize = sampleSize;
        opts.inJustDecodeBounds = false;

        Bitmap orig = BitmapFactory.decodeFile(fileName, opts);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(orig, width, (width * h) / w, false);

        try {
            final FileOutputStream out = new FileOutputStream(resizedFileName);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return resizedBitmap;
    }

    /**
     * Returns the largest power of two not above the integer ratio imageSize/thumbSize, so the
     * sampled width stays near or above thumbSize. Example: ratio 5 halves 5, 2 then stops at 1,
     * doubling twice to 4; ratio 1 or less gives 1. A thumbSize of 0 throws ArithmeticException.
     */
    public static int setSampleSize(final int imageSize,  final int thumbSize) {
        // Find the correct scale value. It should be the power of 2.
        int sampleSize = 1;
        for (int biggest = imageSize / thumbSize; biggest > 1; biggest /= 2) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
