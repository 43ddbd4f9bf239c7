/*
 * Parses one section of the detail schema into its header key, its footer key and an ordered list
 * of elements, and keeps a weak reference to the ViewGroup that shows the section. Visibility
 * checks ask each element whether its rendered block is still referenced and has a view.
 */
package com.alnenor.droid.data.uibuilders;

import android.view.View;
import android.view.ViewGroup;

import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.J;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailSchemaSection {

    public String headerKey;
    public String footerKey;
    public List<DetailSchemaElement> elements;

    private WeakReference<ViewGroup> mRoot;

    private DetailSchemaSection() {
        this.elements = J.newArrayList();
    }

    public static DetailSchemaSection fromJSONObject(JSONObject json) {
        DetailSchemaSection section = new DetailSchemaSection();
        section.headerKey = JsonUtils.getString(json, "header_key");
        section.footerKey = JsonUtils.getString(json, "footer_key");

        // A missing or malformed elements array is logged and leaves the section with whatever
        // elements were parsed before the error, possibly none.
        try {
            JSONArray elementArray = json.getJSONArray("elements");
            final int eSize = elementArray.length();
            for (int e = 0; e < eSize; e++) {
                section.elements.add(DetailSchemaElement.fromJson(elementArray.getJSONObject(e)));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return section;
    }

    /**
     * True only if at least one element still has a live, renderable block; an empty list gives
     * false.
     */
    public boolean hasVisibleElements() {
        if (this.elements != null && !this.elements.isEmpty()) {
            for (DetailSchemaElement e : this.elements) {
                if (e.isRenderable()) {
                    return true;
                }
            }
        }
        return false;
    }


    public void hide() {
        if (mRoot != null && mRoot.get() != null) {
            mRoot.get().setVisibility(View.GONE);
        }
    }

    public boolean hasSingleChild() {
        return elements != null && elements.size() == 1;
    }

    /**
     * Throws on an empty element list, so callers check hasSingleChild or the list first.
     */
    public DetailsViewBlockType getFirstChildType() {
        return elements.get(0).type;
    }

    public void setView(ViewGroup sectionView) {
        this.mRoot = new WeakReference<>(sectionView);
    }
}
