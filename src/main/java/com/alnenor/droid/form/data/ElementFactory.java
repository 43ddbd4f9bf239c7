/*
 * Maps a JSON type string to an ElementType and builds the matching element class from the same
 * JSON object.
 */
package com.alnenor.droid.form.data;

import com.alnenor.droid.data.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementFactory {
	/**
	 * Matching ignores case, so Entry and ENTRY both give Entry; null, empty or unrecognised
	 * strings give UNKNOWN.
	 */
	public static ElementType typeFromString(String str) {
		if(DataUtils.isEmpty(str)) {
			return ElementType.UNKNOWN;
		}
		
		return	"boolean".equalsIgnoreCase(str) 	?	ElementType.Boolean		:
				"button".equalsIgnoreCase(str)   	?	ElementType.Button		:
				"datetime".equalsIgnoreCase(str) 	?	ElementType.DateTime	:
				"entry".equalsIgnoreCase(str) 	 	?	ElementType.Entry		:
				"label".equalsIgnoreCase(str)   	?	ElementType.Label		:
				"picker".equalsIgnoreCase(str)   	?	ElementType.Picker		:
				"radio".equalsIgnoreCase(str) 		?	ElementType.Radio		:
				"text".equalsIgnoreCase(str)   		?	ElementType.Text		:
				"url".equalsIgnoreCase(str)   	 	?	ElementType.URL			:
				ElementType.UNKNOWN;
				
			
	}
	
	/**
	 * Returns null for an UNKNOWN type, and also when the type key is missing, because getString
	 * then throws and the exception is only logged; callers must be ready for null.
	 */
	public static FormElement fromJSON(JSONObject json) {
		FormElement element = null;
		
		try {
			String strType = json.getString("type");
			ElementType type = typeFromString(strType);
			
			switch (type) {
			case Boolean:
				element = FormBoolean.fromJSON(json);
				break;
			case Button:
				element = FormButton.fromJSON(json);
				break;
			case DateTime:
				element = FormDateTime.fromJSON(json);
				break;
			case Entry:
				element = FormEntry.fromJSON(json);
				break;
			case Label:
				element = FormLabel.fromJSON(json);
				break;
			case Picker:
				element = FormPicker.fromJSON(json);
				break;
			case Radio:
				element = FormRadio.fromJSON(json);
				break;
			case Text:
				element = FormText.fromJSON(json);
				break;
			case URL:
				element = FormURL.fromJSON(json);
				break;
			default:
				break;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return element;
	}
}
