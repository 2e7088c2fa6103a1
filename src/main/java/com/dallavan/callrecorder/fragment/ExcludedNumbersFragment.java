/*
 * Shows and edits the excluded phone numbers, which are kept in app preferences as one string
 * under "excluded_numbers" with each number wrapped in ';' separators. onViewCreated parses that
 * string, attaches any stored contact name to each number, sorts the entries and hands them to a
 * ContactAdapter, which the search field then filters as the user types. Clicking items changes
 * the adapter's selection, and updateSelectionState switches the toolbar between its normal title
 * and a selection mode that shows the count, reveals the delete and select-all group, and hides
 * the add button. New numbers come from a validating dialog or from ContactSelectFragment, and
 * deletions cut ";number;" tokens out of the stored string. The search field is disabled while a
 * dialog or a selection is active.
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

public class ExcludedNumbersFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener{
    private static final int ACTION_NONE = 0;
    private static final int ACTION_SELECT = 1;
    /**
     * Backing list given to the adapter. It is filled once in onViewCreated, and select-all
     * compares the selection count against its size.
     */
    private ArrayList<ContactEntry> contacts;
    private SharedPreferences preferences;
    private Toolbar toolbar;
    private ContactAdapter adapter;
    private FloatingActionButton addButton;
    private RecyclerView recyclerView;
    /**
     * Kept so the selection-mode item group can be shown and hidden without looking the menu up
     * again.
     */
    private Menu menu;
    private EditText searchField;

    public static ExcludedNumbersFragment newInstance() {
        return new ExcludedNumbersFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_excluded_numbers);
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        menu = toolbar.getMenu();
        searchField = view.findViewById(R.id.edit_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Jumps back to the first row before the text changes, so a new filter result is
                // seen from its top.
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every change using the whole current text, not just the typed
                // characters.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        addButton = view.findViewById(R.id.btn_action);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field stays disabled while the add options dialog is open. Picking an option
                // or cancelling turns it back on.
                searchField.setEnabled(false);
                showAddNumberOptions();
            }
        });
        // Must come after menu and addButton are assigned above, because it touches only those
        // two. It runs before the adapter exists, so the screen starts outside selection mode.
        exitSelectionMode();
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contacts = new ArrayList<>();
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        preferences = AppUtils.getPreferences(getActivity());
        SharedPreferences contactPref = AppUtils.getContactNamePreferences(requireContext());
        // Excluded numbers are stored as one ';'-separated string
        String numbers = preferences.getString("excluded_numbers", "");
        // An empty stored string loads nothing, and the list starts empty.
        if (!TextUtils.isEmpty(numbers)) {
            // Splitting ";123;456;" gives "", "123", "456". Trailing empties are dropped, but the
            // leading one remains and is skipped below.
            String[] numberArr = numbers.split(";");

            for (String phoneNumber : numberArr) {
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }

                // The name stays null when no contact name was stored for this number.
                String name = contactPref.getString(phoneNumber, null);
                ContactEntry entry = new ContactEntry(phoneNumber, name);
                contacts.add(entry);
            }

            Collections.sort(contacts);
        }

        // Loading above runs synchronously on this thread, so the progress bar is hidden as soon
        // as it finishes.
        progressBar.setVisibility(View.GONE);
        adapter = new ContactAdapter(getActivity(), contacts);
        adapter.setListener(new ContactAdapter.ContactListener() {
            @Override
            public void onItemClick(int position) {
                // Each item click may change the selection, so the title, menu and search state
                // are recomputed from the adapter's count.
                updateSelectionState();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        searchField.clearFocus();
        super.onStop();
    }

    private void exitSelectionMode() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, false);
        addButton.show();
    }

    private void enterSelectionMode() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, true);
        addButton.hide();
    }

    /**
     * With 3 items selected the title becomes "3" and the add button is hidden. With 0 the normal
     * title, add button and search field come back.
     */
    private void updateSelectionState() {
        int count = adapter.getSelectedCount();
        if (count == 0) {
            searchField.setEnabled(true);
            toolbar.setTitle(R.string.setting_excluded_numbers);
            exitSelectionMode();
        } else if (count > 0) {
            searchField.setEnabled(false);
            toolbar.setTitle(String.valueOf(count));
            enterSelectionMode();
        }
    }

    private void showAddNumberOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // Item 0 opens manual entry and item 1 opens the contact picker, which is passed the same
        // "excluded_numbers" key. Clearing the search text first refilters the adapter with an
        // empty query through the TextWatcher.
        builder.setItems(R.array.list_choose_contact_from, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchField.setEnabled(true);
                searchField.clearFocus();
                searchField.setText("");
                if(which == 0){
                    showAddNumberDialog();
                }else if(which == 1){
                    requireActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_layout, ContactSelectFragment.newInstance("excluded_numbers"))
                            .addToBackStack(null)
                            .commit();
                }
                dialog.dismiss();
            }
        });
        // Dismissing without a choice must still re-enable the search field that the add button
        // disabled.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                searchField.setEnabled(true);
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
                        // The number is trimmed and its inner spaces removed. It must then be
                        // digits only, optionally after a leading '+'. For example "+98 912 345"
                        // becomes "+98912345" and is normalized with the device's country ISO. Any
                        // other input shows a toast and returns without writing anything.
                        String newNumber = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(newNumber)) {
                            newNumber = newNumber.replaceAll(" ", "");
                            if (newNumber.startsWith("+")){
                                if (TextUtils.isDigitsOnly(newNumber.replace("+", ""))) {
                                    newNumber = AppUtils.normalizePhoneNumber(newNumber, AppUtils.getCountryIso(requireActivity()));
                                }else{
                                    ToastUtils.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }else{
                                if (!TextUtils.isDigitsOnly(newNumber)) {
                                    ToastUtils.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                            newNumber = AppUtils.normalizePhoneNumber(newNumber, AppUtils.getCountryIso(requireActivity()));

                            // The ";" default makes the first appended number read ";123;". Every
                            // stored number is then wrapped in separators, so a replace of ";n;"
                            // removes exactly one whole entry.
                            String numbers = preferences.getString("excluded_numbers", ";");
                            String whiteList = preferences.getString("white_list", ";");
                            String updWhiteList;
                            if (!TextUtils.isEmpty(whiteList)) {
                                // Takes the new number off the "white_list" string, so it is not
                                // kept in both lists. For example ";555;777;" with 555 added here
                                // becomes ";777;".
                                updWhiteList = whiteList.replace(";" + newNumber + ";", ";");

                            } else {
                                updWhiteList = whiteList;
                            }

                            // Rejects a duplicate before anything is stored, comparing the
                            // normalized number against every item the adapter returns from
                            // getAllItems.
                            for (ContactEntry entry : adapter.getAllItems()) {
                                String phoneNumber = entry.phoneNumber;
                                if (phoneNumber.equalsIgnoreCase(newNumber)) {
                                    ToastUtils.show(getActivity(), getString(R.string.msg_exist_number), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }

                            // Appends the number plus a closing ';', which keeps the wrapped-token
                            // format.
                            String newNumbers = numbers + newNumber + ";";
                            preferences.edit().putString("excluded_numbers", newNumbers).apply();
                            preferences.edit().putString("white_list", updWhiteList).apply();
                            // Selection is cleared before the new entry is added. The entry gets
                            // any stored contact name, the same way the initial load does.
                            adapter.clearSelection();
                            SharedPreferences contactPref = AppUtils.getContactNamePreferences(requireActivity());
                            String name = contactPref.getString(newNumber, null);
                            adapter.addItem(new ContactEntry(newNumber, name));
                        } else {
                            ToastUtils.show(getActivity(), getString(R.string.msg_number_empty), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // The window can be null. When it exists, the keyboard is requested open with the dialog
        // and the dialog's animation style is set.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        alertDialog.show();
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.msg_confirm_delete_number)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For each selected entry, its ";number;" token is replaced by ";". For
                        // example, deleting 456 turns ";123;456;" into ";123;". The entry is also
                        // removed from the adapter.
                        String numbers = preferences.getString("excluded_numbers", "");
                        for (ContactEntry entry : adapter.getSelectedItems()) {
                            String phoneNumber = entry.phoneNumber;
                            numbers = numbers.replace(";" + phoneNumber + ";", ";");

                            adapter.removeItem(entry);
                        }

                        // The string is written once after all removals. The UI then leaves
                        // selection mode and re-enables search, the same way goBack does.
                        preferences.edit().putString("excluded_numbers", numbers).apply();
                        adapter.clearSelection();
                        adapter.notifyDataSetChanged();
                        toolbar.setTitle(R.string.setting_excluded_numbers);
                        exitSelectionMode();
                        searchField.setEnabled(true);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Delete asks for confirmation only when something is selected; otherwise a toast
                // explains that nothing is selected.
                if (adapter.getSelectedCount() > 0) {
                    showDeleteConfirmDialog();
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.msg_no_select_number), Toast.LENGTH_SHORT);
                }
                break;

            case R.id.action_select_all:
                // If selectAll leaves every contact selected, the title shows that count. Any
                // other resulting count puts the screen back in normal mode.
                adapter.selectAll();
                if (adapter.getSelectedCount() == contacts.size()) {
                    toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
                } else {
                    searchField.setEnabled(true);
                    toolbar.setTitle(R.string.setting_excluded_numbers);
                    exitSelectionMode();
                }
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public void goBack() {
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.setting_excluded_numbers);
            exitSelectionMode();
            searchField.setEnabled(true);
        } else {
            searchField.setEnabled(false);
            super.goBack();
        }
    }
}
