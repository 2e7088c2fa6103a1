/*
 * Keeps the splash screen up until two independent jobs finish, then swaps in the main fragment.
 * One job is the interstitial ad's load attempt, which is skipped when ads are off. The other is a
 * background task that refreshes cached contact names for recorded numbers and then deletes
 * expired calls. The flags adLoaded and syncDone record each finish, and whichever job ends second
 * calls showMainScreen. The task starts once from onResume and is cancelled in onDestroy if it is
 * still running.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.lang.ref.WeakReference;

public class SplashFragment extends Fragment {
    private InterstitialAd interstitialAd;
    /**
     * Means the ad attempt has ended, whether it loaded or failed, or that ads are disabled, so it
     * is not proof that an ad is ready.
     */
    private boolean adLoaded = false;
    private boolean syncDone = false;
    private SettingsSyncTask loadTask;

    public static Fragment newInstance() {
        return new SplashFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Create ad instance
        interstitialAd = new InterstitialAd(requireActivity());
        interstitialAd.setAdUnitId(getString(R.string.admob_full_ad_id));
        // Load ad if enabled
        if (AppUtils.isAdEnabled(requireActivity())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLoaded = true;
                    if (syncDone) {
                        showMainScreen();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed load still counts as finished, so a missing ad cannot keep the
                    // splash screen up forever.
                    adLoaded = true;
                    if (syncDone) {
                        showMainScreen();
                    }
                }
            });
        } else {
            // With ads disabled, the sync task alone decides when the splash screen closes.
            adLoaded = true;
        }
    }

    private void onSyncDone() {
        this.syncDone = true;
        if (adLoaded) {
            showMainScreen();
        }
    }

    public void showMainScreen() {
        // In any other lock state this call does nothing and the splash screen stays.
        if (MainActivity.lockState == MainActivity.STATE_NO_LOCK || MainActivity.lockState == MainActivity.STATE_INITIAL) {
            // The async callbacks can arrive after the fragment has detached, and
            // commitAllowingStateLoss lets the swap go through even after the activity has saved
            // its state.
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_layout, MainFragment.newInstance())
                        .commitAllowingStateLoss();
                // This is false after a failed load, and also when ads are disabled because loadAd
                // was never called, so no ad appears then.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start loading system contacts
        if (loadTask == null) {
            loadTask = new SettingsSyncTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class SettingsSyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference lets a destroyed fragment be collected while the task is still working.
         */
        private WeakReference<SplashFragment> fragmentRef;
        // The app's context, taken while the fragment is attached: the sync keeps it after a detach.
        private Context context;

        public SettingsSyncTask(SplashFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            context = fragment.requireContext().getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The fragment is checked only at the start, so if it is already gone the whole sync
            // is skipped.
            if (fragmentRef.get() != null) {
                SharedPreferences.Editor settings = AppUtils.getContactNamePreferences(context).edit();
                CallDatabaseHelper db = CallDatabaseHelper.getInstance(context);
                for (String number : db.getAllPhoneNumbers()) {
                    // On cancellation the loop stops, but the names gathered so far are still
                    // applied below.
                    if (isCancelled()) break;
                    if (!number.equals("Outgoing") && !number.equals("Incoming")) {
                        String name = AppUtils.getContactName(context, number);
                        settings.putString(number, name);
                        String dbName = db.getPeopleNameByNumber(number);
                        // Stored "anna" with contact "Anna" leaves the row alone, because the
                        // comparison ignores case. Stored "Anna" with a null contact name does
                        // update the row to null. No stored name with an empty contact name does
                        // not.
                        if ((dbName != null && !dbName.equalsIgnoreCase(name)) || dbName == null && !TextUtils.isEmpty(name)) {
                            db.updatePeopleNameByNumber(number, name);
                        }
                    }
                }
                settings.apply();
                db.deleteExpiredCalls(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask calls this on the main thread and does not call it after a cancel, so a
            // cancelled sync never marks syncDone.
            onSyncFinished(aVoid);
        }

        protected void onSyncFinished(Void aVoid) {
            // The fragment may have been collected while the task ran, and then nothing is
            // signalled.
            if (fragmentRef.get() != null) {
                fragmentRef.get().onSyncDone();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (getView() != null) {
            ImageView imgBg = getView().findViewById(R.id.img_bg);
            if (imgBg != null) {
                // Clears the background image's bitmap before the fragment goes away.
                imgBg.setImageBitmap(null);
            }
        }
        // Only a running task is cancelled. One that has already finished is left as it is.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }
}
