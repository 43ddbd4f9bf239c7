/*
 * Refreshes bookmark names from the network. For each bookmark with a URL it fetches the item,
 * parses it as the bookmark's type, copies the parsed name onto the bookmark and updates the
 * database. It then sends the whole list to the messenger with code 101.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzBookmark;
import com.alnenor.droid.data.BarzUrls;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.json.BarzHandler;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.util.N;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.util.List;

public class UpdateBookmarks extends RestMethod {

  private List<BarzBookmark> mBookmarks = J.newArrayList();
  private HandlerMessenger mMessenger;

  public UpdateBookmarks(HandlerMessenger messenger, List<BarzBookmark> bookmarks) {
     // Copies into its own list so this thread does not iterate the caller's list; null gives an
     // empty list.
     if (bookmarks != null) mBookmarks.addAll(bookmarks);
     mMessenger = messenger;
  }
  
  @Override
  public void run() {
     for (BarzBookmark b : mBookmarks) {
        String url = BarzUrls.getUrlFromBookmark(b);
        if (!DataUtils.isEmpty(url)) {
           N.NetworkResult res = N.isFromUrl(url);
           Interfaces.BarzPlace p = null;
           if(res.hasResult()) {
              // A failed parse is only printed, so that bookmark keeps its old name and stays in
              // the list.
              try {
                 p = BarzHandler.fromInputStream(res.inputStream, b.type);
                 if (p != null) {
                    b.name = p.getName();
                    L.p("New name: " + p.getName());
                    BarzApp.INSTANCE.getDB().updateBookmark(p);
                 }
              } catch (JsonParseException e) {
                 e.printStackTrace();
              } catch (IOException e) {
                 e.printStackTrace();
              }
              L.p("Barz Place: " + p);
           }      
           // Runs for every fetched URL, with or without a result.
           res.terminate();
        }
     }

     L.p("Returning bookmarks: " + mBookmarks.size());
     mMessenger.sendResult(mBookmarks   , 101);

  }
}
