/*
 * Builds a postcard screen from a photo URI, a page name, and background, stamp and cancellation
 * images, then renders the laid-out view to a PNG for saving, email or Twitter, or hands the
 * bitmap to a sharing intent. onCreate restores or creates State and posts setup; setup decodes
 * the images on a worker thread, and the static mHandler passes them back to loadBitmaps on the
 * main thread. Each save captures the view on the main thread, writes the file on a worker thread,
 * and posts a message code that mHandler routes to finishSaveProcess and any email or Twitter
 * step. State.isDirty decides whether Done asks to save first, and current indexes are shared
 * through PostcardData.INSTANCE.
 */
package com.alnenor.droid.postcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

public class PostcardScreen extends Activity implements View.OnClickListener {
	private String mLastPhotoFileName;
	
	/**
	 * Passes the image as the intent data and the page name as an extra; onCreate reads the page
	 * under the same key, and setup's worker thread reads the URI with getIntent().getData().
	 */
	public static void show(Context c, Uri imgUri, String pageName) {
		Intent i = new Intent(c, PostcardScreen.class);
		i.setData(imgUri);
		i.putExtra("EXTRA_PAGE@com.alnenor.droid.data", pageName);
		c.startActivity(i);
	}
	
	/**
	 * Picks the message code the save thread posts: SAVE maps to HANDLER_SAVED_IMAGE, EMAIL to
	 * HANDLER_EMAIL_IMAGE and TWITTER to HANDLER_TWITTER_IMAGE.
	 */
	public static enum SaveType {
		SAVE,
		EMAIL,
		TWITTER
	}
	
	/**
	 * Serialized into the saved-instance bundle so the chosen texture, stamp and effect survive
	 * recreation; the indexes stay -1 until loadBitmaps or a change method fills them, and isDirty
	 * starts true so a new postcard prompts to save on Done.
	 */
	public static class State implements Serializable {
		Effects.EffectType effectType = Effects.EffectType.NORMAL;
		int textureIndex = -1;
		int stampIndex = -1;
		int cancellationIndex = -1;
		int pageIndex = -1;
		boolean isDirty = true;
	}
	
	/**
	 * Calls resetIndexes on the shared PostcardData singleton; onCreate puts restored indexes back
	 * with setIndexes.
	 */
	public void onDestroy() {
		super.onDestroy();
		PostcardData.INSTANCE.resetIndexes();
	}
	
	/**
	 * Stores mState under the same key onCreate checks before restoring.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("EXTRA_POSTCARD_STATE@com.alnenor.droid.data", mState);
	}
		
	private State mState;
	private PostcardPositions mPositions;
	private PostcardHolder mHolder;
	private SaveType mSaveType = SaveType.SAVE;
	private boolean mNeedsSetup = true;
	private String mPage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postcard);
		mHolder = PostcardHolder.fromActivity(this);
		mPage = getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");
		
		A.setOnClickListeners(this, mHolder.buttonBackground, mHolder.buttonStamp, mHolder.buttonEffect, mHolder.buttonShare, mHolder.buttonDone);
		// Any text edit marks the postcard as unsaved; the watcher reads mState only when it
		// fires, and mState is assigned below before setup calls setText.
		mHolder.editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				mState.isDirty = true;
			}
		});
		Runnable r = new Runnable() {
			public void run() {
				setup();
			}
		};
		// On recreation the saved texture and stamp indexes go back into PostcardData before setup
		// asks it for the next background and stamp.
		if(savedInstanceState != null && savedInstanceState.containsKey("EXTRA_POSTCARD_STATE@com.alnenor.droid.data")) {
			mState = (State) savedInstanceState.getSerializable("EXTRA_POSTCARD_STATE@com.alnenor.droid.data");
			PostcardData.INSTANCE.setIndexes(mPage, mState.textureIndex, mState.stampIndex);
		} else mState = new State();
		
		//hide change stamp & change texture buttons if there's nothing to change to
		if(PostcardData.INSTANCE.stamps.size() <= 1)
			mHolder.buttonStamp.setVisibility(View.INVISIBLE);
		// With one texture or fewer, cycling cannot change the background; INVISIBLE hides the
		// button but keeps its layout space.
		if(PostcardData.INSTANCE.textures.size() <= 1)
			mHolder.buttonBackground.setVisibility(View.INVISIBLE);
		
		// Runs setup on the main thread at least 100 ms later, after onCreate has returned.
		mHolder.loading.postDelayed(r, 100);
	}
	
	private void setup() {
		// Positions are set on the main thread before the worker thread below reads getPhotoRect
		// from mPositions.
		mPositions = new PostcardPositions(this, mHolder, mPage);
		mPositions.setPhotoParams();
		mPositions.setTextParams();
		mPositions.setStampParams();
		mPositions.setCancellationParams();
		String customText = getPostcardText();
		mHolder.editText.setText(customText);
		// Decoding runs off the main thread; the list order photo, background, stamp, cancellation
		// must match the indexes 0 to 3 that loadBitmaps reads.
		new Thread(new Runnable() {
			public void run() {
				List<Bitmap> bitmaps = J.newArrayList();
				Uri uri = getIntent().getData();
				Rect imgRect = mPositions.getPhotoRect();
				L.p("Photo Rectangle: " + imgRect);
				Bitmap bmp1 = PostcardUtils.getBitmapFromUriWithWidth(uri, PostcardScreen.this, imgRect.width());
				bitmaps.add(bmp1);
				Thread.yield();
				Rect rect = PostcardUtils.getActivityDimensions(PostcardScreen.this);
				String next = PostcardData.INSTANCE.nextBackground(mPage, true);
				Bitmap bmp2 = PostcardUtils.getImageFromAsset(PostcardScreen.this, next, rect.width(), rect.height());
				bitmaps.add(bmp2);
				Thread.yield();
				String nextStamp = PostcardData.INSTANCE.nextStamp(mPage, true);
				Bitmap bmp3 = PostcardUtils.getImageFromAsset(PostcardScreen.this, nextStamp);
				bitmaps.add(bmp3);
				Bitmap bmp4 = PostcardUtils.getImageFromAsset(PostcardScreen.this, PostcardData.INSTANCE.getCancellationImage());
				bitmaps.add(bmp4);
				HandlerResult result = HandlerResult.make(PostcardScreen.this, bitmaps);
				Thread.yield();
				// The HandlerResult carries this activity so the static handler can call back into
				// this instance.
				Message.obtain(mHandler, HANDLER_LOADED_IMAGES, result).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Width greater than height goes to the landscape view and hides the scroll, so 800x600 is
	 * landscape while 600x600 takes the portrait branch; a null bitmap leaves both views as they
	 * are, and changeEffect later picks its target by whether photoPortrait has a drawable.
	 */
	private void setPhoto(Bitmap bmp) {
		if(bmp != null) {
			//if uploading landscape image to window
			if(bmp.getWidth() > bmp.getHeight()) {
				mHolder.photo.setImageBitmap(bmp);
				mHolder.scroll.setVisibility(View.GONE);
			} else {
				mHolder.photoPortrait.setImageBitmap(bmp);
				//if uploading portrait image to window
				mHolder.photo.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reads the current indexes after nextBackground and nextStamp ran on the worker, so mState
	 * records what is shown for restoring later.
	 */
	private void loadBitmaps(List<Bitmap> bitmaps) {
		setPhoto(bitmaps.get(0));
		mHolder.background.setImageBitmap(bitmaps.get(1));
		mState.textureIndex = PostcardData.INSTANCE.getCurrentBackgroundIndex(mPage);
		mHolder.stamp.setImageBitmap(bitmaps.get(2));
		mState.stampIndex = PostcardData.INSTANCE.getCurrentStampIndex(mPage);
		mHolder.cancellation.setImageBitmap(bitmaps.get(3));
		mHolder.fadeOutLoading();
	}
	
	private String getPostcardText() {
		// Turns a page such as "Main Street" into the resource name "postcardText_Main_Street";
		// "%20" is also mapped to an underscore.
		String pageFixed = mPage.replace(' ', '_').replace("%20", "_");
		return this.getStringResource("postcardText_" + pageFixed, R.string.postcardText);
	}

    /*
     * Duplicate of getPostcardText, but for the email
     * body instead.  If no custom text, uses the default.
     */
    private String getEmailBody() {
        String pageFixed = mPage.replace(' ', '_').replace("%20", "_");
        return this.getStringResource("postcard_email_body_" + pageFixed, R.string.postcard_email_body);
    }

    private String getPostcardBodyText() {
        return getString(R.string.postcardBodyText);
    }

    /**
     * getIdentifier returns 0 when no such string exists, so the default is used; a failed lookup
     * of a found id also falls back to the default.
     */
    private String getStringResource(String resource, int defaultResource) {
        int id = getResources().getIdentifier(resource, "string", getPackageName());
        String text = null;
        if (id == 0)
            text = getString(defaultResource);
        else {
            try {
                text = getString(id);
            } catch (Exception e) {
                text = getString(defaultResource);
            }
        }
        return text;
    }
	
	/**
	 * The item positions in the switch below must stay in step with the order of the
	 * sharing_options_postcard array.
	 */
	private void showShareOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.pick_sharing_option);
	    builder.setItems(R.array.sharing_options_postcard, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            // Items of sharing_options_postcard: share, Twitter, email, save.
	            switch (item) {
	            case 0:
	            	Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_facebook_photo);
	                handleFacebookUpload();
	                break;
	            case 1:
	                // Each save returns the target path at once, before the file is written; the
	                // email and Twitter handlers later read mLastPhotoFileName.
	                mLastPhotoFileName = savePostcard(SaveType.TWITTER, false);
	                break;
	            case 2:
	                mLastPhotoFileName = savePostcard(SaveType.EMAIL, false);
	                break;
	            case 3:
	            	Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_save_photo);
	                mLastPhotoFileName = savePostcard(SaveType.SAVE, true);
	                break;
	            }
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
   }

	private void done() {
		MainPostcardScreen.done(this);
	}
	
	/**
	 * Set only by the Done dialog's yes path, so finishSaveProcess closes the screen after that
	 * save completes.
	 */
	private boolean mShouldExit = false;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.button_background) {
			mState.isDirty = true;
			changeBackground();
		} else if(id == R.id.button_stamp) {
			mState.isDirty = true;
			changeStamp();
		} else if(id == R.id.button_effect) {
			mState.isDirty = true;
			changeEffect();
		} else if(id == R.id.button_share) {
			showShareOptions();
		} else if(id == R.id.button_done) {
			// An unsaved postcard asks yes, no or cancel; yes saves and then exits, no exits
			// without saving, and cancel passes null and stays on the screen.
			if(mState.isDirty) {
				Runnable onYes = new Runnable() {
					public void run() {
						mShouldExit = true;
						Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_save_photo);
						mLastPhotoFileName = savePostcard(SaveType.SAVE, true);
					}
				};
				Runnable onNo = new Runnable() {
					public void run() {
						done();
					}
				};
				DialogManager.showThreeButtonDialog(this, R.string.postcard_save_before_exiting, R.string.yes, R.string.no, R.string.cancel, onYes, onNo, null);
			} else {
				done();
			}
		}
	}

	/**
	 * Decodes the next background on the main thread, scaled to the activity size, and records its
	 * index for restoration.
	 */
	private void changeBackground() {
		Rect rect = PostcardUtils.getActivityDimensions(this);
		String next = PostcardData.INSTANCE.nextBackground(mPage, true);
		mHolder.background.setImageBitmap(PostcardUtils.getImageFromAsset(this, next, rect.width(), rect.height()));
		mState.textureIndex = PostcardData.INSTANCE.getCurrentBackgroundIndex(mPage);
	}

	private void changeStamp() {
		String next = PostcardData.INSTANCE.nextStamp(mPage, true);
		mHolder.stamp.setImageBitmap(PostcardUtils.getImageFromAsset(this, next));
		mState.stampIndex = PostcardData.INSTANCE.getCurrentStampIndex(mPage);
	}
	
	private void changeEffect() {
		if(mHolder.photoPortrait.getDrawable() == null) {
			// applyNextEffect returns the new effect type, which is kept so the file name and
			// restored state reflect it.
			mState.effectType = Effects.getInstance().applyNextEffect(mHolder.photo, mState.effectType);
		} else {
			mState.effectType = Effects.getInstance().applyNextEffect(mHolder.photoPortrait, mState.effectType);
		}
	}

	/**
	 * isDirty is cleared before the write, so a failed write still counts as saved for the Done
	 * prompt.
	 */
	private String savePostcard(final SaveType for_, boolean makeSound) {
		mState.isDirty = false;
		String savedTo;
		
		clearEditFocus();
		
		if (makeSound) {
        	// makeSound only chooses which title and message the busy dialog shows.
        	DialogManager.showSimpleBusyDialog(this, 
				getString(R.string.busy_title), 
				getString(R.string.busy_saving_postcard), 
				false);
        } else {
        	DialogManager.showSimpleBusyDialog(this, 
					null, 
					getString(R.string.busy_title), 
					false);
        }
		
		String path = DataUtils.getPCFPFolder();
		
		String text = mHolder.editText.getText().toString();
		// Normalizes the text to "" before hashing.
		if(DataUtils.isEmpty(text)) text = "";
		// The name combines background index, stamp index, effect and the text hash in base 16, so
		// empty text on background 2, stamp 1 with NORMAL gives "postcard-2-1-NORMAL-0.png"; a
		// negative hash gives a leading minus, and identical choices reuse the same name.
		final File file = new File(path, "postcard-" + PostcardData.INSTANCE.getCurrentBackgroundIndex(mPage) + "-" + PostcardData.INSTANCE.getCurrentStampIndex(mPage) 
				+ "-" + mState.effectType.toString() + "-" + Integer.toString(text.hashCode(), 16) + ".png");
		savedTo = file.getAbsolutePath();
		L.p("Saving to: " + savedTo);
		// The view is drawn into a bitmap here on the main thread; only the PNG compression and
		// file write run on the worker thread.
		final Bitmap bmp = getMutablePostcardBitmap();
		new Thread(new Runnable() {
			public void run() {
				try {
					OutputStream fOut = new FileOutputStream(file);
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
					int msgId = HANDLER_EMAIL_IMAGE;
					switch(for_) {
					case SAVE: msgId = HANDLER_SAVED_IMAGE; break;
					case EMAIL: msgId = HANDLER_EMAIL_IMAGE; break;
					case TWITTER: msgId = HANDLER_TWITTER_IMAGE; break;
					}
					// The success code depends on SaveType; any exception from opening,
					// compressing or closing the file posts HANDLER_ERROR instead.
					Message.obtain(mHandler, msgId, HandlerResult.make(PostcardScreen.this, null)).sendToTarget();
				} catch(Exception e) {
					e.printStackTrace();
					Message.obtain(mHandler, HANDLER_ERROR, HandlerResult.make(PostcardScreen.this, null)).sendToTarget();
				}
			}
		}, "Postcard Saver").start();
		return savedTo;
	}
	
	private void enableCursor() {
		mHolder.editText.setCursorVisible(true);
		DialogManager.hideDialogs(this);
	}
	
	/**
	 * Hides the busy dialog, passes the saved path to BarzApp.INSTANCE.scan, and finishes the
	 * screen only when Done's save started this.
	 */
	private void finishSaveProcess(boolean makeSound) {
		enableCursor();
		
		DialogManager.hideDialogs(this);
		
		L.p("Finishing saving: " + mLastPhotoFileName);
		BarzApp.INSTANCE.scan(mLastPhotoFileName);
		
		if(mShouldExit) {
			done();
		}
	}
	
	private void finishFacebook(boolean hasError) {
		enableCursor();	
		DialogManager.hideDialogs(this);
		
		if(hasError)
        	Toast.makeText(this, R.string.facebook_error_or_cancelled, Toast.LENGTH_LONG).show();
	}
	
	private Runnable mFacebookSuccess = new Runnable() {
		public void run() {
			Message.obtain(mHandler, HANDLER_FACEBOOK_SUCCESS, HandlerResult.make(PostcardScreen.this, null)).sendToTarget();
		}
	};
	
	private Runnable mFacebookFailure = new Runnable() {
		public void run() {
			Message.obtain(mHandler, HANDLER_FACEBOOK_ERROR, HandlerResult.make(PostcardScreen.this, null)).sendToTarget();
		}
	};
	
	/**
	 * No file is written on this path; the bitmap is kept in the app under "postcard" and sent
	 * straight to the sharing intent with the body text.
	 */
	private void handleFacebookUpload() {
		clearEditFocus();

        Bitmap bmp = getMutablePostcardBitmap();
		L.p("got mutable bitmap@" + bmp);
		BarzApp.INSTANCE.setBitmap("postcard", bmp);
        String text = getPostcardBodyText();
        A.startSharingIntent(this, text, bmp);
	}
	
	private void handleTwitterPost() {
		Flurry.INSTANCE.fireEvent(Flurry.FlurryEvent.barz_twitter_photo);
		Social.INSTANCE.handleTwitterPostcardSharing(this, mLastPhotoFileName);
	}
	
	private void clearEditFocus() {
		mHolder.editText.clearFocus();
		mHolder.editText.setCursorVisible(false);
	}
	
	@SuppressLint("NewApi")
	private Bitmap getMutablePostcardBitmap() {
		mHolder.rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		mHolder.rootView.setDrawingCacheEnabled(true);
		if(Build.VERSION.SDK_INT >= 11) {
			mHolder.rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		L.p("Before measuring rootView: " + mHolder.rootView.getMeasuredWidth() + ", " + mHolder.rootView.getMeasuredHeight());
		// The screen size is forced to landscape, so a 720x1280 screen is laid out as 1280x720.
		int width = A.getScreenWidth(this);
		int height = A.getScreenHeight(this);
		
		// lay the view out in landscape orientation
		if (width < height) {
			int tw = width;
			width = height;
			height = tw;
		}
		mHolder.rootView.layout(0,0,width,height);

		L.p("SWH: " + A.getScreenWidth(this) + ", " + A.getScreenHeight(this));
		L.p("Just measured rootView: " + mHolder.rootView.getMeasuredWidth() + ", " + mHolder.rootView.getMeasuredHeight());
		mHolder.rootView.buildDrawingCache();
		
		// The drawing cache is used when it exists; otherwise the bitmap drawn onto the canvas is
		// used.
		Bitmap bmp = mHolder.rootView.getDrawingCache();
		L.p("Bitmap from direct drawing cache: " + bmp + ": " + (bmp == null ? -1 : bmp.getWidth()) + ", " + (bmp == null ? -1 : bmp.getHeight()));
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(b);
		mHolder.rootView.layout(0,0, width, height);
		mHolder.rootView.draw(c);
		L.p("Bitmap from drawing to canvas: " + b + ": " + (b == null ? -1 : b.getWidth()) + ", " + (b == null ? -1 : b.getHeight()));
		L.p("Position rect: " + mPositions.cropRect);
		if(bmp == null) {
			bmp = b;
		}
		if(b == null) {
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		// Crops the chosen bitmap to mPositions.cropRect, which must lie inside width by height or
		// createBitmap throws; the drawing cache is released only after this crop.
		b = Bitmap.createBitmap(bmp, mPositions.cropRect.left, mPositions.cropRect.top, mPositions.cropRect.width(), mPositions.cropRect.height());
		mHolder.rootView.setDrawingCacheEnabled(false);
		mHolder.rootView.destroyDrawingCache();
		return b;
	}
	
	private static final int HANDLER_SAVED_IMAGE = 300;
	private static final int HANDLER_EMAIL_IMAGE = 400;
	private static final int HANDLER_FACEBOOK_SUCCESS = 600;
	private static final int HANDLER_FACEBOOK_ERROR = 700;
	private static final int HANDLER_LOADED_IMAGES = 800;
	private static final int HANDLER_ERROR = 1000;
	private static final int HANDLER_TWITTER_IMAGE = 900;
	private static final int HANDLER_ENABLE_CURSOR = 100;
	
	/**
	 * Created once for the class and shared by every instance; each message carries the calling
	 * activity in HandlerResult.caller, which is how a reply reaches the right screen.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			HandlerResult result = (HandlerResult) msg.obj;
			PostcardScreen caller = (PostcardScreen) result.caller;
			
			switch(msg.what) {
			case HANDLER_LOADED_IMAGES:
				caller.loadBitmaps((List<Bitmap>) result.result);
				break;
				
			case HANDLER_SAVED_IMAGE: caller.finishSaveProcess(true); break;
			// The email and Twitter steps run after finishSaveProcess, once the file exists at
			// mLastPhotoFileName.
			case HANDLER_EMAIL_IMAGE: 
				caller.finishSaveProcess(false); 
				caller.sendEmailWithAttachment(); 
				break;
			case HANDLER_TWITTER_IMAGE:
				caller.finishSaveProcess(false); 
				caller.handleTwitterPost(); 
				break;
			case HANDLER_ENABLE_CURSOR: caller.enableCursor(); break;
			// Restores the cursor that clearEditFocus hid and tells the user the postcard was not
			// saved.
			case HANDLER_ERROR:
				caller.enableCursor();
				Toast.makeText(caller, R.string.postcard_not_saved, Toast.LENGTH_LONG).show();
				break;
			case HANDLER_FACEBOOK_SUCCESS: caller.finishFacebook(false); break;
			case HANDLER_FACEBOOK_ERROR: caller.finishFacebook(true); break;
			}
		}
	};
	
	private void sendEmailWithAttachment()
    {
		String sPhotoFileName = mLastPhotoFileName;
        Intent emailIntent = new Intent(Intent.ACTION_SEND); 
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.postcard_email_subject));
        emailIntent.setType("image/png");
        // Attaches the saved PNG as a file URI built from the absolute path kept by savePostcard.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + sPhotoFileName)); 
       
        L.p("URI URI : "+ Uri.parse("file://" + sPhotoFileName ));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_)));
	}
    
	/**
	 * Analytics sessions follow the activity's visible lifetime, started in onStart and ended in
	 * onStop.
	 */
	public void onStart() {
		super.onStart();
		Flurry.INSTANCE.startSession(this);
	}
	
	public void onStop() {
		super.onStop();
		Flurry.INSTANCE.endSession(this);
	}
	
}
