/*
 * Shows recorded calls from the call database in one of four filter modes and handles each row's
 * actions: opening the detail screen, rename, note, delete, cut and multi-select. reload() empties
 * the shared list and starts a LoadCallsTask. That task fills its own buffer on a background
 * thread and, back on the UI thread, appends the buffer to the adapter's list and picks the empty
 * or list view. Rename, note and delete act on the row that onMoreClick stored in
 * selectedPosition, so the action sheet must be opened from a row first. Edits that affect the
 * other main tab reach it through MainFragment and reload it. The "played_record_ids" preference
 * is a semicolon-delimited id string that both the play and delete paths edit.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.adapter.CallHistoryAdapter;
import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.view.ToastUtils;
import com.dallavan.ringdroid.AudioCutterFragment;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallsListFragment extends BaseFragment implements
        CallHistoryAdapter.CallHistoryListener, CallActionSheet.CallActionListener, AudioCutterFragment.OnCutListener {

    /**
     * Filter keys stored under "extra_call_filter". loadCalls runs the all-calls query for any
     * value it doesn't recognise, and the refresh methods act only on the all-calls and favourite
     * keys.
     */
    public static final String FILTER_ALL_CALLS = "filter_all_calls";
    public static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    public static final String FILTER_CALLS_HISTORY = "filter_calls_history";
    public static final String FILTER_SEARCH_CALL = "filter_search_call";

    /**
     * Both fields come from the arguments in onCreate. For the history filter phoneNumber is the
     * number to match, and for the search filter it is the query text.
     */
    private String filter;
    private String phoneNumber;
    /**
     * Latest task started by reload. reload cancels it if it is still running before it replaces
     * it.
     */
    private LoadCallsTask loadTask;
    private CallHistoryAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so adding to it or removing from it changes
     * what the adapter shows. It is cleared and refilled, never replaced.
     */
    private List<CallRecord> calls;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private CallDatabaseHelper database;
    /**
     * Set by loadCalls on the loader's background thread and read on the UI thread when the list
     * turns out empty.
     */
    private String emptyMessage;
    /**
     * Row index stored by onMoreClick. The rename, note and delete dialogs read the row at this
     * index, so the list must not change in between.
     */
    private int selectedPosition = 0;
    /**
     * Source record for a cut, stored in onCut. onCutSuccess copies its number, name and type into
     * the new record.
     */
    private CallRecord selectedCall;
    private BottomSheetDialogFragment bottomSheet;
    /**
     * Cleared by each new LoadCallsTask. It is set only when the task being cancelled is still the
     * current one, and updateList discards rows while it is set.
     */
    private boolean cancelled;
    /**
     * Static, so it holds the number of the last row whose menu was opened in any instance of this
     * fragment.
     */
    public static String selectedPhoneNumber;

    /**
     * Leaves "extra_phone_number" unset, so phoneNumber is null. This suits the all-calls and
     * favourite filters, which ignore it.
     */
    public static CallsListFragment newInstance(@NonNull String filter) {

        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);

        CallsListFragment fragment = new CallsListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * For the history and search filters, whose queries take phoneNumber as input.
     */
    public static CallsListFragment newInstance(@NonNull String filter, @Nullable String phoneNumber) {

        Bundle args = new Bundle();
        args.putString("extra_call_filter", filter);
        args.putString("extra_phone_number", phoneNumber);

        CallsListFragment fragment = new CallsListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Runs from onViewCreated. A swipe-to-refresh starts a full reload through the same path as
     * onResume.
     */
    private void initViews(View view) {

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        // Created once per view and shared by reference with the adapter, which is why later code
        // mutates this list instead of assigning a new one.
        calls = new ArrayList<>();
        adapter = new CallHistoryAdapter(getActivity(), calls);
        adapter.setListener(this);

        RecyclerView rvCall = view.findViewById(R.id.rv_call);
        rvCall.setHasFixedSize(true);
        rvCall.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvCall.setAdapter(adapter);

        emptyView = view.findViewById(R.id.text_no_record);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The database singleton is built from the application context, so it does not hold on to
        // this fragment's activity.
        database = CallDatabaseHelper.getInstance(MyApplication.getContext());
        // Without arguments filter stays null.
        if (getArguments() != null) {
            filter = getArguments().getString("extra_call_filter");
            phoneNumber = getArguments().getString("extra_phone_number");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the reload while rows are selected, because reload clears the adapter's selection
        // and would discard a selection in progress.
        if (adapter.getSelectedCount() == 0) {
            reload();
        }
    }

    /**
     * Triggers a reload, so the view must already exist: reload touches refreshLayout and
     * emptyView.
     */
    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
        reload();
    }

    /**
     * Static and holding the fragment only through a WeakReference, so a pending load does not
     * keep a destroyed fragment in memory.
     */
    private static class LoadCallsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<CallsListFragment> ownerRef;
        // Loaded off the UI thread and put into the adapter's list on it, in onPostExecute, which a
        // superseded (cancelled) task never reaches.
        private final List<CallRecord> rows = new ArrayList<>();

        /**
         * Built on the UI thread inside reload. Clearing the owner's flag here lets the newest
         * task publish its rows even if an earlier task set the flag.
         */
        LoadCallsTask(CallsListFragment fragment) {

            ownerRef = new WeakReference<>(fragment);
            ownerRef.get().cancelled = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Fills the task's own rows buffer, not the adapter's list, so nothing the adapter
            // reads changes off the UI thread.
            if (ownerRef.get() != null && !isCancelled()) {
                ownerRef.get().loadCallsData(rows);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Not called for a cancelled task, so rows from a superseded load never reach the
            // list.
            updateList(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The identity check keeps a superseded task from setting the flag: by the time its
            // onCancelled runs, reload has already assigned the newer task to loadTask.
            if (ownerRef.get() != null && ownerRef.get().loadTask == this) {
                ownerRef.get().cancelled = true;
            }
            AppLog.debug("onCancelled");
        }

        protected void updateList(Void aVoid) {

            // Skips the update if the fragment was collected or this load was cancelled. Otherwise
            // it appends to the list that reload emptied before starting this task.
            if (ownerRef.get() != null && !ownerRef.get().cancelled) {
                ownerRef.get().calls.addAll(rows);
                ownerRef.get().updateEmptyState();
            }
        }
    }

    /**
     * Called from the loader's background thread. It adds to the given buffer and leaves the
     * fragment's list alone.
     */
    public void loadCallsData(List<CallRecord> rows) {
        loadCalls(rows);
    }

    /**
     * Picks the query and the empty-state text from the filter. For example, FILTER_SEARCH_CALL
     * passes phoneNumber as the search text and shows the not-found message. The switch handles
     * the four keys, and any other value gets the all-calls query.
     */
    public void loadCalls(List<CallRecord> rows) {
        switch (filter) {
            case FILTER_FAVORITE_CALL:
                rows.addAll(database.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;

            case FILTER_CALLS_HISTORY:
                rows.addAll(database.getCallsByNumber(phoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;

            case FILTER_SEARCH_CALL:
                rows.addAll(database.searchCalls(phoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;

            default:
                rows.addAll(database.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
        }
    }

    /**
     * Order matters here. The running task is cancelled first so its rows are never appended. The
     * list and selection are cleared before the new task starts, so its rows land in an empty
     * list. A pending or finished task is simply dropped.
     */
    public void reload() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
        // Shows the spinner and hides the empty view until updateEmptyState settles the state.
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        emptyView.setVisibility(View.GONE);

        calls.clear();
        adapter.clearSelection();
        adapter.clearPlayedMarks();
        loadTask = new LoadCallsTask(this);
        // Runs on the thread-pool executor, not the default serial one, so this load does not wait
        // behind other AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses between the empty message and the list, and stops the refresh spinner in both cases.
     */
    private void updateEmptyState() {
        if (calls.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            adapter.clearPlayedMarks();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * Used when a favourite flag changes. From the all-calls tab it reloads the favourite tab.
     * From the favourite tab it reloads itself. It does nothing for the other filters or outside
     * MainActivity.
     */
    public void refreshTabsForFilter() {
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(filter)) {

            switch (filter) {
                case FILTER_ALL_CALLS:
                    Fragment fragment = getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.main_layout);

                    if (fragment instanceof MainFragment) {
                        CallsListFragment listFragment = ((MainFragment) fragment).getFragmentAt(MainFragment.TAB_FAVORITE);
                        if (listFragment != null) {
                            listFragment.reload();
                        }
                    }
                    break;

                case FILTER_FAVORITE_CALL:
                    reload();
                    break;
            }
        }
    }

    /**
     * Reloads the other of the two main tabs, not this one. For example, a rename in the all-calls
     * tab reloads the favourite tab, while this list updates its own row in place.
     */
    public void refreshAllTabs() {
        if (getActivity() instanceof MainActivity && !TextUtils.isEmpty(filter)) {

            Fragment fragment = getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.main_layout);

            if (fragment instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) fragment;
                CallsListFragment listFragment;

                switch (filter) {
                    case FILTER_ALL_CALLS:
                        listFragment = mainFragment.getFragmentAt(MainFragment.TAB_FAVORITE);
                        if (listFragment != null) {
                            listFragment.reload();
                        }
                        break;

                    case FILTER_FAVORITE_CALL:
                        listFragment = mainFragment.getFragmentAt(MainFragment.TAB_ALL);
                        if (listFragment != null) {
                            listFragment.reload();
                        }
                        break;
                }
            }
        }
    }

    /**
     * The call argument is not used. The dialog reads the row at selectedPosition instead.
     */
    @Override
    public void onRename(CallRecord call) {
        showRenameDialog();
    }

    @Override
    public void onEdit(CallRecord call) {
        showEditNoteDialog();
    }

    @Override
    public void onDelete(CallRecord call) {
        showDeleteDialog();
    }

    /**
     * Closes a search screen if one is showing, then puts the cutter in main_layout with a
     * back-stack entry. This fragment is passed as the listener for the cut result.
     */
    @Override
    public void onCut(CallRecord call) {
        selectedCall = call;
        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof SearchFragment)
            ((SearchFragment) fragment).goBack();
        AudioCutterFragment ringdroid = AudioCutterFragment.newInstance(call.getFilePath(), this);
        requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout,
                ringdroid).addToBackStack(null).commit();
    }

    /**
     * Reads the trimmed file's duration in milliseconds from its metadata. It then inserts a new
     * record: the number, name and type are copied from selectedCall, the time is now, the note is
     * empty, it is not a favourite, and the date is formatted as eight digits, year month day.
     */
    @Override
    public void onCutSuccess(String path) {
        AppLog.debug("onCutSuccess");
        Uri trimmedSoundUri = Uri.parse(path);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(getActivity(), trimmedSoundUri);
        int duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        CallRecord callRecord = new CallRecord(selectedCall.getPhoneNumber(), selectedCall.getPeopleName(), selectedCall.getType(), System.currentTimeMillis(), "", false, path, duration, formatter.format(new Date()));
        database.insertCall(callRecord);
        // Reloads the other main tab so it shows the new record.
        refreshAllTabs();
    }

    @Override
    public void onFavoriteChanged() {
        refreshTabsForFilter();
    }

    /**
     * Opens the detail screen only when the recording file exists on disk. Otherwise it shows a
     * toast.
     */
    @Override
    public void onItemClick(int position) {
        File soundFile = new File(calls.get(position).getFilePath());
        if (soundFile.exists()) {
            CallRecord call = calls.get(position);

            // Recent records are marked as played by adding their id. For example, ";" becomes
            // ";7;" and then ";9;7;". The check includes the delimiters so that id 7 does not
            // match inside ";17;".
            if (call.isRecent) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String playedRecordIds = prefs.getString("played_record_ids", ";");
                if (!playedRecordIds.contains(";" + call.getId() + ";")) {
                    playedRecordIds = ";" + call.getId() + playedRecordIds;
                    prefs.edit().putString("played_record_ids", playedRecordIds).apply();
                }
            }
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (fragment instanceof SearchFragment)
                ((SearchFragment) fragment).goBack();

            CallDetailFragment detailFragment = CallDetailFragment.newInstance(call.getId(), call.getPhoneNumber(), call.getPeopleName(), call.getFilePath());

            // Uses commitAllowingStateLoss, so the transaction is still committed if the activity
            // state was already saved.
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout,
                    detailFragment).addToBackStack(null).commitAllowingStateLoss();
        } else {
            ToastUtils.show(getActivity(), getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Passes the adapter's current selected count to the activity's action mode title.
     */
    @Override
    public void onItemSelected(int position) {
        updateMainSelection(adapter.getSelectedCount());
    }

    /**
     * Stores the row so the action sheet callbacks know which record to act on, then opens the
     * sheet with the favourite state passed as 1 or 0.
     */
    @Override
    public void onMoreClick(int position) {

        Fragment fragment = requireActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main_layout);
        if (fragment instanceof SearchFragment)
            ((SearchFragment) fragment).clearSearchFocus();
        selectedPhoneNumber = calls.get(position).getPhoneNumber();
        selectedPosition = position;
        CallRecord call = calls.get(position);
        bottomSheet = CallActionSheet.newInstance(call.getId(), call.isFav() ? 1 : 0, this);
        bottomSheet.show(requireActivity().getSupportFragmentManager(), CallActionSheet.TAG);
    }

    @Override
    public void onStop() {
        // Dismisses the action sheet on stop only when the enable_app_lock preference is true.
        // dismissAllowingStateLoss is used because the state may already be saved at this point.
        if(AppUtils.getPreferences(getContext()).getBoolean("enable_app_lock",false) && bottomSheet!=null && bottomSheet.isAdded()) {
            bottomSheet.dismissAllowingStateLoss();
            bottomSheet=null;
        }
        super.onStop();
    }

    @Override
    public void onIconClick(int position) {
        updateMainSelection(adapter.getSelectedCount());
    }

    public void setRefreshEnabled(boolean enabled) {

        refreshLayout.setEnabled(enabled);
    }

    /**
     * Notifies the adapter only when something was actually selected.
     */
    public void clearSelection() {

        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes each selected record's database row, then its file. Records outside primary external
     * storage, when a tree URI is set, are looked up by file name in that tree. The played-id
     * string is edited in memory and written once after the loop.
     */
    public void deleteSelectedCalls() {
        List<CallRecord> selectedCalls = adapter.getSelectedItems();
        if (!selectedCalls.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String playedRecordIds = prefs.getString("played_record_ids", ";");

            for (CallRecord call : selectedCalls) {
                database.deleteCall(call);
                File file = new File(call.getFilePath());
                // as in deleteRecordFile: a record in the SAF tree is deleted through DocumentFile
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !call.getFilePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && MyApplication.getUriTree() != null) {
                    DocumentFile outFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(MyApplication.getUriTree())).findFile(file.getName());
                    if (outFile != null) outFile.delete();
                } else if (file.exists()) {
                    file.delete();
                }
                calls.remove(call);
                // Drops this id from the played list, for example ";9;7;" becomes ";7;" when id 9
                // is deleted.
                playedRecordIds = playedRecordIds.replace(";" + call.getId() + ";", ";");
            }
            prefs.edit().putString("played_record_ids", playedRecordIds).apply();

            adapter.clearPlayedMarks();
            // Only the empty case changes the view here. refreshAllTabs then reloads the other
            // main tab.
            if (calls.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
            refreshAllTabs();
            ToastUtils.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Selects all rows unless all are already selected, in which case it clears the selection. For
     * example, with 3 of 5 selected it selects all 5 and returns true. The action mode count is
     * updated only when selecting.
     */
    public boolean toggleSelectAll() {

        boolean selectAll = adapter.getSelectedCount() != calls.size();

        for (CallRecord call : calls) {
            call.isSelected = selectAll;
        }
        adapter.notifyDataSetChanged();

        if (selectAll) {
            adapter.setSelectedItems(calls);
            updateMainSelection(adapter.getSelectedCount());
        } else {
            adapter.setSelectedItems(new ArrayList<CallRecord>());
        }
        return selectAll;
    }

    /**
     * Calls startActionMode on every update, then sets the title to the count.
     */
    public void updateMainSelection(int count) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).startActionMode();
            ((MainActivity) getActivity()).updateActionModeTitle(count);
        }
    }

    /**
     * Edits the name of the row at selectedPosition. The entry is trimmed, so a blank entry is
     * saved as an empty name. The row is redrawn only when the database update changed at least
     * one row.
     */
    private void showRenameDialog() {

        final CallRecord selectedCall = calls.get(selectedPosition);

        final View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);

        if (!TextUtils.isEmpty(selectedCall.getPeopleName())) {
            editText.setText(selectedCall.getPeopleName());
            editText.selectAll();
        }

        alertDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_rename)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        selectedCall.setPeopleName(name);

                        if (database.updateCall(selectedCall) > 0) {
                            refreshAllTabs();
                            calls.set(selectedPosition, selectedCall);
                            adapter.notifyItemChanged(selectedPosition);
                            Toast.makeText(getActivity(), R.string.rename_success,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_rename_call,
                                    Toast.LENGTH_SHORT).show();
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

    /**
     * The cursor is put at the end of any existing note. On OK the note is saved in the note
     * preferences under the phone number before the database update, so it is kept there even if
     * that update changes no rows.
     */
    private void showEditNoteDialog() {

        final CallRecord selectedCall = calls.get(selectedPosition);

        final View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);

        if (!TextUtils.isEmpty(selectedCall.getNote())) {
            editText.setText(selectedCall.getNote());
            editText.setSelection(selectedCall.getNote().length());
        }

        alertDialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note)
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String note = editText.getText().toString().trim();
                        selectedCall.setNote(note);
                        AppUtils.getNotePreferences(requireContext()).edit().putString(selectedCall.getPhoneNumber(), note).apply();

                        if (database.updateCall(selectedCall) > 0) {
                            refreshAllTabs();
                            calls.set(selectedPosition, selectedCall);
                            adapter.notifyItemChanged(selectedPosition);
                        } else {
                            Toast.makeText(getActivity(), R.string.msg_error_update_record,
                                    Toast.LENGTH_SHORT).show();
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

    /**
     * Confirms before deleting the row at selectedPosition. The dialog is shown through
     * showDialog.
     */
    private void showDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedCall();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }

    /**
     * Acts only if both the file and the database row were deleted. The record is read before
     * calls.remove, because removal shifts the index.
     */
    private void deleteSelectedCall() {
        if (deleteRecordFile()) {
            CallRecord deletedRecord = calls.get(selectedPosition);

            refreshAllTabs();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String playedRecordIds = prefs.getString("played_record_ids", ";");
            playedRecordIds = playedRecordIds.replace(";" + deletedRecord.getId() + ";", ";");
            prefs.edit().putString("played_record_ids", playedRecordIds).apply();

            calls.remove(selectedPosition);
            // An empty list shows the empty message. Otherwise the played marks are recomputed for
            // the remaining rows.
            if (calls.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            } else {
                adapter.clearPlayedMarks();
            }
            ToastUtils.show(getActivity(), R.string.msg_delete_record_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Because of short-circuit evaluation, the database row is deleted only after the file
     * deletion succeeds, so a failed file delete leaves the row in place.
     */
    private boolean deleteRecordFile() {

        CallRecord callDelete = calls.get(selectedPosition);
        String callPath = callDelete.getFilePath();
        boolean deleted;

        // Records outside primary external storage live in a SAF tree and must be deleted through DocumentFile
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !callPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && MyApplication.getUriTree() != null) {

            DocumentFile directory = DocumentFile.fromTreeUri(getActivity(), Uri.parse(MyApplication.getUriTree()));

            // In the tree, the file is matched by the last path segment: for "/a/b/rec.amr" it
            // looks up "rec.amr".
            String outFileName = callPath.substring(callPath.lastIndexOf("/") + 1);
            AppLog.debug("xxxx", outFileName);

            DocumentFile outFile = directory.findFile(outFileName);
            deleted = outFile != null && outFile.delete() && database.deleteCall(callDelete) > 0;
        } else {
            // Outside the tree, a file that does not exist counts as a failure and its row is
            // kept.
            File file = new File(callPath);
            deleted = file.exists() && file.delete() && database.deleteCall(callDelete) > 0;
        }
        return deleted;
    }
}
