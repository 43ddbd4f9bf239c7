/*
 * Multi-column wheel picker element. fromJSON parses items as a list of string columns plus a
 * comma-separated selection. getView turns each column into a WheelView kept in mWheels, with its
 * adapter at the same index in mAdapters. toJSON, clear and setData then read or move those wheels
 * by column index, and both the selection and the submitted value are comma-joined strings with
 * one entry per column, in column order.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.J;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormPicker extends BaseFormElement implements FormElement {
    public String title;
    /**
     * One list per wheel column; fromJSON never adds an empty column.
     */
    public List<List<String>> items = J.newArrayList();
    /**
     * Initial choice per column, by index; a missing or unmatched entry leaves that wheel on its
     * first item.
     */
    public List<String> selected = J.newArrayList();

    private ViewGroup mPicker;
    private List<WheelView> mWheels = J.newArrayList();
    private List<ArrayWheelAdapter> mAdapters = J.newArrayList();

    private FormPicker(JSONObject json) {
        super(json);
    }

    @Override
    public ElementType getType() {
        return ElementType.Picker;
    }

    @Override
    public View getView(Context ctx) {
        if (mPicker == null) {
            mPicker = new LinearLayout(ctx);
            int itemsCount = items.size();
            int idx = 0;
            for (List<String> list : items) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Columns share the width equally, so with three columns each gets weight 1/3 of a
                // zero-width base.
                layoutParams.weight = 1.0f / itemsCount;
                final float scale = ctx.getResources().getDisplayMetrics().density;
                // Converts 20 dp to pixels with rounding, e.g. density 2.0 gives 40.5, which
                // truncates to 40.
                int pixels = (int) (20 * scale + 0.5f);
                layoutParams.setMargins(0, 0, 0, pixels);
                WheelView wheel = new WheelView(ctx);
                mWheels.add(wheel);
                wheel.setLayoutParams(layoutParams);
                ArrayWheelAdapter<String> viewAdapter = new ArrayWheelAdapter<String>(ctx, list.toArray(new String[0]));
                wheel.setViewAdapter(viewAdapter);
                mAdapters.add(viewAdapter);
                // found stays 0 when sel is null or matches no item, so the wheel starts at its
                // first entry; matching ignores case.
                int i = 0, found = 0;
                String sel = idx < selected.size() ? selected.get(idx) : null;
                for (String item : list) {
                    if (item.equalsIgnoreCase(sel)) {
                        found = i;
                        break;
                    }
                    i++;
                }
                wheel.setBackgroundColor(Color.WHITE);
                wheel.setCurrentItem(found);
                mPicker.addView(wheel);
                idx++;
            }
        }
        return mPicker;
    }

    @Override
    public JSONObject toJSON() {
        // Adapters exist only after getView has run, so before that the picker returns null rather
        // than an empty object.
        if (!mAdapters.isEmpty()) {
            JSONObject json = new JSONObject();
            StringBuilder sb = new StringBuilder();
            int size = mWheels.size();
            for (int i = 0; i < size; i += 1) {
                WheelView wheel = mWheels.get(i);
                int ci = wheel.getCurrentItem();
                sb.append(mAdapters.get(i).getItemText(ci));
                sb.append(',');
            }
            String flat = sb.toString();
            try {
                // Drops the trailing comma: wheels on Red and 10 build Red,10, and submit Red,10.
                // At least one wheel exists here, so the length is at least 1.
                json.put(valueLabel, flat.substring(0, sb.length()-1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        return null;
    }

    public static FormElement fromJSON(JSONObject json) {
        FormPicker picker = new FormPicker(json);
        picker.title = JsonUtils.getString(json, "title");
        if (json.has("items")) {
            try {
                JSONArray arr = json.getJSONArray("items");
                int size = arr.length();
                for (int i = 0; i < size; i += 1) {
                    JSONArray ia = arr.getJSONArray(i);
                    int sz = ia.length();
                    List<String> list = J.newArrayList();
                    for (int j = 0; j < sz; j += 1) {
                        Object oitem;
                        try {
                            oitem = ia.get(j);
                            String item = oitem.toString();
                            list.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Columns that end up empty, including those from an empty JSON array, are
                    // left out, which shifts later columns down one index.
                    if (!list.isEmpty()) {
                        picker.items.add(list);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String selected = JsonUtils.getString(json, "selectedItems");
        // Without selectedItems, each column defaults to its first item, e.g. columns [A,B] and
        // [1,2] give the selection A,1.
        if (!DataUtils.notEmpty(selected)) {
            List<String> fromFirst = J.newArrayList();
            for (List<String> list : picker.items) {
                if (!list.isEmpty()) {
                    fromFirst.add(list.get(0));
                }
            }
            picker.selected.addAll(fromFirst);
        } else {
            // Splits on commas without trimming, so "A, 1" yields A and " 1", and " 1" will not
            // match an item 1.
            String[] ar = selected.split(",");
            picker.selected.addAll(Arrays.asList(ar));
        }
        return picker;
    }

    @Override
    public String getLabelText() {
        return title;
    }

    @Override
    public void clear() {
        // Moves every wheel to its first item; if no view has been built there are no wheels and
        // nothing happens.
        for (WheelView w : mWheels) {
            w.setCurrentItem(0);
        }
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void setData(Object val) {
        // Takes effect only once the view exists. Values are matched to columns by position,
        // ignoring case, e.g. b,2 against [A,B] and [1,2] selects B and 2.
        if (mPicker != null && val != null) {
            String value = (String) val;
            if (DataUtils.notEmpty(value)) {
                String[] vs = value.split(",");
                for (int i = 0; i < vs.length && i < items.size(); i++) {
                    String s = vs[i];
                    int found = -1;
                    int k = 0;
                    for (String item : items.get(i)) {
                        if (item.equalsIgnoreCase(s)) {
                            found = k;
                            break;
                        }
                        k += 1;
                    }
                    // An unmatched value, or a column beyond the number of values, leaves that
                    // wheel where it was.
                    if (found >= 0) {
                        mWheels.get(i).setCurrentItem(found);
                    }
                }
            }
        }
    }
}
