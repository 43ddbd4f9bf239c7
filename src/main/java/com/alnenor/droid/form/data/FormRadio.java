/*
 * Single-choice radio list element. fromJSON reads the captions in items and a selected index, and
 * getView builds one RadioGroup with a button per item and checks the selected one. toJSON, clear
 * and setData then read or change which button is checked. The exported value is the checked
 * button's text, not its index.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormRadio extends BaseFormElement implements FormElement {
    public String title;
    public List<String> items = J.newArrayList();
    /**
     * Index into items of the button to check when the view is built; fromJSON sets it from
     * selected with a default of 0, so the first item starts out checked.
     */
    public int selected = -1;

    public RadioGroup mGroup;

    private FormRadio(JSONObject json) {
        super(json);
    }

    @Override
    public ElementType getType() {
        return ElementType.Radio;
    }

    @Override
    public View getView(Context ctx) {
        if (mGroup == null) {
            mGroup = new RadioGroup(ctx);
            int i = 0, found = -1;
            for (String item : items) {
                RadioButton but = new RadioButton(ctx);
                // button ids are the item index offset by 1000
                int id = i + 1000;
                // found holds the id, not the index, e.g. selected 2 gives id 1002; it stays -1
                // when selected is outside the item range, and then no button is checked.
                if (selected == i) {
                    found = id;
                }
                but.setId(id);
                but.setText(item);
                but.setTextColor(Color.BLACK);
                mGroup.addView(but);
                i += 1;
            }
            if (found > 0) {
                mGroup.check(found);
            }
        }
        return mGroup;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        if (mGroup != null) {
            try {
                Integer cid = mGroup.getCheckedRadioButtonId();
                if (cid != null) {
                    int checkedId = cid;
                    // The checked id is resolved back to its button through A.fromId with the
                    // group, and that button's text becomes the value stored under valueLabel.
                    RadioButton rb = (RadioButton) A.fromId(mGroup, checkedId);
                    if (rb != null) {
                        String value = rb.getText().toString();
                        ret.put(valueLabel, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static FormElement fromJSON(JSONObject json) {
        FormRadio radio = new FormRadio(json);
        radio.title = JsonUtils.getString(json, "title");
        radio.selected = JsonUtils.getInt(json, "selected", 0);
        if (json.has("items")) {
            try {
                JSONArray arr = json.getJSONArray("items");
                int size = arr.length();
                for (int i = 0; i < size; i += 1) {
                    try {
                        Object item = arr.get(i);
                        String s = item.toString();
                        radio.items.add(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return radio;
    }

    @Override
    public String getLabelText() {
        return title;
    }

    @Override
    public void clear() {
        if (mGroup != null) {
            // Leaves no button checked, while isEmpty still reports false.
            mGroup.clearCheck();
        }
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void setData(Object val) {
        // The value must be a String. Buttons are matched by their text ignoring case, and every
        // non-matching button is unchecked, so an unknown value leaves no button checked.
        String value = (String) val;
        if (DataUtils.notEmpty(value)) {
            if (mGroup != null) {
                int children = mGroup.getChildCount();
                for (int i = 0; i < children; i += 1) {
                    RadioButton but = (RadioButton) mGroup.getChildAt(i);
                    but.setChecked(value.equalsIgnoreCase((String) but.getText()));
                }
            }
        }
    }
}
