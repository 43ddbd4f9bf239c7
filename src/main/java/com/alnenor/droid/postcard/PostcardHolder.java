/*
 * Holds the postcard editor's views, looked up once from an activity and exposed as public fields
 * for that activity to use. The constructor also gives the text field a bundled font, then sizes
 * its text so one line of sample text is about as tall as the postcard_parts_per_height share of
 * the screen height.
 */
package com.alnenor.droid.postcard;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public class PostcardHolder {

    public View rootView;
    public View loading;
    public ScrollView scroll;

    public ImageView background;
    public ImageView stamp;
    public ImageView cancellation;
    public ImageView photo;
    public ImageView photoPortrait;
    public View buttonBar;
    public Button buttonBackground;
    public Button buttonStamp;
    public Button buttonEffect;
    public Button buttonDone;
    public EditText editText;
    public ImageButton buttonShare;

    public static PostcardHolder fromActivity(Activity root) {
        return new PostcardHolder(root);
    }

    private PostcardHolder(Activity root) {
        background = (ImageView)A.fromId(root, R.id.image);
        buttonBackground = (Button)A.fromId(root, R.id.button_background);
        buttonStamp = (Button)A.fromId(root, R.id.button_stamp);
        stamp = (ImageView)A.fromId(root, R.id.image_stamp);
        cancellation = (ImageView)A.fromId(root, R.id.image_cancellation);
        buttonEffect = (Button)A.fromId(root, R.id.button_effect);
        buttonDone = (Button)A.fromId(root, R.id.button_done);
        photo = (ImageView)A.fromId(root, R.id.image_picture);
        photoPortrait = (ImageView)A.fromId(root, R.id.portrait_image_picture);
        buttonBar = A.fromId(root, R.id.buttonbar);
        buttonShare = (ImageButton)A.fromId(root, R.id.button_share);
        rootView = A.fromId(root, R.id.rootview);
        editText = (EditText)A.fromId(root, R.id.editText1);
        loading = A.fromId(root, R.id.loading);
        scroll = (ScrollView)A.fromId(root, R.id.scroll);

        // Set the custom font and find the correct text size for the text view.
        try {
            // A missing font throws, which also skips the sizing below and leaves the layout's
            // text size as it is.
            Typeface type = Typeface.createFromAsset(root.getAssets(), "postcard/font.ttf");
            if (type != null) {
                editText.setTypeface(type);
            }

            /* Grow the text size until a line is as tall as the postcard's share
             * of the screen height. */
            TextPaint paint = new TextPaint();
            // Starts at 2px and grows in 0.5px steps.
            float size = 2f;
            Rect bounds = new Rect();
            // The sample mixes both cases and punctuation, so its bounds include ascenders and
            // descenders.
            int tSize = "The quick brown fox jumps over the lazy dogTHE QUICK BROWN FOX JUMPS OVER THE LAZY DOG!".length();
            int screenHeight = A.getScreenHeight(root);
            // A 1920px screen with postcard_parts_per_height of 12 gives a 160px target.
            int targetHeight = screenHeight / root.getResources().getInteger(R.integer.postcard_parts_per_height);
            int lastDelta = Integer.MAX_VALUE;
            while (true) {
                paint.setTextSize(size);
                paint.getTextBounds("The quick brown fox jumps over the lazy dogTHE QUICK BROWN FOX JUMPS OVER THE LAZY DOG!", 0, tSize, bounds);
                int height = bounds.height();
                int delta = Math.abs(height - targetHeight);

                L.p("Comparing deltas @" + size + ". Last/New: " + lastDelta + ", " + delta + ". Screen Height: " + screenHeight);

                // Since delta is an int, this is an exact match.
                if (delta < 1) {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    break;
                }

                // Stops at the first size whose line is taller than the target, so the chosen size
                // may overshoot slightly but never falls short.
                if (height > targetHeight) {
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    break;
                }
                lastDelta = delta;
                size += 0.5f;
            }
        } catch (Throwable t) {
            L.p("No custom font file available.");
        }
    }

    public void fadeOutLoading() {
        // GONE rather than INVISIBLE, so the loading view stops taking up layout space.
        loading.setVisibility(View.GONE);
    }
}
