/*
 * Provides the shared Robolectric base for the app's UI tests. resetProcess runs before each test
 * and puts process-wide statics back to fresh-process values. launch then grants the permissions,
 * builds MainActivity and spins the main looper until the main screen shows a list or its empty
 * text. The other helpers act as the user would: they open sheets, settings and dialogs and find
 * rows. Contacts is a fake contacts provider fed from a static map by contacts(), and addRecording
 * leaves both a file and a database row for the app to find.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.app.Dialog;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.CallActionSheet;
import com.dallavan.callrecorder.fragment.CallsListFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.SettingsFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.receiver.PhoneCallReceiver;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.karumi.dexter.DexterActivity;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the app as Robolectric starts it, with the statics that a real process
 * would hold once reset for each test, and the steps a user takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * launch and answerDexter grant all of these together, and answerDexter passes the same array
     * back as the permissions of Dexter's result, so the names line up with its results array.
     */
    protected static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Set anew by resetProcess for each test; every helper that needs a context uses it.
     */
    protected Application app;
    /**
     * Null until a test calls launch, which stores the controller for the built MainActivity here.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetProcess() throws Exception {
        // This assignment comes first because the next line points MyApplication's static instance
        // at this same application.
        app = RuntimeEnvironment.getApplication();
        // getDeclaredField with setAccessible reaches the field whatever its visibility, so
        // private statics can be reset too.
        setStatic(MyApplication.class, "instance", app);
        // Clearing the cached helper means the next getInstance is not handed the object left by
        // an earlier test.
        setStatic(CallDatabaseHelper.class, "instance", null);
        // The receiver's remembered call state and number go back to 0 and null, as in a process
        // that has seen no call.
        setStatic(PhoneCallReceiver.class, "lastState", 0);
        setStatic(PhoneCallReceiver.class, "phoneNumber", null);
        MainActivity.lockState = MainActivity.STATE_INITIAL;
        CallRecorderService.isRecording = false;
        // FileProvider keeps its roots, and so the last test's storage folders, in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is not public in FileProvider, so it is opened by reflection before the map is
        // cleared.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The phone's contacts, number as stored to name: the lookups and the list the app makes. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates reads what contacts() stored.
         * LinkedHashMap keeps insertion order, so a full listing returns rows in the order the
         * test gave.
         */
        static final Map<String, String> NAMES = new LinkedHashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the caller's projection, in the caller's order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A URI under PhoneLookup's filter URI is a lookup of one number; any other URI lists
            // every contact.
            boolean lookup = uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString());
            for (Map.Entry<String, String> contact : NAMES.entrySet()) {
                // The match is by exact string. With NAMES {"5550001" → "Ann"}, a lookup ending in
                // 5550001 yields one row, and a lookup of any other spelling of that number yields
                // an empty cursor.
                if (lookup && !contact.getKey().equals(uri.getLastPathSegment())) continue;
                Object[] row = new Object[projection.length];
                // Only Phone.NUMBER and Phone.DISPLAY_NAME columns get values, the key and the
                // name. Any other requested column is null.
                for (int i = 0; i < projection.length; i++)
                    row[i] = Phone.NUMBER.equals(projection[i]) ? contact.getKey()
                            : Phone.DISPLAY_NAME.equals(projection[i]) ? contact.getValue() : null;
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as created. The provider answers queries only: the
         * write methods below change nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Puts the given contacts (number, name, number, name, ...) on the phone. */
    protected static void contacts(String... numbersAndNames) {
        // The map is cleared first, so contacts from an earlier call don't linger.
        Contacts.NAMES.clear();
        // Pairs are read two at a time, and an odd count throws ArrayIndexOutOfBoundsException on
        // the last number. A repeated number keeps its later name.
        for (int i = 0; i < numbersAndNames.length; i += 2) Contacts.NAMES.put(numbersAndNames[i], numbersAndNames[i + 1]);
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to this
        // class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // The loop runs up to 500 rounds of idle plus a 10 ms sleep, about 5 s of real time. The
        // sleep lets real background threads progress while Robolectric's main looper stays paused
        // between idles.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after an idle, so waitFor(() -> true) acts as a single
            // idle pass.
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is checked once more here, so a timeout fails with this message rather
        // than returning silently.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Starts the app from the launcher with the permissions granted and waits past the splash. */
    protected MainActivity launch() {
        // Permissions are granted before the activity is built, so its first checks already see
        // them.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // findViewById is checked for null first, because text_no_record does not exist until the
        // main fragment's view is created. The wait then ends on either the visible empty message
        // or a shown list.
        waitFor(() -> current(activity) instanceof com.dallavan.callrecorder.fragment.MainFragment
                && activity.findViewById(R.id.text_no_record) != null
                && (activity.findViewById(R.id.text_no_record).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.rv_call).isShown()));
        return activity;
    }

    /** Answers the permission request that Dexter's activity makes, as the user would. */
    protected void answerDexter(boolean grant) {
        // Takes the next started activity, asserts that it is Dexter's request and builds that
        // activity from the same intent.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        // The grant is recorded before the result is delivered, so later permission checks agree
        // with what the result reports.
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
        int[] results = new int[PERMISSIONS.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The request code is the one the Dexter activity last asked with, so the result matches
        // its own request.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                PERMISSIONS, results);
        // One idle pass runs the callbacks the result posted.
        waitFor(() -> true);
    }

    protected static Fragment current(MainActivity activity) {
        // Returns whatever fragment sits in main_layout, or null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** The list of the main screen's tab (0 All, 1 Favorites). */
    protected static CallsListFragment tab(MainActivity activity, int position) {
        // Throws ClassCastException when the current screen is not the main fragment.
        return ((MainFragment) current(activity)).getFragmentAt(position);
    }

    protected static RecyclerView rows(CallsListFragment list) {
        // Throws NullPointerException if the list fragment has no view yet.
        return list.getView().findViewById(R.id.rv_call);
    }

    /** Taps the more button of a list's row and returns the action sheet's dialog. */
    protected static Dialog openActionSheet(CallsListFragment list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. The test
        // therefore scrolls first and runs 50 ms of the looper so a layout pass places the row.
        rows(list).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        rows(list).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_more).performClick();
        // Idling commits the sheet's fragment transaction, so the lookup by CallActionSheet.TAG
        // finds it.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = list.requireActivity().getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        return ((DialogFragment) sheet).getDialog();
    }

    /** Opens Settings from the drawer's row. */
    protected static SettingsFragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.nav_setting).performClick();
        // The idle commits the fragment change; the cast fails if the drawer row opened something
        // other than SettingsFragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) current(activity);
    }

    /** Taps the item at which in the list of the dialog on top. */
    protected static void clickDialogItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks with a null view, using which as both position and id.
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A recording as the service leaves it: a file in the record folder and its row. */
    protected CallRecord addRecording(String number, String name, int type, boolean fav, long callAt) throws IOException {
        // The file name comes from callAt, so two recordings with the same callAt share one file,
        // and the second overwrites the first.
        File file = new File(AppUtils.getRecordDir(app), "rec" + callAt + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 1024 bytes of zeros. DetailTest expects this size, and CutTest overwrites it
            // with real MP3 data.
            out.write(new byte[1024]);
        }
        // The 65000 passed here is what ListsTest sees in a row as (01:05), that is 65 s.
        CallRecord call = new CallRecord(number, name, type, callAt, null, fav, file.getAbsolutePath(), 65000, "20261218");
        // insertCall returns a long row id, which is narrowed to int and set back on the call so
        // tests can look the row up by getId.
        call.setId((int) CallDatabaseHelper.getInstance(app).insertCall(call));
        // Only a named call is stored in the contact-name preferences, keyed by number. apply
        // updates the in-memory preferences at once.
        if (name != null) AppUtils.getContactNamePreferences(app).edit().putString(number, name).apply();
        return call;
    }

    /** The view that takes the clicks of the list row at the position, in the list under root. */
    protected static View row(View root, int position) {
        RecyclerView list = root.findViewById(R.id.rv_call);
        // Throws NullPointerException if the row at position has no laid-out view.
        return list.getLayoutManager().findViewByPosition(position).findViewById(R.id.item_call);
    }
}
