/*
 * Common contract for form elements: each reports its type, value label and caption, builds its
 * Android view, and exports, clears, checks or sets its current value.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public interface FormElement {
    public String getValueLabel();
    public boolean isRequired();
    public ElementType getType();
    public View getView(Context ctx);
    public void clear();
    public boolean isEmpty();
    public JSONObject toJSON();
    public void setData(Object val);
    public String getLabelText();
}
