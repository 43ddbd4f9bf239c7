/*
 * Tappable link element: fromJSON reads url and title, and getView shows the title in a padded
 * black TextView whose click passes the view's context and url to A.viewURL. It holds no value, so
 * toJSON returns null and isEmpty is false.
 */
package com.alnenor.droid.form.data;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.data.JsonUtils;
import com.alnenor.droid.util.A;

import org.json.JSONObject;

public class FormURL extends BaseFormElement implements FormElement {
    public String url, title;

    private TextView mText;

    private FormURL(JSONObject json) {
        super(json);
    }

    @Override
    public ElementType getType() {
        // Reports the Text type, so a getByTypeAndLabel search for ElementType.Text also matches
        // link elements.
        return ElementType.Text;
    }

    @Override
    public View getView(Context ctx) {
        if (mText == null) {
            mText = new TextView(ctx);
        }
        // Padding, color, text and the click listener are set again on every call, replacing the
        // previous listener, so a changed url or title takes effect the next time the view is
        // requested.
        mText.setPadding(10, 10, 10, 10);
        mText.setTextColor(Color.BLACK);
        mText.setText(title);
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                A.viewURL(v.getContext(), url, false);
            }
        });
        return mText;
    }

    @Override
    public JSONObject toJSON() {
        return null;
    }

    public static FormElement fromJSON(JSONObject json) {
        FormURL url = new FormURL(json);
        url.url = JsonUtils.getString(json, "url");
        url.title = JsonUtils.getString(json, "title");
        return url;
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
