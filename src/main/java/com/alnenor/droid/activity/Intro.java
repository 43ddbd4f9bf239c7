/*
 * Shows a splash image for a set time, then hands control either to a nodes-list launcher or to a
 * screen-startup flow. Callers start it through one of the two show overloads, each storing a
 * different serializable extra, and onCreate picks the branch by whether the launcher extra is
 * present. Both branches turn the splash name into a drawable resource name and finish at once if
 * no such drawable exists. Otherwise they post a delayed message whose handler continues the flow
 * and finishes the activity.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public class Intro extends Activity {

	/**
	 * Starts the screen-startup branch; these extra keys must match the ones read in
	 * loadForScreenStartup.
	 */
	public static void show(Context ctx, PageInfo.ScreenStartup startup, DB.StateType state) {
		Intent i = new Intent(ctx, Intro.class);
		i.putExtra("EXTRA_SCREEN_STARTUP@com.alnenor.droid.data", startup);
		i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
		ctx.startActivity(i);
	}

	/**
	 * Starts the launcher branch; the presence of this extra alone makes loadAnimation choose
	 * loadForNodeListLauncher.
	 */
	public static void show(Context ctx, NodesList.Launcher launcher) {
		Intent i = new Intent(ctx, Intro.class);
		i.putExtra("EXTRA_LAUNCHER@com.alnenor.droid.data", launcher);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		loadAnimation();
	}

	private void loadForNodeListLauncher() {
		// try to get Nodes List Launcher from intent
		// (see #show(Context, Launcher)
		final NodesList.Launcher launcher = (NodesList.Launcher) getIntent().getSerializableExtra("EXTRA_LAUNCHER@com.alnenor.droid.data");

		// check for proper intent
		if(launcher == null) {
			if(L.debug) L.p("Couldn't Nodes list Launcher Splash.");
			finish();
			return;
		}
		
		// splash must not be empty
		if(DataUtils.isEmpty(launcher.splash)) {
			if(L.debug) L.p("NodesList.Launcher: No Splash....");
			finish();
			return;
		}

		// Plain and URL-encoded spaces become underscores and the result is lowercased, so a
		// splash "Main Menu" or "Main%20Menu" maps to drawable/intro_main_menu.
		String pageProcessed = launcher.splash.replaceAll(" ", "_");
		pageProcessed = pageProcessed.replaceAll("%20", "_");
		final String finalResName = "drawable/intro_" + pageProcessed.toLowerCase();

		//read the file name and get the id
		final int imageResource = getResources().getIdentifier(finalResName, null, getPackageName());

		// getIdentifier returns 0 when no resource has that name; the activity then finishes
		// without launching anything.
		if(imageResource == 0) {
			finish();
		} else {
			ImageView intro = (ImageView) A.fromId(this, R.id.intro);
			intro.setBackgroundResource(imageResource);
			int introDuration = getResources().getInteger(R.integer.intro_display_duration);
			// The handler runs on the main thread once intro_display_duration milliseconds have
			// passed, clears the launcher's splash, launches it from this activity and closes the
			// intro.
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					launcher.clearSplash();
					launcher.launch(Intro.this);
					finish();
				}
			};
			// handleMessage never reads the code 101; only the delay matters.
			h.sendEmptyMessageDelayed(101, introDuration);
		}
	}

	private void loadForScreenStartup() {
		final PageInfo.ScreenStartup ss = (PageInfo.ScreenStartup) getIntent().getSerializableExtra("EXTRA_SCREEN_STARTUP@com.alnenor.droid.data");
		final DB.StateType state = (DB.StateType) getIntent().getSerializableExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE");
		// With no startup info, or later with no splash, the image is skipped but
		// PageInfo.startScreen is still called, unlike the launcher branch, which only finishes.
		if(ss == null) {
			L.p("Couldn't get Screen Startup Info");
			PageInfo.startScreen(this, state, ss);
			finish();
			return;
		}
		
		if(ss.splash == null) {
			L.p("No Splash....");
			PageInfo.startScreen(this, state, ss);
			finish();
			return;
		}

		String pageProcessed = ss.splash.replaceAll(" ", "_");
		pageProcessed = pageProcessed.replaceAll("%20", "_");
		final String finalResName = "drawable/intro_" + pageProcessed.toLowerCase();
		L.p("resource name: " + finalResName);

		//read the file name and get the id
		final int imageResource = getResources().getIdentifier(finalResName, null, getPackageName());

		// A splash that names no drawable finishes here without starting any screen.
		if(imageResource == 0) {
			finish();
		} else {
			ImageView intro = (ImageView) A.fromId(this, R.id.intro);
			intro.setBackgroundResource(imageResource);
			int introDuration = getResources().getInteger(R.integer.intro_display_duration);
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					PageInfo.startScreen(Intro.this, state, ss);
					finish();
				}
			};
			h.sendEmptyMessageDelayed(101, introDuration);
		}
	}

	/**
	 * Any intent without the launcher extra, including one with no extras at all, goes to the
	 * screen-startup branch.
	 */
	private void loadAnimation() {
		if(getIntent().hasExtra("EXTRA_LAUNCHER@com.alnenor.droid.data"))
			loadForNodeListLauncher();
		else
			loadForScreenStartup();
	}
}
