/*
 * Looks up the framed-photo layout's views from an activity through A.fromId, casts them to the
 * expected widget types and exposes them as public fields for the screen to use. FramedPhotoScreen
 * builds it right after setContentView.
 */
package com.alnenor.droid.postcard;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

/**
 * Holder for the Framed Photos screen
 */
public class FramedHolder {

    public ImageButton buttonFrame;
    public ImageButton buttonEffect;
    public ImageButton buttonShare;
    public Button buttonDone;

    public ImageView photo;
    public ImageView frame;
    public View buttonBar;

    public View rootView;

    public static FramedHolder fromActivity(Activity act) {
        return new FramedHolder(act);
    }

    private FramedHolder(Activity act) {
        // Each cast fails with ClassCastException if the layout's view under that id has a
        // different type.
        buttonFrame = (ImageButton) A.fromId(act, R.id.button_frame);
        buttonEffect = (ImageButton) A.fromId(act, R.id.button_effect);
        buttonDone = (Button) A.fromId(act, R.id.button_done);

        photo = (ImageView) A.fromId(act, R.id.image_picture);
        frame = (ImageView) A.fromId(act, R.id.image_frame);

        buttonBar = A.fromId(act, R.id.buttonbar);
        buttonShare = (ImageButton) A.fromId(act,R.id.button_share);
        rootView = A.fromId(act, R.id.rootview);
    }
}
