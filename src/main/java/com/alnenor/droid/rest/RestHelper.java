/*
 * Starts background work through one shared instance. The nearby lookup runs on its own
 * RestGetNearby thread, while every other request becomes an Intent to BarzService whose integer
 * command extra picks the job and whose other extras carry its arguments.
 */
package com.alnenor.droid.rest;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.L;

public enum RestHelper {
	INSTANCE;

	public void getNearByLocations(final Location l, final Handler handler) {
		new RestGetNearby(l, handler).start();
	}

	public void getDump(Context c) {
		// The dump command is sent only while BarzSettings reports nothing downloaded; after that
		// the call does nothing.
		if (!BarzSettings.isDownloaded(BarzApp.INSTANCE)) {
			Intent i = new Intent(c, BarzService.class);
			i.putExtra("EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data", 110001);
			c.startService(i);

		}
	}
	
	public void getBestof(Context c) {
		BarzSettings.isDownloaded(BarzApp.INSTANCE);
		Intent i = new Intent(c, BarzService.class);
		i.putExtra("EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data", 110004);
		c.startService(i);
	}
	
    /**
     * Same as getBestof except for its own command code, 110005.
     */
    public void forceGetBestOf(Context c) {
        Intent i = new Intent(c, BarzService.class);
        i.putExtra("EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data", 110005);
        c.startService(i);
    }
    
    public void getNodesByIds(Context c, String nodeIds) {
        Intent i = new Intent(c, BarzService.class);
        // putExtra returns the same Intent, so the node ids travel on it as a single string.
        i.putExtra("EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data", 110006).putExtra("EXTRA_NODES_IDS@com.alnenor.droid.data", nodeIds);
        c.startService(i);
    }

	public void downloadImage(Context c, String url) {
		Intent i = new Intent(c, BarzService.class).putExtra("EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data", 110002).putExtra("com.alnenor.droid.data.EXTRA_URL", url);
		L.p("Starting service for Image.");
		c.startService(i);
	}

	public void saveStampBitmap(Context c, String assetFileName, String filename) {
		// An empty asset name sends nothing; the output filename is not checked.
		if (DataUtils.notEmpty(assetFileName)) {
			Intent i = new Intent(c, BarzService.class).putExtra("EXTRA_BARZ_SERVICE_COMMAND@com.alnenor.droid.data", 110003).putExtra("EXTRA_FILE_NAME@com.alnenor.droid.data", filename).putExtra("EXTRA_ASSET@com.alnenor.droid.data",
					assetFileName);
			c.startService(i);
		}
	}
}
