/*
 * Exercises the passcode lock under Robolectric. One test sets, changes and turns off the code
 * from Settings, checking the enable_app_lock and password preferences, the switch and the change
 * row. The other two start with the lock already on and check the code screen at launch, on return
 * from the background and after permission answers. enter types a code and presses OK;
 * assertRefused checks the refusal toast and that the code screen stayed.
 */
package com.dallavan.callrecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PassCodeFragment;
import com.dallavan.callrecorder.fragment.SettingsFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the app lock set, changed and turned off in Settings, and asked for at start and on return. */
public class AppLockTest extends AppTest {

    /**
     * Types into whatever fragment is current, so it must be the passcode screen; idling puts its
     * result or toast in place.
     */
    private void enter(MainActivity activity, String code) {
        View view = current(activity).getView();
        ((EditText) view.findViewById(R.id.edit_pass_code)).setText(code);
        view.findViewById(R.id.btn_pass_ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void assertRefused(MainActivity activity, int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(current(activity) instanceof PassCodeFragment);
    }

    @Test
    public void settingsSetsChangesAndDisablesThePasscode() {
        MainActivity activity = launch();
        SharedPreferences prefs = AppUtils.getPreferences(app);
        SettingsFragment settings = openSettings(activity);
        SwitchCompat lock = settings.getView().findViewById(R.id.switch_app_lock);
        View change = settings.getView().findViewById(R.id.change_password);
        // Change password stays disabled until a code is set.
        assertFalse(change.isEnabled());

        settings.getView().findViewById(R.id.app_lock).performClick();
        shadowOf(getMainLooper()).idle();
        // Setting asks for the code twice: a differing second entry is refused and leaves the lock
        // off, and only two equal entries return to Settings with the switch on.
        enter(activity, "1234");
        enter(activity, "4321");
        assertRefused(activity, R.string.passcode_mismatch);
        assertFalse(prefs.getBoolean("enable_app_lock", false));
        enter(activity, "1234");
        enter(activity, "1234");
        assertSame(settings, current(activity));
        assertTrue(prefs.getBoolean("enable_app_lock", false));
        assertTrue(lock.isChecked());
        assertTrue(change.isEnabled());

        change.performClick();
        shadowOf(getMainLooper()).idle();
        // Changing asks only for the new code twice, with no check of the old one; the preference
        // then holds the new code as typed.
        enter(activity, "5678");
        enter(activity, "5678");
        assertSame(settings, current(activity));
        assertEquals("5678", prefs.getString("password", null));

        settings.getView().findViewById(R.id.app_lock).performClick();
        shadowOf(getMainLooper()).idle();
        // Turning off asks for the current code once: the old 1234 is refused, and 5678 turns the
        // switch and the change row off.
        enter(activity, "1234");
        assertRefused(activity, R.string.passcode_wrong);
        enter(activity, "5678");
        assertSame(settings, current(activity));
        assertFalse(prefs.getBoolean("enable_app_lock", true));
        assertFalse(lock.isChecked());
        assertFalse(change.isEnabled());
    }

    @Test
    public void lockedAppAsksForTheCodeAtStartAndOnReturn() {
        // Lock and code are put in preferences before the activity is built, so the first screen
        // is the code screen.
        AppUtils.getPreferences(app).edit().putBoolean("enable_app_lock", true).putString("password", "1234").apply();
        shadowOf(app).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(activity) instanceof PassCodeFragment);
        enter(activity, "0000");
        assertRefused(activity, R.string.passcode_wrong);
        enter(activity, "1234");
        waitFor(() -> current(activity) instanceof MainFragment);

        // Going to the background and coming back must ask for the code again.
        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(activity) instanceof PassCodeFragment);
        enter(activity, "1234");
        assertTrue(current(activity) instanceof MainFragment);

        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(activity) instanceof PassCodeFragment);
        // Back on the code screen finishes the activity instead of revealing the list.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeAskedAtStartStaysUpWhenThePermissionsAreGrantedThenLeadsToTheList() throws Exception {
        addRecording("+989121111111", null, CallRecord.TYPE_INCOMING, false, System.currentTimeMillis());
        AppUtils.getPreferences(app).edit().putBoolean("enable_app_lock", true).putString("password", "1234").apply();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // With contacts denied, granting it through answerDexter(true) must leave the code screen
        // up; after the right code the list must show the one stored recording.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerDexter(true);
        assertTrue(current(activity) instanceof PassCodeFragment);
        enter(activity, "0000");
        assertRefused(activity, R.string.passcode_wrong);
        enter(activity, "1234");
        waitFor(() -> current(activity) instanceof MainFragment && rows(tab(activity, 0)).isShown()
                && rows(tab(activity, 0)).getAdapter().getItemCount() == 1);
    }
}
