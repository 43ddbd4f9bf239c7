/*
 * Lets the user pick tags from a checkable list and returns the picks to the calling activity. The
 * list holds the entries of the comma-separated "all tags" string that do not match, ignoring
 * case, any of the "original tags". Entries matching the currently applied tags start out checked.
 * On Done the checked entries are joined with ", " and returned with RESULT_OK, or RESULT_NO_TAGS
 * with a null extra when none are checked. The extra keys written by show must match the ones read
 * in getTags and onCreate.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

/**
 * Activity for selecting tags. 
 */
public class TagsSelector extends ListActivity implements View.OnClickListener {
    /**
     * Custom result code sent when nothing is checked, so the caller can tell "no tags" apart from
     * RESULT_OK.
     */
    public static int RESULT_NO_TAGS = 100000003;
    
    private List<String> mTagsList = J.newArrayList();
    private String allTags;
    private String tags;
    private String originalTags;
    private String mLinkUrl;
    
    /**
     * Launches tag selector for specified page with tags. NOTE: Does not test tags for emptiness.
     */
    public static void show(Activity act, String allTags, String tags, String originalTags, String linkUrl) {
        Intent intent = new Intent(act, TagsSelector.class);
        intent.putExtra("EXTRA_ALL_TAGS@com.alnenor.droid.data.EXTRA_TAGS", allTags);
        intent.putExtra("TAGS.com.barz.droid.data.EXTRA_TAGS", tags);
        intent.putExtra("ORIGINAL_TAGS@com.alnenor.droid.data", originalTags);
        intent.putExtra("LINK_PAGE@com.alnenor.droid.data", linkUrl);
        act.startActivityForResult(intent, 1003);
    }
    
    /**
     * Upper-cases only the first character and leaves the rest as is, e.g. "red wine" becomes "Red
     * wine".
     */
    public static String capitalize(String string) {
        return DataUtils.isEmpty(string) ? "" : new StringBuilder().append(Character.toUpperCase(string.charAt(0))).append(string.substring(1)).toString();
    }
    
    /**
     * Reads the three extras written by show, passes each through DataUtils.verifyString, and logs
     * the values.
     */
    private void getTags() {
        allTags = DataUtils.verifyString(getIntent().getStringExtra("EXTRA_ALL_TAGS@com.alnenor.droid.data.EXTRA_TAGS"));
        tags = DataUtils.verifyString(getIntent().getStringExtra("TAGS.com.barz.droid.data.EXTRA_TAGS"));
        originalTags = DataUtils.verifyString(getIntent().getStringExtra("ORIGINAL_TAGS@com.alnenor.droid.data"));
        if (!DataUtils.isEmpty(allTags) && !DataUtils.isEmpty(tags)) {
            DataUtils.isEmpty(originalTags);
        }
        
        L.p("======= Tags ALL: [" + allTags + "]");
        L.p("======= Tags TGS: [" + tags + "]");
        L.p("======= Tags ORI: [" + originalTags + "]");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Flurry.INSTANCE.startSession(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tags_selector);
        mLinkUrl = getIntent().getStringExtra("LINK_PAGE@com.alnenor.droid.data");
        Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_tags_start_search).setParam("object", mLinkUrl).fire();
        getTags();
        // Collapses ", " to "," before splitting. For example, all "red, blue,green" with original
        // "Blue" gives [red, blue, green]; blue is dropped, leaving [red, green]. Order is kept
        // and duplicates in the all-tags string are all added.
        String[] tagsForList = allTags.replace(", ", ",").split(",");
        String[] origList = originalTags.replace(", ", ",").split(",");
        boolean add;
        for (int i = 0; i < tagsForList.length; i++) {
            add = true;
            for (int j = 0; j < origList.length; j++) {
                if (tagsForList[i].equalsIgnoreCase(origList[j])) {
                    add = false;
                    break;
                }
            }
            if (add) {
                mTagsList.add(tagsForList[i]);
            }
        }
        
        // The row layout's root is cast to CheckedTextView, so it must be one. Only the displayed
        // text is capitalized, so results keep the stored case.
        ArrayAdapter<String> list = new ArrayAdapter<String>(this, R.layout.item_place_checkbox, mTagsList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                if (null == convertView) {
                    row = View.inflate(TagsSelector.this, R.layout.item_place_checkbox, null);
                } else {
                    row = convertView;
                }
                
                String str = getItem(position);
                CheckedTextView ctv = (CheckedTextView) row;
                ctv.setText(capitalize(str));
                
                return row;
            }
        };

        setListAdapter(list);
        // Multiple-choice mode makes the list track the checked positions that onClick reads.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The problem with tags is that they are split by COMMAS. One tag may
        // contain a COMMA in it!
        final String[] myTags = tags == null ? new String[0] : tags.split(", ");
        final String[] allTags = this.allTags.split(", ");
        // Checks only the first case-insensitive match for each current tag, so a duplicate list
        // entry stays unchecked.
        for (int i = 0; i < myTags.length; i++) {
            for (int j = 0; j < mTagsList.size(); j++) {
                if (myTags[i] != null && myTags[i].equalsIgnoreCase(mTagsList.get(j))) {
                    getListView().setItemChecked(j, true);
                    break;
                }
            }
        }

        // Title
        setTitle(R.string.filter_by_tags);
        findViewById(R.id.tagging_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tagging_done) {
            Intent intent = new Intent();
            // Parse
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            StringBuilder sb = new StringBuilder();
            // Each checked entry is appended followed by ", ", in list order.
            for (int ii = 0; ii < mTagsList.size(); ii++) {
                if (checked.get(ii)) {
                    sb.append(mTagsList.get(ii));
                    sb.append(", ");
                }
            }
            // With nothing checked, the result carries an explicit null tags extra.
            if (sb.length() == 0) {
                intent.putExtra("EXTRA_TAGS@com.alnenor.droid.data", (String)null);
                setResult(RESULT_NO_TAGS, intent);
                finish();
                return;
            }
            
            final String beforeTrim = sb.toString();
            // Removes the trailing separator: checking red and green builds "red, green, ", which
            // becomes "red, green".
            String s = beforeTrim.substring(0, beforeTrim.length() - 2);
            intent.putExtra("EXTRA_TAGS@com.alnenor.droid.data", s);
            setResult(RESULT_OK, intent);
            Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_tags_end_search).setParam("object", mLinkUrl).setParam("tags", s).fire();
            finish();
        } else {
            return;
        }
    }
}
