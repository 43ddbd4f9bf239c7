/*
 * Builds a vertical list of tappable rows, each holding an optional small label, the main text, an
 * optional icon and an optional caret. Each add method builds a row and appends it to this
 * LinearLayout, with a divider placed before every row except the first. Rows from the
 * six-argument addButton take the caller's buttonId as their view id and register this object as
 * their click listener. onClick then forwards each tap to the single listener given to
 * setOnClickListener. All rows share static layout params, so changes made to them in one place
 * reach every row and every instance.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;

public class RoundedButtonList extends LinearLayout implements View.OnClickListener {
    private static final int TEXT_PADDING = 4;

    private static final LinearLayout.LayoutParams paramsWrapper = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    private static final LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    private static final LinearLayout.LayoutParams paramsDivider = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);

    /**
     * These RelativeLayout params are used by the six-argument addButton. Because they are static,
     * every rule added to them there stays on the same objects for all rows of all instances.
     */
    private static final RelativeLayout.LayoutParams paramsWrapperRelative = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    private static final RelativeLayout.LayoutParams paramsTitleRelative = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    private static final RelativeLayout.LayoutParams paramsTextRelative = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    private static final RelativeLayout.LayoutParams paramsDividerRelative = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
    private static final RelativeLayout.LayoutParams paramsCaretRelative = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    private Context mContext;
    /**
     * This is the single external listener that receives every row click; while it is null, clicks
     * are dropped in onClick.
     */
    private OnClickListener mOnClickListener;

    public RoundedButtonList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mOnClickListener = null;
        // This writes into the static paramsDivider, so the 4-pixel top and bottom margins apply
        // to the dividers of every instance and to getDividerView as well.
        paramsDivider.topMargin = 4;
        paramsDivider.bottomMargin = 4;
    }

    public void destroy() {
        // Empties each child that is a ViewGroup, which covers the rows, but leaves the rows and
        // dividers attached; plain divider Views are skipped because they are not ViewGroups.
        final int max = getChildCount();
        for (int i = 0; i < max; i++) {
            final View v = getChildAt(i);
            if (v != null && v instanceof ViewGroup) {
                ((ViewGroup) v).removeAllViews();
            }
        }
    }

    /**
     * Builds a standalone divider with the same params and drawable that this list places between
     * rows.
     */
    public static View getDividerView(Context context) {
        final View divider = new View(context);
        divider.setLayoutParams(paramsDivider);
        divider.setBackgroundResource(R.drawable.divider);
        return divider;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Add your button and the button text 
     * @param buttonId Your <em>unique</em> button ID
     * @param buttonText The text of the button
     */
    public View addButton(int buttonId, String buttonText, Drawable dr) {
        // Passes an empty label with showLabel false, so the label view is GONE and no caret is
        // added.
        return addButton(buttonId, "", buttonText, false, dr, false);
    }

    /**
     * Add your button and the button text 
     * @param buttonId Your <em>unique</em> button ID
     * @param labelResId The label of the button
     * @param buttonText The text of the button
     */
    public View addButton(int buttonId, int labelResId, String buttonText, boolean showLabel) {
        return addButton(buttonId, mContext.getString(labelResId), buttonText, showLabel, null, false);
    }

    public View addButton(int buttonId, int labelResId, String buttonText, boolean showLabel, boolean showCaret) {
        return addButton(buttonId, mContext.getString(labelResId), buttonText, showLabel, null, showCaret);
    }

    public View addButton(int buttonId, int labelResId, String buttonText) {
        // Delegates to the String overload, which shows the label only when it is non-empty.
        return addButton(buttonId, mContext.getString(labelResId), buttonText);
    }

    /**
     * Add your button and the button text 
     * @param buttonId Your <em>unique</em> button ID
     * @param labelResId The text of the button's label
     * @param buttonResId The text of the button's text 
     */
    public View addButton(int buttonId, int labelResId, int buttonResId) {
        return addButton(buttonId, mContext.getString(labelResId), mContext.getString(buttonResId));
    }

    /**
     * Add your button and the button text 
     * @param buttonId Your <em>unique</em> button ID
     * @param label The label of the button
     * @param buttonText The text of the button
     */
    public View addButton(int buttonId, String label, String buttonText) {
        // showLabel comes from DataUtils.notEmpty(label), and neither an icon nor a caret is
        // added.
        return addButton(buttonId, label, buttonText, DataUtils.notEmpty(label), null, false);
    }



    /**
     * Add your own view group as a button 
     * @param view The view for the button
     */
    public void addButton(ViewGroup view) {
        // The caller's view gets no id, background or click handling from this list, so taps reach
        // only listeners the view already has.
        final View divider = new View(mContext);
        divider.setLayoutParams(paramsDivider);
        divider.setBackgroundResource(R.drawable.divider);

        // A divider goes before every row except the first, so n rows produce 2n-1 children.
        if (getChildCount() != 0) {
            addView(divider);
        }
        addView(view);
    }


    /**
     * Add your button and view 
     * @param label The label of the button
     * @param view The view for the button
     * @param showLabel Whether the label is shown
     */
    public void addButtonView(String label, View view, boolean showLabel) {
        // Label and view go into a RelativeLayout with no positioning rules, so both sit at its
        // top-left. The row is not made clickable here and no id is set on it.
        final RelativeLayout rButton = new RelativeLayout(mContext);
        final TextView textLabel = new TextView(mContext);
        final View divider = new View(mContext);

        rButton.setLayoutParams(paramsWrapper);
        textLabel.setLayoutParams(paramsText);
        divider.setLayoutParams(paramsDivider);

        if (showLabel) {
            textLabel.setClickable(false);
            textLabel.setFocusable(false);
            textLabel.setSingleLine();
            textLabel.setPadding(TEXT_PADDING, TEXT_PADDING, TEXT_PADDING, TEXT_PADDING); 
            textLabel.setText(label);
            textLabel.setTextSize(12);
            textLabel.setTextColor(Color.BLACK);
        } else {
            textLabel.setVisibility(View.GONE);
        }

        divider.setBackgroundResource(R.drawable.divider);

        rButton.addView(textLabel);
        rButton.addView(view);

        if (getChildCount() != 0) {
            addView(divider);
        }
        addView(rButton);
    }


    /**
     * Add your button and the button text 
     * @param buttonId Your <em>unique</em> button ID
     * @param label The label of the button
     * @param buttonText The text of the button
     * @return The button
     */
    public View addButton(int buttonId, String label, String buttonText, boolean showLabel, Drawable icon, boolean showCaret) {
        // Builds one row as a RelativeLayout: a label at the top, the main text below it, and a
        // caret centred on the right when requested. The row is both returned and appended.
        final RelativeLayout rButton = new RelativeLayout(mContext);
        final TextView textLabel = new TextView(mContext);
        final TextView textButton = new TextView(mContext);
        final View divider = new View(mContext);
        final ImageView caret = new ImageView(mContext);

        // These fixed ids only need to be unique within the row, because the RelativeLayout rules
        // below refer to sibling views by them.
        textLabel.setId(1);
        textButton.setId(2);
        caret.setId(3);
        caret.setImageResource(R.drawable.caret);

        rButton.setLayoutParams(paramsWrapperRelative);
        textLabel.setLayoutParams(paramsTitleRelative);
        textButton.setLayoutParams(paramsTextRelative);
        divider.setLayoutParams(paramsDividerRelative);
        caret.setLayoutParams(paramsCaretRelative);

        // addRule changes the shared static params, so each call sets the same verbs to the same
        // ids again and every row ends up with identical rules.
        paramsTitleRelative.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsTitleRelative.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsTitleRelative.addRule(RelativeLayout.LEFT_OF, caret.getId());

        // The text sits under the label, and both end at the caret's left edge, so long text wraps
        // instead of running under the caret.
        paramsTextRelative.addRule(RelativeLayout.BELOW, textLabel.getId());
        paramsTextRelative.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsTextRelative.addRule(RelativeLayout.LEFT_OF, caret.getId());

        paramsDividerRelative.addRule(RelativeLayout.BELOW, textButton.getId());
        paramsDividerRelative.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        paramsCaretRelative.addRule(RelativeLayout.CENTER_VERTICAL);
        paramsCaretRelative.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The whole row is the touch target, and the inner TextViews are made non-clickable and
        // non-focusable below so that touches reach the row.
        rButton.setBackgroundResource(R.drawable.statecolor);
        rButton.setClickable(true);
        rButton.setFocusable(true);
        // buttonId becomes the row's id, so the listener can tell buttons apart by v.getId() and
        // hideLabel can find the row.
        rButton.setId(buttonId);
        rButton.setOnClickListener(this);

        if (showLabel) {
            textLabel.setClickable(false);
            textLabel.setFocusable(false);
            textLabel.setSingleLine();
            textLabel.setPadding(TEXT_PADDING, TEXT_PADDING, TEXT_PADDING, TEXT_PADDING); 
            textLabel.setText(label);
            textLabel.setTextSize(12);
            textLabel.setTextColor(Color.BLACK);
        } else {
            // GONE rather than INVISIBLE, so a hidden label takes no space above the text.
            textLabel.setVisibility(View.GONE);
        }

        textButton.setClickable(false);
        textButton.setFocusable(false);
        // Unlike the single-line label, the main text is allowed to wrap onto several lines.
        textButton.setSingleLine(false);
        textButton.setPadding(TEXT_PADDING, 0, TEXT_PADDING, 0);
        // A leading space is put before the text; when an icon is set, this space lies between the
        // icon and the text.
        textButton.setText(" " + buttonText);
        textButton.setTextColor(Color.BLACK);
        textButton.setGravity(Gravity.CENTER_VERTICAL);

        if (icon != null) {
            // The icon is drawn at its intrinsic size to the left of the text.
            textButton.setCompoundDrawablesWithIntrinsicBounds(
                    icon,
                    null,
                    null,
                    null);
        }
        divider.setBackgroundResource(R.drawable.divider);

        rButton.addView(textLabel);
        rButton.addView(textButton);

        if (showCaret) {
            rButton.addView(caret);
        }
        textLabel.invalidate();

        if (getChildCount() != 0) {
            addView(divider);
        }
        addView(rButton);
        // The returned view is the clickable row, not the TextView inside it.
        return rButton;
    }


    /**
     * Scans the direct children for the first one whose id equals buttonId and hides its first
     * child, which for rows built here is the label. INVISIBLE keeps the label's space, unlike the
     * GONE used when showLabel is false. The matched child is cast to ViewGroup without a check.
     */
    public void hideLabel(int buttonId) {
        final int max = getChildCount();
        for (int i = 0; i < max; i++) {
            final View v = getChildAt(i);
            if (v.getId() == buttonId) {
                final ViewGroup vg = (ViewGroup) v;
                vg.getChildAt(0).setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    /**
     * This counts every child, dividers included, so three rows give 5.
     */
    public int getButtonsCount() {
        return getChildCount();
    }
}
