/*
 * Pairs a block type with its rendered View; a block counts as renderable only when it was made
 * with a non-null view.
 */
package com.alnenor.droid.data.uibuilders;

import android.view.View;

public class DetailViewBlock {
    public DetailsViewBlockType type = DetailsViewBlockType.Undefined;
    public View view;
    private boolean mIsRenderable;

    public static DetailViewBlock getUnrenderable() {
        return new DetailViewBlock();
    }

    public boolean isRenderable() {
        return mIsRenderable;
    }

    public static DetailViewBlock make(DetailsViewBlockType type, View v) {
        DetailViewBlock block = new DetailViewBlock();
        block.view = v;
        block.type = type;
        block.mIsRenderable = v != null;
        if (block.view != null) {
            // The type name becomes the view's content description, which tags the view with its
            // block type.
            block.view.setContentDescription(type.toString());
        }
        return block;
    }

    /**
     * Does nothing when the block has no view.
     */
    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
