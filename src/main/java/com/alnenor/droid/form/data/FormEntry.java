/*
 * Single-line text field element. fromJSON reads the caption, initial value, placeholder and
 * flags, and getView lazily builds and caches one EditText from them. The value methods then read
 * or write that EditText. Until getView has run, toJSON gives an empty object, isEmpty reports
 * true, setData and clear do nothing, and getText returns null.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FormEntry extends BaseFormElement implements FormElement {
    public String title;
    public String value;
    public String placeHolder;
    public String keyboard;
    public boolean clearOnEdit;
    public boolean secureEntry;

    private EditText mEdit;

    private FormEntry(JSONObject json) {
        super(json);
    }

    @Override
    public ElementType getType() {
        return ElementType.Entry;
    }

    @Override
    public View getView(Context ctx) {
        // The EditText is created only once and later calls return the same view, so changes to
        // value, placeHolder or keyboard made after the first call are not applied.
        if (mEdit == null) {
            mEdit = new EditText(ctx);
            mEdit.setSingleLine(true);
            if (secureEntry) {
                mEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            if (DataUtils.notEmpty(value)) {
                mEdit.setText(value);
            }
            if (DataUtils.notEmpty(placeHolder)) {
                mEdit.setHint(placeHolder);
            }
            // A matching keyboard setting calls setInputType again, replacing the password input
            // type set above, though the password transformation method stays in place.
            if ("numpunct".equalsIgnoreCase(keyboard)) {
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ("url".equalsIgnoreCase(keyboard)) {
                mEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            } else if ("number".equalsIgnoreCase(keyboard)) {
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if ("email".equalsIgnoreCase(keyboard)) {
                mEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
        }
        return mEdit;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        if (mEdit != null) {
            try {
                // Keyed by the valueLabel field inherited from the base class, so typing abc under
                // label name yields {"name":"abc"}.
                ret.put(valueLabel, mEdit.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static FormElement fromJSON(JSONObject json) {
        FormEntry entry = new FormEntry(json);
        entry.title = JsonUtils.getString(json, "title");
        entry.value = JsonUtils.getString(json, "value");
        entry.placeHolder = JsonUtils.getString(json, "placeholder");
        entry.clearOnEdit = JsonUtils.getBoolean(json, "clear_on_begin_editing");
        entry.secureEntry = JsonUtils.getBoolean(json, "secure_entry");
        return entry;
    }

    @Override
    public String getLabelText() {
        return title;
    }

    @Override
    public void clear() {
        if (mEdit != null) {
            mEdit.setText("");
        }
    }

    public String getText() {
        return mEdit == null ? null : mEdit.getText().toString();
    }

    @Override
    public boolean isEmpty() {
        return mEdit == null || DataUtils.isEmpty(mEdit.getText().toString());
    }

    @Override
    public void setData(Object val) {
        // The value must be a String; any other type fails the cast with a ClassCastException,
        // while a null value is ignored.
        if (mEdit != null && val != null) {
            mEdit.setText((String) val);
        }
    }
}
