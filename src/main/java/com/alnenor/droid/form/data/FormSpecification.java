/*
 * Root of a parsed form. fromJSON reads the title, the grouped flag, the button captions and each
 * sections entry through FormSection.fromJSON, and getByTypeAndLabel searches the resulting
 * elements. The private constructor leaves fromJSON as the way to obtain an instance.
 */
package com.alnenor.droid.form.data;

import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.J;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSpecification {
    public String title;
    public boolean grouped;
    public List<FormSection> sections = J.newArrayList();
    public String cancelTitle;
    public String submitTitle;

    private FormSpecification() {
    }


    /**
     * Returns the first element whose type equals type and whose value label matches label
     * ignoring case, scanning sections in order and then the elements within each; a null label or
     * no match gives null.
     */
    public FormElement getByTypeAndLabel(ElementType type, String label) {
        FormElement element = null;
        if (label != null) {
            for (FormSection s : sections) {
                if (s.elements != null) {
                    for (FormElement e : s.elements) {
                        if (type == e.getType()) {
                            if (label.equalsIgnoreCase(e.getValueLabel())) {
                                return e;
                            }
                        }
                    }
                }
            }
        }
        return element;
    }

    public static FormSpecification fromJSON(JSONObject root) {
        FormSpecification spec = new FormSpecification();
        try {
            spec.title = JsonUtils.getString(root, "title");
            spec.grouped = JsonUtils.getBoolean(root, "grouped");
            spec.cancelTitle = JsonUtils.getString(root, "cancel_title");
            spec.submitTitle = JsonUtils.getString(root, "submit_title");
            if (root.has("sections")) {
                JSONArray sectionsJSON = root.getJSONArray("sections");
                int sectionsCount = sectionsJSON.length();
                for (int i = 0; i < sectionsCount; i += 1) {
                    JSONObject section = sectionsJSON.getJSONObject(i);
                    FormSection sections = FormSection.fromJSON(section);
                    spec.sections.add(sections);
                }
            }
        } catch (JSONException e) {
            // A malformed sections entry stops the loop, and the spec is returned with the
            // sections parsed before it.
            e.printStackTrace();
        }
        return spec;
    }
}
