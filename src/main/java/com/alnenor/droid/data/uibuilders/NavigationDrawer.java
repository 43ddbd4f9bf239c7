/*
 * Builds the app's left navigation drawer from a JSON menu stored as a raw resource and wires it
 * to the activity's views. setup decides whether the drawer may appear and finds the button and
 * drawer views. It then has createMenuHeader fill the header, and createMenuSections inflate one
 * section layout per JSON section and one row per entry. Any failure goes through noNavDrawer,
 * which hides the button and drawer and locks it closed. Text and icon values are tried as
 * resource names first, and row taps are handled by RowTouchListener, which starts the row's link
 * through PageInfo; the context must be an Activity, since every view lookup casts it.
 */
package com.alnenor.droid.data.uibuilders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public class NavigationDrawer {

  /**
   * Entry for callers with no page details: the PageInfo has a null page name, so it never counts
   * as the home page and the flag alone decides whether the drawer is shown.
   */
  public static boolean setup(final Context context, boolean showNavigationDrawer) {
	PageInfo pi = new PageInfo( null,null,null );
	pi.setShowNavigationDrawer(showNavigationDrawer);
	return setup(context, pi);
  }

  /**
   * Returns true only when the menu JSON parsed and the header and sections were built; every
   * other path returns the false from noNavDrawer. Expected JSON: an object with "menu" holding
   * optional "title" and "title_image" and a "sections" array whose entries carry optional
   * "header" and "footer" and a "rows" array of objects with "title", "icon" and "url".
   */
  public static boolean setup(final Context context, PageInfo pageInfo) {
  boolean result = false;
  // first see if the app has a nav drawer. if not, hide the drawer views.
  if (!context.getResources().getBoolean(R.bool.hasSideMenu)) {
    result = noNavDrawer(context);
    return result;
  }
  
  // not allowed to show on this page.	
  if (!"Home".equalsIgnoreCase(pageInfo.getPageName())) {
    // A page named Home, in any letter case, skips this check and always gets the drawer; any
    // other page needs its showNavigationDrawer flag set.
    if (!pageInfo.getShowNavigationDrawer()) {
      return noNavDrawer(context);
    }
  }
  
  final ImageView navButton = (ImageView) ((Activity) context).findViewById(R.id.nav_drawer_button);
  if (navButton == null) {
	L.p("Nav drawer button not found!");
	return noNavDrawer(context);
  }
  
  navButton.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View arg0) {
	  // The DrawerLayout is looked up at click time rather than captured, and the drawer opens
	  // from the left edge.
	  DrawerLayout mDrawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer_layout);
	  mDrawerLayout.openDrawer(Gravity.LEFT);
	}
  });

  final LinearLayout navDrawerView = (LinearLayout) ((Activity) context).findViewById(R.id.left_drawer);
  if (navDrawerView == null) {
	L.p("left_drawer LinearLayout not found!");
	return noNavDrawer(context); 
  }
  
  navDrawerView.setOnTouchListener(new View.OnTouchListener() {
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
	  // consume touches so they don't reach the views behind the drawer
	  return true;
	}
  });
  
  // A missing or empty menu resource leaves nothing to show, so the drawer is hidden.
  String menuText = A.readRawText(context, R.raw.navigation_menu);
  if (DataUtils.isEmpty(menuText) || context == null) {
	return noNavDrawer(context);
  }

  // A missing "menu" object or "sections" array throws JSONException and hides the drawer; missing
  // fields inside the header, sections and rows are caught where they are read instead.
  try {
    JSONObject menuJson = new JSONObject(menuText).getJSONObject("menu");
    JSONArray menuSections = menuJson.getJSONArray("sections");

    L.p(menuJson.toString());
    L.p(menuSections.toString());
    
    createMenuHeader(context, menuJson, navDrawerView);
    createMenuSections(context, menuSections, navDrawerView, pageInfo);
    
  }  catch (JSONException e) {
	e.printStackTrace();
	result = noNavDrawer(context);
	return result;
  }
  result = true;
  return result;
}
  
/**
 * A non-empty "title_image" wins and hides the title view; otherwise a non-empty "title" is shown
 * and the image view hidden; with neither, both views keep their layout state. Missing keys leave
 * the values null because the getString exceptions are ignored.
 */
private static void createMenuHeader(Context context, JSONObject menuJson, LinearLayout navDrawerView) {
  ImageView iv;
  String title = null;
  String titleImage = null;
  TextView tv;

  tv = (TextView) navDrawerView.findViewById(R.id.header_title);
  iv = (ImageView) navDrawerView.findViewById(R.id.header_image);
  
  try { title = menuJson.getString("title"); } catch (Exception e) {}
  try { titleImage = menuJson.getString("title_image"); } catch (Exception e) {}

  if (!DataUtils.isEmpty(titleImage)) {
	iv = (ImageView) navDrawerView.findViewById(R.id.header_image);
 	// A value starting with "http" is downloaded in the background; anything else is taken as a
 	// drawable name, e.g. "logo" looks up R.drawable.logo, and a name with no match (id 0) leaves
 	// the image unchanged.
 	if (titleImage.startsWith("http")) {
	  new ImageDownloader(iv).execute(titleImage);
 	} else {
	  int resourceId = context.getResources().getIdentifier(titleImage, "drawable", context.getPackageName());
	  if (resourceId > 0) {
	    Drawable d = context.getResources().getDrawable(resourceId);
	    iv.setImageDrawable(d);
	  }
 	}
	tv.setVisibility(View.GONE);
  } else if (!DataUtils.isEmpty(title)) {
	tv = (TextView) navDrawerView.findViewById(R.id.header_title);
	tv.setText(getTextFromResource(context, title));
	iv.setVisibility(View.GONE);
  }
}

/**
 * Sections are appended to left_drawer_ll in JSON order, each in its own inflated layout with its
 * rows added beneath it. A section entry that is not an object is skipped, and header and footer
 * are optional. A row without "url" gets no click listener, so tapping it does nothing. If a
 * "rows" entry is not an object, the cast throws, the rest of that section's rows are dropped, and
 * the section is still added with the rows built so far.
 */
private static void createMenuSections(Context context, JSONArray menuSections, LinearLayout navDrawerView, PageInfo pageInfo) {  
  LayoutInflater inflator = ((Activity) context).getLayoutInflater();
  
  LinearLayout scrollViewLinearLayout = (LinearLayout) navDrawerView.findViewById(R.id.left_drawer_ll);  
 
  for (int x = 0; x < menuSections.length(); x++) {
	LinearLayout sectionLayout = (LinearLayout)inflator.inflate(R.layout.item_navigation_drawer_section, null);
  	LinearLayout insertRowsHere = (LinearLayout) sectionLayout.findViewById(R.id.rows);

	JSONObject thisSection = null;
	try { thisSection = (JSONObject) menuSections.get(x); } catch (Exception e) {}
	if (thisSection == null) {
	  continue;
	}
  	
	try {
	  String header = thisSection.getString("header");
	  TextView headerView = (TextView) sectionLayout.findViewById(R.id.header);
	  headerView.setText(getTextFromResource(context, header));
	} catch (Exception e) { }

	try {
	  String footer = thisSection.getString("footer");
	  TextView footerView = (TextView) sectionLayout.findViewById(R.id.footer);
	  footerView.setText(getTextFromResource(context, footer));
	} catch (Exception e) { }

	
	try {
	  JSONArray allRows = thisSection.getJSONArray("rows");
  
	  for (int y = 0; y < allRows.length(); y++) {
	    JSONObject thisRow = (JSONObject) allRows.get(y);
		RelativeLayout rowLayout = (RelativeLayout) inflator.inflate(R.layout.item_navigation_drawer_section_row, null);

	    try {
		  TextView title = (TextView) rowLayout.findViewById(R.id.title);
		  title.setText(getTextFromResource(context, thisRow.getString("title")));
	    } catch (Exception e) {	 }

	    try {
		  ImageView iconImageView = (ImageView) rowLayout.findViewById(R.id.icon);
	      String iconPath = thisRow.getString("icon");
	      getMenuIcon(context, iconImageView, iconPath);
	    } catch (Exception e) { }

	    try {  
          String url = thisRow.getString("url");
	      rowLayout.setOnClickListener(new RowTouchListener(context, pageInfo, url));
	    } catch (Exception e) { }

	    insertRowsHere.addView(rowLayout);
	  }
    } catch (Exception e) {     L.p(e.getMessage()); 
    		e.printStackTrace();}
 
	scrollViewLinearLayout.addView(sectionLayout);     
}

}


/**
 * Shared failure path: hides the menu button and drawer view when they exist, locks the
 * DrawerLayout closed so it cannot be swiped open, and always returns false so callers can return
 * its result directly.
 */
private static boolean noNavDrawer(Context context) {
  boolean result = false;
  
  ImageView navButton = (ImageView) ((Activity) context).findViewById(R.id.nav_drawer_button);
  if (navButton != null) {
	navButton.setVisibility(View.GONE);
  }
  
  DrawerLayout mDrawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer_layout);
  if (mDrawerLayout != null) {
    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  LinearLayout navDrawerView = (LinearLayout) ((Activity) context).findViewById(R.id.left_drawer);
  if (navDrawerView != null) {
	navDrawerView.setVisibility(View.GONE);
  }
  
  return result;

}
/**
 * Treats the value as a string resource name and returns that resource's text when one exists,
 * otherwise the value itself; e.g. "Settings" with no string resource of that name is shown as
 * written.
 */
private static String getTextFromResource(Context context, String resource) {
  String result;
  
  @SuppressWarnings("deprecation")
  int resourceId = context.getResources().getIdentifier(resource, "string", context.getPackageName());

  if (resourceId > 0) {
	result = (String) context.getResources().getText(resourceId);
  } else {
	result = resource;
  }
 
  return result;
}


/**
 * Same name lookup for icons; an unknown drawable name leaves the row's icon as the layout set it.
 */
private static void getMenuIcon(Context context, ImageView iconImageView, String iconPath) {

  @SuppressWarnings("deprecation")
  int resourceId = context.getResources().getIdentifier(iconPath, "drawable", context.getPackageName());
  
  if (resourceId > 0) {
	Drawable icon = context.getResources().getDrawable(resourceId);
	iconImageView.setImageDrawable(icon);
  } 
}

/**
 * Every row holds the same PageInfo given to setup, so a tap sets showNavigationDrawer on that
 * shared object before passing it and the row's url to PageInfo.parseAndStartLink, then closes any
 * open drawer.
 */
private static class RowTouchListener implements View.OnClickListener {
  Context context;
  PageInfo pageInfo;
  String url;

  public RowTouchListener(Context context, PageInfo pageInfo, String url) {
    this.context = context;
    this.pageInfo = pageInfo;
    this.url = url;
  }
  @Override
  public void onClick(View v) {
    pageInfo.setShowNavigationDrawer(true);
	PageInfo.parseAndStartLink(context, pageInfo, url);

    DrawerLayout mDrawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer_layout);
    if (mDrawerLayout != null) {
	 mDrawerLayout.closeDrawers();
    }
  }}

// Loads the header image off the UI thread.
private static class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
  private ImageView iv;
  
  public ImageDownloader(ImageView imageView) {
	iv = imageView;

  }

 
  @Override
 protected Bitmap doInBackground(String... urls) {
    // Only the first URL is used, and "navdrawerlogo" is passed to BitmapManager alongside it.
    Bitmap bmp = BitmapManager.getBitmapFromUrlOrCache(urls[0], "navdrawerlogo");
	return bmp;
  }
  @Override
  protected void onPostExecute(Bitmap bmp) {
    // Runs on the UI thread and sets the bitmap as returned, including a null result.
    iv.setImageBitmap(bmp);
  }
 }
}
