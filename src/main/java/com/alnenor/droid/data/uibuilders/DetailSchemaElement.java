/*
 * Holds one schema element's block type and a weak link to the DetailViewBlock built for it. The
 * element can then hide or query that block later without keeping its views alive.
 */
package com.alnenor.droid.data.uibuilders;

import android.view.View;

import com.alnenor.droid.R;
import com.alnenor.droid.data.JsonUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DetailSchemaElement {

    public DetailsViewBlockType type = DetailsViewBlockType.Undefined;
    public int layoutId; // cached value.
    private WeakReference<DetailViewBlock> mBlock;

    private DetailSchemaElement() { }

    /**
     * Returns the value stored by the last getLayoutId call, or 0 if getLayoutId was never called.
     */
    public int getCachedId() {
        return this.layoutId;
    }
    /**
     * Looks up a public static field in R.id named exactly like the type constant; any failure,
     * such as no matching field, is printed and gives 0.
     */
    public int getLayoutId() {
        try {
            // The block type's name doubles as the R.id field name.
            layoutId = R.id.class.getField(type.toString()).getInt(null);
            return getCachedId();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }



    public static DetailSchemaElement fromJson(JSONObject json) {
        DetailSchemaElement element = new DetailSchemaElement();
        element.type = DetailsViewBlockType.fromString(JsonUtils.getString(json, "identifier"));
        return element;
    }

    public void setBlock(DetailViewBlock block) {
        this.mBlock = new WeakReference<>(block);
    }

    public void hideView() {
        if (mBlock != null && mBlock.get() != null) {
            mBlock.get().hide();
        }
    }


    public boolean isRenderable() {
        return mBlock != null && mBlock.get() != null && mBlock.get().isRenderable();
    }

    public View getWeakRootView() {
        return mBlock != null && mBlock.get() != null ? mBlock.get().view : null;
    }
}
