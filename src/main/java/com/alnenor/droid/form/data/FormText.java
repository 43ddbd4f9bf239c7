/*
 * Static text block element: fromJSON reads text, and getView shows it in a black TextView that is
 * created once and reused, re-applying the text on each call. It has no caption and no value, so
 * getLabelText and toJSON return null, clear and setData do nothing, and isEmpty is false.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.data.JsonUtils;

import org.json.JSONObject;

public class FormText extends BaseFormElement implements FormElement {
    public String text;

    private TextView mText;

    public FormText(JSONObject json) {
        super(json);
    }

    @Override
    public ElementType getType() {
        return ElementType.Text;
    }

    @Override
    public View getView(Context ctx) {
        if (mText == null) {
            mText = new TextView(ctx);
            mText.setTextColor(Color.BLACK);
        }
        mText.setText(text);
        return mText;
    }

    @Override
    public JSONObject toJSON() {
        // Null marks an element that contributes nothing to the submitted data.
        return null;
    }

    public static FormElement fromJSON(JSONObject json) {
        FormText label = new FormText(json);
        label.text = JsonUtils.getString(json, "text");
        return label;
    }

    @Override
    public String getLabelText() {
        return null;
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
