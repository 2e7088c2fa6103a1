/*
 * Builds the main screen: a toolbar, a navigation drawer, and a ViewPager whose two pages are
 * CallsListFragment lists for all calls and favorite calls. A receiver for ACTION_FINISH_RECORD is
 * registered on the activity in onCreate and unregistered in onDestroy, and each broadcast reloads
 * the list on the current page, found through the pager's fragment tag. Drawer and toolbar actions
 * open store pages or dialogs, or push fragments onto the activity's main_layout back stack. Each
 * time the view is created while recording is still disabled in preferences, a non-cancelable
 * dialog offers to enable it and start CallRecorderService in foreground mode.
 */
package com.dallavan.callrecorder.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.DialogHelper;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.view.ToastUtils;
import com.dallavan.core.MoreAppsDialog;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

public class MainFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Page indices used by MainPagerAdapter.getItem and by getFragmentAt lookups.
     */
    public static final int TAB_ALL = 0;
    public static final int TAB_FAVORITE = 1;

    public static final int TAB_OTHER = 2;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private SharedPreferences preferences;
    /**
     * Lives from onCreate to onDestroy, so it outlasts any single view of this fragment.
     */
    private FinishRecordReceiver finishRecordReceiver;
    public static final String ACTION_FINISH_RECORD = "com.dallavan.callrecord.FINISH_RECORD";

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppUtils.getPreferences(getActivity());
        IntentFilter finishRecordFilter = new IntentFilter(ACTION_FINISH_RECORD);
        finishRecordReceiver = new FinishRecordReceiver();
        // The receiver is registered on the activity, so the unregister in onDestroy must stay
        // paired with this call.
        requireActivity().registerReceiver(finishRecordReceiver, finishRecordFilter);
    }

    @Override
    public void onDestroy() {
        requireActivity().unregisterReceiver(finishRecordReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupDrawer(view);
        setupViewPager(view);
        // The flag defaults to false, so the prompt appears on every view creation until OK stores
        // true.
        if (!preferences.getBoolean("enable_record", false)) {
            showEnableRecordDialog();
        }
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setNavigationIcon(R.drawable.ic_navigation);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
    }

    private void setupDrawer(View view) {
        drawerLayout = view.findViewById(R.id.drawer_layout);
        // The toggle only listens to drawer open and close events here. The navigation icon's own
        // click listener is what opens the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        drawerLayout.closeDrawers();
        view.findViewById(R.id.nav_setting).setOnClickListener(this);
        view.findViewById(R.id.nav_rate).setOnClickListener(this);
        view.findViewById(R.id.nav_feedback).setOnClickListener(this);
        view.findViewById(R.id.nav_info).setOnClickListener(this);
        view.findViewById(R.id.nav_more_app).setOnClickListener(this);
        view.findViewById(R.id.nav_pro_version).setOnClickListener(this);
    }

    private void showEnableRecordDialog() {
        showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setMessage(R.string.msg_enable_call_recorder)
                .setTitle(R.string.dialog_title_confirm)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK turns on recording for both incoming and outgoing calls. It then
                        // starts the service with "action_start_foreground". Cancel changes
                        // nothing, and since the dialog is not cancelable, only its buttons close
                        // it.
                        preferences.edit().putBoolean("enable_record", true).apply();
                        preferences.edit().putBoolean("enable_record_incoming", true).apply();
                        preferences.edit().putBoolean("enable_record_outgoing", true).apply();
                        Intent serviceIntent = new Intent(getContext(), CallRecorderService.class);
                        serviceIntent.setAction("action_start_foreground");
                        requireActivity().startService(serviceIntent);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setCancelable(false));
    }

    private void setupViewPager(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // The layout-direction API exists only from API 17. Forcing left-to-right keeps tab order
        // matching pager positions under right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tabLayout.setLayoutDirection(TabLayout.LAYOUT_DIRECTION_LTR);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reports the newly selected page index to MainActivity when the host is one.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectPosition(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Returns null when that page has not been created yet or holds some other fragment type.
     */
    @Nullable
    public CallsListFragment getFragmentAt(int position) {
        // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
        if (fragment instanceof CallsListFragment) {
            return (CallsListFragment) fragment;
        }
        return null;
    }

    /**
     * Replaces whatever is in main_layout and adds the step to the back stack, so Back returns to
     * the previous screen.
     */
    public void showFragment(BaseFragment fragment) {
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Adds the fragment over the current one instead of replacing it, so this fragment's view
     * stays underneath. The four animations cover enter, exit, pop-enter and pop-exit.
     */
    public void addFragment(BaseFragment fragment, boolean isAnim) {
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (isAnim) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit,
                    R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        fragmentTransaction.add(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClick(View view) {
        // Every branch falls through to closing the drawer after the switch, including ids not
        // listed.
        switch (view.getId()) {
            case R.id.nav_feedback:
                AppUtils.sendEmail(requireActivity(), getString(R.string.app_name), "feedback@mail.example");
                break;

            case R.id.nav_info:
                try {
                    // The version name comes from PackageManager. Any failure in lookup or dialog
                    // creation is logged and shown as a toast instead.
                    String aboutText = getString(R.string.msg_about) + ": " + requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
                    alertDialog = DialogHelper.createAlertDialog(getActivity(), getString(R.string.nav_info), aboutText);
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
                }
                break;

            case R.id.nav_more_app:
                MoreAppsDialog.show(requireActivity().getSupportFragmentManager());
                break;

            case R.id.nav_pro_version:
                AppUtils.openStorePage(requireActivity(), MyApplication.PRO_PACKAGE);
                break;

            case R.id.nav_rate:
                AppUtils.openStorePage(requireActivity(), requireActivity().getPackageName());
                break;

            case R.id.nav_setting:
                // Settings slides in over this screen, and then showAd from BaseFragment is
                // called.
                addFragment(SettingsFragment.newInstance(), true);
                showAd();
                break;
        }

        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                showFragment(SearchFragment.newInstance());
                break;

            // Returns true at once, with the same result as the break path below.
            case R.id.action_ads:
                MoreAppsDialog.show(requireActivity().getSupportFragmentManager());
                showAd();
                return true;

            default:
                return false;
        }

        return true;
    }

    @Override
    public void goBack() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).checkAdsOrFinish();
        }
    }

    public void lockDrawer(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Page titles are read once from R.array.titles and indexed by page position. getItem returns
     * the favorites filter for TAB_FAVORITE and the all-calls filter for any other position.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        private String[] titles;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
            titles = getResources().getStringArray(R.array.titles);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case TAB_ALL:
                    return CallsListFragment.newInstance(CallsListFragment.FILTER_ALL_CALLS);

                case TAB_FAVORITE:
                    return CallsListFragment.newInstance(CallsListFragment.FILTER_FAVORITE_CALL);
            }

            return CallsListFragment.newInstance(CallsListFragment.FILTER_ALL_CALLS);
        }

        @Override
        public int getCount() {
            // Only positions 0 and 1 exist, so the titles array needs at least two entries.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Reloads only the page currently shown. Other pages are left as they are until their own
     * lifecycle refreshes them.
     */
    class FinishRecordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CallsListFragment fragment = getFragmentAt(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.reload();
            }
        }
    }
}
