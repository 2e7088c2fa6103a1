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
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;

import com.dallavan.callrecorder.data.DialogHelper;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.SettingsFragment;
import com.dallavan.core.MoreAppsDialog;
import com.karumi.dexter.DexterActivity;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Jobs 2, 15, 16, 17 and 18: permissions, the drawer, leaving, the buy-pro and install prompts. */
public class MainScreenTest extends AppTest {

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Runs the drawer's slide as frames would, since nothing draws here. */
    private static void settle(DrawerLayout drawer) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Answers the permission request that Dexter's activity makes, as the user would. */
    private void answerDexter(boolean grant) {
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
        int[] results = new int[PERMISSIONS.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                PERMISSIONS, results);
        waitFor(() -> true);
    }

    @Test
    public void refusedPermissionsShowTheDialogWhoseSettingsAsksAgainAndLeaveEnds() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerDexter(false);

        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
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

        String[] store = new String[2];
        int[] rows = {R.id.nav_rate, R.id.nav_pro_version};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            store[i] = shadowOf(app).getNextStartedActivity().getDataString();
        }
        assertEquals("market://details?id=" + app.getPackageName(), store[0]);
        assertEquals("market://details?id=" + MyApplication.PRO_PACKAGE, store[1]);

        activity.findViewById(R.id.nav_feedback).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());

        activity.findViewById(R.id.nav_info).performClick();
        assertTrue(((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(BuildConfig.VERSION_NAME));

        activity.findViewById(R.id.nav_more_app).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MoreAppsDialog") instanceof MoreAppsDialog);

        activity.findViewById(R.id.nav_setting).performClick();
        waitFor(() -> current(activity) instanceof SettingsFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();

        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyProShowsOnEveryFifthReturnUnlessTheProAppIsInstalled() {
        MainActivity activity = launch();
        for (int resume = 2; resume <= 5; resume++) {
            ShadowDialog.reset();
            controller.pause().stop().restart().start().resume();
            waitFor(() -> true);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("return " + resume, resume == 5, dialog != null && dialog.isShowing());
        }
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + MyApplication.PRO_PACKAGE, shadowOf(app).getNextStartedActivity().getDataString());

        PackageInfo pro = new PackageInfo();
        pro.packageName = MyApplication.PRO_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(pro);
        for (int resume = 6; resume <= 10; resume++) {
            ShadowDialog.reset();
            activity.showBuyProPrompt();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void installDialogShowsOneTimeInFourWhileTheOtherAppIsMissing() throws Exception {
        MainActivity activity = launch();
        String other = "com.jndwork.weather.forecast.channel.dailyforecast.liveradarmaps";
        int shown = 0;
        AlertDialog dialog = null;
        for (int i = 0; i < 40; i++) {
            ShadowDialog.reset();
            DialogHelper.showInstallDialog(activity);
            if (ShadowDialog.getLatestDialog() != null) {
                shown++;
                dialog = latestDialog();
            }
            Thread.sleep(2);
        }
        assertTrue("shown " + shown + " of 40", shown > 0 && shown < 40);

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + other, shadowOf(app).getNextStartedActivity().getDataString());

        PackageInfo info = new PackageInfo();
        info.packageName = other;
        shadowOf(app.getPackageManager()).installPackage(info);
        for (int i = 0; i < 8; i++) {
            ShadowDialog.reset();
            DialogHelper.showInstallDialog(activity);
            assertNull(ShadowDialog.getLatestDialog());
            Thread.sleep(2);
        }
    }
}
