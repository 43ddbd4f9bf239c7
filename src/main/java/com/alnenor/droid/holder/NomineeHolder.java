/*
 * Holds the widgets of a nominee screen in public fields so that the screen's code can fill them
 * in directly. The constructor reads each widget from the given activity's layout once. It also
 * builds a WebView for the description and places it inside the description section under its
 * label. The helper methods show or hide parts of the screen, and they add buttons to the rounded
 * list only when the label has text. onDestroy releases the WebView and the gallery adapter and
 * should run when the activity is torn down.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.ui.BarzAudioPlayer;
import com.alnenor.droid.ui.GalleryPager;
import com.alnenor.droid.ui.RoundedButtonList;
import com.alnenor.droid.util.A;

public class NomineeHolder {
    /**
     * The constructor is private, so this is the only way to build a holder, and it must be called
     * after the activity's layout is set.
     */
    public static NomineeHolder fromActivity(Activity root) {
        return new NomineeHolder(root);
    }

    private NomineeHolder(Activity root) {
        gallery = (Gallery) A.fromId(root, R.id.view_place_gallery);
        buttonPlay = (Button) A.fromId(root, R.id.view_place_play);
        morrisButton = (ImageButton) A.fromId(root, R.id.morris_gallery_button);
        buttons = (RoundedButtonList) A.fromId(root, R.id.view_place_rounded_button_list);
        pager = (GalleryPager) A.fromId(root, R.id.pager);
        player = (BarzAudioPlayer) A.fromId(root, R.id.audio_player);
        addToBookmarks = (Button) A.fromId(root, R.id.view_place_add_to_bookmarks);
        nominations = (LinearLayout) A.fromId(root, R.id.nominations);
        descriptionSection = (RoundedButtonList) A.fromId(root, R.id.view_place_description);
        // The description WebView is not in the layout. It is created here with the application
        // context and then handed to descriptionSection on the next lines.
        webDescription = new WebView(root.getApplicationContext());
        webDescription.setBackgroundColor(0); // transparent background.
        descriptionSection.addButtonView(root.getString(R.string.description_label), webDescription, false);
        headerTitle = (TextView) A.fromId(root, R.id.nominee_title);
        // The WebView is made visible only when a page finishes loading, so callers can keep it
        // hidden until the content is ready.
        webDescription.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webDescription.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Passing true makes the button visible and false makes it GONE, so a hidden button takes no
     * space in the layout.
     */
    public void showMorrisButton(boolean yes) {
        if (yes) {
            morrisButton.setVisibility(View.VISIBLE);
        }
        else {
            morrisButton.setVisibility(View.GONE);
        }
    }

    /**
     * This hides the gallery's parent container, not only the gallery, which removes the whole
     * image area; the parent must be a View.
     */
    public void hideImageHolder() {
        ((View) gallery.getParent()).setVisibility(View.GONE);
    }

    /**
     * The method only removes the button's drawables when passed false. Passing true does not
     * bring back drawables that were removed before.
     */
    public void showPlayIcon(boolean yes) {
        if (!yes) {
            buttonPlay.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * A label that DataUtils.notEmpty rejects is skipped without any error, so missing data adds
     * no button; the same check applies to the other labelled overloads.
     */
    public void setButton(int button, int imageRes, String label) {
        if (!DataUtils.notEmpty(label)) {
            return;
        }
        buttons.addButton(button, imageRes, label);
    }

    /**
     * A custom button view is always added, with no label check.
     */
    public void setButton(ViewGroup customButton) {
        buttons.addButton(customButton);
    }

    public void setButton(int button, String label, Drawable drawable) {
        if (!DataUtils.notEmpty(label)) {
            return;
        }
        buttons.addButton(button, label, drawable);
    }

    public void setButton(int button, int imageRes, String label, boolean valid) {
        if (!DataUtils.notEmpty(label)) {
            return;
        }
        buttons.addButton(button, imageRes, label, valid);
    }

    /**
     * The section's views are removed before the WebView is destroyed, so the destroyed view is no
     * longer attached. Setting webDescription to null makes a second call skip this block.
     */
    public void onDestroy() {
        if (descriptionSection != null && webDescription != null) {
            descriptionSection.removeAllViews();
            webDescription.destroy();
            webDescription = null;
        }
        if (gallery != null) {
            gallery.setAdapter(null);
        }
    }

    public TextView headerTitle;
    public LinearLayout nominations;
    public Gallery gallery;
    public GalleryPager pager;
    public Button buttonPlay;
    public ImageButton morrisButton;
    public RoundedButtonList buttons;
    public Button addToBookmarks;
    public RoundedButtonList descriptionSection;
    public WebView webDescription;
    public BarzAudioPlayer player;
    /**
     * Call this after the setButton calls, because skipped labels can leave the list empty and an
     * empty list would otherwise stay visible.
     */
    public void hideIfNoButtons() {
        if (buttons != null && buttons.getButtonsCount() == 0) {
            buttons.setVisibility(View.GONE);
        }
    }
}
