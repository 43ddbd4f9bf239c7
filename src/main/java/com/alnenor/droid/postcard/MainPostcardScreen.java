/*
 * Entry screen where the user picks the image for a postcard or framed photo: a camera capture, a
 * gallery pick, or one of up to six bundled stock thumbnails. The static show methods start it
 * with page and mode extras, and onCreate copies those, or the saved bundle, into a State object
 * that onSaveInstanceState writes back. Stock thumbnails are decoded on a worker thread, handed to
 * handleResult through a static Handler, and kept across configuration changes by
 * onRetainNonConfigurationInstance. The chosen image ends up in mState.mLastUri and goes to
 * PostcardScreen when hasPostcard is set, otherwise to FramedPhotoScreen.
 */
package com.alnenor.droid.postcard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainPostcardScreen extends Activity {

    /**
     * The six thumbnail views, added in onCreate in layout order; setupStockPhotos fills them by
     * position, so that order decides which bitmap shows where.
     */
    private List<ImageView> mStockImages = J.newArrayList();

    /**
     * Decoded thumbnails keyed by asset path ("postcard/" plus the file name), in insertion order.
     * onRetainNonConfigurationInstance returns this map so a rotated instance reuses it instead of
     * decoding again.
     */
    public Map<String, Bitmap> mBitmaps;
    /**
     * Choice data that must survive recreation; every field is saved and restored under an EXTRA_*
     * key in the instance bundle.
     */
    private State mState;

    private static class State {
        /**
         * Path the camera was asked to write to; onActivityResult checks it to see whether the
         * capture landed there.
         */
        public String mLastFile;
        /**
         * The image handed to the edit screens: a file, content or android_asset URI depending on
         * how it was chosen.
         */
        public Uri mLastUri;
        public String mPage;
        /**
         * Mode flags; when both are true, postcard takes precedence in every branch that chooses
         * an editor.
         */
        public boolean hasPostcard;
        public boolean hasFramed;
    }

    /** Delivers loaded stock images back to the activity that requested them. */
    static private Handler mHandler = new Handler() {
        // The handler is static and shared, so the target activity travels inside the
        // HandlerResult. msg.what is passed along, but handleResult ignores it.
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                HandlerResult result = (HandlerResult)msg.obj;
                MainPostcardScreen caller = (MainPostcardScreen)result.caller;
                if (caller != null) {
                    caller.handleResult(msg.what, result.result);
                }
            }
        }
    };

    /**
     * A null page becomes "Home", the same page loadImagesForPage falls back to. If both flags are
     * false, a fresh launch finishes at once in onCreate.
     */
    public static void show(Context context, String page, boolean hasPostcard, boolean hasFramed) {
        if (page == null) {
            page = "Home";
        }
        L.p("Starting Main Postcard screen for: " + page);
        Intent intent = new Intent(context, MainPostcardScreen.class);
        intent.putExtra("EXTRA_PAGE@com.alnenor.droid.data", page);
        intent.putExtra("EXTRA_POSTCARD@com.alnenor.droid.data", hasPostcard);
        intent.putExtra("EXTRA_FRAMED@com.alnenor.droid.data", hasFramed);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A kill intent sent by done() can arrive as the launching intent; the activity then
        // finishes before any layout or state is set up.
        if (handledNewIntent(getIntent())) {
            return;
        }

        setContentView(R.layout.activity_postcard_main);
        setExplanationText();

        findViewById(R.id.button_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the result returns so a second tap cannot start another capture;
                // onActivityResult or handlePhotoTaken turns it back on.
                v.setEnabled(false);
                dispatchTakePictureIntent();
            }
        });
        findViewById(R.id.button_load_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turned back on by any result for request 1005.
                v.setEnabled(false);
                dispatchOpenPictureIntent();
            }
        });

        mState = new State();
        // A fresh launch reads the intent extras; a recreation restores everything from the
        // bundle, including the pending capture path.
        if (savedInstanceState == null) {
            mState.mPage = getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");
            mState.hasPostcard = getIntent().getBooleanExtra("EXTRA_POSTCARD@com.alnenor.droid.data", false);
            mState.hasFramed = getIntent().getBooleanExtra("EXTRA_FRAMED@com.alnenor.droid.data", false);

            // With neither mode there is nothing to edit, so the screen closes before any stock
            // loading starts.
            if (!mState.hasPostcard && !mState.hasFramed) {
                finish();
                return;
            }
        } else {
            mState.mLastFile = savedInstanceState.getString("EXTRA_FILE@com.alnenor.droid.data");
            mState.mLastUri = savedInstanceState.getParcelable("EXTRA_URI@com.alnenor.droid.data");
            mState.mPage = savedInstanceState.getString("EXTRA_PAGE@com.alnenor.droid.data");
            mState.hasPostcard = savedInstanceState.getBoolean("EXTRA_POSTCARD@com.alnenor.droid.data");
            mState.hasFramed = savedInstanceState.getBoolean("EXTRA_FRAMED@com.alnenor.droid.data");
        }

        mStockImages.add((ImageView)A.fromId(this, R.id.imageView1));
        mStockImages.add((ImageView)A.fromId(this, R.id.imageView2));
        mStockImages.add((ImageView)A.fromId(this, R.id.imageView3));
        mStockImages.add((ImageView)A.fromId(this, R.id.imageView4));
        mStockImages.add((ImageView)A.fromId(this, R.id.imageView5));
        mStockImages.add((ImageView)A.fromId(this, R.id.imageView6));

        final View.OnClickListener onStockClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the map key set in setupStockPhotos ("postcard/" plus the file name).
                // Stock picks skip gotoEditScreen and open an editor directly.
                String str = "file:///android_asset/com.alnenor.droid/" + v.getTag();
                mState.mLastUri = Uri.parse(str);
                if (mState.hasPostcard) {
                    PostcardScreen.show(MainPostcardScreen.this, mState.mLastUri, mState.mPage);
                } else {
                    FramedPhotoScreen.show(MainPostcardScreen.this, mState.mLastUri);
                }
            }
        };

        for (int i = 0; i < mStockImages.size(); i++) {
            mStockImages.get(i).setOnClickListener(onStockClicked);
        }

        loadStockPhotos();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mLastFile is saved so that onActivityResult can still find the capture path if the
        // activity is recreated while the camera is open.
        outState.putString("EXTRA_FILE@com.alnenor.droid.data", mState.mLastFile);
        outState.putParcelable("EXTRA_URI@com.alnenor.droid.data", mState.mLastUri);
        outState.putString("EXTRA_PAGE@com.alnenor.droid.data", mState.mPage);
        outState.putBoolean("EXTRA_POSTCARD@com.alnenor.droid.data", mState.hasPostcard);
        outState.putBoolean("EXTRA_FRAMED@com.alnenor.droid.data", mState.hasFramed);
    }

    /**
     * Decided by app settings, not by whether the current page has any stock images.
     */
    private boolean shouldDisplayStockPhotos() {
        return BarzSettings.INSTANCE.hasStockImages();
    }

    private void loadStockPhotos() {
        if (shouldDisplayStockPhotos()) {
            // Non-null only after a configuration change in which the previous instance had
            // already received its map; if it rotated before the worker finished, this is null and
            // the images are decoded again.
            mBitmaps = (Map<String, Bitmap>) getLastNonConfigurationInstance();
            if (mBitmaps != null) {
                setupStockPhotos();
            } else {
                loadImagesForPage(mState.mPage);
            }
        } else {
            findViewById(R.id.choose_stock_image_label).setVisibility(View.GONE);
            findViewById(R.id.tablewrapper).setVisibility(View.GONE);
        }
    }

    private void setExplanationText() {
        TextView text = (TextView)A.fromId(this, R.id.explanation);
        // On the rounded background the text is dark grey (0xFF333333); without it the text is
        // white.
        if (BarzSettings.INSTANCE.bool(R.bool.photo_postcard_add_instructions_background)) {
            text.setBackgroundResource(R.drawable.rounded);
            text.setTextColor(0xFF333333);
        } else {
            text.setTextColor(0xFFFFFFFF);
        }
        boolean hasPC = BarzSettings.INSTANCE.hasPostcard();
        boolean hasFP = BarzSettings.INSTANCE.hasFramedPhoto();
        boolean hasBoth = BarzSettings.INSTANCE.hasPCandFP();

        // The combined setting is checked first. If none of the three is true, the text from the
        // layout stays.
        if (hasBoth) {
            text.setText(R.string.postcard_instructions);
        } else if (hasPC) {
            text.setText(R.string.postcard_instructions_postcard);
        } else if (hasFP) {
            text.setText(R.string.postcard_instructions_frame);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the kill extra is acted on; page or mode extras in a new intent are not copied into
        // mState.
        handledNewIntent(intent);
    }

    /**
     * Returns true only for an intent carrying the kill extra, which lets onCreate stop early.
     */
    private boolean handledNewIntent(Intent intent) {
        boolean handled = false;
        if (intent != null) {
            if (intent.getBooleanExtra("com.alnenor.droid.data.EXTRA_KILL", false)) {
                finish();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null while the worker is still decoding, so a rotation at that point starts the load
        // over.
        return mBitmaps;
    }

    private void handleResult(int what, Object result) {
        // Runs on the handler's thread with the worker's map and replaces any map held before.
        mBitmaps = (Map<String, Bitmap>)result;
        setupStockPhotos();
    }

    private void setupStockPhotos() {
        int i = 0;
        // The loader's map keeps insertion order, so thumbnails appear in the page's asset order;
        // the loader produces at most six entries, one per view.
        Iterator<Map.Entry<String, Bitmap>> iterator = mBitmaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Bitmap> next = iterator.next();
            mStockImages.get(i).setTag(next.getKey());
            mStockImages.get(i).setImageBitmap(next.getValue());
            i++;
        }
        // The spinner is hidden even when the map is empty.
        findViewById(R.id.loadingspinner).setVisibility(View.GONE);
    }

    /** Largest power of two not above original / target. */
    private static int setSampleSize(int original, int target) {
        // For an original of 1000 and a target of 144, biggest goes 6, 3, 1, so sampleSize doubles
        // twice to 4 and the decode is 250 pixels, still above the target. If original is below
        // target, the result is 1.
        int sampleSize = 1;
        for (int biggest = original / target; biggest > 1; biggest = biggest >> 1) {
            sampleSize = sampleSize << 1;
        }

        return sampleSize;
    }

    /** Loads the stock images for a page on a background thread and posts them to the handler.
     * @param page The page name; falls back to the "Home" page if it has no stock images.
     */
    private void loadImagesForPage(final String page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled only on the worker thread and handed over through the handler when
                // loading finishes.
                Map<String, Bitmap> bitmaps = J.newLinkedHashMap();
                List<String> pageStockImgs = PostcardData.INSTANCE.pages.get(page);

                // An unknown page falls back to the "Home" list; if that is missing too, nothing
                // is posted.
                if (pageStockImgs == null) {
                    L.p("No such page: " + page + ". Trying HOme stock images.");
                    pageStockImgs = PostcardData.INSTANCE.pages.get("Home");
                }

                if (pageStockImgs != null) {
                    if (L.debug) {
                        L.p("Loading data for Page: " + page);
                    }

                    // Do not load too many.
                    int to = pageStockImgs.size();
                    // Caps the count at six, one per thumbnail view: lists of up to five are used
                    // whole, anything longer is cut to six.
                    if (to > 5) {
                        to = 6;
                    }
                    for (int i = 0; i < to; i++) {
                        try {
                            AssetManager am = getAssets();
                            String fileName = "postcard/" + pageStockImgs.get(i);
                            // First pass decodes only the bounds, with no pixel memory, to pick a
                            // sample size. The stream is then closed and reopened for the real
                            // decode, because the first pass consumed it.
                            InputStream is = am.open(fileName);

                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, opts);
                            is.close();

                            // Scale it.
                            final int DESIRED_LENGTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());

                            // The sample size comes from the shorter side, so that side stays at
                            // least DESIRED_LENGTH after subsampling.
                            if (opts.outWidth > opts.outHeight) {
                                opts.inSampleSize = setSampleSize(opts.outHeight, DESIRED_LENGTH);
                            } else {
                                opts.inSampleSize = setSampleSize(opts.outWidth, DESIRED_LENGTH);
                            }

                            opts.inJustDecodeBounds = false;
                            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha
                            // channel.
                            opts.inPreferredConfig = Bitmap.Config.RGB_565; // Cut size in half

                            is = am.open(fileName);
                            Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);

                            int newWidth = DESIRED_LENGTH;
                            int newHeight = DESIRED_LENGTH;

                            // The shorter side is scaled to the desired length, the other keeps the aspect ratio.
                            if (opts.outWidth > opts.outHeight) {
                                newWidth = (int) (opts.outWidth * (DESIRED_LENGTH / (float)opts.outHeight));
                            } else {
                                newHeight = (int) (opts.outHeight * (DESIRED_LENGTH / (float)opts.outWidth));
                            }

                            Bitmap rescaled = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // Marks the bitmap with the screen density so it is drawn at the pixel
                            // size just computed and not rescaled from a default density.
                            rescaled.setDensity(metrics.densityDpi);

                            // The key is the asset path, which later becomes the view tag and the
                            // end of the stock URI.
                            bitmaps.put(fileName, rescaled);

                            Thread.yield();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // An empty map is posted too, which still hides the spinner. The message holds
                    // this activity so handleResult runs on the instance that started the load.
                    Message.obtain(mHandler, 100, HandlerResult.make(MainPostcardScreen.this, bitmaps)).sendToTarget();
                } else {
                    // Nothing is posted in this case, so the loading spinner stays.
                    L.p("No page or Home stock images.");
                }

            }
        }).start();
    }

    /**
     * Asks the camera to write a full-size JPEG to a timestamped file in the temp storage
     * directory; the path is kept in mState for onActivityResult.
     */
    private void dispatchTakePictureIntent() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(DataUtils.getStoragePath(DB.StateType.TEMP));
        // mkdirs returns false both on failure and when the directory already exists, so a false
        // result is only logged.
        boolean created = dir.mkdirs();
        if (!created) {
            L.p("Error creating postcard picture directory or directory already exists.");
        }

        // The file name is appended straight to the storage path with no separator in between.
        mState.mLastFile = DataUtils.getStoragePath(DB.StateType.TEMP) + "tempCapture_" + System.currentTimeMillis() + ".jpg";
        Uri uri = Uri.fromFile(new File(mState.mLastFile));
        L.p("Last file@: " + this + ", " + mState.mLastFile + ", uri: " + uri);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        takePictureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 1004 sends the result to the capture branch of onActivityResult.
        startActivityForResult(takePictureIntent, 1004);
    }

    private void dispatchOpenPictureIntent() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // Request code 1005 sends the result to the gallery branch of onActivityResult.
        startActivityForResult(photoPickerIntent, 1005);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.p("onAR: " + this + ", " + requestCode + ", " + resultCode + ", " + data + ", " + (data == null ? " no data " : data.getExtras()));

        // Other request codes do nothing.
        switch (requestCode) {
        case 1004:
            // On cancel or failure only the button is turned back on.
            if (resultCode == RESULT_OK) {
                File temp = new File(mState.mLastFile);
                L.p("Last file: " + mState.mLastFile + ", " + temp.exists());
                // If no file appeared at the requested path, the returned data URI is used;
                // failing that, the newest image in the media store.
                if (!temp.exists()) {
                    if (data != null && data.getData() != null) {
                        mState.mLastUri = data.getData();
                        handlePhotoTaken();
                    } else {
                        // No file and no data returned, so look up the newest photo instead.
                        handlePhotoReturnIntent();
                    }
                } else {
                    // The requested file exists, so its file URI is what the editor receives.
                    mState.mLastUri = Uri.fromFile(new File(mState.mLastFile));
                    handlePhotoTaken();
                }
            } else {
                findViewById(R.id.button_take_photo).setEnabled(true);
            }
            break;
        case 1005:
            // Turned back on before the result is checked, so a cancelled pick leaves the button
            // usable.
            findViewById(R.id.button_load_photo).setEnabled(true);
            if (resultCode == RESULT_OK && data != null) {
                if (data != null && data.getData() != null) {
                    mState.mLastUri = data.getData();
                    gotoEditScreen();
                }
            }
            return;
        }
    }

    /**
     * Postcard wins when both flags are set; with neither flag set, nothing opens.
     */
    private void gotoEditScreen() {
        if (mState.hasPostcard) {
            PostcardScreen.show(this, mState.mLastUri, mState.mPage);
        } else if (mState.hasFramed) {
            FramedPhotoScreen.show(this, mState.mLastUri);
        }
    }

    private void handlePhotoReturnIntent() {
        // Take the most recently taken image from the media store.
        ContentResolver content = getContentResolver();
        String[] projection = {BaseColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN};
        // Sorted by DATE_TAKEN, newest first, so the first row is the latest image, and column 0
        // is its _ID.
        Cursor c = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, projection[1] + " DESC");
        // If the store has no images, nothing opens and the take-photo button stays disabled.
        if (c.moveToFirst()) {
            int imageLocation = c.getInt(0);
            // Builds the row's content URI from its id; an id of 42 gives ".../images/media/42".
            String uristringpic = "content://media/external/images/media/" + imageLocation;
            Uri newuri = Uri.parse(uristringpic);

            DBUtils.closeCursor(c);
            L.p("Photo Uri: " + newuri + ", " + mState.mLastUri);

            mState.mLastUri = newuri;

            handlePhotoTaken();
        }
    }

    private void handlePhotoTaken() {
        // Turned back on before the editor opens, so the button works when the user returns.
        findViewById(R.id.button_take_photo).setEnabled(true);
        gotoEditScreen();
    }

    /**
     * Starts with no extras, so on a fresh launch onCreate sees both flags false and finishes.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, MainPostcardScreen.class);
        context.startActivity(intent);
    }

    /**
     * Whichever instance receives this intent, an existing one brought to the top or a new one,
     * finishes through handledNewIntent, from onNewIntent or onCreate.
     */
    public static void done(Context context) {
        Intent intent = new Intent(context, MainPostcardScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.alnenor.droid.data.EXTRA_KILL", true);
        context.startActivity(intent);
    }
}
