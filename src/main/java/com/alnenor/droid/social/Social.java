package com.alnenor.droid.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzEvent;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.menus.BarzMenuBuilder;
import com.alnenor.droid.data.menus.BarzMenuUtils;
import com.alnenor.droid.rest.RestInterfaces;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.sm.ShareOnFacebook;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.facebook.login.LoginManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Handles all social interactions for Facebook and Twitter. This is a singleton enum.
 */
public enum Social
//=================
{
    INSTANCE;

    // Facebook constants
    private static final String PREF_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    private static final String PREF_FACEBOOK_EXPIRES = "facebook_expires";
    private static final String[] FACEBOOK_PERMISSIONS = new String[] {"email", "read_stream", "publish_stream"};

    // Twitter constants
    public static final String CALLBACK_URL = "barztwitter://";
    private static final String PREF_TWITTER_TOKEN = "twitter_token";
    private static final String PREF_TWITTER_TOKEN_SECRET = "twitter_token_secret";
    private static final String PREF_TWITTER_LOGGED_IN = "twitter_logged_in";
    /**
     * This flag is static while the Twitter client is per instance; saveTwitterAccessToken(),
     * logoutTwitter() and doTwitterAuth() all write it, and it is what isTwitterLoggedIn()
     * reports.
     */
    private static boolean mTwitterLoggedIn = false;
    private Twitter mTwitter;
    private RequestToken mTwitterRequestToken;
    public Runnable mTwitterRunnable; // To run on return from Twitter web auth

    private static final int ERROR = 10001;
    private static final int SHOW_BUSY = 10002;
    private static final int HIDE_BUSY = 10003;

    /** A handler for dealing with view and messaging handling for social network connectivity. */
    private Handler mHandler = new Handler()
    { 
        @Override
        public void handleMessage(Message msg) 
        { 
           // msg.what picks the dialog action; ERROR and SHOW_BUSY expect a Context in msg.obj and
           // string ids in arg1 and arg2, HIDE_BUSY needs only the Context.
           if (msg.what == ERROR) 
               DialogManager.showSimpleInfoDialog((Context)msg.obj, msg.arg1, msg.arg2);
           else if (msg.what == SHOW_BUSY)
               DialogManager.showSimpleBusyDialog((Context)msg.obj, msg.arg1, msg.arg2);
           else if (msg.what == HIDE_BUSY)
               DialogManager.hideDialogs((Context)msg.obj);
        }
    };

    public String mTwitterConsumerKey = BarzApp.INSTANCE.getString(R.string.twitter_consumer_key);
    public String mTwitterConsumerSecret = BarzApp.INSTANCE.getString(R.string.twitter_consumer_secret);
    public String mFacebookID = BarzApp.INSTANCE.getString(R.string.facebook_app_id);

    /** Used by onShareItemSelected() to communicate the selection of a sharing action/option type in relation
     * to triggering actual sharing.
     */
    public static interface onSharingOptionSelected
    {
	void onShareItemSelected(BarzMenuBuilder.BarzMenuType menuType);
    }

    Social()
    {
        initFacebook(BarzApp.INSTANCE);
        initTwitter(BarzApp.INSTANCE);
    }

    private void initFacebook(Context cx) {
        // Check our login state in FB...
        isFacebookAuthorized(cx);
    }

    /**
     * Sets up the singleton access token store
     * @param cx the calling {@link Context}.
     */
    private void initTwitter(Context cx)
    {
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(mTwitterConsumerKey, mTwitterConsumerSecret);
        // The logged-in flag is read from preferences at startup, so it can be true even if the
        // token keys are empty; only isTwitterAuthorized() checks the keys themselves.
        mTwitterLoggedIn = PreferenceManager.getDefaultSharedPreferences(cx).getBoolean(PREF_TWITTER_LOGGED_IN, false);
        // The stored token is attached only when both token and secret are non-empty, so API calls
        // do not go out with a half-stored credential.
        if (isTwitterAuthorized(cx))
        {
            AccessToken accessToken = new AccessToken(Social.getTwitterToken(cx), Social.getTwitterTokenSecret(cx));
            mTwitter.setOAuthAccessToken(accessToken);
        }
    }

    /**
     * Presents an {@link Intent} to share the passed-in string via a mobile platform intent.
     * @param context the calling {@link Context}.
     * @param subject the subject for the text to be shared (optional).
     * @param text the text to be shared.
     */
    public void startShareIntent(Context context, String subject, String text)
    {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_with_title)));
    }

    public RequestToken getTwitterRequestToken()
    {
        return mTwitterRequestToken;
    }

    /**
     * Gets the active Twitter instance.
     * @return The active twitter instance spanning the app.
     */
    public Twitter getTwitter()
    {
        return mTwitter;
    }

    /**
     * Posts a tweet with the given data and calls the optional {@link #Runnable} callbacks when done.
     * @param context the calling {@link Context}
     * @param formattedLocation test to be sent as a tweet
     * @param onFinish An optional {@link Runnable} to execute when final execution is complete
     * @param onError An optional {@link Runnable} to execute when an error occurs
     */
    public void postTweet(final Context context, final String formattedLocation,
            final Runnable onFinish, final Runnable onError)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try 
                {
                    // With a shared bitmap present the tweet carries it as media, otherwise only
                    // the text is posted.
                    Bitmap image = BarzApp.INSTANCE.getSocialBitmap();
                    if(image != null )
                    {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG ignores the quality argument; the 100 is only there because
                        // compress() requires a value.
                        image.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                        StatusUpdate status = new StatusUpdate(formattedLocation);
                        // The stream is closed before updateStatus reads it;
                        // ByteArrayInputStream.close() has no effect, so the bytes stay readable.
                        status.setMedia("", bs);   
                        try 
                        {
                            bos.close();
                            bs.close();
                        } 
                        catch (Exception ex) 
                        {
                            ex.printStackTrace();
                        }  

                        mTwitter.updateStatus(status);
                    }
                    else
                    {
                        mTwitter.updateStatus(formattedLocation);
                    }
                    
                    // Callbacks are posted to mHandler rather than run here, so they run on the
                    // thread that created the handler instead of this worker thread.
                    if (onFinish != null) Message.obtain(mHandler, onFinish).sendToTarget(); 
                }
                catch (TwitterException e)
                {
                    e.printStackTrace();
                    if (onError != null) Message.obtain(mHandler, onError).sendToTarget();
                }
            }                
        });
        t.start();
    }
    
    /**
     * Posts a tweet with the given data and an image and calls the optional {@link #Runnable} callbacks when done.
     * @param context the calling {@link Context}
     * @param formattedLocation test to be sent as a tweet
     * @param onFinish An optional {@link Runnable} to execute when final execution is complete
     * @param onError An optional {@link Runnable} to execute when an error occurs
     * @param fileName the image file to attach
     */
    public void postTweetWithFile(final Context context, final String formattedLocation,
            final Runnable onFinish, final Runnable onError, final String fileName)
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try 
                {
                    StatusUpdate status = new StatusUpdate(formattedLocation);
                    File imageFile = new File(fileName);
                    status.setMedia(imageFile);
                    mTwitter.updateStatus(status);                    
                    if (onFinish != null) Message.obtain(mHandler, onFinish).sendToTarget();
                }
                catch (TwitterException e)
                {
                    e.printStackTrace();
                    if (onError != null) Message.obtain(mHandler, onError).sendToTarget();
                }
            }                
        });
        t.start();
    }
    
    /**
     * Posts a tweet with the given data and calls the optional {@link #Runnable} callbacks when done.
     * @param cx the calling {@link Context}
     * @param tweetText test to be sent as a tweet
     * @param onFinish An optional {@link Runnable} to execute when final execution is complete
     * @param onError An optional {@link Runnable} to execute when an error occurs
     */
    public void postNewTweet(final Context cx, final String tweetText, final Runnable onFinish,
	    final Runnable onError)
    {
	postNewTweet(cx, tweetText, onFinish, onError, null);
    }
    
    /**
     * Posts a tweet with the given data, image, and calls the optional {@link #Runnable} callbacks when done.
     * @param cx the calling {@link Context}
     * @param tweetText test to be sent as a tweet
     * @param onFinish An optional {@link Runnable} to execute when final execution is complete
     * @param onError An optional {@link Runnable} to execute when an error occurs
     */
    public void postNewTweet(final Context cx, final String tweetText, final Runnable onFinish,
	    final Runnable onError, final String fileName)
    {
	// Whether to sign in is decided by the in-memory flag, not the stored keys; when it is false,
	// doTwitterAuth() may still find stored keys and post at once.
	if (isTwitterLoggedIn(cx))
	{
	    if (DataUtils.notEmpty(fileName)) postTweetWithFile(cx, tweetText, onFinish, onError, fileName);
	    else postTweet(cx, tweetText, onFinish, onError);
	}
	else
	{
	    doTwitterAuth(cx, new Runnable()
	    {
		public void run()
		{
		    if (DataUtils.notEmpty(fileName)) postTweetWithFile(cx, tweetText, onFinish, onError, fileName);
		    else Social.this.postNewTweet(cx, tweetText, onFinish, onError);
		}
	    });
	}
    }

    /**
     * Gets the access token from Twitter for the given verifier, saves it and sets it up in Twitter.
     * @param cx the calling {@link Context}.
     * @param verifier the verification token string.  
     * @throws {@link #TwitterException}
     */
    public void getAndSaveAccessToken(Context cx, String verifier) throws TwitterException
    {
	// A null verifier does nothing; no token is fetched or saved.
	if (verifier != null)
        {
            L.p("Getting access token");
            // This relies on mTwitter still holding the request token from doTwitterAuth(), so it
            // has to run on the same instance before any logout or new auth attempt.
            AccessToken accessToken = mTwitter.getOAuthAccessToken(verifier);
            mTwitter.setOAuthAccessToken(accessToken);
            saveTwitterAccessToken(cx, accessToken);           
        }
    }

    /**
     * Removes all access items in memory and on disk.
     * @param cx the calling {@link Context}.
     */
    public void removeTwitterAccessToken(Context cx)
    {
        saveTwitterAccessToken(cx, null);
    }

    /**
     * Returns an {@link AccessToken} for the given parameters.
     * @param token the access token.
     * @param verifier the verifier to use with this access token.
     * @return an {@link AccessToken}
     * @throws TwitterException
     */
    public AccessToken getAccessToken(String token, String verifier) throws TwitterException
    {
        return mTwitter.getOAuthAccessToken(token, verifier);
    }

    /**
     * Call this do to Twitter auth with no callback listener, which opens a browser 
     * to auth the app with Twitter.
     * @param cx the calling {@link Context}.
     * @see {@link #doTwitterAuth(Context, Runnable)}
     */
    public void doTwitterAuth(Context cx)
    {
        doTwitterAuth(cx, null);
    }

    /**
     * Calls doTwitterAuth with the listener provided to capture when authentication is complete
     * so the intended twitter action can go forward.
     * @param cx the calling {@link Context}.
     * @param runOnSuccess the runnable to execute
     */
    public void doTwitterAuth(final Context cx, final Runnable runOnSuccess)
    {
        if (isTwitterAuthorized(cx))
        {
            // Already holding a stored token, the pending callback is cleared and runOnSuccess
            // runs right away on the caller's thread.
            mTwitterRunnable = null;
            mTwitterLoggedIn = true;
            if (runOnSuccess != null) runOnSuccess.run();
        }
        else
        {
            mTwitterLoggedIn = false;
            DialogManager.showSimpleBusyDialog(cx, R.string.busy_title, R.string.twitter_getting_token);
            // The callback is kept in mTwitterRunnable so that whoever handles the browser return
            // can run it after the access token is saved; a newer auth attempt replaces it.
            mTwitterRunnable = runOnSuccess;
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {       
                    // Gets a new, unique callback URL for each time the user hits the auth button/link.
                    try
                    {
                        // The millisecond timestamp makes each callback URL distinct, for example
                        // CALLBACK_URL + host + "/1700000000000", so a later auth attempt does not
                        // reuse an earlier callback.
                        String callbackUrl = Uri.parse(CALLBACK_URL + cx.getString(R.string.twitter_host) + 
                        	"/" + System.currentTimeMillis()).toString();
                        // A fresh Twitter instance is built so no access token from a previous
                        // session is attached while a new request token is fetched; getTwitter()
                        // and getTwitterRequestToken() see the new objects afterwards.
                        mTwitter = new TwitterFactory().getInstance();
                        mTwitter.setOAuthConsumer(mTwitterConsumerKey, mTwitterConsumerSecret);
                        mTwitterRequestToken = getTwitter().getOAuthRequestToken(callbackUrl);
                        String url = mTwitterRequestToken.getAuthorizationURL();                        
                        try {
                            Intent intent = new Intent(cx, Browser.class);
                            intent.putExtra("url_to_load", url);
                            // NO_HISTORY keeps the auth browser off the back stack once the user
                            // leaves it, and SINGLE_TOP stops a second copy from opening if it is
                            // already on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_FROM_BACKGROUND);
                            DialogManager.hideDialogs(cx);
                            cx.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    catch (TwitterException e)
                    {
                        e.printStackTrace();
                        DialogManager.hideDialogs(cx);
                        // The error dialog is sent through mHandler because this code runs on a
                        // worker thread; the Context travels as msg.obj and the title and text ids
                        // as arg1 and arg2.
                        Message.obtain(mHandler, ERROR, R.string.error, R.string.twitter_auth_failed, cx).sendToTarget();
                    }
                }                
            });
            t.start();        
        }
    }
    
    /**
     * Gets the user corresponding to the passed-in twitter name or
     * null if no such user exists.
     * @param twitterName
     * @return the corresponding user or null if no such user exists
     */
    public User getTwitterUser(String twitterName)
    {        
	try
	{
	    L.p("Getting Twitter User: " + twitterName);
	    if (DataUtils.notEmpty(twitterName))
		return mTwitter.showUser(twitterName.replace("@", ""));
	}
	catch (TwitterException e)
	{
	    e.printStackTrace();
	}
	// Returns null for an empty name and also when the lookup throws.
	return null;
    }

    /**
     * Gets the twitter OAuth token from storage.
     * @param cx the calling {@link Context}.
     * @return the token string.
     */
    public static String getTwitterToken(Context cx)
    {
        return PreferenceManager.getDefaultSharedPreferences(cx).getString(PREF_TWITTER_TOKEN, "");
    }

    /**
     * Gets the twitter OAuth token secret from storage.
     * @param cx the calling {@link Context}.
     * @return the token secret string.
     */
    public static String getTwitterTokenSecret(Context cx)
    {
        return PreferenceManager.getDefaultSharedPreferences(cx).getString(PREF_TWITTER_TOKEN_SECRET, "");
    }

    /**
     * Saves the passed-in accesstoken onto disk and updates the logged-in state; null clears them.
     * @param cx the calling {@link Context}.
     * @param twitterAcccess the {@link AccessToken}.
     */
    public static void saveTwitterAccessToken(Context cx, AccessToken twitterAcccess)
    {	
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cx);
        // Null logs out: the token keys are removed and the flag is set false in both memory and
        // preferences.
        if (twitterAcccess == null)
        {
            mTwitterLoggedIn = false;
            sp.edit()
            .remove(PREF_TWITTER_TOKEN)
            .remove(PREF_TWITTER_TOKEN_SECRET)
            .putBoolean(PREF_TWITTER_LOGGED_IN, false)
            .commit();
        }
        else
        {
            mTwitterLoggedIn = true;
            // commit() writes synchronously, so the token is stored before this method returns.
            sp.edit()
            .putString(PREF_TWITTER_TOKEN, twitterAcccess.getToken())
            .putString(PREF_TWITTER_TOKEN_SECRET, twitterAcccess.getTokenSecret())
            .putBoolean(PREF_TWITTER_LOGGED_IN, mTwitterLoggedIn)
            .commit();
        }
    }

    /**
     * Follows the given name on twitter
     * @param cx the calling {@link Context}
     * @param followName the twitter name to follow
     * @throws TwitterException 
     */
    public void followTwitterName(final Context cx, final String followName) throws TwitterException
    {
	Runnable r = new Runnable()
	{
	    public void run()
	    {
		try
		{
		    L.p("Trying to follow: " + followName);
		    if (DataUtils.notEmpty(followName))
			mTwitter.createFriendship(followName.replace("@", ""), true);
		}
		catch (TwitterException e)
		{
		    e.printStackTrace();
		}
	    }
	};

	// Logged in, the follow runs on the calling thread; otherwise it runs after auth, on whatever
	// thread invokes the stored callback.
	if (isTwitterLoggedIn(cx)) r.run();
	else doTwitterAuth(cx, r);
    }
    
    /**
     * Opens the screen for following the given Twitter name.
     * @param cx the calling {@link Context}.
     */
    public void followTwitterIntent(final Context cx, final String followName)
    {
	Runnable r = new Runnable()
	{
	    public void run()
	    {
		Intent followIntent = new Intent(cx, FollowUser.class);
		followIntent.putExtra("twitter_follow_name", followName);
		cx.startActivity(followIntent);
	    }
	};

	if (isTwitterLoggedIn(cx)) r.run();
	else doTwitterAuth(cx, r);
    }
    
    /**
     * A convenience wrapper method for static call integrity.
     * @param cx unused
     * @return whether we are logged in to Twitter
     */
    public static boolean isTwitterLoggedIn(Context cx)
    {
	return hasTwitterLoggedIn();
    }

    /**
     * Determine whether the current session with twitter is still valid and we are logged in.
     */
    public static boolean hasTwitterLoggedIn()
    {
        return mTwitterLoggedIn;
    }
    
    /**
     * Determines whether the user has authorized us in the past (and we are in good standing).
     * @param cx the calling {@link Context}
     * @return true if the user has authorized us.
     */
    public static boolean isTwitterAuthorized(Context cx)
    {
        // Both token and secret must be non-empty; the logged-in flag is not checked here.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cx);
        String token = sp.getString(PREF_TWITTER_TOKEN, "");
        String tokenSecret = sp.getString(PREF_TWITTER_TOKEN_SECRET, "");
        return (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret));        
    }
    
    /**
     * Multi-use handlers for Social Sharing with an external apps.
     */
    public void handleFacebookSharing(RestInterfaces.SQLCursorHandler handler, Interfaces.BarzPlace place,
	    DB.StateType state)
    {
	Context c = handler.getContext();
	Flurry
	.INSTANCE
	.newEvent(Flurry.FlurryEvent.barz_facebook_share)
	.setParam("object", PageInfo.linkFromPlace(place)).fire();
	ShareOnFacebook.sharePlaceOnFacebook(c, place);
    }

    /**
     * Multi-use handlers for Social Sharing with an external apps.
     */
    public void handleTwitterSharing(RestInterfaces.SQLCursorHandler handler, final Interfaces.BarzPlace place,
	    DB.StateType state)
    {
	final Context c = handler.getContext();
	Flurry
	.INSTANCE
	.newEvent(Flurry.FlurryEvent.barz_twitter_share)
	.setParam("object", PageInfo.linkFromPlace(place)).fire();

	Runnable r = new Runnable()
	{
	    public void run()
	    {
		Intent tweetIntent = new Intent(c, PostTweet.class);
		tweetIntent.putExtra("com.alnenor.tourguide.social.PostTweet.LOCATION_NAME", place.getName());
		c.startActivity(tweetIntent);
	    }
	};

	if (isTwitterLoggedIn(c)) r.run();
	else doTwitterAuth(c, r);
    }
    
    /**
     * Multi-use handlers for Social Sharing with an external apps.
     */
    public void handleTwitterPostcardSharing(final Context cx, final String fileName)
    {
	int resId = R.string.prefix_share_postcard_to_twitter;
	handleTwitterPostcardSharing(cx, fileName, cx.getString(resId));
    }
    
    /**
     * Multi-use handlers for Social Sharing with an external apps.
     */
    public void handleTwitterPostcardSharing(final Context cx, final String fileName, final String shareText)
    {
	Runnable r = new Runnable()
	{
	    public void run()
	    {
		Intent tweetIntent = new Intent(cx, PostTweet.class);
		// These extra keys must match the ones PostTweet reads; they differ from the LOCATION_NAME
		// key used in handleTwitterSharing().
		tweetIntent.putExtra("EXTRA_FILE_NAME@com.alnenor.droid.data", fileName);
		tweetIntent.putExtra("EXTRA_TWITTER_TEXT@com.alnenor.droid.data", shareText);
		cx.startActivity(tweetIntent);
	    }
	};

	if (isTwitterLoggedIn(cx)) r.run();
	else doTwitterAuth(cx, r);
    }

    /**
     * Multi-use handlers for Social Sharing with an external apps.
     */
    public void handleEmailSharing(RestInterfaces.SQLCursorHandler handler, Interfaces.BarzPlace place,
	    DB.StateType state)
    {
	Context c = handler.getContext();
	Flurry
	.INSTANCE
	.newEvent(Flurry.FlurryEvent.barz_email_share)
	.setParam("object", PageInfo.linkFromPlace(place)).fire();
	String message = formatEmailSocialPlace(c, place);
	
	String splashFileName = AdapterUtils.buildSplashFileName(
		place.getSplashPhotoUrl(),
		place.getId(),
		place.getType());

	String fileName = DataUtils.getWorldReadableTempFolder() + "/" + splashFileName;
	
	L.p("Splash file: " + splashFileName + ", empty: " + DataUtils.isEmpty(splashFileName));
	
	if (DataUtils.notEmpty(splashFileName))
	{
	    File f = new File(fileName);
	    // A DUMP place copies from the dump storage's "gallery-" file; any other state copies from
	    // the download folder grouped by type and id. An existing copy is reused.
	    if (state == DB.StateType.DUMP)    
	    {
		if (!f.exists())
		{
		    String src = DataUtils.getStoragePath(DB.StateType.DUMP) + "gallery-" +
			    DataUtils.getFileNameFromUrl(place.getSplashPhotoUrl());
		    L.p("Live email attachment source: " + src);
		    J.copyFile(src, fileName);
		}
	    }
	    else
	    {
		// Offline - copied from the download storage
		if (!f.exists())
		{
		    String src = DataUtils.getStoragePath(DB.StateType.DOWNLOAD) +
			    DataUtils.directoryFromDataType(place.getType()) + "/" +
			    place.getId() + "/" +
			    DataUtils.getFileNameFromUrl(place.getSplashPhotoUrl());
		    L.p("Offline email attachment source: " + src);
		    J.copyFile(src, fileName);
		}
	    }   
	}
	else
	{
	    // With no splash file name the email goes out as text only.
	    fileName = null;
	}
	
	L.p("Email file: " + fileName);
	sendViaEmailWithAttachment(c, place.getName(), message, fileName);
    }

    /**
     * Multi-use handlers for Social Sharing with an external apps.
     */
    public void handleBookmarkSharing(RestInterfaces.SQLCursorHandler handler, Interfaces.BarzPlace place,
	    DB.StateType state, boolean isBookmarked)
    {
	// Toggle the bookmark
	DialogManager.showSimpleBusyDialog(
		handler.getContext(), 
		R.string.busy_title, 
		isBookmarked ? R.string.busy_removing_bookmark_ : R.string.busy_adding_bookmark_);

	// The busy dialog stays up here; handler is passed to the DB call, which is left to signal
	// when it is done.
	if (isBookmarked)
	    BarzApp.INSTANCE.getDB().deleteBookmark(handler, place.getId(), place.getType());
	else
	    BarzApp.INSTANCE.getDB().addBookmark(handler, place);

	if (L.debug) L.p("Handled bookmark. Bookmarked? " + isBookmarked);
    }
    
    /**
     * Shows a dialog for selecting which sharing options are available.
     * @param handler The calling {@link SQLCursorHandler}
     * @param place The place being shared.
     * @param state The place's state
     * @param isBookmarked Whether the place has been bookmarked
     * @param onSI called with the selected option type
     */
    public void showShareOptions(final RestInterfaces.SQLCursorHandler handler, final Interfaces.BarzPlace place,
	    DB.StateType state, boolean isBookmarked, final onSharingOptionSelected onSI)
    {
	// Any failure while building or showing the menu is printed and skipped, so no dialog appears.
	try
	{
	    boolean isPassportItem = place.canDoPassport();
	    boolean isCalendarable = place.getType().isCalendarable();
	    final String[] arr = BarzMenuUtils.INSTANCE.buildDetailsShareMenu(handler.getContext(),
		    isBookmarked, isPassportItem, isCalendarable);
	    AlertDialog.Builder builder = new AlertDialog.Builder(handler.getContext());
	    builder.setTitle(R.string.pick_sharing_option);
	    builder.setItems(arr, new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int item)
		{
		    // The menu type is recovered from the clicked label, so the labels built by
		    // buildDetailsShareMenu() must map back through barzMenuTypeFromString().
		    BarzMenuBuilder.BarzMenuType menuType = BarzMenuBuilder.barzMenuTypeFromString(arr[item]);		    
		    if (onSI != null) onSI.onShareItemSelected(menuType);
		}
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	catch (Throwable t)
	{
	    t.printStackTrace();
	}
    }
    
    /**
     * Formats a {@link BarzPlace} for use in an email or other text based operation.
     * @param c the calling {@link Context}
     * @param place the {@link BarzPlace} to process
     * @return the formatted string
     */
    private static String formatEmailSocialPlace(Context c, Interfaces.BarzPlace place)
    {
        StringBuilder sb = new StringBuilder("\n\n "); 
        sb.append(place.getName());  

        L.p("Parsing palce: " + place.getType());
        // Only DEAL and EVENT places are cast to TimedBarzPlace; another type that implemented it
        // would still get no date line.
        if (RestStatic.BarzDataType.DEAL == place.getType() || RestStatic.BarzDataType.EVENT == place.getType())
        {		
            Interfaces.TimedBarzPlace tbp = (Interfaces.TimedBarzPlace)place;        
            String formatted = DataUtils.parseSpecialDealDate(c,
        	    	tbp.getStartDateTime(), tbp.getEndDateTime());
            sb.append("\n\n");
            sb.append(formatted);
            sb.append("\n");
            if (RestStatic.BarzDataType.EVENT == place.getType())
            {
        	String cost = BarzEvent.fromPlace(place).cost;
        	if (DataUtils.notEmpty(cost))
        	{
        	    sb.append('\n');
        	    sb.append(cost);
        	    sb.append('\n');        	    
        	}
            }
        }

        if (DataUtils.notEmpty(place.getAddress())) {
            sb.append('\n');
            sb.append(place.getAddress());
        }

        if (DataUtils.notEmpty(place.getPhoneNumber())) {
            sb.append('\n');
            sb.append(place.getPhoneNumber());
        }

        if (DataUtils.notEmpty(place.getEmail())) {
            sb.append('\n');
            sb.append(place.getEmail());
        }     
        
        if (DataUtils.notEmpty(place.getDetailsUrl())) {
            sb.append('\n');
            sb.append(place.getDetailsUrl());
        }        

        if (DataUtils.notEmpty(place.getFacebookUrl()))
        {
            sb.append('\n');
            sb.append(place.getFacebookUrl());
        }

        if (DataUtils.notEmpty(place.getTwitterName())) {
            sb.append("\nTwitter: ");
            sb.append(place.getTwitterName());
        }
        
        sb.append("\n\n");
        // The description is turned from HTML to plain text before A.newLine() is applied.
        sb.append(A.newLine(DataUtils.fromHtml(place.getDescription()).toString()));
        sb.append('\n');
        return sb.toString();
    }


    /**
     * Logout of the current Twitter session and Clear auth shared prefs
     */
    public void logoutTwitter(Context cx)
    {
	// Logging out swaps in a fresh client with no access token, so later calls cannot use the old
	// session.
	mTwitter = new TwitterFactory().getInstance();
	mTwitter.setOAuthConsumer(mTwitterConsumerKey, mTwitterConsumerSecret);
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cx);
	// Here the token keys are set to "" instead of removed; isTwitterAuthorized() treats both the
	// same.
	sp.edit()
	.putBoolean(PREF_TWITTER_LOGGED_IN, false)
	.putString(PREF_TWITTER_TOKEN, "")
	.putString(PREF_TWITTER_TOKEN_SECRET, "")
	.commit();
	mTwitterLoggedIn = false;
	mTwitterRequestToken = null;
    }

    /** Always returns null; the Facebook token is not exposed here.
     * @param context unused
     */
    public String getFaceBookAccessToken(Context context) {
        return null;
    }

    /** A wrapper that hides the implementation details of Authorizing the facebook connection with
     * an internal or external implementation.
     * @param context The calling {@link Context}
     */
    public void startFacebookAuthorization(Context context) {
        context.startActivity(new Intent(context, FacebookAuthorizer.class));
    }

    /**
     * A wrapper around the call to actually do facebook Authorization
     * @param activity
     */
    public void authorizeFacebook(Activity activity) {
        Collection<String> list = new ArrayList<String>(Arrays.asList(FACEBOOK_PERMISSIONS));
        LoginManager.getInstance().logInWithReadPermissions(activity, list);
    }

    /**
     * A wrapper around the call to share on Facebook
     * @param context
     */
    public void shareOnFacebook(Context context, Bundle params, Runnable onSuccess, Runnable onError) {
        // Authorization starts only when a current Facebook token already exists; params and the
        // callbacks are not used.
        if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
            startFacebookAuthorization(context);
        }
    }

    /**
     * A wrapper around the call to like on Facebook
     * @param context
     * @param url the page to open
     */
    public void likeOnFacebook (Context context, String url) {
        A.viewURL(context, url, null);
    }

    /**
     * Saves the provided Facebook authorization token.
     * @param context
     */
    public void saveFacebokAccessToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            sp.edit().putString(PREF_FACEBOOK_ACCESS_TOKEN, accessToken.getToken()).commit();
        }
    }

    /**
     * Gets the facebook oauth access token from storage.
     * @param cx the calling {@link Context}.
     * @return the facebook token.
     */
    public static String getFacebookToken(Context cx)
    {
        return PreferenceManager.getDefaultSharedPreferences(cx).getString(PREF_FACEBOOK_ACCESS_TOKEN, "");
    }

    /**
     * Gets the Facebookk oauth access expiry from storage.
     * @param cx the calling {@link Context}.
     * @return the facebook oauth token expiration date.
     */
    public static long getFacebookExpires(Context cx)
    {
        return PreferenceManager.getDefaultSharedPreferences(cx).getLong(PREF_FACEBOOK_EXPIRES, 0);
    }

    /**
     * Determines whether the user has authorized us in the past (and we are in good standing).
     * @param cx the calling {@link Context}
     * @return true if the user has authorized us.
     */
    public static boolean isFacebookAuthorized(Context cx)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cx);
        String authToken = sp.getString(PREF_FACEBOOK_ACCESS_TOKEN, "");
        long expires = sp.getLong(PREF_FACEBOOK_EXPIRES, 0);
        // Both a token and a non-zero expiry are needed; getFacebookExpires() returns 0 when no
        // expiry is stored.
        return (!TextUtils.isEmpty(authToken) && expires != 0);
    }

    public boolean isFacebookLoggedIn() {
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
        return (accessToken != null);
    }

    /**
     * Prepares the Bundle of data for a Facebook Post.
     * @param context the calling {@link Context}
     * @param place the place to share
     * @param includePicture whether to use the place's splash photo
     * @return the bundle
     */
    private Bundle prepareFacebookBundle(Context context, Interfaces.BarzPlace place, boolean includePicture) {
        Bundle bundle = new Bundle();
        String shareText;
        if (place.getType() == RestStatic.BarzDataType.LOCATION)
            shareText = String.format(context.getString(R.string.facebook_sharing_text), place.getName());
        else
            shareText = place.getName();

        L.p("Facebook Bundle: Include Picture? " + includePicture + ": " + place.getSplashPhotoUrl());
        // A picture URL is added only when included and non-empty; if the decoded URL turns out
        // empty, the picture key is left out.
        if (includePicture && !DataUtils.isEmpty(place.getSplashPhotoUrl())) {
            String url = URLDecoder.decode(place.getSplashPhotoUrl());
            if (DataUtils.notEmpty(url)) {
                bundle.putString("picture", url);
            }
        } else {
            bundle.putString("picture", "https://assets.example/placeholder/td.png");
        }
        // Add the optional caption
        String defaultFacebookText = context.getString(R.string.prefix_share_facebook);
        String s = "";
        if (DataUtils.notEmpty(defaultFacebookText)) {
            s = defaultFacebookText;
        }

        if (!DataUtils.isEmpty(place.getDetailsUrl())) {
            bundle.putString("link", place.getDetailsUrl());
        } else {
            // With no details link a single-space caption is set, so the post still carries a
            // caption value.
            bundle.putString("caption", " ");
        }

        if (!DataUtils.isEmpty(place.getName())) {
            bundle.putString("name", place.getName());
        }

        // Otherwise put in the actual caption
        if (!DataUtils.isEmpty(place.getDescription())) {
            // Tags are removed with a non-greedy match, so "<b>Hi</b>" becomes "Hi"; the prefix
            // text comes before a blank line.
            bundle.putString("description", s + "\n\n" + place.getDescription().replaceAll("<(.*?)>", ""));
        } else {
            bundle.putString("description", s);
        }
        return bundle;
    }

    /**
     * Sends an email via the provided Android intent from the calling {@link Context}.
     * @param context the calling Context.
     * @param subject the email subject.
     * @param body the email body.
     */
    private void sendViaEmailWithAttachment(Context context, String subject,
                                            String body, String fileName) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // The MIME type depends on the attachment: image/jpeg when the file exists, text/html
        // otherwise.
        if (DataUtils.notEmpty(fileName))
        {
            File f = new File(fileName);
            if (f.exists())
            {
                emailIntent.setType("image/jpeg");
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
                L.p("Sharing via email with attachment: " + Uri.parse("file://" + fileName));
            }
            else
            {
        	emailIntent.setType("text/html");        	
            }
        }
        else
        {
            emailIntent.setType("text/html");
        }
        L.p("Email Intent: " + emailIntent);
        context.startActivity(emailIntent);
    }

    /** Does nothing; Facebook login is started elsewhere. */
    public void loginFacebook(final Context context, final Runnable onSuccess) {

    }

    public void logoutFacebook(final Context context, final Runnable onSuccess) {
        LoginManager.getInstance().logOut();
        // onSuccess must not be null; it runs on the caller's thread right after logOut().
        onSuccess.run();
    }

    /**
     * Starts the Facebook login with the sharing permissions; the bitmap is not used.
     */
    public void facebookPostCardDialog(Activity activity, Bitmap bmp, Runnable onComplete, Runnable onError)
    {
        Collection<String> list = new ArrayList<String>(Arrays.asList(FACEBOOK_PERMISSIONS));
        LoginManager.getInstance().logInWithReadPermissions(activity, list);
    }

    /**
     * Does nothing.
     */
    public void facebookPassportCardDialog(Activity activity, Bitmap bmp, String text,
            Runnable onComplete, Runnable onError) {
    }
}
