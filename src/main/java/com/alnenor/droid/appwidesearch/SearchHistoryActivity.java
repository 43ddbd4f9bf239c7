/*
 * Lists past searches and returns one to the caller. onCreate asks the app database for the
 * history with this activity as receiver, and onReceiveSQLResult builds the list from the first
 * returned cursor. Tapping an entry hands its tags and phrase back with RESULT_OK and closes the
 * screen. A long press, once confirmed, deletes the entry.
 */
package com.alnenor.droid.appwidesearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.SQLReceiverListActivity;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.SqlResult;

/**
 * Search History based on recent separate searches, tags, phrases
 * 
 */
public class SearchHistoryActivity extends SQLReceiverListActivity {

  private SearchHistoryAdapter mAdapter;

  public static void show(Activity act, int request) {
    Intent intent = new Intent(act, SearchHistoryActivity.class);

    act.startActivityForResult(intent, request);

  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.act_search_history);
    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // An id of -1 means the row has no id, so no delete dialog appears. Returning true
        // consumes the long press either way, so no click follows it.
        final long itemId = mAdapter.getCurrentId(position);
        if (itemId != -1) {
          Runnable delete = new Runnable() {

            @Override
            public void run() {
              // The busy dialog is closed by hideDialogs in onReceiveSQLResult once a database
              // reply reaches this receiver.
              DialogManager.showSimpleBusyDialog(SearchHistoryActivity.this, R.string.busy_title, R.string.busy_getting_data);
              BarzApp.INSTANCE.getDB().deleteSearchItem(SearchHistoryActivity.this, itemId); 
            }
          };
          DialogManager.showSimpleOkCancelDialog(SearchHistoryActivity.this, R.string.ok, R.string.delete_search_history_question, delete);
        }
        return true;
      }
    });

    BarzApp.INSTANCE.getDB().getSearchHistory(this);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    DialogManager.hideDialogs(this);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /* Interfaces */
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    SearchHistoryAdapter.SearchItem si = mAdapter.getItem(position);
    
    Intent intent = new Intent();
    // These keys are the ones the search screen's onActivityResult reads.
    intent.putExtra("EXTRA_TAGS@com.alnenor.droid.data", si.tags);
    intent.putExtra("EXTRA_PHRASE@com.alnenor.droid.data", si.phrase);
    
    this.setResult(RESULT_OK, intent);
    this.finish();    
  }

  @Override
  public void onReceiveSQLCheckResult(boolean shouldRefresh, BarzDB.StatusInfo statusInfo) {}

  @Override
  public void onReceiveSQLResult(SqlResult result) {
    DialogManager.hideDialogs(this);
    // When no cursor is returned, mAdapter and the list stay as they were.
    if (!result.cursors.isEmpty()) {
      Cursor c = result.cursors.get(0);

      mAdapter = new SearchHistoryAdapter(this, c);

      setListAdapter(mAdapter);
    }
  }

  @Override
  public void onOperationComplete(long operationId, int statusCode) {}

  @Override
  public Context getContext() {
    return this;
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

}
