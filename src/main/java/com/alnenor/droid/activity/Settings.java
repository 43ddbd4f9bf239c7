/*
 * Shows the app's preferences, choosing a layout with or without a download-progress entry
 * according to BarzSettings, and manages a login/logout entry. The entry's title reflects the
 * login state, or the entry is removed when configuration hides it. While the screen is in the
 * foreground it listens to DownloadService and passes progress to the download preference.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.form.BestOfRegLogin;
import com.alnenor.droid.rest.BestOfLogout;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.ui.DownloadPreference;
import com.alnenor.droid.util.L;

public class Settings extends PreferenceActivity implements DownloadService.OnDownloadProgress {
    /**
     * Set only when the download layout is loaded; with the other layout it stays null and
     * progress callbacks are ignored.
     */
    private DownloadPreference mDownload;
    
    public static void start(Context context) {
        Intent intent = new Intent(context, Settings.class);
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.p("Has Download Setting: " + BarzSettings.INSTANCE.hasDownloadSetting());
        
        if (BarzSettings.INSTANCE.hasDownloadSetting()) {
            addPreferencesFromResource(R.xml.settings);
            mDownload = (DownloadPreference)findPreference("full_asset_download_completed");
        } else {
            addPreferencesFromResource(R.xml.settings_without_download);
        }
        
        Preference mCheckBoxPref = findPreference("best_of_button");
        mCheckBoxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When a user is logged in, logout starts and the title switches to the logged-out
                // text right away, without waiting for the logout to finish; otherwise the
                // registration/login form opens, and its last argument is true when no users exist
                // yet.
                if (BestOfUtils.hasAnyUsers() && BestOfUtils.isLoggedIn()) {
                    new BestOfLogout(Settings.this).start();
                    setLoginPrefTitle(false);
                } else {
                    BestOfRegLogin.displayForm(Settings.this, false, !BestOfUtils.hasAnyUsers());
                }
                return true; // Inform the Android framework that we handled the click event
            }
        });
        setupBestOfButton();
    }

    private void setLoginPrefTitle(boolean loggedIn) {
        Preference mCheckBoxPref = findPreference("best_of_button");
        if (mCheckBoxPref != null) {
            if (loggedIn) {
                mCheckBoxPref.setTitle(R.string.logout_label);
                mCheckBoxPref.setSummary(getString(R.string.logged_in_with, BestOfUtils.getLastUser()));
            } else {
                mCheckBoxPref.setTitle(R.string.bestof_register_or_login);
                mCheckBoxPref.setSummary(R.string.log_into_your_best_of_account);
            }
        }
    }

    /**
     * Either shows the current login state or removes the entry from the general category when the
     * show_login_in_settings flag is off. Once removed, findPreference returns null, so later
     * calls from onResume skip it.
     */
    private void setupBestOfButton() {
        Preference mCheckBoxPref = findPreference("best_of_button");
        if (mCheckBoxPref != null) {
            if (BarzSettings.INSTANCE.bool(R.bool.show_login_in_settings)) {
                setLoginPrefTitle(BestOfUtils.isLoggedIn());
            } else {
                PreferenceCategory mCategory = (PreferenceCategory)findPreference("general_preference");
                mCategory.removePreference(mCheckBoxPref);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only between onResume and onPause.
        DownloadService.registerDownloadListener(this);
        // Refreshing here updates the title after returning from the login form.
        setupBestOfButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadService.unregisterDownloadListener(this);
    }

    @Override
    public void onDownloadProgress(DownloadService.DownloadType download, String servicePath, int progress) {
        if (mDownload != null) {
            mDownload.setProgress(progress);
        }
    }
}
