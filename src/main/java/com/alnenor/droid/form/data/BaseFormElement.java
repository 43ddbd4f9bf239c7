/*
 * Reads the fields every form element shares from its JSON: the type, the value label that keys
 * its data in submitted and saved JSON, and the required flag.
 */
package com.alnenor.droid.form.data;

import com.alnenor.droid.data.JsonUtils;

import org.json.JSONObject;

public class BaseFormElement {
	public ElementType type;
	public String valueLabel;
	public boolean required;
	
	public BaseFormElement(JSONObject json) {
		type = ElementFactory.typeFromString(JsonUtils.getString(json, "type"));
		valueLabel = JsonUtils.getString(json, "value_label");
		required = JsonUtils.getBoolean(json, "required");
	}
	
	public void cleanup() {
		
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public String getValueLabel() {
		return valueLabel;
	}
}
