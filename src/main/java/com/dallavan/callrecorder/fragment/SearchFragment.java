/*
 * The search screen opened from the main toolbar: a search field above a CallsListFragment with
 * FILTER_SEARCH_CALL, whose setPhoneNumber runs CallDatabaseHelper.searchCalls (name, number or the
 * name's Latin form) as the user types; the list says when nothing matches. The selection-mode
 * calls from MainActivity hand on to that list, as CallHistoryFragment's do to its own.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

public class SearchFragment extends BaseFragment {
    private EditText searchField;
    private CallsListFragment listFragment;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        searchField = view.findViewById(R.id.edit_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listFragment.setPhoneNumber(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listFragment = CallsListFragment.newInstance(CallsListFragment.FILTER_SEARCH_CALL);
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, listFragment).commit();
    }

    public void clearSearchFocus() {
        searchField.clearFocus();
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

    /**
     * Off while selecting: typing would reload the list and drop the selection.
     */
    public void setFilterEnabled(boolean enabled) {
        searchField.setEnabled(enabled);
        listFragment.setRefreshEnabled(enabled);
    }

    public boolean toggleSelectAll() {
        return listFragment.toggleSelectAll();
    }

    public void deleteSelectedCalls() {
        listFragment.deleteSelectedCalls();
    }

    public void clearSelection() {
        listFragment.clearSelection();
    }
}
