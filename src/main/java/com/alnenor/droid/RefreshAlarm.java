/*
 * Background service that, for each intent it is handed, calls
 * GetBestOfData.getNodesAndReturnCampaigns(false) on the service's worker thread and ignores the
 * intent's contents.
 */
package com.alnenor.droid;

import android.app.IntentService;
import android.content.Intent;

import com.alnenor.droid.rest.GetBestOfData;
import com.alnenor.droid.util.L;

public class RefreshAlarm extends IntentService
{

    public RefreshAlarm()
    {
        super("RefreshAlarm");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        L.p("In RefreshAlarm's onHandleIntent!");
        GetBestOfData.getNodesAndReturnCampaigns(false);
    }
}
