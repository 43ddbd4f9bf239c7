/*
 * Activity built on CommonHelp that either hands off to the about URL or shows a bundled HTML
 * asset in the inherited mWebView. start packs an asset name and two flags into the intent.
 * onCreate checks about mode first, then the asset, and finishes when neither applies.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnenor.droid.R;
import com.alnenor.droid.base.CommonHelp;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.A;

@SuppressWarnings("unused")
public class 
    About
extends 
    CommonHelp
{                        
    private static final String EXTRA_IS_ABOUT = "EXTRA_IS_ABOUT@com.alnenor.droid.data";
    private static final String EXTRA_ASSET = "EXTRA_ASSET@com.alnenor.droid.data";
    private static final String EXTRA_SHOW_NAVIGATION_DRAWER = "EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data";
    
    /**
     * Shorthand for showing an asset page with about mode and the drawer both off.
     */
    public static void start(Context ctx, String asset)
    {
        start(ctx, asset, false, false);
    }
    
    public static void start(Context ctx, String asset, boolean isAbout, boolean showNavDrawer)
    {
        Intent intent = new Intent(ctx, About.class);
        intent.putExtra(EXTRA_ASSET, asset);
        intent.putExtra(EXTRA_IS_ABOUT, isAbout);
        intent.putExtra(EXTRA_SHOW_NAVIGATION_DRAWER, showNavDrawer);
        ctx.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean about = getIntent().getBooleanExtra(EXTRA_IS_ABOUT, false);
        boolean showDrawer = getIntent().getBooleanExtra(EXTRA_SHOW_NAVIGATION_DRAWER, false);
        
        // About mode takes priority over an asset only when the about_url string is non-empty;
        // otherwise control falls through to the asset check.
        if(about && DataUtils.notEmpty(getString(R.string.about_url)))
        {
            A.viewURL(this, getString(R.string.about_url), true, showDrawer);    
            // Finishes at once, so this activity does not stay on the back stack after handing off
            // the URL.
            finish();
        }
        else if(DataUtils.notEmpty(getIntent().getStringExtra(EXTRA_ASSET)))
        {
            String asset = getIntent().getStringExtra(EXTRA_ASSET);            
            mWebView.loadUrl("file:///android_asset/" + asset);
            // Links clicked in the page go through A.handleHtmlLink, and its boolean result
            // decides whether the WebView loads the URL itself.
            mWebView.setWebViewClient(new WebViewClient() 
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    return A.handleHtmlLink(About.this, url, false);
                }
            });
        }
        else
        {
            finish(); /* nothing to do here! */
        }
    }
}
