/*
 * Drives the Settings screen under Robolectric. Each test launches the main activity, opens
 * Settings, clicks rows and dialog items, then checks switch states, summary texts, stored
 * preferences, and the activities or services the clicks start. open must run first, because view,
 * click and text all read from the fragment it stores. The default locale is captured per test
 * instance and restored after each test, since the language test changes it through app.onCreate.
 */
package com.dallavan.callrecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.fragment.SettingsFragment;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Job 13: every row of Settings, opened from the drawer. */
public class SettingsTest extends AppTest {
    /**
     * JUnit builds a new instance for each test, so this captures the locale before that test can
     * switch it to fa.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity activity;
    private SettingsFragment settings;
    private SharedPreferences prefs;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private void open() {
        activity = launch();
        prefs = AppUtils.getPreferences(app);
        settings = openSettings(activity);
    }

    /**
     * The generic return lets callers assign the result to SwitchCompat or Toolbar without a cast.
     * A view of another type fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return settings.getView().findViewById(id);
    }

    /**
     * Idling the main looper runs whatever the click posted. This means the asserts that follow
     * see shown dialogs and written preferences.
     */
    private void click(int id) {
        view(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Runs the service with the intent Settings sent, which holds the action, and returns it. */
    private CallRecorderService runSentIntent(String action) {
        // Each call consumes one recorded service start, in the order Settings sent them.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        // create followed by startCommand(0, 1) runs onStartCommand with the sent intent, the way
        // the system would deliver it. get returns the service so its shadow can be checked for
        // foreground state.
        return Robolectric.buildService(CallRecorderService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void recordingAndNotificationSwitches() {
        open();
        // Drops the service starts made during launch, so runSentIntent reads only the intents
        // sent by these switches.
        shadowOf(app).clearStartedServices();
        SwitchCompat record = view(R.id.switch_enable_record);
        SwitchCompat incoming = view(R.id.switch_incoming_call);
        SwitchCompat outgoing = view(R.id.switch_outgoing_call);
        assertTrue(record.isChecked() && incoming.isChecked() && outgoing.isChecked());

        // Turning recording off asks for confirmation, and only the positive button applies it.
        // That press bypasses click, so the looper is idled by hand.
        click(R.id.enable_record);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Switching the master off also clears the incoming and outgoing switches.
        assertFalse(record.isChecked() || incoming.isChecked() || outgoing.isChecked());
        assertFalse(prefs.getBoolean("enable_record", true));
        assertTrue(shadowOf(runSentIntent("action_stop_foreground")).isForegroundStopped());

        // Turning recording back on needs no confirmation and sets all three switches again.
        click(R.id.enable_record);
        assertTrue(record.isChecked() && incoming.isChecked() && outgoing.isChecked());
        assertTrue(prefs.getBoolean("enable_record", false));
        prefs.edit().putBoolean("enable_record", false).commit(); // so that only the intent shows it
        assertNotNull(shadowOf(runSentIntent("action_start_foreground")).getLastForegroundNotification());
        // Restored so the direction clicks below start from recording on.
        prefs.edit().putBoolean("enable_record", true).commit();

        // Turning off one direction leaves recording on while the other is still on. Turning off
        // outgoing as well turns the master switch and its preference off, and turning incoming
        // back on turns recording on again.
        click(R.id.incoming_calls);
        assertFalse(incoming.isChecked());
        assertTrue(record.isChecked());
        click(R.id.outgoing_calls);
        assertFalse(record.isChecked());
        assertFalse(prefs.getBoolean("enable_record", true));
        click(R.id.incoming_calls);
        assertTrue(record.isChecked() && incoming.isChecked());
        assertTrue(prefs.getBoolean("enable_record_incoming", false));

        // The notification switch is independent of the recording switches and is stored under
        // show_notification.
        SwitchCompat notification = view(R.id.switch_show_notification);
        assertTrue(notification.isChecked());
        click(R.id.show_notification);
        assertFalse(notification.isChecked());
        assertFalse(prefs.getBoolean("show_notification", true));
    }

    @Test
    public void choiceDialogsStoreTheChoiceAndShowIt() throws Exception {
        open();
        // Each choice row opens a list dialog. The picked item's index is stored as an int
        // preference and its label is shown in the row's summary, e.g. item 1 stores 1 and shows
        // Contacts only.
        click(R.id.record_from);
        clickDialogItem(1);
        assertEquals(1, prefs.getInt("record_from", 0));
        assertTrue(text(R.id.record_from_summary).endsWith("Contacts only"));

        click(R.id.auto_delete_record);
        clickDialogItem(3);
        assertEquals(3, prefs.getInt("auto_delete_record", 0));
        assertEquals("7 days", text(R.id.summary_auto_delete));

        // Picking format item 1 shows M4A and a 128 kbps bitrate summary before any bitrate is
        // chosen. Bitrate item 1 then shows 64 kbps.
        click(R.id.change_format);
        clickDialogItem(1);
        assertEquals("M4A", text(R.id.summary_format));
        assertEquals("128 kbps", text(R.id.summary_bitrate));
        click(R.id.change_bitrate);
        clickDialogItem(1);
        assertEquals("64 kbps", text(R.id.summary_bitrate));

        // The language choice is stored at once but not applied. A toast asks for a restart, and
        // the default locale stays English until app.onCreate reads the stored fa and sets both
        // the default and the resource configuration.
        click(R.id.language);
        clickDialogItem(1);
        assertEquals("fa", prefs.getString("language", null));
        assertEquals(activity.getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());
        assertEquals("en", Locale.getDefault().getLanguage());
        app.onCreate();
        assertEquals("fa", Locale.getDefault().getLanguage());
        assertEquals("fa", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // the next start shows the texts in Persian; English chosen there, the one after in English
        MainActivity persian = launch();
        assertEquals("همه", ((TabLayout) persian.findViewById(R.id.tab_layout)).getTabAt(0).getText().toString());
        // The row is clicked on the new activity's own fragment, because click reads the fragment
        // of the first activity.
        openSettings(persian).getView().findViewById(R.id.language).performClick();
        shadowOf(getMainLooper()).idle();
        clickDialogItem(0);
        // Runs onCreate again so the English choice reaches the locale before the last launch.
        app.onCreate();
        assertEquals("All", ((TabLayout) launch().findViewById(R.id.tab_layout)).getTabAt(0).getText().toString());
    }

    @Test
    public void storeLocationStoresThePickedTree() {
        open();
        // The row starts the system folder picker, and the test answers it the way the picker
        // would, with a tree URI.
        click(R.id.store_location);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", pick.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2FCalls");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        // The primary-volume tree primary%3AMusic%2FCalls maps to the external storage directory
        // plus /Music/Calls. That path is both shown in the summary and returned as the record
        // directory.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/Calls";
        assertEquals(path, text(R.id.summary_path_store));
        assertEquals(path, AppUtils.getRecordDir(app));

        click(R.id.store_location);
        // A tree from the downloads provider maps to the external storage directory plus
        // /Download.
        tree = Uri.parse("content://com.android.providers.downloads.documents/tree/downloads");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download", text(R.id.summary_path_store));
    }

    @Test
    public void aboutStoreLinksAndMoreApps() {
        open();
        // The about dialog's message is the about text followed by the version name.
        click(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.msg_about) + ": 2.8.9",
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());

        click(R.id.no_ads);
        assertEquals("market://details?id=" + MyApplication.PRO_PACKAGE,
                shadowOf(app).getNextStartedActivity().getDataString());

        // The more-apps item lives in the fragment's own toolbar menu. performIdentifierAction
        // returns true when the item is handled, and the dialog fragment is found by its tag once
        // the looper has run its transaction.
        Toolbar toolbar = view(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_more_app, 0));
        shadowOf(getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("MoreAppsDialog"));
    }
}
