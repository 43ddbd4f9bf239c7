/*
 * Cycles an ImageView through colour effects. The singleton's constructor turns each entry of the
 * enabled_effects string array into an EffectType in a static list. applyNextEffect finds the
 * entry after the last applied effect, wrapping to the first, and calls the apply method that
 * replaces the view's colour filter. Callers pass the returned type back in on the next call.
 */
package com.alnenor.droid.postcard;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

/**
 * A class to handle the various effects for photos
 *
 */
public class Effects {

    private static Effects sEffects;
    private static List<EffectType> EFFECTS = J.newArrayList();

    // sepia color matrix values
    private static float[] sepiaMatrix = { 0.393f, 0.769f, 0.189f, 0, 0,
            0.349f, 0.686f, 0.168f, 0, 0,
            0.272f, 0.534f, 0.131f, 0, 0,
            0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };

    /**
     * Enum to specify the different effect types
     */
    public enum EffectType {
        NORMAL,
        GREYSCALE,
        SEPIA
    }

    /**
     * Private constructor for singleton
     */
    private Effects() {
        // Load list of enabled effects
        String[] effects = BarzApp.INSTANCE.getResources().getStringArray(R.array.enabled_effects);
        // Each entry must match an EffectType name exactly, or valueOf throws
        // IllegalArgumentException.
        for(String effect : effects) {
            EFFECTS.add(EffectType.valueOf(effect));
        }
        L.p("Got the Effects: " + EFFECTS.size());
    }

    public static Effects getInstance() {
        if(sEffects == null) {
            sEffects = new Effects();
        }
        return sEffects;
    }

    /**
     * Applies the next effect on the specified image
     * @param img imageView
     * @param lastEffect the last effect that was applied on the image
     * @return the applied effect
     */
    public EffectType applyNextEffect(ImageView img, EffectType lastEffect) {
        // With no enabled effects the view is left as it is and NORMAL is reported.
        if(EFFECTS.isEmpty()) return EffectType.NORMAL;

        int currentIndex = 0;
        if(lastEffect != null) {
            // A type absent from the list gives -1, which the increment below turns into 0; a null
            // lastEffect starts at 0 and so moves to the second entry.
            currentIndex = EFFECTS.indexOf(lastEffect);
        }
        // Example: with [NORMAL, GREYSCALE, SEPIA] and SEPIA last, index 2 equals size-1, so it
        // wraps to NORMAL.
        if(currentIndex >= EFFECTS.size()-1) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }

        switch(EFFECTS.get(currentIndex)) {
            case GREYSCALE:
                applyGreyscaleEffect(img);
                return EffectType.GREYSCALE;
            case SEPIA:
                applySepiaEffect(img);
                return EffectType.SEPIA;
            default:
                applyNoneEffect(img);
                return EffectType.NORMAL;
        }
    }

    public boolean applyNoneEffect(ImageView img) {
        boolean success = false;
        img.setColorFilter(null);
        return success;
    }

    public boolean applyGreyscaleEffect(ImageView img) {
        boolean success = false;
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
        img.setColorFilter(cmcf);

        return success;
    }

    public boolean applySepiaEffect(ImageView img) {
        boolean success = false;
        ColorMatrix cm = new ColorMatrix();
        // Each of the first three rows computes one output channel from the input red, green and
        // blue; the alpha row keeps alpha.
        cm.set(sepiaMatrix);

        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
        img.setColorFilter(cmcf);

        return success;
    }
}
