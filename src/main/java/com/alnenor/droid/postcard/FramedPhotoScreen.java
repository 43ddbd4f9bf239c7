/*
 * Shows a picture passed as intent data with a frame overlaid, and lets the user cycle frames and
 * colour effects, save, share or e-mail the result. onCreate locks the orientation to the
 * picture's shape, binds views through FramedHolder and defers setup, which loads the picture,
 * takes the first frame from the shared FramedData counter and sizes the frame view to mFrameRect.
 * Saving snapshots the root view cropped to that rect and writes it as PNG on a worker thread. It
 * reports back through the static mHandler by message code, which hides the busy dialog and
 * continues with exit, e-mail or Twitter.
 */
package com.alnenor.droid.postcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.menus.BarzMenuBuilder;
import com.alnenor.droid.data.menus.BarzMenuUtils;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class FramedPhotoScreen extends Activity implements View.OnClickListener {

    /**
     * Set when the user chose to save before leaving; finishSaveProcess exits only if it is set,
     * and a failed write clears it.
     */
    private boolean mShouldExit = false;
    /**
     * Set as soon as savePostcard returns, before the background write finishes; the scan, e-mail
     * and Twitter steps read it once the write is reported done.
     */
    private String mLastPhotoFileName;

    private FramedHolder mHolder;

    private State mState;
    /**
     * Empty until setup runs; every saved or shared image is cropped to this rect.
     */
    private Rect mFrameRect = new Rect();

    /**
     * Serializable so it can go into the saved-instance Bundle. isDirty starts true, so Done asks
     * to save even when nothing was changed.
     */
    public static class State implements Serializable {
        Effects.EffectType effectType = Effects.EffectType.NORMAL;
        int frameIndex = -1;
        boolean isDirty = true;
    }

    public static void show(Context context, Uri pictureUri) {
        Intent intent = new Intent(context, FramedPhotoScreen.class);
        intent.setData(pictureUri);
        context.startActivity(intent);

    }

    /**
     * Resets the process-wide FramedData counter so the next screen's setup call to
     * nextFrame(true) starts again at frame 0.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset Frame Counter
        FramedData.INSTANCE.resetIndexes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate checks for when restoring.
        outState.putSerializable("EXTRA_FRAMED_STATE@com.alnenor.droid.data", mState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // force the orientation to match the picture's shape
        final Uri imageUri = getIntent().getData();

        final Rect pictureRect = PostcardUtils.getUriImageDimensions(this, imageUri);
        final boolean swap = PostcardUtils.needsSwapping(this, imageUri);
        L.p("Needs Swapping: " + swap + ", " + pictureRect.width() + ",  " + pictureRect.height());

        // When needsSwapping is true the stored width and height trade places: a 3000x4000 rect
        // with swap gives 4000 wide by 3000 high, so landscape is forced.
        final int uriWidth = swap ? pictureRect.height() : pictureRect.width();
        final int uriHeight = swap ? pictureRect.width() : pictureRect.height();

        if (uriWidth > uriHeight) {
            L.p("Setting forced Landscape");
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_UNDEFINED) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            L.p("Setting forced Portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Orientation is requested before super.onCreate; requestWindowFeature below must precede
        // setContentView or Android throws.
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_framed);
        mHolder = FramedHolder.fromActivity(this);

        // With no frame assets the frame button is hidden, so changeFrame cannot be reached.
        if(!FramedData.INSTANCE.hasFrames()) {
            mHolder.buttonFrame.setVisibility(View.GONE);
        }

        A.setOnClickListeners(this, mHolder.buttonFrame, mHolder.buttonEffect, mHolder.buttonShare, mHolder.buttonDone);

        // Restores the effect, frame index and dirty flag after recreation; otherwise starts with
        // NORMAL, no frame and dirty.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_FRAMED_STATE@com.alnenor.droid.data")) {
            mState = (State) savedInstanceState.getSerializable("EXTRA_FRAMED_STATE@com.alnenor.droid.data");
        } else {
            mState = new State();
        }

        // run the setup a little later
        Runnable task = new Runnable() {
            @Override
            public void run() {
                setup();
            }
        };
        // setup reads rootView's width and height, which are 0 until layout has run; posting it
        // 300 ms later on a view's queue moves it out of onCreate onto the UI thread.
        mHolder.buttonDone.postDelayed(task, 300);
    }

    private void setup() {

        final Uri dataUri = getIntent().getData();
        final Rect dimensions = PostcardUtils.getActivityDimensions(this);

        L.p("Activity dimensions: " + dimensions);

        Bitmap bitmap = PostcardUtils.getBitmapFromUri(
                dataUri, this,
                dimensions.width(),
                dimensions.height());

        mHolder.photo.setImageBitmap(bitmap);

        // Advances the shared counter; from the reset value -1 this yields the first frame, and
        // null when there are no frames.
        String fileName = FramedData.INSTANCE.nextFrame(true);

        // Computed from the root view's size and the decoded picture's size; the frame view is
        // sized to this rect and later snapshots are cropped to it.
        mFrameRect = PostcardUtils.getCenterInsideRect(mHolder.rootView.getWidth(), 
                mHolder.rootView.getHeight(),
                bitmap.getWidth(),
        		bitmap.getHeight());

        Bitmap frameBitmap = PostcardUtils.getImageFromAsset(this,
                fileName, dimensions.width(), dimensions.height());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHolder.frame.getLayoutParams();
        lp.width = mFrameRect.width();
        lp.height = mFrameRect.height();
        L.p("New frame dimensions: " + lp.width + ", " + lp.height);
        mHolder.frame.setLayoutParams(lp);
        // FIT_XY stretches the frame image to exactly the rect's width and height, so its edges
        // line up with the area that saves crop to.
        mHolder.frame.setScaleType(ImageView.ScaleType.FIT_XY);

        mHolder.frame.setImageBitmap(frameBitmap);
    }

    private void showShareOptions() {

        // Share starts the bitmap sharing intent and Save writes the postcard; other menu types
        // fall through and do nothing.
        final Social.onSharingOptionSelected onShareSelected = new Social.onSharingOptionSelected() {
            @Override
            public void onShareItemSelected(BarzMenuBuilder.BarzMenuType barzMenuType) {

                switch (barzMenuType) {
                    case Share:
                        handleFacebookUpload();
                        break;
                    case Save:
                        mLastPhotoFileName = savePostcard(PostcardScreen.SaveType.SAVE, true);
                        break;
                }
            }
        };

        final String[] arr = BarzMenuUtils.INSTANCE.buildPhotoFrameShareMenu(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_sharing_option);
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BarzMenuBuilder.BarzMenuType type = BarzMenuBuilder.barzMenuTypeFromString(arr[i]);
                onShareSelected.onShareItemSelected(type);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void done() {
        MainPostcardScreen.done(this);
}

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Frame and effect changes mark the picture as unsaved, so Done will ask before leaving.
        if(id == R.id.button_frame) {
            mState.isDirty = true;
            changeFrame();
        } else if(id == R.id.button_effect){
            mState.isDirty = true;
            changeEffect();
        } else if(id == R.id.button_share) {
            showShareOptions();
        } else if(id == R.id.button_done) {
            // Yes saves and leaves only once the write reports success, through mShouldExit; No
            // leaves without saving; Cancel has no action.
            if(mState.isDirty) {

                Runnable yesRun = new Runnable(){
                    @Override
                    public void run() {
                        mShouldExit = true;
                        mLastPhotoFileName = savePostcard(PostcardScreen.SaveType.SAVE, true);
                    }
                };

                Runnable noRun = new Runnable(){
                    @Override
                    public void run() {
                        done();
                    }
                };

                DialogManager.showThreeButtonDialog(this,
                        R.string.postcard_save_before_exiting,
                        R.string.yes,
                        R.string.no,
                        R.string.cancel,
                        yesRun,
                        noRun,
                        null);

            } else {
                done();
            }
        }
    }

    private void changeFrame() {
        Rect dimensions = PostcardUtils.getActivityDimensions(this);

        // Wraps around: with three frames and the counter at 2, the next frame is index 0.
        String fileName = FramedData.INSTANCE.nextFrame(true);
        Bitmap frameBitmap = PostcardUtils.getImageFromAsset(this, fileName,
                dimensions.width(), dimensions.height());

        if(frameBitmap != null) {
            L.p("Got Frame bitmap@ " + frameBitmap.getWidth() + ", " + frameBitmap.getHeight());
            mHolder.frame.setImageBitmap(frameBitmap);
            mState.frameIndex = FramedData.INSTANCE.getCurrentFrameIndex();
        }
    }

    private void changeEffect() {
        // Passing the current type makes Effects apply the one after it in the enabled list.
        mState.effectType = Effects.getInstance().applyNextEffect(mHolder.photo, mState.effectType);
    }

    
    private void handleTwitterPost() {
        Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_twitter_photo);
        Social.INSTANCE.handleTwitterPostcardSharing(this, mLastPhotoFileName);
    }

    /**
     * Save a bitmap to file
     *
     * @param showToast chooses the texts of the busy dialog
     * @return the absolute path of the file
     */
    private String savePostcard(final PostcardScreen.SaveType saveFor, final boolean showToast) {

        // Cleared before the write starts; message 1000 sets it back if the write fails.
        mState.isDirty = false;
        if(showToast) {
            DialogManager.showSimpleBusyDialog(this, 
                    this.getString(R.string.busy_title),
            this.getString(R.string.busy_saving_frame),
            false);
        } else {
            DialogManager.showSimpleBusyDialog(this, 
                    null,
                    this.getString(R.string.busy_title),
            		false);

        }

        // The name combines the frame counter, the effect name and the current time, e.g.
        // framed-photo-0-SEPIA-<millis>.png, so saves made in different milliseconds get separate
        // files.
        final String pictureFolder = DataUtils.getPCFPFolder();
        final File file = new File(pictureFolder, "framed-photo-" +
                FramedData.INSTANCE.getCurrentFrameIndex() +
        		"-" +
        		mState.effectType.toString() +
                 "-" +
                  System.currentTimeMillis() + ".png");
        final String endResult = file.getAbsolutePath();
        L.p("Saving to: " + endResult);
        // The view is captured here, on the calling thread, so the worker thread only compresses
        // and writes an already cropped bitmap.
        final Bitmap bm = getMutablePostcardBitmap();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream fOut = new FileOutputStream(file);
                    try {
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    } finally {
                        fOut.close();
                    }

                    // Message codes pick the follow-up step in mHandler: SAVE 300, EMAIL 400,
                    // TWITTER 900, and any other save type keeps 400.
                    int msgId = 400;
                    switch (saveFor) {
                        case SAVE:
                            msgId = 300;
                            break;
                        case EMAIL:
                            msgId = 400;
                            break;
                        case TWITTER:
                            msgId = 900;
                            break;
                    }
                    Message.obtain(mHandler, msgId, HandlerResult.make(FramedPhotoScreen.this, null)).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message.obtain(mHandler, 1000, HandlerResult.make(FramedPhotoScreen.this, null)).sendToTarget();

                }
            }
        }, "Framed Photo Saver").start();

        // Returned while the write may still be running; the file is only ready once the handler
        // message arrives.
        return endResult;
    }

    /**
     * One static handler serves every instance; each message carries its activity in a
     * HandlerResult, cast back to FramedPhotoScreen before use.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            final HandlerResult result = (HandlerResult) msg.obj;
            final FramedPhotoScreen caller = (FramedPhotoScreen) result.caller;

            switch (msg.what) {

                // saved
                case 300:
                    caller.finishSaveProcess(true);
                    break;
                // saved for e-mail
                case 400:
                    caller.finishSaveProcess(false);
                    caller.sendEmailWithAttachment();
                    break;
                // saved for twitter
                case 900:
                    caller.finishSaveProcess(false);
                    caller.handleTwitterPost();
                    break;
                // facebook
                case 600:
                    caller.finishFacebook(false);
                    break;
                case 700:
                    caller.finishFacebook(true);
                    break;
                // write failed
                case 1000:
                    // A failed write restores the unsaved flag and cancels any pending exit, then
                    // hides the busy dialog.
                    caller.mState.isDirty = true;
                    caller.mShouldExit = false;
                    DialogManager.hideDialogs(caller);
                    break;
            }
        }
    };

    /**
     * Hides the busy dialog, passes the saved path to BarzApp.scan, then leaves the screen if a
     * save-before-exit was requested.
     */
    private void finishSaveProcess(boolean showToast) {
        DialogManager.hideDialogs(this);

        L.p("Finishing saving: " + mLastPhotoFileName);

        BarzApp.INSTANCE.scan(mLastPhotoFileName);

        if(mShouldExit) {
            done();
        }
    }

    /**
     * Always hides dialogs; the toast appears only for message 700, since 600 passes false.
     */
    private void finishFacebook(boolean showToast) {
        DialogManager.hideDialogs(this);
        if (showToast) {
            Toast.makeText(FramedPhotoScreen.this, R.string.facebook_error_or_cancelled, Toast.LENGTH_LONG).show();
        }
    }

    private void handleFacebookUpload() {

        Runnable onErrorRun = new Runnable() {
            @Override
            public void run() {
                Message.obtain(mHandler, 600, HandlerResult.make(FramedPhotoScreen.this, null)).sendToTarget();
            }
        };

        Runnable onCompletedRun = new Runnable() {
            @Override
            public void run() {
                Message.obtain(mHandler, 700, HandlerResult.make(FramedPhotoScreen.this, null)).sendToTarget();
            }
        };

        // The cropped snapshot is stored in BarzApp under "postcard" and also handed to the
        // sharing intent along with the configured address string.
        Bitmap bitmap = getMutablePostcardBitmap();
        L.p("got mutable bitmap@" + bitmap);
        BarzApp.INSTANCE.setBitmap("postcard", bitmap);
        String email = this.getString(R.string.photo_share_email_);
        A.startSharingIntent(this,
                null,
                null,
                email,
                bitmap);
    }

    /**
     * Reads the root view through its drawing cache, copies only the mFrameRect area, then
     * switches the cache off again; the frame rect must lie within the cached bitmap or
     * createBitmap throws.
     */
    private Bitmap getMutablePostcardBitmap() {
        mHolder.rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mHolder.rootView.setDrawingCacheEnabled(true);
        Bitmap originalBitmap = mHolder.rootView.getDrawingCache();
        // copy only the framed area of the screen
        Bitmap bitmap = Bitmap.createBitmap(originalBitmap, mFrameRect.left, mFrameRect.top, mFrameRect.width(), mFrameRect.height());

        
        mHolder.rootView.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Opens an compose e-mail which user
     * can share elsewhere using an attachment file
     */
    private void sendEmailWithAttachment() {

        // Called from mHandler for message 400, so the path points at a file already written.
        String sPhotoFileName = mLastPhotoFileName;

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.frame_email_subject));
        String email = this.getString(R.string.photo_share_email_);
        if (DataUtils.notEmpty(email)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        }
        emailIntent.setType("image/png");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + sPhotoFileName));
        L.p("URI URI : " + Uri.parse("file://" + sPhotoFileName));
        startActivity(Intent.createChooser(emailIntent, this.getString(R.string.send_mail_)));
    }
}
