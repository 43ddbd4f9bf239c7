/*
 * Shows the user's saved bookmarks, filtered by a search field and sorted either alphabetically or
 * by type. On each resume it shows a busy dialog and asks the database for the bookmarks that
 * match the search text. The rows come back through onReceiveSQLResult, which turns the cursor
 * into a list and builds a new adapter. On the first load that has bookmarks, it also starts
 * UpdateBookmarks, whose result arrives through the static handler and replaces the list. Deletes
 * start from a long press or from a returned invalid bookmark, and they go through the same
 * database callback.
 */
package com.alnenor.droid.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.adapter.BookmarksAdapter;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.SQLReceiverListActivity;
import com.alnenor.droid.data.BarzBookmark;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.SqlResult;
import com.alnenor.droid.holder.BookmarksHolder;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.rest.UpdateBookmarks;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

/**
 * Registers itself as the search field's text watcher and as the checked-change listener for both
 * sort buttons.
 */
public class Bookmarks extends SQLReceiverListActivity 
        implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    
    private BookmarksHolder mHolder;
    private BookmarksAdapter mAdapter;
    /**
     * Chosen once in onCreate from the download setting, then passed to every adapter built
     * afterwards.
     */
    private DB.StateType mState;
    /**
     * Stays null until the first result arrives, so a null value marks the first load.
     */
    private Cursor mCursor;
    /**
     * Makes the empty-list message appear at most once, and never after the user has typed in the
     * search field.
     */
    private boolean mDisplayed;

    /**
     * Starts the activity and puts the given state in the intent under the extra key.
     */
    public static void show(Context ctx, DB.StateType state) {
        Intent i = new Intent(ctx, Bookmarks.class);
        i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before any adapter can be built, so mState is already set when results arrive.
        setState();
        setContentView(R.layout._act_bookmarks);
        mHolder = BookmarksHolder.fromActivity(this);
        setViews();

        // Returning true consumes the long press, so the normal item click does not also fire.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                final BarzBookmark item = mAdapter.getItem(arg2);
                if (null != item) {
                    // Runs only if the user confirms in the OK/Cancel dialog; the busy dialog
                    // stays up until the database result comes back.
                    Runnable delete = new Runnable() {
                        @Override
                        public void run() {
                            DialogManager.showSimpleBusyDialog(
                                    Bookmarks.this, R.string.busy_title, R.string.busy_getting_data);
                            BarzApp.INSTANCE.getDB().deleteBookmark(Bookmarks.this, item.getId(), item.getType());
                        }
                    };

                    DialogManager.showSimpleOkCancelDialog(
                            Bookmarks.this, R.string.ok, R.string.delete_bookmark_question, delete);
                }

                return true;
            }
        });
    }

    private void setViews() {
        
        mHolder.search.addTextChangedListener(this);
        
        A.hideKeyboardOnEnter(mHolder.search);

        mHolder.sortAlpha.setOnCheckedChangeListener(this);
        mHolder.sortType.setOnCheckedChangeListener(this);

    }

    /**
     * A null search is passed only when the holder has no search field.
     */
    private void getData() {
        DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_getting_data);
        String search = null;
        if (mHolder.search != null) {
            search = mHolder.search.getText().toString();
        }
        // The call returns at once; the rows are delivered later to onReceiveSQLResult.
        BarzApp.INSTANCE.getDB().getBookmarks(this, search);
    }

    private void setState() {
        if (BarzSettings.isDownloaded(this)) {
            mState = DB.StateType.DOWNLOAD;
        } else {
            mState = DB.StateType.DUMP;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DialogManager.hideDialogs(this);
        AdapterUtils.closeAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with startTriggering in onResume, so triggering runs only while the screen is
        // visible.
        ServiceHelper.INSTANCE.stopTriggering(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        ServiceHelper.INSTANCE.startTriggering(this);

        // Loads again on every resume, so changes made on other screens show up here.
        getData();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        BarzBookmark bookmark = mAdapter.getItem(position);

        if (null != bookmark) {
            L.p("About to start: " + bookmark);
            
            // Events and deals open a node list limited to this one id and sorted by date; every
            // other type opens the node details screen.
            if (bookmark.getType() == RestStatic.BarzDataType.EVENT
                    || bookmark.getType() == RestStatic.BarzDataType.DEAL) {
                NodesList.Launcher.prepare().setIds("" + bookmark.getId()).setDataType(RestStatic.BarzDataType.ALL)
                    .setRawUrl("barz://nodes" + "?node_id=" + bookmark.getId())
                        .setSortType(BarzDB.SortType.DATE).launch(this);
                
            } else {
                ViewNodeDetails.Launcher.prepare().setNodeId(bookmark.getId()).launch(this);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to request code 1008 with result 1001 and non-null data; any other return is
        // ignored.
        if (requestCode == 1008 && data != null) {
            if (resultCode == 1001) {
                final BarzBookmark bookmark = 
                        data.getParcelableExtra("EXTRA_BOOKMARK@com.alnenor.droid.data");
                
                int title = R.string.the_bookmarked_item_no_longer_exists;
                // A type that has a date is reported as expired, for example an event whose date
                // has passed; other types are reported as no longer existing.
                if (bookmark.getType().hasDate()) {
                    title = R.string.the_bookmarked_item_has_expired;
                }
                
                // Keep only closes the dialog; Delete removes the bookmark and shows the busy
                // dialog until the database answers.
                new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(R.string.would_you_like_to_delete_this_now_invalid_bookmark_)
                        .setPositiveButton(R.string.keep, null)
                            .setNegativeButton(R.string.delete_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    DialogManager.showSimpleBusyDialog(
                                            Bookmarks.this, R.string.busy_title, R.string.busy_getting_data);
                                    BarzApp.INSTANCE.getDB().deleteBookmark(Bookmarks.this, bookmark.getId(),
                                            bookmark.getType());
                                }
                            }).show();
            }
        }
    }

    /**
     * Unlike getData it shows no busy dialog, and it reads the search field without a null check.
     */
    private void reload() {
        BarzApp.INSTANCE.getDB().getBookmarks(this, mHolder.search.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Setting the flag here stops a search with no matches from showing the empty-bookmarks
        // message.
        mDisplayed = true;
        reload();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onClick(View v) {
        // The download_button case does nothing, and no other id is handled.
        switch (v.getId()) {
        case R.id.download_button:

            break;
        }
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
    public void onReceiveSQLCheckResult(boolean currentData, BarzDB.StatusInfo status) {

    }

    /**
     * Reads the cursor from its first row; an empty cursor gives an empty list, which still builds
     * an adapter.
     */
    private List<BarzBookmark> setAdapter() {
        List<BarzBookmark> bookmarks = J.newArrayList();
        if (mCursor.moveToFirst()) {
            do {
                bookmarks.add(BarzBookmark.fromCursor(mCursor));
            } while (mCursor.moveToNext());
        }

        setWithList(bookmarks);

        return bookmarks;
    }

    private void setWithList(List<BarzBookmark> bookmarks) {
        if (bookmarks == null || bookmarks.isEmpty()) {
            String msg = getString(R.string.empty_bookmarks_msg);
            // Shows the message only if it has not been shown yet and the string resource has
            // text.
            if (!mDisplayed && DataUtils.notEmpty(msg)) {
                mDisplayed = true;
                DialogManager.showSimpleInfoDialog(this, null, msg);
            }
        }

        // A new adapter is built for each result; the by-type order is applied only if that button
        // is checked, otherwise the adapter's default order is used.
        mAdapter = new BookmarksAdapter(this, bookmarks, mState);

        if (mHolder.sortType.isChecked()) {
            mAdapter.setByType();
        }

        setListAdapter(mAdapter);
    }

    @Override
    public void onReceiveSQLResult(SqlResult result) {
        // A delete answers without rows, so the list is loaded again.
        if (result == null) {
            getData();
            return;
        }
        // Worked out before mCursor is replaced, because after that it would always be non-null.
        boolean firstTime = (mCursor == null);

        // Only the first cursor in the result is read.
        mCursor = result.cursors.get(0);
        L.p("Total Bookmarks: " + mCursor.getCount());

        List<BarzBookmark> bookmarks = setAdapter();
        
        // On the first load with bookmarks, the busy dialog stays up until the handler delivers
        // the updated list; in every other case it is closed here.
        if (firstTime && !bookmarks.isEmpty()) {
            HandlerMessenger msngr = HandlerMessenger.make(this, this, mHandler);
            new UpdateBookmarks(msngr, bookmarks).start();
        } else {
            DialogManager.hideDialogs(this);
        }
    }

    @Override
    public void onOperationComplete(long operationId, int errorCode) {
        
    }
    
    /**
     * Receives the updated bookmarks list and shows it in the calling activity.
     */
    private static Handler mHandler = new Handler() {
        // The message must carry a HandlerResult whose caller is this activity and whose result is
        // the bookmark list; a message without an object leaves the busy dialog showing.
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                HandlerResult res = (HandlerResult) msg.obj;
                Bookmarks caller = (Bookmarks) res.caller;
                DialogManager.hideDialogs(caller);
                caller.setWithList((List<BarzBookmark>) res.result);
            }
        };
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only when a button becomes checked, so switching between the two sort buttons gives
        // one re-sort. Changes made before any adapter exists are ignored, but setWithList applies
        // the by-type order when it builds the adapter.
        if (mAdapter != null && isChecked) {
            if (buttonView.getId() == R.id.list_alpha) {
                // The list_alpha button sorts A–Z; any other button sorts by type.
                mAdapter.setAz();
            } else {
                mAdapter.setByType();
            }
        }
    }

    @Override
    public Context getContext() {
        // Gives the activity itself as the context for the database and messenger calls.
        return this;
    }
    
    

}
