/*
 * Base activity that adds the shared options menu and pairs lifecycle callbacks with service
 * triggering and analytics sessions.
 */
package com.alnenor.droid.base;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.BarzEngine;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.service.ServiceHelper;

public abstract class CommonActivity extends Activity {
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes to the common menu handler and true is returned, so the selection counts
        // as consumed whatever that handler does.
        BarzEngine.handledCommonMenu(item, this);
        return true;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Started here and stopped in onPause, so triggering runs only while this activity is
		// resumed.
		ServiceHelper.INSTANCE.startTriggering(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		ServiceHelper.INSTANCE.stopTriggering(this);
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
