/*
 * Static helpers that activities share for acting on a BarzPlace: email, opening its URL, calling
 * with confirmation, choosing between the map view and external routing, stopping or deleting
 * downloads, common menu items, connectivity checks, and rendering description text into WebViews.
 * Methods that use dialogs do their work inside the dialog callbacks, so nothing happens until the
 * user confirms. All description rendering goes through loadTextIntoWebView, where
 * Integer.MIN_VALUE as bgColor means the default #f2f2f2 background. getSimpleImageTitleHeader
 * inflates a header layout and returns it together with its RemoteImage.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewMap.MapType;
import com.alnenor.droid.api.DeleteDownload;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.api.Flurry.FlurryEvent;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.ui.RemoteImage;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

/**
 * 
 * BarzEngine is the knowledge center from which dataconsumers (activities mostly)
 * can get their core functionality from.
 *
 */
public final class BarzEngine
{
	public static void sendEmail(Context context, BarzPlace place)
	{
	    A.sendEmail(context, place.getEmail(), null, null);
	}
	
	public static void viewURL(Context context, BarzPlace place)
	{
	    A.viewURL(context, place.getDetailsUrl(), false);
	}
	
    public static void callNumber(Context context, BarzPlace place)
    {
        callNumber(context, place.getPhoneNumber());
    }
    
    /**
     * Null or empty numbers are ignored; otherwise the user must confirm in a dialog before the
     * call.
     */
    public static void callNumber(Context context, String number)
    {
        if(DataUtils.notEmpty(number))
        {
            DialogManager.showCallConfirmationDialog(context, number);
        }
    }
	
    public static void navigate(final Context context, final String link, final StateType state, final String hkey) 
    {    	    	        
    }
    
	/**
	 * Does nothing unless context, state and location are all non-null. Item 0 shows the place on
	 * the in-app map. Item 1 routes externally when GPS is enabled and otherwise explains that
	 * location services are off.
	 */
	public static void navigate(final Context context, final BarzPlace location, final StateType state, final String hkey) 
	{					    	
    	if(context != null && state != null && location != null)
    	{
        	// Used as the "object" parameter of the map-show analytics event.
        	final String link = PageInfo.linkFromPlace(location);
    		final CharSequence[] items = { context.getString(R.string.view_place_show), context.getString(R.string.view_place_route) };

    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setTitle(context.getString(R.string.view_place_dialog_message));
    		builder.setItems(items, new OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int item) 
    			{
    				if(item == 0) /* Show the place on the map */
    				{
    				    dialog.dismiss();
    				    
    				    Flurry.INSTANCE.newEvent(FlurryEvent.barz_map_show)
            				.setParam("object", link)
            				.fire();
    				    
    					ViewMap.show(context, state, MapType.SINGLE, location, hkey);	
    				}
    				else 
    				{
    				    // Routing starts from the last known location; if that is null,
    				    // navigateExternal shows a no-fix dialog instead of opening a route.
    				    if(TriggerService.isGpsEnabled(context))
    				        navigateExternal(context, TriggerService.getLastKnownLocation(), location);
    				    else
    				        DialogManager.showSimpleInfoDialog(context, 
    				                                           context.getString(R.string.location_services_disabled), 
    				                                           context.getString(R.string.location_sevices_disabled_explanation));
    				        
    				}
    			}
    		});
    		
    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
    		{
    			public void onClick(DialogInterface dialog, int id) 
    				{ dialog.dismiss(); }
    		});
    		
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
	}
	
    /**
     * Does nothing if place is null or has no coordinates.
     */
    public static void navigateExternal(Context context, Location location, BarzPlace place) 
    {
        if(place != null && place.hasLocation())
	        navigateExternal(context, location, PageInfo.linkFromPlace(place), place.getLat(), place.getLon());	    
    }

	public static void navigateExternal(Context context, Location location, String link, double lat, double lon) 
	{
        // Without a fix there is no start address, so an info dialog is shown instead of a route.
        if(location == null)
        {
            DialogManager.showSimpleInfoDialog(context, null, context.getString(R.string.no_gps_fix));
        }
        else if(context != null)
        {
        	Flurry.INSTANCE.newEvent(FlurryEvent.barz_map_route)
        		.setParam("object", link)
        		.fire();

    		// Builds a Google Maps directions URL from the current position to the place, e.g.
    		// ?saddr=52.1,4.3&daddr=52.2,4.4; ACTION_VIEW lets whichever app handles that URL open
    		// it.
    		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 						
    										 Uri.parse("http://maps.google.com/maps" + 
    								                   "?saddr=" + location.getLatitude() + "," + location.getLongitude() + 
    								                   "&daddr=" + lat+ "," + lon));
    		
    		context.startActivity(intent);
        }
	}

    /**
     * The download is stopped only after the user confirms; r is then posted 800 ms later.
     */
    public static void stopDownload(final Context context, final Runnable r) 
    {
        Runnable stopDownload = new Runnable()
        {
            @Override
            public void run()
            {
                DownloadService.stopDownload(context);
                // new Handler() binds to the looper of the thread running the confirm callback, so
                // r runs on that thread.
                if(r != null)
                {
                    // wait 800 ms before running the callback
                    new Handler().postDelayed(r, 800);
                }
            }
        };

        DialogManager.showSimpleOkCancelDialog(context, 
                                       context.getString(R.string.stop_label), 
                                       context.getString(R.string.stop_download_question),
                                       stopDownload);
    }
	
    public static void deleteDownload(BarzDataType type, Context context, Handler handler, String name, long id, String hkey)
    {
        deleteDownload(type, context, handler, name, id, hkey, true);
    }
    
    /**
     * With prompt false, the deletion runs at once on the calling thread; with prompt true, it
     * waits for OK in the dialog.
     */
    public static void deleteDownload(final BarzDataType type, final Context context, final Handler handler, 
    								  final String name, final long id, final String hkey, boolean prompt) 
	{
    	
        Runnable dl = new Runnable()
        {
            @Override
            public void run()
            {
                deleteDownloadSync(type, context, handler, name, id, hkey);
            }
        };
	    
        if(prompt)
        {
            DialogManager.showSimpleOkCancelDialog(context, 
                                           context.getString(R.string.delete_label), 
                                           context.getString(R.string.delete_question), 
                                           dl);
        }
        else
        {
            dl.run();
        }
	    
    }
    
    /**
     * The busy dialog is shown before DeleteDownload is created and started; handler, type, name,
     * id and hkey are passed through unchanged.
     */
    public static void deleteDownloadSync(BarzDataType type, Context context, Handler handler, String name, long id, String hkey)
    {
		DialogManager.showSimpleBusyDialog(context, 
		                               context.getString(R.string.delete_label),
		                               context.getString(R.string.deleting_download_msg),
		                               false);
                                           
		(new DeleteDownload(handler, type, name, id, hkey)).start();	    	    	
    }
	
	/**
	 * Returns true only for the kill and settings items; on false, callers handle the item
	 * themselves.
	 */
	public static boolean handledCommonMenu(MenuItem item, Context ctx) 
	{
		if(item.getItemId() == R.id.menu_item_common_kill)
			BarzApp.INSTANCE.closeApp(ctx);
		else if(item.getItemId() == R.id.menu_item_common_settings)
			Settings.start(ctx);
		else 
			return false;
		
		return true;			    					
	}
	
	/**
	 * Returns true on error, which means offline in any state other than DOWNLOAD; the DOWNLOAD
	 * state skips the check. When fReturnAll is set, the activity is also finished after the
	 * toast.
	 */
	public static boolean checkForConnectivity(Activity activity, boolean fReturnAll, StateType state)
	{
	    boolean error = false;
		if(state != StateType.DOWNLOAD && !A.isOnline(activity))
		{
			Toast.makeText(activity, R.string.no_connectivity, Toast.LENGTH_LONG).show();
			if(fReturnAll)
				activity.finish();
			error = true;
		}
		return error;
	}
	
	public static void setDescription(WebView webDescription, BarzPlace place)
    {
        setDescription(webDescription, place, Integer.MIN_VALUE);
    }
	
    public static void setDescription(WebView webDescription, BarzPlace place, int bgColor)
    {
        loadTextIntoWebView(webDescription, place.getDescription(), bgColor);
    }

    /**
     * Integer.MIN_VALUE keeps the default color. Any other value has its alpha byte masked off and
     * its RGB printed as six hex digits, e.g. 0xFF336699 gives "#336699".
     */
    public static void loadTextIntoWebView(WebView webview, String text, int bgColor)
    {
        String colorStr = "#f2f2f2";
        if(bgColor != Integer.MIN_VALUE)
        {
            colorStr = String.format("#%06X", (0xFFFFFF & bgColor));
        }
        L.p("Getting color: " + bgColor + ". " + colorStr);
        
        final String html = DataUtils.toHTML(text, "left", "black", colorStr);
        // Loads the generated HTML inline as utf-8, with a null base URL and about:blank as the
        // history URL.
        webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", "about:blank");        
    }
	
	public static void handleGenericItemClick()
	{
		
	}

    public static WebView getDescriptionWebView(String description)
    {
        return getDescriptionWebView(description, Integer.MIN_VALUE);
    }
    
    /**
     * Built on the application object, so it needs no activity. Background 0 is fully transparent,
     * so the parent shows through behind the text. Links are routed through A.handleHtmlLink with
     * the application as context.
     */
    public static WebView getDescriptionWebView(String description, int bgColor)
    {
        WebView wv = new WebView(BarzApp.INSTANCE);
        wv.setBackgroundColor(0);
        
        wv.setWebViewClient(new WebViewClient() 
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                return A.handleHtmlLink(BarzApp.INSTANCE, url, false);
            }
        });
        
        loadTextIntoWebView(wv, description, bgColor);
        return wv;
    }
    
    public static SimpleHeaderWidget getSimpleImageTitleHeader(Context context, String title, String imageUrl)
    {
        View view = View.inflate(context, R.layout.simple_image_title_header, null);

        RemoteImage remoteImage = A.fromId(view, R.id.remoteImage);
        TextView tv = A.fromId(view, R.id.textView);            
        
        remoteImage.setBitmapUrl(StateType.DUMP, imageUrl);

        tv.setText(title);
        
        SimpleHeaderWidget widget = new SimpleHeaderWidget();
        widget.view = view;
        widget.remoteImage = remoteImage;
        
        return widget;		        
    }
    
    
    
    /**
     * Returned by getSimpleImageTitleHeader, so callers reach the RemoteImage without looking it
     * up in view again.
     */
    public static final class SimpleHeaderWidget
    {
        public View view;
        public RemoteImage remoteImage;
    }
	
}
