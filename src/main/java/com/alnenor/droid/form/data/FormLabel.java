/*
 * Read-only caption-and-text element built from JSON: fromJSON reads title and value, and getView
 * shows value in a black TextView that is created once and reused. It contributes no data, so
 * toJSON returns null, clear and setData do nothing, and isEmpty is always false.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.data.JsonUtils;

import org.json.JSONObject;

public class FormLabel extends BaseFormElement implements FormElement {
    public String title;
    public String value;

    private TextView mText;

    private FormLabel(JSONObject json) {
        super(json);
    }

    @Override
    public ElementType getType() {
        return ElementType.Label;
    }

    @Override
    public View getView(Context ctx) {
        if (mText == null) {
            mText = new TextView(ctx);
            mText.setTextColor(Color.BLACK);
        }
        // The text is re-applied on every call, so a changed value field shows up the next time
        // the view is requested.
        mText.setText(value);
        return mText;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    public static FormElement fromJSON(JSONObject json) {
        FormLabel label = new FormLabel(json);
        label.title = JsonUtils.getString(json, "title");
        label.value = JsonUtils.getString(json, "value");
        return label;
    }

    @Override
    public String getLabelText() {
        return title;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void setData(Object val) {
    }
}
