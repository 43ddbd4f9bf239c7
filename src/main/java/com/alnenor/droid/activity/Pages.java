/*
 * Lists the pages described in the bundled PageSelector.json and opens the tapped one in Page. On
 * creation it shows the download and form dialogs and, when dumps are enabled, requests a dump and
 * shows the welcome dialog. Between onResume and onPause it keeps the trigger service running and
 * receives GPS events, passing each location to the adapter. Back shows a quit dialog instead of
 * leaving directly, and onDestroy hides dialogs and closes the adapter.
 */
package com.alnenor.droid.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.SelectorAdapter;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.SelectorItem;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pages extends ListActivity implements GpsEventListener {
	private SelectorAdapter mAdapter;
	
	public static void start(Context c) {
		final Intent intent = new Intent(c, Pages.class);
		c.startActivity(intent);
	}
	
	/**
	 * Builds one SelectorItem per element of the JSON array. A JSONException stops parsing and
	 * returns what was built so far: if element 3 is not an object, items 0 to 2 are returned; if
	 * the text is not an array, the list is empty.
	 */
	private List<SelectorItem> getItems() {
		
		String selector = A.readAssetText(this, "PageSelector.json");
		
		List<SelectorItem> items = J.newArrayList();
		
		try {
			JSONArray array = new JSONArray(selector);
			int size = array.length();
			for (int i = 0; i < size; i++) {
				 // Pulling items from the array
			    JSONObject oneObject = array.getJSONObject(i);
				
				items.add(SelectorItem.fromJson(oneObject));
			}
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return items;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cities);
		
		if (!getResources().getBoolean(R.bool.show_logo_on_pages_list)) {
			A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
		}
		
		List<SelectorItem> items = getItems();
		
		L.p("Pages: " + items.size());
		
		// create an adapter
		mAdapter = new SelectorAdapter(this, items);
	    
		// bind the adapter to the listactivity
	    setListAdapter(mAdapter);
	    
	    // Dialogs are hidden again in onDestroy through DialogManager.hideDialogs.
	    DialogManager.showDownloadDialog(this, null);
	    DialogManager.showFormDialog(this);

	    if (BarzSettings.INSTANCE.useDump()) {
	    	RestHelper.INSTANCE.getDump(this);
	    	Page.showWelcomeDialog(this);
	    }
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common, menu);
		return true;
	}
	
	/**
	 * Returns true whether or not the common handler recognised the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BarzEngine.handledCommonMenu(item, this);
		return true;
	}
	
	
	@Override 
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Returning true consumes back, so the default back handling never finishes the activity.
		// Leaving goes through the quit dialog.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			DialogManager.showQuitDialog(this);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onListItemClick( final ListView l, final View v, final int position, final long id ) {
		SelectorItem item = mAdapter.getItem(position);
		L.p("About to start Item: " + item.pageName + " at " + position + " (" + item.localizedDisplayName + ")");	

		// Opens the page by the item's page and splash names.
		Page.start(this, item.pageName, item.splashName, false, null, null, false);
	}
	
    @Override
    public void onResume() {
    	super.onResume();

	    // Started here and stopped in onPause, so triggering and GPS callbacks run only while this
	    // list is in the foreground.
	    ServiceHelper.INSTANCE.startTriggering(this);
	    TriggerService.registerGpsEventListener(this, this);
    }
    
    @Override
	public void onPause() {
    	super.onPause();
    	 
	    ServiceHelper.INSTANCE.stopTriggering(this);
	    TriggerService.unregisterGpsEventListener(this);
	}
	    
	    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mAdapter is null if onCreate never reached its creation, hence the guard before close.
		DialogManager.hideDialogs(this);
		if (mAdapter != null) {
			mAdapter.close();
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
	public void onGpsEvent(GpsEvent evt) {
		L.p("Gotten GPS EVENT: " + mAdapter + ", " + evt);
		if (mAdapter != null && evt != null) {
			mAdapter.setUserLocation(evt.location);
		}
		
	}
}
