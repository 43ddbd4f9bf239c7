/*
 * Group of form elements with an optional title and footer, parsed from JSON by passing each entry
 * of elements to ElementFactory.fromJSON in order.
 */
package com.alnenor.droid.form.data;

import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.J;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSection {
    public String title;
    public String footer;
    public List<FormElement> elements = J.newArrayList();

    public static FormSection fromJSON(JSONObject root) {
        FormSection section = new FormSection();
        try {
            section.title = JsonUtils.getString(root, "title");
            section.footer = JsonUtils.getString(root, "footer");
            if (root.has("elements")) {
                JSONArray elements = root.getJSONArray("elements");
                int elementsCount = elements.length();
                for (int i = 0; i < elementsCount; i += 1) {
                    JSONObject elementObj = elements.getJSONObject(i);
                    FormElement element = ElementFactory.fromJSON(elementObj);
                    // Entries for which the factory returns null are dropped rather than kept as
                    // gaps.
                    if (element != null) {
                        section.elements.add(element);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as one from a non-object entry, ends parsing at that point and
            // keeps the elements already added.
            e.printStackTrace();
        }
        return section;
    }
}
