/*
 * A checkbox element that shows its title on the box and reports its checked state under its value
 * label.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import com.alnenor.droid.data.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FormBoolean extends BaseFormElement implements FormElement {

	public String title;
	public boolean value;

	/**
	 * Created on the first getView call; until then toJSON returns an empty object, and setData
	 * and clear do nothing.
	 */
	private CheckBox mCheck;

	@Override
	public ElementType getType() {
		return ElementType.Boolean;
	}

	@Override
	public View getView(Context context) {
		if (mCheck == null) {
			mCheck = new CheckBox(context);
			// value is the starting state from JSON and is applied only when the box is first
			// created.
			if (value) {
				mCheck.toggle();
			}
			mCheck.setText(title);
			mCheck.setTextColor(Color.BLACK);
		}
		return mCheck;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		if (mCheck != null) {
			try {
				ret.put(valueLabel, mCheck.isChecked());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	private FormBoolean(JSONObject json) {
		super(json);
	}

	public static FormElement fromJSON(JSONObject json) {
		FormBoolean b = new FormBoolean(json);

		b.title = JsonUtils.getString(json, "title");
		b.value = JsonUtils.getBoolean(json, "value");

		return b;
	}
	
	@Override
	public String getLabelText() {
		return null;
	}

	@Override
	public void clear() {
		if(mCheck != null) {
			mCheck.setChecked(false);
		}
	}

	/**
	 * Always false, so a required checkbox never blocks submission, even when unchecked.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * data must be a Boolean, as read from saved JSON; null is ignored.
	 */
	@Override
	public void setData(Object data) {
		if(mCheck != null && data != null) {
			boolean val = (Boolean) data;
			mCheck.setChecked(val);
		}
	}

}
