/*
 * Shows the call history for one phone number. A toolbar is titled with the contact name, or with
 * the number when the name is empty, and offers back navigation and a call action. A
 * CallsListFragment filtered to that number is embedded as a child fragment. The public methods
 * let the host activity pass selection, refresh, delete and reload requests through to that child
 * list.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.callrecorder.MainActivity;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

public class CallHistoryFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    private static final String EXTRA_PEOPLE_NAME = "extra_people_name";

    private String phoneNumber;
    private String peopleName;
    private Toolbar toolbar;
    private CallsListFragment listFragment;

    public static CallHistoryFragment newInstance(String phoneNumber, String peopleName) {
        CallHistoryFragment fragment = new CallHistoryFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PHONE_NUMBER, phoneNumber);
        args.putString(EXTRA_PEOPLE_NAME, peopleName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike CallDetailFragment, there is no null check here, so this fragment must be created
        // through newInstance.
        phoneNumber = getArguments().getString(EXTRA_PHONE_NUMBER);
        peopleName = getArguments().getString(EXTRA_PEOPLE_NAME);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity mainActivity = (MainActivity) requireActivity();
        // Ends any action mode the activity has open before the history screen takes over.
        mainActivity.finishActionMode();

        toolbar = view.findViewById(R.id.toolbar);
        if (TextUtils.isEmpty(peopleName)) {
            toolbar.setTitle(phoneNumber);
        } else {
            toolbar.setTitle(peopleName);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_calls_history);
        toolbar.setOnMenuItemClickListener(this);

        // Replace calls_history fragment
        listFragment = CallsListFragment.newInstance(CallsListFragment.FILTER_CALLS_HISTORY, phoneNumber);
        // replace() swaps out any list already in content_layout, so recreating the view does not
        // stack a second list.
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, listFragment).commit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_call:
                // ACTION_CALL dials immediately with no confirmation screen. This requires the app
                // to hold the CALL_PHONE permission, or startActivity throws a SecurityException.
                Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intentCall);
                break;
        }
        // Returns false even after handling the call action.
        return false;
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    /**
     * This and the following delegating methods need listFragment, which is set only in
     * onViewCreated. They must not be called before the view exists.
     */
    public void setRefreshEnabled(boolean enabled) {
        listFragment.setRefreshEnabled(enabled);
    }

    public void clearSelection() {
        listFragment.clearSelection();
    }

    /**
     * Returns whatever the child list reports after toggling, so the caller can update its
     * select-all state.
     */
    public boolean toggleSelectAll() {
        return listFragment.toggleSelectAll();
    }

    public void deleteSelectedCalls() {
        listFragment.deleteSelectedCalls();
    }

    public void loadData() {
        listFragment.reload();
    }

}
