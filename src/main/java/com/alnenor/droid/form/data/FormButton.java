/*
 * A button element whose action string decides, through getButtonType, whether a click clears the
 * form, submits it or passes the action on. It adds no value to submitted data.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.alnenor.droid.data.JsonUtils;

import org.json.JSONObject;

public class FormButton extends BaseFormElement implements FormElement {

	public String title;
	public String action;

	public Button mButton;

	public FormButton(JSONObject json) {
		super(json);
	}

	public enum FormButtonType {
		SUBMIT, CLEAR, NONE, ACTION
	};

	/**
	 * clear_form and submit, in any letter case, map to CLEAR and SUBMIT; any other non-empty
	 * action is ACTION, and null or empty is NONE.
	 */
	public FormButtonType getButtonType() {
		return "clear_form".equalsIgnoreCase(action) ? FormButtonType.CLEAR
				: "submit".equalsIgnoreCase(action) ? FormButtonType.SUBMIT
						: !TextUtils.isEmpty(action) ? FormButtonType.ACTION
								: FormButtonType.NONE;
	}

	@Override
	public ElementType getType() {
		return ElementType.Button;
	}

	/**
	 * Null tells BarzForm.toJSONString to skip buttons.
	 */
	@Override
	public JSONObject toJSON() {
		return null;
	}

	public static FormElement fromJSON(JSONObject json) {
		FormButton b = new FormButton(json);

		b.title = JsonUtils.getString(json, "title");
		b.action = JsonUtils.getString(json, "action");

		return b;
	}

	/**
	 * Has no effect until getView has created the button.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		if (mButton != null) {
			mButton.setOnClickListener(listener);
		}
	}

	@Override
	public View getView(Context context) {
		if (mButton == null) {
			mButton = new Button(context);
		}
		mButton.setText(title);
		// The tag carries the action, so one shared click listener can read which action to fire.
		mButton.setTag(action);

		return mButton;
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
	public void setData(Object data) {
	}

}
