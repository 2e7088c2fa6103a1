/*
 * The white-list screen: it reads the ';'-separated numbers stored under "white_list", shows them
 * with their saved contact names through ContactAdapter, and lets the user filter, add and delete
 * them. Adding is either typed in a dialog or handed to ContactSelectFragment with "white_list"; a
 * typed number added here is removed from "excluded_numbers", so a number sits in only one of the
 * two lists. Selecting rows swaps the add button for the delete and select-all menu and shows the
 * count as the title. While a selection or the add chooser is open, the search field is disabled,
 * and back clears a selection before it leaves the screen.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dallavan.callrecorder.adapter.ContactAdapter;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.model.ContactEntry;
import com.dallavan.callrecorder.view.ToastUtils;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WhiteListFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SELECTING = 1;
    /**
     * Shows either the screen title or the number of selected rows, switched by updateTitle, the
     * delete confirm and goBack.
     */
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    /**
     * Built once from the stored list in onViewCreated and handed to the adapter; select-all
     * compares the selected count against its size.
     */
    private ArrayList<ContactEntry> numbers;
    /**
     * The default preferences, which hold both "white_list" and "excluded_numbers"; set in
     * onViewCreated before any dialog can use it.
     */
    private SharedPreferences prefs;
    private EditText searchEdit;
    private Menu menu;
    private ContactAdapter adapter;

    public static WhiteListFragment newInstance() {
        return new WhiteListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup toolbar
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.white_list);
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // Kept so that showAddButton and showSelectMenu can switch the visibility of the selection
        // group later.
        menu = toolbar.getMenu();
        // Setup search
        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Jumps to the top before each change, so the filtered rows are seen from their
                // start.
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Add number button
        addButton = view.findViewById(R.id.btn_action);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the chooser is open; each choice and a cancel enable it again.
                searchEdit.setEnabled(false);
                showAddChooser();
            }
        });
        showAddButton();
        // Setup list numbers
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        numbers = new ArrayList<>();
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent),
                PorterDuff.Mode.MULTIPLY);
        prefs = AppUtils.getPreferences(getActivity());
        // Names are read from the number-keyed contact name store, so a number never looked up
        // there shows with a null name.
        SharedPreferences settings = AppUtils.getContactNamePreferences(requireActivity());
        // The stored form is ";a;b;" (see the add dialog), so splitting gives empty pieces at the
        // ends, which are skipped below; an empty or missing list leaves the screen empty.
        String whiteList = prefs.getString("white_list", "");
        if (!TextUtils.isEmpty(whiteList)) {
            String[] phoneNumbers = whiteList.split(";");
            for (String phoneNumber : phoneNumbers) {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    String name = settings.getString(phoneNumber, null);
                    ContactEntry contactEntry = new ContactEntry(phoneNumber, name);
                    numbers.add(contactEntry);
                }
            }
            Collections.sort(numbers);
        }
        // The list is read synchronously above, so the progress bar is hidden as soon as it is
        // built.
        progressBar.setVisibility(View.GONE);
        adapter = new ContactAdapter(getActivity(), numbers);
        adapter.setListener(new ContactAdapter.ContactListener() {
            @Override
            public void onItemClick(int position) {
                // Each row click can change the selection, so the title, menu and search state are
                // worked out again from the selected count.
                updateTitle();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        searchEdit.clearFocus();
        super.onStop();
    }

    /**
     * The add button and the selection group are never shown together: this form is for no
     * selection, showSelectMenu for one or more rows.
     */
    private void showAddButton() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, false);
        addButton.show();
    }

    private void showSelectMenu() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, true);
        addButton.hide();
    }

    private void updateTitle() {
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount == 0) {
            searchEdit.setEnabled(true);
            toolbar.setTitle(R.string.white_list);
            showAddButton();
        } else if (selectedCount > 0) {
            searchEdit.setEnabled(false);
            toolbar.setTitle(String.valueOf(selectedCount));
            showSelectMenu();
        }
    }

    private void showAddChooser() {
        // Create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // Set the list items and assign with the click listener
        builder.setItems(R.array.list_choose_contact_from, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchEdit.setEnabled(true);
                searchEdit.clearFocus();
                // Clearing the filter first means the new number or the screen that comes back is
                // not hidden behind an old query.
                searchEdit.setText("");
                if (which == 0) {
                    showAddNumberDialog();
                } else if (which == 1) {
                    // ContactSelectFragment writes the chosen numbers to "white_list" itself; this
                    // screen reads the list again when its view is built on return.
                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_layout, ContactSelectFragment.newInstance("white_list"))
                            .addToBackStack(null)
                            .commit();
                }
                dialog.dismiss();
            }
        });
        // Only a cancel (back or outside touch) needs this; the item clicks enable the field
        // themselves.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                searchEdit.setEnabled(true);
            }
        });
        showDialog(builder);
    }

    private void showAddNumberDialog() {
        View view = View.inflate(getContext(), R.layout.dialog_add_number, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        alertDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_add_new_number)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(phone)) {
                            // Spaces inside are dropped, so "+98 912 123 4567" becomes
                            // "+989121234567" before the format checks.
                            phone = phone.replaceAll(" ", "");
                            if (phone.startsWith("+")) {
                                // Every '+' is removed for this check, so only digits may follow
                                // the leading one; anything else is refused and the dialog's input
                                // is dropped.
                                if (TextUtils.isDigitsOnly(phone.replace("+", ""))) {
                                    phone = AppUtils.normalizePhoneNumber(phone, AppUtils.getCountryIso(requireActivity()));
                                } else {
                                    ToastUtils.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                    return;
                                }
                            } else if (!TextUtils.isDigitsOnly(phone)) {
                                ToastUtils.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                return;
                            }
                            // Both accepted forms end in the same normalized form, such as
                            // "09121234567" with region IR becoming "+989121234567", the same form
                            // ContactSelectFragment stores, so the two add paths can match each
                            // other's numbers.
                            phone = AppUtils.normalizePhoneNumber(phone, AppUtils.getCountryIso(requireActivity()));
                            // A missing list starts as ";", so the first add gives
                            // ";+989121234567;", and each entry stays wrapped in ';' for the
                            // ";number;" matches used on add and delete.
                            String list = prefs.getString("white_list", ";");
                            String excludedList = prefs.getString("excluded_numbers", ";");
                            if (!TextUtils.isEmpty(excludedList)) {
                                // Replacing ";number;" with a single ";" keeps the neighbours
                                // wrapped: ";1;2;3;" without 2 becomes ";1;3;".
                                excludedList = excludedList.replace(";" + phone + ";", ";");
                            }
                            // List all numbers
                            List<ContactEntry> items = adapter.getAllItems();
                            boolean exist = false;
                            // Check number exist
                            for (ContactEntry p : items) {
                                if (p.phoneNumber.equalsIgnoreCase(phone)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (exist) {
                                ToastUtils.show(getActivity(), getString(R.string.msg_exist_number), Toast.LENGTH_SHORT);
                            } else {
                                // Both lists are saved only for a new number; for a duplicate
                                // nothing is written, so the excluded list keeps the number too.
                                list += phone + ";";
                                prefs.edit().putString("white_list", list).apply();
                                prefs.edit().putString("excluded_numbers", excludedList).apply();
                                // Clearing the selection before adding keeps row positions and the
                                // selected count in step with the new row.
                                adapter.clearSelection();
                                String name = AppUtils.getContactNamePreferences(requireActivity()).getString(phone, null);
                                adapter.addItem(new ContactEntry(phone, name));
                            }
                        } else {
                            ToastUtils.show(getActivity(), getString(R.string.msg_number_empty), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.msg_confirm_delete_number)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each selected number is cut from the string as ";number;" and its row
                        // removed; the string is saved once after the loop.
                        String list = prefs.getString("white_list", "");
                        List<ContactEntry> selectedNumbers = adapter.getSelectedItems();
                        for (ContactEntry p : selectedNumbers) {
                            list = list.replace(";" + p.phoneNumber + ";", ";");
                            adapter.removeItem(p);
                        }
                        prefs.edit().putString("white_list", list).apply();
                        // After deleting, the screen returns to its unselected form: title, add
                        // button and an enabled search field.
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        toolbar.setTitle(R.string.white_list);
                        showAddButton();
                        searchEdit.setEnabled(true);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_delete:
                if (adapter.getSelectedCount() > 0) {
                    showDeleteConfirm();
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.msg_no_select_number), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.action_select_all:
                adapter.selectAll();
                // The title keeps the count only when every row of numbers ended up selected;
                // otherwise the screen goes back to its unselected form.
                if (adapter.getSelectedCount() == numbers.size()) {
                    toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
                } else {
                    searchEdit.setEnabled(true);
                    toolbar.setTitle(R.string.white_list);
                    showAddButton();
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public void goBack() {
        // With rows selected, back only clears the selection and stays on the screen; the second
        // back leaves.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.white_list);
            showAddButton();
            searchEdit.setEnabled(true);
        } else {
            // The field is disabled before leaving so that no further typing reaches the filter.
            searchEdit.setEnabled(false);
            super.goBack();
        }
    }
}
