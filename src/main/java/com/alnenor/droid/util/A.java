package com.alnenor.droid.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.feedreader.InappBrowser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class A {

    /**
     * Reads the current display height in pixels from the context's resource display metrics.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        return height;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        return width;
    }

    /**
     * Returns the logical density factor, e.g. 1.0 on an mdpi screen and 2.0 on xhdpi.
     */
    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        return density;
    }

    /**
     * Keeps hue and saturation but replaces the HSV value with light scaled from 0-255 to 0-1,
     * e.g. light 128 gives a value of about 0.502; HSVToColor(float[]) returns a fully opaque
     * color, so the input's alpha is not carried over.
     */
    public static int setColorBrightness(int colorInt, int light) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorInt, hsv);
        hsv[2] = light / 255.0f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Typed shortcuts that look a view up by id and cast it; an unknown id yields null, and a view
     * of another class throws ClassCastException at the cast.
     */
    public static final class Views {
        public static final class Button {
            public static android.widget.Button fromId(Activity activity, int id) {
                return (android.widget.Button) A.fromId(activity, id);
            }
        }

        public static final class ImageView {
            public static android.widget.ImageView fromId(Activity activity, int id) {
                return (android.widget.ImageView) A.fromId(activity, id);
            }
        }

        public static final class Group {
            public static ViewGroup fromId(Activity activity, int id) {
                return (ViewGroup) A.fromId(activity, id);
            }
        }

        public static final class Text {
            public static TextView fromId(Activity activity, int id) {
                return (TextView) A.fromId(activity, id);
            }

            public static TextView fromId(View v, int id) {
                return (TextView) A.fromId(v, id);
            }
        }
    }

    /**
     * Searches the whole window decor view, so views outside the content layout are found too.
     */
    public static <T extends View> T fromId(Activity activity, int id) {
        return fromId(activity.getWindow().getDecorView(), id);
    }

    /**
     * Same as the activity form but searches the dialog's window, so the dialog must already have
     * one.
     */
    public static <T extends View> T fromId(Dialog dialog, int id) {
        return fromId(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Unchecked cast: the target type is inferred from the caller's assignment, so a mismatch
     * surfaces as ClassCastException at the call site rather than here; returns null when no view
     * has the id.
     */
    public static <T extends View> T fromId(View v, int id) {
        return (T) v.findViewById(id);
    }

    /**
     * Checked variant: Class.cast throws at once on a type mismatch and passes null through
     * unchanged.
     */
    public static <T extends View> T fromId(View v, int id, Class<T> clazz) {
        return clazz.cast(v.findViewById(id));
    }

    /**
     * Replaces any earlier input type with single-line plain text and a Done action, then closes
     * the keyboard when Done is pressed or an Enter key event arrives; a null edit text is
     * ignored.
     */
    public static void hideKeyboardOnEnter(EditText editText) {
        if (editText != null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            editText.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // event is null for IME actions, so it is checked before reading the key code;
                    // returning true consumes the action so the default handling does not also
                    // run.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        hideKeyboard(v);
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * close.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Takes the input method manager from the first view's context and reuses it for all views, so
     * every element must be non-null.
     */
    public static void hideKeyboard(View... views) {
        if (views != null && views.length != 0) {
            InputMethodManager imm = (InputMethodManager) views[0].getContext()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            for (View v : views) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Assigns one listener to every non-null view and skips null entries; a null listener or an
     * empty list does nothing, so this never clears existing listeners.
     */
    public static void setOnClickListeners(View.OnClickListener listener, View... views) {
        if (listener == null || (views == null || views.length == 0)) {
            return;
        }
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(listener);
            }
        }
    }

    /**
     * Null or empty text hides the view with GONE, which also frees its layout space; otherwise
     * the view is shown and filled. tv must be non-null.
     */
    public static void setTextOrHide(TextView tv, String text) {
        if (TextUtils.isEmpty(text)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    /**
     * Appends a blank line for building paragraph text, e.g. Hi becomes Hi followed by two
     * newlines; null or empty input gives an empty string so no stray blank lines build up.
     */
    public static String newLine(String string) {
        return TextUtils.isEmpty(string) ? "" : (string + "\n\n");
    }

    public static void sendEmail(Context context, String to) {
        sendEmail(context, to, null, null);
    }

    /**
     * Puts the recipient in a one-element array and adds subject and body only when non-empty;
     * NEW_TASK lets it start from a non-activity context. Returns false with a toast only when no
     * app handles the intent; other exceptions propagate.
     */
    public static boolean sendEmail(Context context, String to, String subject, String body) {
        boolean success = true;
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.setType("plain/text");
            if (DataUtils.notEmpty(subject))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (DataUtils.notEmpty(body))
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_app_for_sending_email,
                    Toast.LENGTH_LONG).show();
            success = false;
        }
        return success;
    }

    public static void viewURL(Context context, String url, PageInfo pageInfo) {
        viewURL(context, url, pageInfo, true);
    }

    public static String httpizeUrl(String url) {
        if (url == null) {
            url = "";
        } else if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("mailto://")) {
            url = "http://" + url;
        }
        return url;
    }

    public static void viewURL(Context context, String url,
                               boolean showNavigationDrawer) {
        viewURL(context, url, showNavigationDrawer, false);
    }

    /**
     * Builds a fresh PageInfo that carries only the drawer flag, for callers without page context.
     */
    public static void viewURL(Context context, String url,
                               boolean showNavigationDrawer, boolean internal) {
        PageInfo pageInfo = new PageInfo(null, context, null);
        pageInfo.setShowNavigationDrawer(showNavigationDrawer);
        viewURL(context, url, pageInfo, internal);
    }

    public static void viewURL(Context context, String url,
                               PageInfo pageInfo, boolean internal) {
        viewURL(context, url, pageInfo, internal, false);
    }

    /**
     * Every other viewURL overload ends here; an empty URL does nothing. With internal set, PDFs
     * are wrapped in an online viewer URL, twitter.com and facebook.com links go to their apps
     * when installed, and all else opens in InappBrowser; without it a VIEW intent goes to
     * whichever external app handles the URI.
     */
    public static void viewURL(Context context, String url,
                               PageInfo pageInfo, boolean internal, boolean returnWhenUrlChanges) {
        if (!DataUtils.isEmpty(url)) {
            url = httpizeUrl(url);
            // Decided after httpizeUrl and before any rewriting, from the plain suffix, so e.g.
            // file.pdf?x=1 is not treated as a PDF.
            boolean isPdf = url.endsWith(".pdf");

            if (internal) {
                if (isPdf) {
                    // The one-argument URLEncoder.encode uses the platform default charset.
                    url = "https://docs.google.com/viewer?url=" + URLEncoder.encode(url);
                }
                String twitterPackageName = context.getString(R.string.twitter_package_name);
                String facebookPackageName = context.getString(R.string.facebook_package_name);

                // Both the pattern and the installed check must pass; the pattern needs at least
                // one character after the domain, so a bare twitter.com link falls through to the
                // in-app browser.
                if (url.matches("((http|https)://)?(www[.])?twitter.com/.+") && isAppInstalled(context, twitterPackageName)) {
                    String profile = url.replaceAll("((http|https)://)?(www[.])?twitter.com/", "");

                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(twitterPackageName);
                    launchIntent.setAction(Intent.ACTION_VIEW);
                    launchIntent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
                    launchIntent.putExtra("screen_name", profile);

                    context.startActivity(launchIntent);
                } else if (url.matches("((http|https)://)?(www[.])?facebook.com/.+") && isAppInstalled(context, facebookPackageName)) {
                    // Resolving the page needs network access, so this returns at once and the app
                    // opens later from handleFacebookLink.
                    getFacebookLink(context, pageInfo, url);
                } else {
                    InappBrowser.showUrl(context, url, pageInfo, returnWhenUrlChanges);
                }
            } else {
                Uri details = DataUtils.uriFromString(url);
                Intent browseDeatils = new Intent(Intent.ACTION_VIEW);
                if (isPdf) {
                    browseDeatils.setDataAndType(details, "application/pdf");
                } else {
                    browseDeatils.setData(details);
                }
                browseDeatils.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // if we have an intent to handle this type of data, do so
                try {
                    context.startActivity(browseDeatils);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The toast text depends on whether the failed target was a PDF.
                    Toast.makeText(context, isPdf ? R.string.no_app_for_pdf : R.string.no_app_can_handle_the_content, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * NameNotFoundException is the not-installed signal; a successful lookup means installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @SuppressWarnings("unused")
    public static boolean isOffline(Context context) {
        return !isOnline(context);
    }

    /**
     * Looks only at the active network; null means no network at all, and a network still
     * connecting already counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static void handleFacebookLink(Context context, PageInfo pageInfo, String link) {
        if (!DataUtils.isEmpty(link) && context != null) {
            if (link.startsWith("www")) {
                link = "http://" + link;
                L.p("Adding http to Facebook URL. Is now " + link);
            }

            try {
                // getPackageInfo throws when the package is absent, and the catch below turns that
                // into an early return.
                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(intent);
            } catch (Exception e) {
                // Failed to open. Probably not installed.
                return;
            }

            String from = null;
            if (pageInfo != null) {
                from = pageFromData(pageInfo.getPageName());
            }
            Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition)
                           .setParam("path", pathFromData(link, pageFromData(from)))
                           .setParam("destination", link)
                           .fire();
        }
    }

    /**
     * Resolves a facebook.com URL off the main thread and passes the result to handleFacebookLink
     * in onPostExecute, which runs on the main thread. The app id and secret are read from
     * resources before the task starts and captured by it; each call starts a new task.
     */
    public static void getFacebookLink(final Context context, final PageInfo pageInfo, final String url) {
        String appId = context.getResources().getString(R.string.facebook_app_id);
        String appSecret = context.getResources().getString(R.string.facebook_app_secret);
        AsyncTask<Void, Void, String> request = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String link = url;

                if (DataUtils.isEmpty(url)) {
                    link = null;
                } else {
                    try {
                        Uri uri = Uri.parse(url);
                        List<String> pathSegments = uri.getPathSegments();
                        String username = null;

                        // A single path segment is taken as a user or page name that must be
                        // resolved to an id over the network; any other count except three opens
                        // the link as given.
                        if (pathSegments.size() == 1) {
                            username = pathSegments.get(0);
                        } else if (pathSegments.size() == 3) {
                            // Links of the form facebook.com/pages/<name>/<id> carry the page id last
                            link = "fb://page/" + pathSegments.get(2);
                            return link;
                        } else {
                            return link;
                        }

                        // Two network round trips: first an app access token, then a lookup of the
                        // name whose id becomes the page link; any exception leaves link null,
                        // which handleFacebookLink ignores.
                        String fbAccessToken = getFacebookAcessToken(appId, appSecret);
                        link = fromUrltoFacebookUri(fbAccessToken, username);
                    } catch (Exception e) {
                        link = null;
                        e.printStackTrace();
                    }
                }

                return link;
            }

            @Override
            protected void onPostExecute(String link) {
                handleFacebookLink(context, pageInfo, link);
            }
        };

        request.execute();
    }

    private static String fromUrltoFacebookUri(String fbAccessToken, String username) {
        String response = N.isFromUrl("https://graph.facebook.com/" + username + "?" + fbAccessToken).isToString();

        try {
            JSONObject json = new JSONObject(response);
            if (json.has("id")) {
                String id = json.getString("id");
                return "fb://page/" + id;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Formats the client-credentials token request, reads only the first line of the UTF-8 reply
     * and closes the stream in finally; any failure, network errors included, returns null.
     */
    private static String getFacebookAcessToken(String appId, String appSecret) {
        String fbAccessToken = null;
        try {
            final String FB_ACCESS_TOKEN_URL_FORMAT = "https://graph.facebook.com/oauth/access_token?client_id=%s&client_secret=%s&grant_type=client_credentials";
            String fbAccessTokenUrl = String.format(FB_ACCESS_TOKEN_URL_FORMAT, appId, appSecret);
            InputStream fbAccessTokenIs = new URL(fbAccessTokenUrl).openStream();

            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(fbAccessTokenIs, Charset.forName("UTF-8")));
                fbAccessToken = rd.readLine();
            } finally {
                fbAccessTokenIs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fbAccessToken;
    }

    public static String pageFromData(String name) {
        return "barz://page/" + (name != null ? name.replace(" ", "%20") : "");
    }

    /**
     * Builds the analytics path text, e.g. to X from Y, dropping the from part when from is null
     * or empty.
     */
    public static String pathFromData(String to, String from) {
        return DataUtils.isEmpty(from) ?
                "to " + to :
                "to " + to + " from " + from;
    }

    /**
     * Copies the asset into memory in 2048-byte chunks and decodes it with the platform default
     * charset; returns null when the asset is missing or reading fails.
     */
    public static String readAssetText(Context context, String fileName) {
        AssetManager am = context.getAssets();
        String result = null;
        try {
            InputStream is = am.open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            while (true) {
                int bytesRead = is.read(buffer);
                if (bytesRead == -1)
                    break;
                bos.write(buffer, 0, bytesRead);
            }
            is.close();
            result = bos.toString();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same chunked read as readAssetText but from a raw resource; an unknown id throws
     * Resources.NotFoundException, which is not an IOException and so is not caught here.
     */
    public static String readRawText(Context context, int id) {
        String result = null;
        try {

            InputStream is = context.getResources().openRawResource(id);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            while (true) {
                int bytesRead = is.read(buffer);
                if (bytesRead == -1)
                    break;
                bos.write(buffer, 0, bytesRead);
            }
            is.close();
            result = bos.toString();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps the drawer flag in a fresh PageInfo and delegates.
     */
    public static boolean handleHtmlLink(Context context, String url, boolean showNavigationDrawer, boolean returnWhenUrlChanges) {
        PageInfo pageInfo = new PageInfo(null, context, null);
        pageInfo.setShowNavigationDrawer(showNavigationDrawer);
        return handleHtmlLink(context, url, pageInfo, returnWhenUrlChanges);
    }

    public static boolean handleHtmlLink(Context context, String url, boolean showNavigationDrawer) {
        return handleHtmlLink(context, url, showNavigationDrawer, false);
    }

    /**
     * Dispatches on the scheme prefix and returns true only when mailto, tel, sms, http or https
     * matched; other schemes, or a null url or context, return false so the caller can handle the
     * link itself. Matching is case-sensitive, so MAILTO: is not handled.
     */
    public static boolean handleHtmlLink(Context context, String url, PageInfo pageInfo, boolean returnWhenUrlChanges) {
        L.p("Handling link: %s @ ", url, String.valueOf(context));
        boolean handled = false;
        if (url != null && context != null) {
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                // MailTo splits the recipient, subject and body out of the link.
                sendEmail(context, mt.getTo(), mt.getSubject(), mt.getBody());
                handled = true;
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL only fills the number into the dialer, so no call permission is
                // needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(url));
                context.startActivity(callIntent);
                handled = true;
            } else if (url.startsWith("sms:")) {
                String separator = ";";
                String numbers;
                String smsBody = "";

                // Samsung devices use a comma between multiple recipients
                if(Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                    separator = ",";
                // Strip single quotes from the link

                String cleanUrl = url.replace("'", "");
                // Splits recipients from the query, e.g. sms:123,456?sms_body=Hi gives sms:123,456
                // and sms_body=Hi.
                String[] smsUrl = cleanUrl.split("\\?");

                // Rewrites the scheme to smsto, drops spaces and swaps commas for the separator,
                // e.g. sms:123, 456 becomes smsto:123;456 on non-Samsung devices.
                numbers = smsUrl[0].replace("sms","smsto").replace(" ", "").replace(",", separator);

                if (smsUrl.length > 1) {
                    String[] parameters = smsUrl[1].split("&");
                    // The last parameter containing sms_body= wins, and its text is not
                    // URL-decoded, so %20 stays literal.
                    for (String parameter : parameters) {
                        if(parameter.contains("sms_body=") )
                            smsBody =  parameter.replace("sms_body=", "");
                    }
                }

                Intent sendSmsIntent = new Intent(Intent.ACTION_SENDTO);
                sendSmsIntent.putExtra("sms_body", smsBody );
                sendSmsIntent.setData(Uri.parse(numbers));
                context.startActivity(sendSmsIntent);
                handled = true;
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // Open web links internally
                viewURL(context, url, pageInfo, true, returnWhenUrlChanges);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Looks a drawable up by name at runtime through getIdentifier with the drawable/ prefix;
     * returns 0 when no such drawable exists.
     */
    public static int drawableIdFromName(Context context, String name) {
        String finalResName;
        finalResName = "drawable/" + name;
        L.p("Getting id for resource name: " + finalResName);
        int imageResource = context.getResources().getIdentifier(finalResName, null,
                context.getPackageName());
        return imageResource;
    }

    /**
     * Null input is skipped; write failures are printed rather than thrown, so callers cannot tell
     * whether the file was written.
     */
    public static void saveBitmap(Bitmap bmp, String saveAs) {
        if (bmp == null || saveAs == null)
            return;
        try {
            FileOutputStream out;
            out = new FileOutputStream(saveAs);
            // PNG is a lossless format, the compression factor (80) is ignored
            bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Draws src scaled by scaleFactor onto an opaque white ARGB_8888 bitmap, so transparent areas
     * come out white. Each side is at least one pixel, e.g. a 300x1 source at 0.5 gives 150x1
     * rather than 150x0. With recycle set, src is recycled and must not be used afterwards.
     */
    public static Bitmap resizeOnWhiteBackground(Bitmap src, float scaleFactor, boolean recycle) {
        Bitmap bmp;
        if (src == null)
            bmp = null;
        else {
            int nw, nh;
            nw = Math.max((int) (src.getWidth() * scaleFactor), 1);
            nh = Math.max((int) (src.getHeight() * scaleFactor), 1);
            bmp = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawColor(Color.WHITE);
            Rect srcRect = new Rect();
            srcRect.set(0, 0, src.getWidth(), src.getHeight());
            Rect dstRect = new Rect();
            dstRect.set(0, 0, nw, nh);
            c.drawBitmap(src, srcRect, dstRect, null);
            if (recycle)
                src.recycle();
        }
        return bmp;
    }

    /**
     * A missing asset returns null without logging, and decodeStream also returns null for data it
     * cannot decode.
     */
    public static Bitmap bitmapFromAsset(Context context, String string) {
        Bitmap bitmap = null;
        AssetManager assets = context.getAssets();
        InputStream istr;

        try {
            istr = assets.open(string);

            bitmap = BitmapFactory.decodeStream(istr);

        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * True only when the path lists at least one entry; a path naming a plain file lists nothing
     * and so gives false.
     */
    public static boolean assetPathExistsAndHasFiles(Context context, String path) {
        boolean exists = false;

        if (context == null || TextUtils.isEmpty(path)) {
            return exists;
        }

        try {
            String[] files = context.getResources().getAssets().list(path);
            if (files != null && files.length > 0) {
                exists = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Looks for an exact name among the direct entries of path without recursing; an empty path
     * lists the assets root, which assetExistsInRoot relies on.
     */
    public static boolean assetExists(Context context, String path, String file) {
        boolean exists = false;

        if (context == null || TextUtils.isEmpty(file) || path == null) {
            return exists;
        }

        try {
            String[] files = context.getResources().getAssets().list(path);
            if (files != null && files.length > 0) {
                if (Arrays.asList(files).contains(file)) {
                    exists = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exists;
    }

    public static boolean assetExistsInRoot(Context context, String file) {
        return assetExists(context, "", file);
    }

    /**
     * Reports a camera when any of the rear, front or any-camera features is present; the front
     * check needs API 9 and the any-camera feature API 17, so older devices rely on the earlier
     * checks.
     */
    @SuppressLint("InlinedApi")
    public static boolean deviceHasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        // if device support camera?
        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean hasFrontCamera = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }

        boolean hasAnyCamera = false;
        if (Build.VERSION.SDK_INT >= 17) {
            hasAnyCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        }

        return hasCamera || hasFrontCamera || hasAnyCamera;
    }

    /**
     * mkdirs also creates missing parent folders; its result is ignored, so a failure goes
     * unnoticed.
     */
    public static void makeFolderIfNotExist(String folderPath) {
        if (!TextUtils.isEmpty(folderPath)) {
            File target = new File(folderPath);
            if (!target.exists()) {
                target.mkdirs();
            }
        }
    }

    /**
     * Inverts red, green and blue of every pixel while keeping alpha, e.g. 0xFF102030 becomes
     * 0xFFEFDFCF; per-pixel getPixel and setPixel calls make this slow on large images. A resource
     * that does not decode returns null.
     */
    public static Bitmap loadBitmapWithInvertedColors(Context context, int resId) {
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), resId);
        if (src == null) {
            return src;
        } else {
            Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            int height = src.getHeight();
            int width = src.getWidth();
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    int pixelColor = src.getPixel(x, y);
                    int alpha = Color.alpha(pixelColor);
                    int red = 255 - Color.red(pixelColor);
                    int green = 255 - Color.green(pixelColor);
                    int blue = 255 - Color.blue(pixelColor);
                    output.setPixel(x, y, Color.argb(alpha, red, green, blue));
                }
            return output;
        }
    }

    public static void startSharingIntent(Context context, String text, Uri jpegUri) {
        startSharingIntent(context, null, text, jpegUri);
    }

    /**
     * Needs a context and at least text or an image URI. With an image the type becomes image/jpg
     * and read permission on the URI is granted to the receiving app; otherwise the type stays
     * text/plain. A failed start shows a toast.
     */
    public static void startSharingIntent(Context context, String subject, String text, Uri jpegUri) {
        if (context == null || (text == null && jpegUri == null)) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        if (DataUtils.notEmpty(subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (DataUtils.notEmpty(text))
            intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        if (jpegUri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, jpegUri);
            intent.setType("image/jpg");
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.no_app_for_sharing, Toast.LENGTH_LONG).show();
        }

    }

    public static void startSharingIntent(Context context, String subject, CharSequence text, Bitmap bmp) {
        startSharingIntent(context, subject, text, null, bmp);
    }

    public static void startSharingIntent(Context context, CharSequence text, Bitmap bmp) {
        startSharingIntent(context, null, text, null, bmp);
    }

    /**
     * The bitmap is first written as PNG to the share cache under a millisecond-timestamped name
     * and attached as a file URI. A non-empty prefix_share string is put before the text with a
     * space, and the same text goes into both EXTRA_TEXT and sms_body so messaging apps pick it
     * up.
     */
    public static void startSharingIntent(Context context, String subject, CharSequence text, String to, Bitmap bmp) {
        if (context == null || (text == null && bmp == null)) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        if (DataUtils.notEmpty(subject))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        String prefix = context.getString(R.string.prefix_share);
        String shareText;
        if (!prefix.isEmpty()) {
            shareText = prefix + " " + text;
        } else {
            shareText = (String)text;
        }

        if (DataUtils.notEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra("sms_body", shareText);
        }
        if (DataUtils.notEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }

        if (bmp != null) {
            String fileName = DataUtils.getShareCachePath() + System.currentTimeMillis() + "_share.png";
            A.saveBitmap(bmp, fileName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
            intent.setType("text/plain");
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.no_app_for_sharing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares the app link with body and subject from resources; when share_app_url is empty the
     * intent is sent with no type or extras.
     */
    public static void startSharingApp(Context context) {
        if (context == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        String shareAppBody = context.getString(R.string.share_app_body);
        String shareAppSubject = context.getString(R.string.share_app_subject);
        String shareAppURL = context.getString(R.string.share_app_url);

        if (DataUtils.notEmpty(shareAppURL)) {
            intent.putExtra(Intent.EXTRA_TEXT, shareAppBody + " " + shareAppURL);
            intent.putExtra(Intent.EXTRA_SUBJECT, shareAppSubject);
            intent.setType("text/plain");
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.no_app_for_sharing, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the main looper's thread with the current thread and logs the given label only when
     * L.debug is true.
     */
    public static void warnIfOnMain(String what) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (L.debug) {
                // Only show this warning in debug builds
                L.p("Warning. \"%s\" was run on the main thread.", what);
            }
        }
    }

    /**
     * Scales by the display density and truncates toward zero, e.g. 10 dip at density 1.5 gives 15
     * and 1.3 dip gives 1.
     */
    public static int dipsToPixels(Context context, float dipValue){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
}
