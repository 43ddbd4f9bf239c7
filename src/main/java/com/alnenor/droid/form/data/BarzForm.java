/*
 * Builds a form from a JSON description, renders it as a vertical stack of section views, and
 * turns the user's input back into a JSON request. fromJsonString fills the name, node id and a
 * FormSpecification, and renderToViewGroup builds one LinearLayout per section. Buttons inside the
 * sections are wired to clear, submit or action handlers according to their action string.
 * Submitting and custom actions are handed to the listeners given through setOnSubmitListener and
 * setOnActionListener. toJSONString and loadFromSavedData walk the same sections and elements,
 * writing or reading values keyed by each element's value label; saved data must be loaded after
 * rendering, because the checkbox and date/time elements ignore setData until their views exist.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.DeviceUuidFactory;
import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.L;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BarzForm {

	private static final LinearLayout.LayoutParams paramsDivider = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 1);

	/**
	 * One shared params object, full width and content height, is applied to every grouped
	 * section, and its bottom margin of 10 is set again each time a section is built.
	 */
	private static final LinearLayout.LayoutParams paramsGroup = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * Null until fromJsonString parses a form_specification; each method that walks the sections
	 * checks it first.
	 */
	public FormSpecification specification;
	public String formName;
	/**
	 * Zero means no node, and toJSONString then leaves out nid.
	 */
	public int nodeId;
	/**
	 * Built on the first renderToViewGroup call and reused on later calls.
	 */
	private LinearLayout mRoot;
	/**
	 * JSON object text keyed by element value labels, read by loadFromSavedData.
	 */
	public String savedData;

	private OnSubmit mListener;
	private OnAction mActionListener;

	public String formFileName;
	/**
	 * When fromJsonString sets this, it returns at once, so the form has no name, node id or
	 * specification.
	 */
	public String debugTestUrl;

	public interface OnButtonClick {
		public void onFormClick(FormButton button);
	}

	/**
	 * Returning true makes submitNow show the submitting toast.
	 */
	public interface OnSubmit {
		public boolean onSubmit(BarzForm form);
	}

	public interface OnAction {
		public void onAction(String action);
	}

	private BarzForm() {
	}

	/**
	 * Fetches the Entry elements named by entryOne and entryTwo and returns true only when both
	 * exist, both texts are non-empty and they are equal, case included. A missing specification,
	 * a missing entry, an empty text or any thrown exception, such as a failed cast, gives false.
	 */
	public boolean passwordConfirm(String entryOne, String entryTwo) {
		if (specification == null || specification.sections == null
				|| specification.sections.isEmpty()) {
			L.p("Password confirmation failed. [1]");
			return false;
		}
		try {

			FormEntry pass = (FormEntry) specification.getByTypeAndLabel(
					ElementType.Entry, entryOne);

			FormEntry pass2 = (FormEntry) specification.getByTypeAndLabel(
					ElementType.Entry, entryTwo);

			if (pass == null || pass2 == null) {
				L.p("Password confirmation failed. [2]");
				return false;
			}

			String strPass = pass.getText();
			String strPass2 = pass2.getText();

			if (DataUtils.anyIsEmpty(strPass, strPass2)) {
				L.p("Password confirmation failed. [3]");
				return false;
			}

			return strPass.equals(strPass2);
		} catch (Throwable e) {

		}
		return false;
	}

	@Override
	public String toString() {
		int sectionsCount = 0;
		if (specification != null) {
			sectionsCount = specification.sections.size();
		}
		return "[Barz Form: " + formName + ", Sections: " + sectionsCount + "]";
	}

	/**
	 * A null container does nothing. The first call builds the whole tree; later calls move the
	 * cached root into the new container, so the element widgets and the values typed into them
	 * are kept rather than rebuilt.
	 */
	public void renderToViewGroup(ViewGroup container) {
		if (container == null) {
			return;
		}

		if (mRoot != null) {
			// A view can have only one parent, and Android throws if a view that still has one is
			// added elsewhere.
			if (mRoot.getParent() instanceof ViewGroup) {
				((ViewGroup) mRoot.getParent()).removeView(mRoot);
			}
			container.addView(mRoot);
			return;
		}

		Context context = container.getContext();

		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);

		if (specification != null) {
			for (FormSection section : specification.sections) {
				mRoot.addView(getSectionView(section, context,
						specification.grouped));
			}
		}

		L.p("Added: " + mRoot.getChildCount() + " sections");
		container.addView(mRoot);
	}

	/**
	 * Required fields get a red label and the others a black one.
	 */
	private View buildLabel(Context context, String label, boolean required) {
		TextView tv = new TextView(context);
		if (required) {
			tv.setTextColor(Color.RED);
		} else {
			tv.setTextColor(Color.BLACK);
		}
		tv.setText(label);

		return tv;
	}

	/**
	 * Resets every element and shows the cleared toast, even when there is no specification.
	 */
	private View.OnClickListener onClear = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			L.p("Clearing form... [" + BarzForm.this + "]");
			if (specification != null) {
				for (FormSection section : specification.sections) {
					for (FormElement element : section.elements) {
						element.clear();
					}
				}
			}
			Toast.makeText(v.getContext(), R.string.form_cleared_,
					Toast.LENGTH_LONG).show();

		}
	};

	private View.OnClickListener onSubmit = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			submitNow(v.getContext());
		}

	};

	/**
	 * The clicked button's tag holds its action string, which FormButton.getView sets.
	 */
	private View.OnClickListener onAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			action((String) v.getTag());
		}

	};

	/**
	 * The toast appears only when the submit listener returns true, so with no listener nothing is
	 * shown.
	 */
	private void submitNow(final Context context) {
		L.p("Submitting form... [" + this + "]");

		if (submit()) {
			Toast.makeText(context, R.string.submitting_form_,
					Toast.LENGTH_LONG).show();
		}
	}

	public void setOnSubmitListener(OnSubmit listener) {
		mListener = listener;
	}

	public void setOnActionListener(OnAction listener) {
		mActionListener = listener;
	}

	/**
	 * Lets callers submit without a button click, through the same listener and toast path.
	 */
	public void triggerOnSubmit(final Context context) {
		submitNow(context);
	}

	private boolean submit() {
		L.p("Submitting form. Got Listener: " + (mListener != null));
		if (mListener != null) {
			return mListener.onSubmit(this);
		}

		return false;
	}

	private void action(String action) {
		L.p("Calling on Action: " + mActionListener + " Action: " + action);
		if (mActionListener != null) {
			mActionListener.onAction(action);
		}
	}

	/**
	 * Builds one section: an optional title, then for each element an optional label and its view,
	 * then an optional footer.
	 */
	private View getSectionView(FormSection section, Context context,
			boolean grouped) {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		if (DataUtils.notEmpty(section.title)) {
			TextView tv = new TextView(context);
			tv.setText(section.title);
			tv.setTextColor(Color.BLACK);
			root.addView(tv);
		}

		View view;

		for (FormElement element : section.elements) {
			if (DataUtils.notEmpty(element.getLabelText())) {
				root.addView(buildLabel(context, element.getLabelText(),
						element.isRequired()));
			}
			// getView must run before setOnClickListener below, because FormButton attaches a
			// listener only to a button it has already created.
			view = element.getView(context);
			root.addView(view);

			if (element.getType() == ElementType.Button) {
				FormButton fb = (FormButton) element;
				L.p("Form Button type: " + fb.getButtonType() + ", "
						+ fb.title);
				// A button of type NONE, which has an empty action, gets no listener.
				if (fb.getButtonType() == FormButton.FormButtonType.CLEAR) {
					fb.setOnClickListener(onClear);
				} else if (fb.getButtonType() == FormButton.FormButtonType.SUBMIT) {
					fb.setOnClickListener(onSubmit);
				} else if (fb.getButtonType() == FormButton.FormButtonType.ACTION) {
					fb.setOnClickListener(onAction);
				}
			}
		}

		if (DataUtils.notEmpty(section.footer)) {
			TextView tv = new TextView(context);
			tv.setTextColor(Color.BLACK);
			tv.setText(section.footer);
			root.addView(tv);
		}

		// Grouped sections get a rounded background, 10 px of padding and a 10 px gap below.
		if (grouped) {
			root.setBackgroundResource(R.drawable.rounded);
			paramsGroup.setMargins(0, 0, 0, 10);
			root.setPadding(10, 10, 10, 10);
			root.setLayoutParams(paramsGroup);
		}

		return root;
	}

	/**
	 * Never returns null. Empty json gives a form with only formFileName set, and a debugtest_url
	 * key returns with only that URL and the file name. Malformed JSON is logged, and any fields
	 * read before the failure are kept.
	 */
	public static BarzForm fromJsonString(String json, String asset) {
		BarzForm regForm = new BarzForm();

		regForm.formFileName = asset;

		if (DataUtils.isEmpty(json)) {
			return regForm;
		}

		try {
			JSONObject root = new JSONObject(json);

			if (root.has("debugtest_url")) {
				regForm.debugTestUrl = root.getString("debugtest_url");
				return regForm;
			}

			regForm.formName = JsonUtils.getString(root, "form_name");
			regForm.nodeId = JsonUtils.getInt(root, "node_id");
			regForm.specification = FormSpecification.fromJSON(JsonUtils
					.getJson(root, "form_specification"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return regForm;
	}

	/**
	 * Returns an empty object when there is no specification. Otherwise it holds the device UUID
	 * as user_token, the form name, nid as a string when nodeId is non-zero, and one flat object
	 * of element values.
	 */
	public JSONObject toJSONString(Context context) {
		JSONObject root = new JSONObject();

		try {
			if (specification != null) {
				root.put("user_token", new DeviceUuidFactory(context)
						.getDeviceUuid());
				root.put("name", formName);
				if (nodeId != 0) {
					root.put("nid", String.valueOf(nodeId));
				}

				JSONObject chunk = new JSONObject();

				for (FormSection section : specification.sections) {
					for (FormElement element : section.elements) {
						// Buttons return null and are skipped. An element with no view yet, such
						// as a checkbox, returns an empty object and adds nothing.
						JSONObject json = element.toJSON();
						L.p("Form Element JSON: " + json);
						if (json == null) {
							continue;
						}
						Iterator<String> it = json.keys();
						// Only the first key of each element's object is taken, and a repeated
						// value label overwrites the earlier one; for example, two fields labelled
						// email leave only the later value.
						if (it.hasNext()) {
							String key = it.next();
							chunk.put(key, json.get(key));
						}
					}
				}

				// The same values go under data or under json_chunk, depending on the BarzSettings
				// flag.
				if (BarzSettings.INSTANCE.isBestOf()) {
					root.put("data", chunk);
				} else {
					root.put("json_chunk", chunk);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return root;
	}

	/**
	 * Stops at the first required element that reports empty. Checkbox, button and date/time
	 * elements always report not empty, so they never count.
	 */
	public boolean hasEmptyRequiredFields() {
		if (specification != null) {
			for (FormSection section : specification.sections) {
				for (FormElement element : section.elements) {
					if (element.isRequired()) {
						if (element.isEmpty()) {
							L.p("Required element [" + element + "] is empty!");
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Copies values from savedData into each element whose value label is a key in it. Elements
	 * with no label or no matching key keep their current value. Invalid JSON is logged, and
	 * elements already set stay set.
	 */
	public void loadFromSavedData() {
		L.p("Loading from Saved Data: " + savedData);

		if (DataUtils.notEmpty(savedData) && specification != null) {
			JSONObject json = null;

			try {
				json = new JSONObject(savedData);

				for (FormSection section : specification.sections) {
					for (FormElement element : section.elements) {
						String valueLabel = element.getValueLabel();
						if (DataUtils.notEmpty(valueLabel)) {
							if (json.has(valueLabel)) {
								L.p("Element: " + element + ": " + valueLabel
										+ ", " + json.get(valueLabel));
								element.setData(json.get(valueLabel));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets the text of the Entry element named entryName. It does nothing when there is no
	 * specification or no such entry, and logs any exception.
	 */
	public void setText(String entryName, String text) {
		if (specification == null || specification.sections == null
				|| specification.sections.isEmpty()) {
			L.p("Can't [" + entryName + "]");
			return;
		}
		try {

			FormEntry pass = (FormEntry) specification.getByTypeAndLabel(
					ElementType.Entry, entryName);

			if (pass == null) {
				return;
			}

			pass.setData(text);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
