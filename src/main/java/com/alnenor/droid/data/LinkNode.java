/*
 * Opens the screen a link node points to. The node's internal URL must use the barz scheme,
 * otherwise nothing opens. Its banner_key and interstitial_key query parameters are copied onto
 * the PageInfo. The link type and URL host then choose the target: a url host may redirect to the
 * node's external URL or to a string resource named by urlname, an rss host starts FeedReader, and
 * everything else goes to PageInfo.parseAndStartLink.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.alnenor.droid.feedreader.FeedReader;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.L;

public class LinkNode
{

    public static void show(Context context, String link)
    {
        
    }
    
    public static void show(Context context, BarzDrupalNode linkNode)
    {
        if (context == null || linkNode == null)
            return;

        PageInfo pageInfo = new PageInfo(null, context, null);
        String type = linkNode.getLinkType();
        String url = linkNode.getInternalUrl();
        String externalLink = linkNode.getExternalUrl();
        Uri uri = null;
        String host = null;
        String ad = null;
        String interstitialId = null;
        
        // Without an internal URL, uri and host stay null, so the host checks below skip every
        // branch that reads query parameters. parseAndStartLink then gets a null url, except for
        // RSS feeds, which open nothing.
        if (url != null) 
        {
            uri = Uri.parse(url);
            String scheme = uri.getScheme();
            host = uri.getHost();
            if (!"barz".equalsIgnoreCase(scheme))
            {
                L.p("Internal URL's scheme is not 'barz'!");
                return;
            }

            // Check for extra info (ad, interstitial ad)
            ad = uri.getQueryParameter("banner_key");
            interstitialId = uri.getQueryParameter("interstitial_key");
            pageInfo.setBannerKey(ad);
            pageInfo.setInterstitialKey(interstitialId);
        }

        if ("Bar-Z URL".equalsIgnoreCase(type))
        {
            if ("url".equalsIgnoreCase(host)) 
            {
                // This is a Bar-Z URL, check for external, or resource links
                String name = uri.getQueryParameter("urlname");
                if (DataUtils.notEmpty(name))
                {
                    if ("external".equalsIgnoreCase(name))
                    {
                        PageInfo.parseAndStartLink(context, pageInfo, externalLink);
                    }
                    else
                    {
                        Resources r = context.getResources();
                        
                        // Try to get an ID of the string requested
                        int id = r.getIdentifier(name, "string", context.getPackageName());
                        // getIdentifier returns 0 when no string resource has that name, so
                        // nothing opens in that case.
                        if (id == 0)
                            L.p("Could not find URL named " + name);
                        else
                        {
                            url = context.getString(id);
                            if (!DataUtils.isEmpty(url))
                                PageInfo.parseAndStartLink(context, pageInfo, url);
                        }
                    }
                }
                else
                    PageInfo.parseAndStartLink(context, pageInfo, url);
            }
            else
            {
                // No additional processing
                PageInfo.parseAndStartLink(context, pageInfo, url);
            }
        }
        else if ("RSS Feeds".equalsIgnoreCase(type))
        {
            // Feed reader
            if ("rss".equalsIgnoreCase(host))
            {
                String feed = uri.getQueryParameter("feedname");
                // feedname=external takes the feed address from the node's external URL; any other
                // value is used as the feed path itself.
                String path = feed;
                if ("external".equalsIgnoreCase(feed))
                    path = externalLink;
                PageInfo.ScreenStartup ss = PageInfo.ScreenStartup.fromPageInfo(pageInfo,
                        RestStatic.BarzDataType.RSS, path);
                ss.rssUrl = path;
                ss.adKey = ad;
                ss.interstitialKey = interstitialId;
                FeedReader.start(context, ss);
            }
        }
        else
        {
            // No additional processing
            PageInfo.parseAndStartLink(context, pageInfo, url);
        }
    }
}
