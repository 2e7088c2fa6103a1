/*
 * Hosts the app's fragments and gates startup on runtime permissions and an optional passcode.
 * onCreate loads ads, reads the app-lock preference into the static lockState, then calls
 * requestPermissions, which leads to setupMainContent once all permissions are held.
 * setupMainContent starts the recorder service, ensures a .nomedia file in the record folder, and
 * shows either the passcode fragment or the splash fragment. A single contextual action mode
 * drives multi-select in the current list fragment, and the selected page index, the action mode
 * and the last dialog are shared fields read by its callbacks, onPause and the delete dialog.
 */
package com.dallavan.callrecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.DialogHelper;
import com.dallavan.callrecorder.fragment.BaseFragment;
import com.dallavan.callrecorder.fragment.CallActionSheet;
import com.dallavan.callrecorder.fragment.CallHistoryFragment;
import com.dallavan.callrecorder.fragment.CallsListFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PassCodeFragment;
import com.dallavan.callrecorder.fragment.SearchFragment;
import com.dallavan.callrecorder.fragment.SplashFragment;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.core.AdGate;
import com.dallavan.core.AdManager;
import com.dallavan.core.CloseListener;
import com.dallavan.core.MoreAppsDialog;
import com.dallavan.core.NativeAdDialog;
import com.dallavan.ringdroid.AudioCutterFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so other classes can tell whether this activity is currently between onResume and
     * onStop.
     */
    public static boolean resumed = false;
    public static final int STATE_PASSWORD_REQUIRED = 16;
    public static final int STATE_PASSWORD_ENTERED = 17;
    public static final int STATE_INITIAL = 18;
    public static final int STATE_NO_LOCK = 19;

    /**
     * Shared app-wide lock state: STATE_NO_LOCK when the lock preference is off,
     * STATE_PASSWORD_REQUIRED when the passcode must be shown next, STATE_PASSWORD_ENTERED once
     * the passcode fragment has been put on screen.
     */
    public static int lockState = STATE_INITIAL;
    private SharedPreferences preferences;
    private AdManager interstitialAd;
    private NativeAdDialog nativeAd;
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback;
    /**
     * Index of the main fragment's page whose CallsListFragment the action mode and delete dialog
     * act on.
     */
    private int selectedPosition;
    /**
     * Last dialog shown through showDialog, kept so onPause can dismiss it.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Closing the more-apps dialog ends this activity.
        MoreAppsDialog.registerCloseListener(this, new CloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        preferences = AppUtils.getPreferences(this);

        // The native ad dialog's positive button finishes the activity; checkAdsOrFinish uses it
        // as an exit prompt.
        nativeAd = new NativeAdDialog.Builder(this)
                .adunitId(getString(R.string.ad_native_advanced_id))
                .setShowAd(!AdGate.isAdFree())
                .setPositiveListener(new NativeAdDialog.PositiveListener() {
                    @Override
                    public void onPositive() {
                        finish();
                    }
                }).build();
        MoreAppsDialog.loadNativeAds(this, getString(R.string.ad_native_advanced_id), 5, 2, false, false);

        // The interstitial is preloaded with auto-show off, so it appears only when
        // showInterstitialAd is called.
        interstitialAd = AdManager.with(this).setAdUnitId(getResources().getString(R.string.admob_full_ad_id)).setAutoShow(false);
        interstitialAd.load();

        // The lock state is reset from the preference on every creation, before any fragment is
        // added.
        if (preferences.getBoolean("enable_app_lock", false))
            lockState = STATE_PASSWORD_REQUIRED;
        else
            lockState = STATE_NO_LOCK;

        requestPermissions();
    }

    private void requestPermissions() {
        String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // When every permission is already held, the fragment transaction runs synchronously in
        // onCreate, so a normal commit is used.
        if (hasPermissions(permissions))
            setupMainContent(false);
        else
            Dexter.withActivity(this)
                    .withPermissions(permissions)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The result arrives asynchronously, possibly after the activity state
                            // was saved, so commitAllowingStateLoss is requested to avoid an
                            // IllegalStateException.
                            if (report.areAllPermissionsGranted())
                                setupMainContent(true);
                            else
                                showPermissionDeniedDialog();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // The request continues without showing a custom rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
    }

    private void showPermissionDeniedDialog() {
        // The 5 passed here matches the requestCode that onActivityResult answers by asking for
        // permissions again.
        MoreAppsDialog.showPermissionDialog(this, 5, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Below Android M runtime grants do not exist, so the result stays true. A single missing
     * permission sets the result to false, and it never returns to true.
     */
    private boolean hasPermissions(String... permissions) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            for (String permission : permissions) {
                if (!(result && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED))
                    result = false;
            }
        return result;
    }

    private void setupMainContent(boolean allowStateLoss) {
        // The recorder service is started only when recording is enabled; MyApplication turns this
        // on at first launch.
        if (preferences.getBoolean("enable_record", false)) {
            startService(new Intent(this, CallRecorderService.class));
        }

        String recordDir = AppUtils.getRecordDir(this);
        // A .nomedia file keeps the recordings out of media scanners. It is written through the
        // saved document tree when one exists on Lollipop and above, otherwise directly in the
        // folder.
        if (!new File(recordDir + "/.nomedia").exists()) {
            try {
                String uriTree = MyApplication.getUriTree();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriTree != null) {
                    Uri uri = Uri.parse(uriTree);
                    DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                    // If fromTreeUri returns null, the resulting exception is caught below, and
                    // startup continues without the file.
                    documentFile.createFile("*", ".nomedia");
                } else {
                    new File(recordDir, ".nomedia").createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("Exception: " + e.toString());
            }
        }
        setupAdView();

        // Created here rather than in onCreate, so startActionMode can only be used once main
        // content has been set up.
        actionModeCallback = new ActionModeCallback();


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (lockState == STATE_PASSWORD_REQUIRED) {
            // Added on the back stack, so showMainFragment can remove it with popBackStack.
            transaction.add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password", null))
                    .addToBackStack(null);
            // Tells showMainFragment that nothing sits beneath the passcode fragment, so the
            // splash must be put in after popping.
            passwordFragmentAdded = true;
            // Marked as entered as soon as the passcode fragment is added, so onResume does not
            // add a second one.
            lockState = STATE_PASSWORD_ENTERED;
        } else if (fragmentManager.findFragmentById(R.id.main_layout) instanceof PassCodeFragment) {
            // onResume put the passcode up while permissions were asked: it stays, and the right
            // code leads through the splash as above.
            passwordFragmentAdded = true;
            return;
        } else {
            transaction.replace(R.id.main_layout, SplashFragment.newInstance());
        }
        if (allowStateLoss)
            transaction.commitAllowingStateLoss();
        else
            transaction.commit();
    }

    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    private void setupAdView() {
        final AdView adView = findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Shows the passcode over whatever content is already present, for example after onStop
        // set the state back to required.
        if (lockState == STATE_PASSWORD_REQUIRED) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout, PassCodeFragment.newInstance("action_enter_password", null))
                    .addToBackStack(null).commit();
            // The content beneath is still there, so showMainFragment only needs to pop the
            // passcode fragment.
            passwordFragmentAdded = false;
            lockState = STATE_PASSWORD_ENTERED;
        }
        showBuyProPrompt();
        DialogHelper.showInstallDialog(this);
    }

    /**
     * True only when the passcode fragment is the first content, added or kept by setupMainContent.
     */
    private boolean passwordFragmentAdded;

    public void showMainFragment() {
        // Removes the passcode fragment that was added with addToBackStack.
        getSupportFragmentManager().popBackStack();
        if (passwordFragmentAdded)
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, SplashFragment.newInstance()).commit();
    }

    @Override
    protected void onPause() {
        // With app lock enabled, the action mode is ended and any open dialog is dismissed when
        // the activity leaves the foreground.
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false))
            if (actionMode != null)
                actionMode.finish();
        if (AppUtils.getPreferences(this).getBoolean("enable_app_lock", false))
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        // STATE_NO_LOCK and STATE_PASSWORD_ENTERED are left unchanged; only STATE_INITIAL or
        // STATE_PASSWORD_REQUIRED become STATE_PASSWORD_REQUIRED. Because lockState is public,
        // other classes can also set it back to required.
        if (lockState == STATE_NO_LOCK || lockState == STATE_PASSWORD_ENTERED)
            return;
        lockState = STATE_PASSWORD_REQUIRED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with codes 199, 198 and 197 are forwarded to the CallActionSheet found by its
        // tag; if that sheet is not showing, the result is ignored.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        if (requestCode == 199 && resultCode == RESULT_OK) {
            if (fragment instanceof CallActionSheet)
                ((CallActionSheet) fragment).connectDrive();
        } else if (requestCode == 198 && resultCode == RESULT_OK) {
            if (fragment instanceof CallActionSheet)
                ((CallActionSheet) fragment).handleDriveResult(data);
        } else if (requestCode == 197 && resultCode == RESULT_OK) {
            if (fragment instanceof CallActionSheet)
                ((CallActionSheet) fragment).connectDrive();
        } else if (requestCode == 5) { // request permission
            // Returning from the screen opened by the permission-denied dialog re-checks every
            // permission, whatever the result code.
            requestPermissions();
        }
    }

    public void showBuyProPrompt() {
        if (AppUtils.isPackageInstalled(MyApplication.PRO_PACKAGE, getPackageManager())) return;
        SharedPreferences preferences = AppUtils.getPreferences(this);
        // The counter starts at 1 and grows on every call, so the dialog appears on the 5th, 10th,
        // 15th call and so on.
        int showBuyProCount = preferences.getInt("show_buy_pro", 1);
        if (showBuyProCount % 5 == 0)
            MoreAppsDialog.showBuyProDialog(MainActivity.this, MyApplication.PRO_PACKAGE, 3);
        preferences.edit().putInt("show_buy_pro", showBuyProCount + 1).apply();
    }

    public void checkAdsOrFinish() {
        // If no exit ad is shown, the native ad dialog is shown instead; its positive button
        // finishes the activity.
        if (!AdGate.showExitAd(this)) {
            if (nativeAd != null)
                nativeAd.show();
            else
                finish();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // super.onBackPressed is never called, so any other fragment type makes the back key do
        // nothing here.
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).goBack();
        else if (fragment instanceof AudioCutterFragment) {
            getSupportFragmentManager().popBackStack();
        }
    }

    public void startActionMode() {
        // Only one action mode exists at a time; repeated calls while it is active do nothing.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            // The drawer is locked closed while selecting and is unlocked again in
            // onDestroyActionMode.
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).lockDrawer(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    public void updateActionModeTitle(int selectedItemCount) {
        if (actionMode != null) {
            // Deselecting the last item ends the mode, which triggers onDestroyActionMode and its
            // cleanup.
            if (selectedItemCount == 0)
                actionMode.finish();
            else {
                actionMode.setTitle(String.valueOf(selectedItemCount));
                actionMode.invalidate();
            }
        }
    }

    public void selectPosition(int position) {
        // The old mode is finished before the index changes, so onDestroyActionMode, which reads
        // selectedPosition, cleans up the previously selected page.
        if (actionMode != null)
            actionMode.finish();
        selectedPosition = position;
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void showDeleteConfirm() {
        showDialog(new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action is chosen by the fragment showing when OK is pressed, not by
                        // the one showing when the dialog was opened.
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
                        if (fragment instanceof MainFragment) {
                            CallsListFragment callsListFragment = ((MainFragment) fragment).getFragmentAt(selectedPosition);
                            if (callsListFragment != null)
                                callsListFragment.deleteSelectedCalls();
                        } else if (fragment instanceof CallHistoryFragment) {
                            ((CallHistoryFragment) fragment).deleteSelectedCalls();
                        } else if (fragment instanceof SearchFragment) {
                            ((SearchFragment) fragment).deleteSelectedCalls();
                        }
                        // Ending the mode after the action restores refresh, filter and drawer
                        // state through onDestroyActionMode.
                        actionMode.finish();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }));
    }

    private void showDialog(AlertDialog.Builder builder) {
        // Stored in the field so onPause can dismiss it.
        dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Entering selection pauses background behaviour in the current fragment: refresh in
            // the selected calls page and in history, filtering in search.
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                CallsListFragment callsListFragment = ((MainFragment) fragment).getFragmentAt(selectedPosition);
                if (callsListFragment != null)
                    callsListFragment.setRefreshEnabled(false);
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).setRefreshEnabled(false);
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).setFilterEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    showDeleteConfirm();
                    return true;
                case R.id.action_select_all:
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
                    if (fragment instanceof MainFragment) {
                        CallsListFragment callsListFragment = ((MainFragment) fragment).getFragmentAt(selectedPosition);
                        if (callsListFragment != null)
                            if (!callsListFragment.toggleSelectAll())
                                actionMode.finish();
                    } else if (fragment instanceof CallHistoryFragment) {
                        if (!((CallHistoryFragment) fragment).toggleSelectAll())
                            actionMode.finish();
                    } else if (fragment instanceof SearchFragment) {
                        if (!((SearchFragment) fragment).toggleSelectAll())
                            actionMode.finish();
                    }
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so startActionMode can open a new mode even if the cleanup below
            // throws.
            actionMode = null;
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof MainFragment) {
                CallsListFragment callsListFragment = ((MainFragment) fragment).getFragmentAt(selectedPosition);
                if (callsListFragment != null) {
                    // Reverses what onCreateActionMode disabled and clears the selection on the
                    // same page index.
                    callsListFragment.setRefreshEnabled(true);
                    callsListFragment.clearSelection();
                }
                ((MainFragment) fragment).lockDrawer(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else if (fragment instanceof CallHistoryFragment) {
                ((CallHistoryFragment) fragment).setRefreshEnabled(true);
                ((CallHistoryFragment) fragment).clearSelection();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).setFilterEnabled(true);
                ((SearchFragment) fragment).clearSelection();
            }
        }
    }
}
