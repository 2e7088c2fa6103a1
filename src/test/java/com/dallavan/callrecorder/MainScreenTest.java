/*
 * Drives MainActivity under Robolectric through the permission dialog, the drawer rows, the back
 * key and the two prompts that can appear when the user comes back to the app. Each test works on
 * the inherited controller and app. returnToApp cycles the lifecycle on controller, so an activity
 * must be built before it is called. install registers packages with the shadow package manager,
 * and whether the buy-pro and install prompts appear depends on those packages. Dialogs are read
 * as ShadowDialog's latest dialog, and returnToApp resets it first, so a null after a return means
 * that return showed nothing.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.SettingsFragment;
import com.dallavan.core.MoreAppsDialog;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs 2, 15, 16, 17 and 18: permissions, the drawer, leaving, the buy-pro and install prompts. */
public class MainScreenTest extends AppTest {
    /**
     * The app the install prompt advertises: the install test expects the prompt's positive button
     * to open its market page, and installing it keeps that prompt from showing in the buy-pro
     * test.
     */
    private static final String OTHER_APP = "com.jndwork.weather.forecast.channel.dailyforecast.liveradarmaps";

    /**
     * Gives null when no dialog has been shown since the last ShadowDialog.reset.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks the real button, so the dialog's own listener runs rather than the dialog simply
        // being dismissed.
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Runs the drawer's slide as frames would, since nothing draws here. */
    private static void settle(DrawerLayout drawer) {
        // 60 steps of 16 ms is about 960 ms of simulated time. Each step advances the main looper
        // clock and then calls computeScroll, so the drawer's scroller moves toward its target the
        // way the frame loop would move it.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void refusedPermissionsShowTheDialogWhoseSettingsAsksAgainAndLeaveEnds() {
        // The permission answer is given after setup, so the dialog it leads to is the latest one
        // when the test presses it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerDexter(false);

        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button must start the app-details settings screen for a result. A cancelled
        // result is fed back, the permission check is refused again, and the negative button of
        // the new dialog must finish the activity.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answerDexter(false);

        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsLeadToTheMainScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerDexter(true);
        waitFor(() -> current(activity) instanceof MainFragment);
    }

    @Test
    public void drawerRowsOpenTheirScreensAndBackClosesTheDrawerThenAsksToLeave() throws Exception {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // Each row is clicked in turn, and getNextStartedActivity removes the intent it returns,
        // so each assertion sees only the intent started by the row just clicked.
        activity.findViewById(R.id.nav_pro_version).performClick();
        assertEquals("market://details?id=" + MyApplication.PRO_PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.nav_feedback).performClick();
        // The feedback row starts an intent that carries the mail intent under EXTRA_INTENT, so
        // the mailto scheme is checked on the inner intent.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());

        activity.findViewById(R.id.nav_info).performClick();
        assertTrue(((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(BuildConfig.VERSION_NAME));

        activity.findViewById(R.id.nav_more_app).performClick();
        // The more-apps screen is a dialog fragment found by its tag, so the test waits until the
        // transaction has been committed.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MoreAppsDialog") instanceof MoreAppsDialog);

        activity.findViewById(R.id.nav_setting).performClick();
        waitFor(() -> current(activity) instanceof SettingsFragment);
        // Pops Settings so the drawer part starts from the main screen.
        activity.getSupportFragmentManager().popBackStackImmediate();

        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back must only close it and must not finish the activity. A second
        // back then asks to leave, and the positive button ends the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyProShowsOnEveryFifthReturnUnlessTheProAppIsInstalled() throws Exception {
        // With the other app installed, any dialog seen on a return can only be the buy-pro
        // prompt.
        install(OTHER_APP); // keeps the install prompt away
        MainActivity activity = launch();
        // Counting starts at 2 because the launch is the first visit. Returns 2, 3 and 4 must show
        // nothing and return 5 must show the prompt.
        for (int resume = 2; resume <= 5; resume++) {
            assertEquals("return " + resume, resume == 5, returnToApp());
        }
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + MyApplication.PRO_PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());

        install(MyApplication.PRO_PACKAGE);
        // With the pro app installed, five direct calls must show nothing. The reset before each
        // call keeps an earlier dialog from hiding a new one.
        for (int resume = 6; resume <= 10; resume++) {
            ShadowDialog.reset();
            activity.showBuyProPrompt();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void installDialogShowsAboutOneTimeInFourOnReturnsWhileTheOtherAppIsMissing() throws Exception {
        // With the pro package installed, any dialog seen on a return can only be the install
        // prompt.
        install(MyApplication.PRO_PACKAGE); // keeps the buy-pro prompt away
        launch();
        int tries = 0, shown = 0;
        AlertDialog dialog = null;
        // 1 ms apart, until both outcomes were seen
        while (tries < 1000 && (shown == 0 || shown == tries)) {
            if (returnToApp()) {
                shown++;
                dialog = latestDialog();
            }
            tries++;
        }
        // Only checks that both outcomes occurred, not the one-in-four rate.
        assertTrue("shown " + shown + " of " + tries, shown > 0 && shown < tries);

        // dialog still refers to the last prompt shown, even though later returns reset
        // ShadowDialog.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + OTHER_APP, shadowOf(app).getNextStartedActivity().getDataString());

        install(OTHER_APP);
        // With both apps installed, eight returns in a row must show no dialog.
        for (int i = 0; i < 8; i++) assertFalse(returnToApp());
    }

    /** Leaves the app and comes back 1 ms later; true when a dialog was shown on the return. */
    private boolean returnToApp() throws InterruptedException {
        // The reset comes first, so a non-null latest dialog afterwards can only come from this
        // return. The 1 ms sleep keeps each return at least that far apart.
        ShadowDialog.reset();
        Thread.sleep(1);
        controller.pause().stop().restart().start().resume();
        waitFor(() -> true);
        return ShadowDialog.getLatestDialog() != null;
    }

    /**
     * Only packageName is filled in, which is enough for the shadow package manager to list the
     * package as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
