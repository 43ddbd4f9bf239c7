/*
 * Plays one video, given as the intent's data URI, in a MovieViewControl, and reports how far it
 * got as an analytics event before finishing. The report is sent when playback completes or when
 * back is pressed, and mVideoPlayPosted stops the back path from reporting after completion
 * already did. The control is resumed only once the activity is both resumed and window-focused,
 * tracked by three flags because the two events can arrive in either order. Fullscreen follows
 * orientation.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.ui.MovieViewControl;
import com.alnenor.droid.util.L;

public class PlayVideo extends Activity {

	public static final int VIDEO_TYPE_POI = 0;
	public static final int VIDEO_TYPE_EVENT = 1;
	public static final int VIDEO_TYPE_SPOT = 2;
	
	public static final String TOUR_ID = "tour-id";
	
	/** Video file name */
	public static final String VIDEO_FILE_NAME = "video-file-name";
	
	public static final String VIDEO_LOCATION_ID = "location-id";

    private MovieViewControl mControl;

    private boolean mResumed = false;
    private boolean mFocused = false;
    private boolean mControlResumed = false;
    private String mObjectUrl;

	private boolean mVideoPlayPosted = false;
    
    /**
     * Builds the intent with getVideoIntent and launches this activity.
     */
    public static void playVideo(Context context, String videoFileName, DB.StateType stateType, String objectUrl) {
    	L.p("Playing video from: " + videoFileName);
    	
    	Intent i = getVideoIntent(context, videoFileName, stateType, objectUrl);
    	context.startActivity(i);
    }
    
    /**
     * The URL becomes the intent data with a fixed video/mp4 type. objectUrl travels as an extra
     * that onCreate reads back as the label for the analytics report.
     */
    public static Intent getVideoIntent(Context context, String url, DB.StateType stateType, String objectUrl) {
    	final Intent playVideo = new Intent(context, PlayVideo.class);
    	
    	playVideo.setDataAndType(Uri.parse(url), "video/mp4");
    	playVideo.putExtra("EXTRA_OBJECT_URL@com.alnenor.droid.data", objectUrl);
    	return playVideo;
    }
    
    @Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Landscape goes fullscreen and any other orientation forces non-fullscreen. The opposite
		// flag is cleared first so the two never stay set together.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
		         WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
		}
	}
    
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.movie_view);

        final View rootView = findViewById(R.id.root);
        final Intent intent = getIntent();
        
        mObjectUrl = getIntent().getStringExtra("EXTRA_OBJECT_URL@com.alnenor.droid.data");
        // Completion reports progress and finishes the activity through postVideoPlay.
        mControl = new MovieViewControl(rootView, this, intent.getData()) {
			
			@Override
			public void onCompletion() {
				postVideoPlay();
			}
		};

    }
    
    
    
    /**
     * Progress is position/duration as a truncated percentage, rounded to a multiple of 5 with
     * remainders 3 and 4 going up. For 37 of 100 seconds: 37, rem 2, so 35. For 38 seconds: rem 3,
     * so 40. A zero position with zero duration gives NaN, which casts to 0.
     */
    private void postVideoPlay() {
    	int percentage = (int) (((float) mControl.getCurrentPosition() / mControl.getDuration()) * 100);
    	int rem = percentage % 5;
    	int whole = percentage / 5;
    	// round to the nearest multiple of 5
    	if (rem > 2) {
    		percentage = (whole * 5) + 5;
    	} else {
    		percentage = whole * 5;
    	}
    	
    	// String.valueOf turns a missing object URL into "null". A label looks like "<objectUrl>
    	// (40%)".
    	String bvp = String.valueOf(mObjectUrl) + " (" + percentage + "%)";
    	L.p("BVP===: " + bvp + ", " +  mControl.getCurrentPosition() + ", " + mControl.getDuration());
    	Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_video_play)
    		.setParam("barz_video_play", bvp)
    		.fire();
    	// Set before finish so a later back press does not send a second report.
    	mVideoPlayPosted = true;
    	finish();
    }
    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        // Pauses the control only if it was resumed, keeping control pause and resume calls
        // paired.
        if (mControlResumed) {
            mControl.onPause();
            mControlResumed = false;
        }
  
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        // Focus may still be missing here. In that case onWindowFocusChanged resumes the control
        // later, whichever of the two events comes last.
        if (mFocused && mResumed && !mControlResumed) {
            mControl.onResume();
            mControlResumed = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mFocused = hasFocus;
        // Same condition as in onResume. mControlResumed keeps the control from being resumed
        // twice when both paths fire.
        if (mFocused && mResumed && !mControlResumed) {
            mControl.onResume();
            mControlResumed = true;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false declines the search request while a video plays.
        return false;
    }
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports progress if not yet sent. The back key then still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mVideoPlayPosted) {
				postVideoPlay();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onStart() {
        // Paired with endSession in onStop for the analytics session.
        super.onStart();
        Flurry.INSTANCE.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }

}
