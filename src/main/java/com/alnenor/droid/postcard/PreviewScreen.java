/*
 * Full-screen activity that previews the image at the intent's data URI and offers to go on to a
 * postcard screen or a framed photo screen, or to cancel. onCreate reads the three extras set by
 * show and locks the screen orientation: landscape when a postcard is offered, otherwise matching
 * the upright image's shape. It then shows the buttons according to the flags and posts setup, so
 * the bitmap is decoded only once the window has a size. The URI stays in the intent and is read
 * again wherever it is needed.
 */
package com.alnenor.droid.postcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public class PreviewScreen extends Activity {
    private String mPage;
    private boolean mHasPostcard;
    private boolean mHasFramed;

    /**
     * The extra keys here must match those read in onCreate, and the URI travels as the intent's
     * data.
     */
    public static void show(Context context, Uri uri, String page, boolean hasPostcard, boolean hasFramed) {
        Intent intent = new Intent(context, PreviewScreen.class);
        intent.setData(uri);
        intent.putExtra("EXTRA_PAGE@com.alnenor.droid.data", page);
        intent.putExtra("EXTRA_POSTCARD@com.alnenor.droid.data", hasPostcard);
        intent.putExtra("EXTRA_FRAMED@com.alnenor.droid.data", hasFramed);

        L.p("creating intent for PS: " + hasPostcard + ", " + hasFramed);

        context.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.p("pp: " + mHasPostcard + ", " + mHasFramed);
        // Runs only for configuration changes the activity handles itself; it re-requests
        // landscape for a postcard and portrait otherwise, whatever the image's shape.
        setRequestedOrientation(mHasPostcard ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    /**
     * Chooses the orientation from the image's upright shape. Example: a stored 4000x3000 image
     * with a 90-degree EXIF rotation becomes 3000 wide by 4000 high, so it gets portrait; a square
     * image also gets portrait.
     */
    private void setOrientationFromUri() {
		Uri uri = getIntent().getData();	
		Rect ir = PostcardUtils.getUriImageDimensions(this, uri);
		
		boolean swap = PostcardUtils.needsSwapping(this, uri);
		
		L.p("Needs Swapping: " + swap + ", " + ir.width() + ",  " + ir.height());
		
		int w = (swap ? ir.height() : ir.width());
		int h = (swap ? ir.width() : ir.height());
		
		if (w > h) {
			L.p("Setting forced Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			L.p("Setting forced Portrait");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    }
    
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        mPage = getIntent().getStringExtra("EXTRA_PAGE@com.alnenor.droid.data");
        // Missing extras default to false, so with no flags neither action button appears and the
        // orientation follows the image.
        mHasPostcard = getIntent().getBooleanExtra("EXTRA_POSTCARD@com.alnenor.droid.data", false);
        mHasFramed = getIntent().getBooleanExtra("EXTRA_FRAMED@com.alnenor.droid.data", false);

        L.p("mHasPostcard: " + mHasPostcard + ", mHasFramed: " + mHasFramed);

        L.p("pp: " + mHasPostcard + ", " + mHasFramed);

        if (mHasPostcard) {
			L.p("Setting forced Landscape");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);        	
        }
        else {
        	setOrientationFromUri();
        }
    	        
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);    	        
        
        setContentView(R.layout.activity_postcard_preview);

        ImageView image = A.fromId(this, R.id.image);        
        
        // Hidden buttons use GONE, so they take no space in the layout.
        findViewById(R.id.button_postcard).setVisibility(mHasPostcard ? View.VISIBLE : View.GONE);
        findViewById(R.id.button_framed_photo).setVisibility(mHasFramed ? View.VISIBLE : View.GONE);

        findViewById(R.id.button_postcard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI is passed on unchanged together with mPage, which is null if the extra
                // was not supplied.
                PostcardScreen.show(PreviewScreen.this, getIntent().getData(), mPage);
            }
        });

        findViewById(R.id.button_framed_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FramedPhotoScreen.show(PreviewScreen.this, getIntent().getData());
            }
        });
        
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Load the image once the view has been laid out and its size is known
        Runnable run = new Runnable() {            
            @Override
            public void run() {
                setup();
            }
        };       
        
        image.post(run);
    }
    
    /**
     * Decodes the image to fit the decor view's current size and shows it. It relies on running
     * after layout: before then the size is 0, and getBitmapFromUri would decode the image at full
     * size.
     */
    public void setup() {
    	Uri uri = getIntent().getData();
        ImageView image = A.fromId(this, R.id.image);        
    	Rect aRect = PostcardUtils.getActivityDimensions(this);
    	
		L.p("Activity dimensions: " + aRect);
		
    	Bitmap bmp = PostcardUtils.getBitmapFromUri(uri, this, aRect.width(), aRect.height());

    	// A null bitmap, from a missing or undecodable source, leaves the image view empty.
    	image.setImageBitmap(bmp);
    }
}
