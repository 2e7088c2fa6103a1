/*
 * The "pick from contacts" screen of the excluded numbers and the white list. It lists the
 * phone's contacts with their numbers through ContactAdapter, with selection, and on confirming
 * adds the chosen numbers to the ';'-separated list held in the preference named by listKey
 * ("excluded_numbers" or "white_list") the way the typed add does: a number already in the list is
 * left out, and a number added to one list leaves the other. Then it goes back to the list screen,
 * which reads the list again.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.callrecorder.adapter.ContactAdapter;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.model.ContactEntry;
import com.dallavan.callrecorder.view.ToastUtils;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactSelectFragment extends BaseFragment {
    private static final String EXTRA_LIST_KEY = "extra_list_key";

    private String listKey;
    private ContactAdapter adapter;

    public static ContactSelectFragment newInstance(String listKey) {
        ContactSelectFragment fragment = new ContactSelectFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_LIST_KEY, listKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listKey = getArguments().getString(EXTRA_LIST_KEY);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_select, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contact_select_title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        adapter = new ContactAdapter(getActivity(), loadContacts());
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSelectedNumbers();
            }
        });
    }

    /**
     * The phone's contact numbers in the form the typed add stores: digits, with or without '+',
     * normalized with the country code; each number once.
     */
    private List<ContactEntry> loadContacts() {
        List<ContactEntry> contacts = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Cursor cursor = requireContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0) == null ? "" : cursor.getString(0).replaceAll("[^0-9+]", "");
                if (!number.matches("\\+?[0-9]+"))
                    continue;
                number = AppUtils.normalizePhoneNumber(number, AppUtils.getCountryIso(requireActivity()));
                if (seen.add(number))
                    contacts.add(new ContactEntry(number, cursor.getString(1)));
            }
            cursor.close();
        }
        Collections.sort(contacts);
        return contacts;
    }

    private void addSelectedNumbers() {
        List<ContactEntry> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            ToastUtils.show(getActivity(), R.string.msg_no_select_number, Toast.LENGTH_SHORT);
            return;
        }
        String otherKey = "excluded_numbers".equals(listKey) ? "white_list" : "excluded_numbers";
        SharedPreferences prefs = AppUtils.getPreferences(getActivity());
        String list = prefs.getString(listKey, ";");
        String otherList = prefs.getString(otherKey, ";");
        boolean duplicate = false;
        for (ContactEntry entry : selected) {
            if (list.contains(";" + entry.phoneNumber + ";")) {
                duplicate = true;
                continue;
            }
            list += entry.phoneNumber + ";";
            otherList = otherList.replace(";" + entry.phoneNumber + ";", ";");
        }
        prefs.edit().putString(listKey, list).putString(otherKey, otherList).apply();
        if (duplicate)
            ToastUtils.show(getActivity(), R.string.msg_exist_number, Toast.LENGTH_SHORT);
        goBack();
    }
}
