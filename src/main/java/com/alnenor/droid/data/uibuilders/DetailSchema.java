/*
 * Parses a JSON detail-page schema into sections of elements and passes the result to
 * DetailViewBlockRenderer to build a View. Only the first entry of the detail_schema array is
 * read; its view_type is kept, and its section objects are kept in order.
 */
package com.alnenor.droid.data.uibuilders;

import android.content.Context;
import android.view.View;

import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.J;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailSchema {

    public List<DetailSchemaSection> sections;
    public String viewType;

    /**
     * True only when parsing finished without a JSONException; on failure, the returned schema can
     * still hold the sections added before the error.
     */
    private boolean mIsValid;

    public boolean isValid() {
        return mIsValid;
    }

    private DetailSchema() {
        sections = J.newArrayList();
    }

    /**
     * Flattens the elements of all sections in section order, skipping sections whose element list
     * is null.
     */
    public List<DetailSchemaElement> getAllElements() {
        List<DetailSchemaElement> elements = J.newArrayList();
        for (DetailSchemaSection s : sections) {
            if (s.elements != null) {
                elements.addAll(s.elements);
            }
        }
        return elements;
    }

    public static DetailSchema fromJsonStr(String jsonStr) {
        DetailSchema schema = new DetailSchema();
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray detailSchemaArray = json.getJSONArray("detail_schema");
            JSONObject schemaJson = detailSchemaArray.getJSONObject(0);

            schema.viewType = JsonUtils.getString(schemaJson, "view_type");

            JSONArray sections = schemaJson.getJSONArray("sections");
            final int sSize = sections.length();
            for (int s = 0; s < sSize; s++) {
                schema.sections.add(DetailSchemaSection.fromJSONObject(sections.getJSONObject(s)));
            }

            schema.mIsValid = true;
        } catch (JSONException e) {
            schema.mIsValid = false;
            e.printStackTrace();
        }
        return schema;
    }



    /**
     * Passes this schema and the node info to the renderer's buildPage.
     */
    public View buildView(Context context, ViewNodeDetails.UnifiedNodeInfo nodeInfo) {
        return DetailViewBlockRenderer.INSTANCE.buildPage(context, nodeInfo, this);
    }




}
