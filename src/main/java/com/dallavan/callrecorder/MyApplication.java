/*
 * Application subclass that stores itself in a static field for global Context access, writes
 * default recording preferences on the very first launch, and reads the saved document-tree URI
 * used for the record folder.
 */
package com.dallavan.callrecorder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;

import java.util.Locale;

public class MyApplication extends Application {
    public static final boolean DEBUG = BuildConfig.DEBUG;

    public static final String PRO_PACKAGE = "com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.pro";

    private static MyApplication instance = null;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the first onCreate stores the instance; getContext returns null before it runs.
        if (instance == null)
            instance = this;

        final SharedPreferences preferences = AppUtils.getPreferences(this);

        // These defaults are written once; first_launch is then false, so later launches keep
        // whatever the user changed.
        if (preferences.getBoolean("first_launch", true)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("first_launch", false);
            editor.putBoolean("enable_record", true);
            editor.putBoolean("enable_record_incoming", true);
            editor.putBoolean("enable_record_outgoing", true);
            editor.putBoolean("show_icon_enable", true);
            editor.putBoolean("show_notification", true);
            editor.apply();
        }

        // The language chosen in Settings takes effect here, at the next start.
        String language = preferences.getString("language", null);
        if (language != null) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(locale);
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    public static String getUriTree() {
        AppLog.debug("getUriTree " + instance);
        // Returns null when no tree has been saved, which setupMainContent treats as the cue to
        // write files directly.
        return PreferenceManager.getDefaultSharedPreferences(instance).getString("uri_tree", null);
    }
}
