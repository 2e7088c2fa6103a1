/*
 * Shows the call-recorder settings screen, reading every setting from one SharedPreferences object
 * and writing changes back as the user taps rows. onViewCreated loads the preferences, binds the
 * views and listeners, then runs the update methods that copy stored values into switches and
 * summary texts; those methods read the prefs and view fields, so that order must hold. onClick
 * sends each row tap, by view id, to a choice dialog, a pushed fragment, a service intent or a
 * direct toggle of a switch and its key. Results come back through onActivityResult (the chosen
 * directory tree and passcode result codes) and the PasswordListener callbacks, which keep the
 * app-lock switch and the change-password row in step.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.DialogHelper;
import com.dallavan.callrecorder.data.UriUtils;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.view.ToastUtils;
import com.dallavan.core.MoreAppsDialog;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.File;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * A simple {@link Fragment} subclass.
 */

public class SettingsFragment extends BaseFragment implements View.OnClickListener, PassCodeFragment.PasswordListener {
    /**
     * Request code for the system directory-tree picker started by chooseStorePath;
     * onActivityResult matches on it.
     */
    public static final int REQUEST_DOCUMENT_TREE = 1;


    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before any update method or click handler runs, since all of them read or
        // write prefs.
        prefs = AppUtils.getPreferences(getActivity());

        initToolbar(view);
        initViews(view);

        // May also write defaults back to prefs when recording is on but no call direction is
        // stored.
        updateRecordSwitches();

        updateRecordFromSummary();

        updateAppLockState();

        updateNotificationSwitch();

        updateLanguageSummary();

        updateAutoDeleteSummary();

        updateStorePathSummary();

        updateFormatAndBitrate();

    }

    /**
     * Both stored values are indexes into string arrays, not the values themselves. An index at or
     * past the array end is shown as entry 0: a stored format 5 with three file types shows the
     * first type.
     */
    private void updateFormatAndBitrate() {
        String[] keys = getResources().getStringArray(R.array.list_file_type);
        // Set file type
        int index = prefs.getInt("format_type", 0);
        if (index >= keys.length) index = 0;
        formatSummary.setText(keys[index]);

        // Set bitrate
        keys = getResources().getStringArray(getBitrateArrayResId());
        index = prefs.getInt("bitrate", 0);
        if (index >= keys.length) index = 0;
        bitrateSummary.setText(keys[index]);
    }

    /**
     * Maps format_type 1 to the m4a bitrate list and 2 to the ogg list; 0 and any other value give
     * the mp3 list. Case 2 runs on into default, which only breaks, so the result is the same.
     */
    private int getBitrateArrayResId() {
        int arrayResId = R.array.list_bitrate_mp3;
        int format = prefs.getInt("format_type", 0);
        switch (format) {
            case 1:
                arrayResId = R.array.list_bitrate_m4a;
                break;
            case 2:
                arrayResId = R.array.list_bitrate_ogg;
            default:
                break;
        }
        return arrayResId;
    }

    /**
     * When recording is on but both direction flags are false, both switches are turned on and
     * both keys saved as true. An enabled recorder therefore never shows with no direction chosen.
     * When recording is off, the direction switches keep whatever state the layout gave them.
     */
    private void updateRecordSwitches() {
        boolean isEnableRecord = prefs.getBoolean("enable_record", false);
        switchEnableRecord.setChecked(isEnableRecord);
        if (isEnableRecord) {
            boolean incoming = prefs.getBoolean("enable_record_incoming", false);
            boolean outgoing = prefs.getBoolean("enable_record_outgoing", false);

            if (incoming || outgoing) {
                switchIncomingCall.setChecked(incoming);
                switchOutgoingCall.setChecked(outgoing);

            } else {
                switchIncomingCall.setChecked(true);
                switchOutgoingCall.setChecked(true);
                prefs.edit().putBoolean("enable_record_incoming", true).apply();
                prefs.edit().putBoolean("enable_record_outgoing", true).apply();
            }
        }
    }

    /**
     * Asks before turning recording off. OK clears all three recording keys, unchecks the three
     * switches and sends action_stop_foreground to CallRecorderService. setCancelable(false) means
     * only the two buttons close the dialog.
     */
    private void showDisableRecordConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_confirm)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("enable_record", false).apply();
                        prefs.edit().putBoolean("enable_record_incoming", false).apply();
                        prefs.edit().putBoolean("enable_record_outgoing", false).apply();
                        Intent intent = new Intent(getContext(), CallRecorderService.class);
                        intent.setAction("action_stop_foreground");
                        switchEnableRecord.setChecked(false);
                        switchIncomingCall.setChecked(false);
                        switchOutgoingCall.setChecked(false);
                        requireActivity().startService(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setCancelable(false);
        builder.setMessage(R.string.msg_disable_call_recorder);
        showDialog(builder);
    }

    private void updateStorePathSummary() {
        // Shows whatever path AppUtils.getStorePath returns for this activity.
        storePathSummary.setText(AppUtils.getStorePath(getActivity()));
    }

    private void updateAutoDeleteSummary() {
        // The stored index is used straight into list_auto_delete with no range check.
        int position = prefs.getInt("auto_delete_record", 0);
        // Caches the entries in a field, because showAutoDeleteDialog's listener reads them later
        // instead of loading the array again.
        autoDeleteEntries = getResources().getStringArray(R.array.list_auto_delete);
        autoDeleteSummary.setText(autoDeleteEntries[position]);
    }

    private void updateNotificationSwitch() {
        boolean show = prefs.getBoolean("show_notification", false);
        switchShowNotification.setChecked(show);
    }


    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The back arrow in the toolbar leaves through goBack, like the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_setting);
        // Returns true only for the more-apps item; any other id returns false, so the click is
        // not treated as handled here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.action_more_app:
                        MoreAppsDialog.show(requireActivity().getSupportFragmentManager());
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        });
    }

    /**
     * Binds every view field and routes each settable row to this fragment's onClick, so one
     * switch in onClick handles all rows.
     */
    @SuppressLint("SetTextI18n")
    private void initViews(View view) {
        switchEnableRecord = view.findViewById(R.id.switch_enable_record);
        switchIncomingCall = view.findViewById(R.id.switch_incoming_call);
        switchOutgoingCall = view.findViewById(R.id.switch_outgoing_call);

        recordFromSummary = view.findViewById(R.id.record_from_summary);
        languageSummary = view.findViewById(R.id.language_summary);
        changePasswordTitle = view.findViewById(R.id.title_change_pass);
        switchAppLock = view.findViewById(R.id.switch_app_lock);
        switchShowNotification = view.findViewById(R.id.switch_show_notification);
        changePasswordView = view.findViewById(R.id.change_password);
        autoDeleteSummary = view.findViewById(R.id.summary_auto_delete);
        storePathSummary = view.findViewById(R.id.summary_path_store);
        formatSummary = view.findViewById(R.id.summary_format);
        bitrateSummary = view.findViewById(R.id.summary_bitrate);

        view.findViewById(R.id.record_from).setOnClickListener(this);
        view.findViewById(R.id.excluded_numbers).setOnClickListener(this);
        view.findViewById(R.id.app_lock).setOnClickListener(this);
        changePasswordView.setOnClickListener(this);
        view.findViewById(R.id.show_notification).setOnClickListener(this);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.auto_delete_record).setOnClickListener(this);
        view.findViewById(R.id.store_location).setOnClickListener(this);

        view.findViewById(R.id.enable_record).setOnClickListener(this);
        view.findViewById(R.id.white_list).setOnClickListener(this);
        view.findViewById(R.id.incoming_calls).setOnClickListener(this);
        view.findViewById(R.id.outgoing_calls).setOnClickListener(this);
        view.findViewById(R.id.white_list).setOnClickListener(this);
        view.findViewById(R.id.change_format).setOnClickListener(this);
        view.findViewById(R.id.change_bitrate).setOnClickListener(this);

        // Above O_MR1 (API 28 and up) the filter block, the white list row and its divider are
        // hidden, so those rows can only be used on API 27 and below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            view.findViewById(R.id.ll_filters).setVisibility(View.GONE);
            view.findViewById(R.id.white_list).setVisibility(View.GONE);
            view.findViewById(R.id.white_list_divider).setVisibility(View.GONE);
        } else {
            // Below M, the white list label and the excluded-numbers summary get an extra note in
            // brackets from only_work_incoming_call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ((TextView) view.findViewById(R.id.white_list)).setText(getString(R.string.white_list) + "\n(" + getString(R.string.only_work_incoming_call) + ")");
                ((TextView) view.findViewById(R.id.text_summary_excluded_number)).setText(getString(R.string.setting_summary_excluded_numbers) + " (" + getString(R.string.only_work_incoming_call) + ")");

            }
        }
        // These two rows open store pages through onClick rather than changing a setting.
        view.findViewById(R.id.no_ads).setOnClickListener(this);
        view.findViewById(R.id.video_recorder).setOnClickListener(this);
    }


    /**
     * Master recording switch plus the two direction switches; onClick and the confirm dialog keep
     * their checked state matching the three enable_record keys.
     */
    private SwitchCompat switchEnableRecord;
    private SwitchCompat switchIncomingCall;
    private SwitchCompat switchOutgoingCall;


    /**
     * Summary texts under each row; update methods fill them at start and dialog listeners refresh
     * them after a choice.
     */
    private TextView recordFromSummary, languageSummary, changePasswordTitle, autoDeleteSummary, storePathSummary,
            formatSummary, bitrateSummary;
    /**
     * Row for changing the passcode; it is enabled only while app lock is on.
     */
    private View changePasswordView;
    private SwitchCompat switchAppLock, switchShowNotification;

    /**
     * Preference store returned by AppUtils.getPreferences; all keys on this screen except
     * uri_tree live here.
     */
    private SharedPreferences prefs;

    /**
     * Entry arrays cached by the matching update methods; the dialog listeners index into them by
     * the chosen position.
     */
    private String[] recordFromEntries, autoDeleteEntries;

    @SuppressLint("SetTextI18n")
    private void updateRecordFromSummary() {
        int position = prefs.getInt("record_from", 0);
        recordFromEntries = getResources().getStringArray(R.array.list_record_from);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && position == 1) {
            recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[position] + " (" + getString(R.string.only_work_incoming_call) + ")");
        } else recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[position]);
    }

    /**
     * Uses the stored language code, or the device's default language when none is stored.
     * getDisplayLanguage names it in the current default locale, so "fr" shows as "French" on an
     * English device. Any exception is printed and the summary is left unchanged.
     */
    private void updateLanguageSummary() {
        try {
            String languageCode = prefs.getString("language", null);
            if (languageCode == null) languageCode = Locale.getDefault().getLanguage();
            Locale locale = new Locale(languageCode);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switch, change-password enabled state and title colour all follow enable_app_lock, so the
     * row looks greyed out when the lock is off.
     */
    private void updateAppLockState() {
        boolean isAppLockEnable = prefs.getBoolean("enable_app_lock", false);
        switchAppLock.setChecked(isAppLockEnable);
        changePasswordView.setEnabled(isAppLockEnable);
        if (isAppLockEnable) {
            changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        } else
            changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
    }

    /**
     * Single handler for every row registered in initViews; ids not listed fall to default and do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_from:
                showRecordFromDialog();
                break;
            case R.id.excluded_numbers:
                addFragment(ExcludedNumbersFragment.newInstance(), true);
                break;
            case R.id.app_lock:
                // Does not flip the switch here. PassCodeFragment is opened in disable mode when
                // the lock is on, or set mode when it is off, with this fragment as listener. The
                // switch changes only when onPasswordSet or onPasswordDisabled is called.
                boolean isEnablePass = prefs.getBoolean("enable_app_lock", false);
                addFragment(isEnablePass ? PassCodeFragment.newInstance("action_disable_pass", this) : PassCodeFragment.newInstance("action_set_password", this), true);
                break;
            case R.id.change_password:
                addFragment(PassCodeFragment.newInstance("action_set_password", this), true);
                break;
            case R.id.about:
                showAboutDialog();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.enable_record:
                // The switch still shows the old state at this point, so checked means the user is
                // turning recording off, which needs confirmation.
                if (switchEnableRecord.isChecked()) {
                    // Need confirm
                    showDisableRecordConfirm();
                } else {
                    // Turning on follows the same default rule as updateRecordSwitches: if neither
                    // direction is stored, both are turned on and saved.
                    switchEnableRecord.setChecked(true);
                    boolean incoming = prefs.getBoolean("enable_record_incoming", false);
                    boolean outgoing = prefs.getBoolean("enable_record_outgoing", false);

                    if (incoming || outgoing) {
                        switchIncomingCall.setChecked(incoming);
                        switchOutgoingCall.setChecked(outgoing);
                    } else {
                        switchIncomingCall.setChecked(true); // incoming default
                        switchOutgoingCall.setChecked(true); // outgoing default
                        prefs.edit().putBoolean("enable_record_incoming", true).apply();
                        prefs.edit().putBoolean("enable_record_outgoing", true).apply();
                    }
                    // Starts CallRecorderService with action_start_foreground, and only then
                    // stores enable_record as true.
                    Intent intent = new Intent(getContext(), CallRecorderService.class);
                    intent.setAction("action_start_foreground");
                    requireActivity().startService(intent);
                    prefs.edit().putBoolean("enable_record", true).apply();

                }
                break;
            case R.id.incoming_calls:
                // Flips the stored flag, not the switch. Turning incoming on also turns the master
                // on. Turning it off while outgoing is off turns the master off: with incoming on
                // and outgoing off, a tap leaves both off and enable_record false. Only prefs and
                // switches change; no service intent is sent here.
                boolean incomingRecord = !prefs.getBoolean("enable_record_incoming", false);
                switchIncomingCall.setChecked(incomingRecord);
                prefs.edit().putBoolean("enable_record_incoming", incomingRecord).apply();
                if (incomingRecord) {
                    if (!prefs.getBoolean("enable_record", false)) {
                        switchEnableRecord.setChecked(true);
                        prefs.edit().putBoolean("enable_record", true).apply();
                    }
                } else {
                    if (!prefs.getBoolean("enable_record_outgoing", false)) {
                        switchEnableRecord.setChecked(false);
                        prefs.edit().putBoolean("enable_record", false).apply();
                    }
                }
                break;
            case R.id.outgoing_calls:
                // Mirror of the incoming case with the two directions swapped.
                boolean outgoingRecord = !prefs.getBoolean("enable_record_outgoing", false);
                switchOutgoingCall.setChecked(outgoingRecord);
                prefs.edit().putBoolean("enable_record_outgoing", outgoingRecord).apply();
                if (outgoingRecord) {
                    if (!prefs.getBoolean("enable_record", false)) {
                        switchEnableRecord.setChecked(true);
                        prefs.edit().putBoolean("enable_record", true).apply();
                    }
                } else {
                    if (!prefs.getBoolean("enable_record_incoming", false)) {
                        switchEnableRecord.setChecked(false);
                        prefs.edit().putBoolean("enable_record", false).apply();
                    }
                }
                break;
            case R.id.show_notification:
                // Unlike the direction rows, this toggle reads the current switch state rather
                // than the stored key.
                boolean show = !switchShowNotification.isChecked();
                switchShowNotification.setChecked(show);
                prefs.edit().putBoolean("show_notification", show).apply();
                break;
            case R.id.store_location:
                chooseStorePath();
                break;
            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;
            case R.id.white_list:
                addFragment(WhiteListFragment.newInstance(), true);
                break;
            case R.id.change_format:

                showFileTypeDialog();
                break;
            case R.id.change_bitrate:
                // The bitrate choices offered depend on the format stored at the time of the tap.
                showBitrateDialog(getBitrateArrayResId());
                break;
            case R.id.no_ads:
                AppUtils.openStorePage(requireContext(), "com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.pro");
                break;
            case R.id.video_recorder:
                AppUtils.openStorePage(requireContext(), "com.camera.recorder.hdvideorecord");
                break;
            default:
                break;
        }

    }

    /**
     * A stored format index past the array end preselects entry 0, as in updateFormatAndBitrate.
     */
    private void showFileTypeDialog() {
        final String[] keys = getResources().getStringArray(R.array.list_file_type);
        int index = prefs.getInt("format_type", 0);
        if (index >= keys.length) index = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.menu_format)
                .setSingleChoiceItems(R.array.list_file_type, index, new DialogInterface.OnClickListener() {
                    @SuppressLint("StringFormatInvalid")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("format_type", which);
                        // Changing the format resets both bitrate keys to 0, because the old index
                        // would point into a different format's list.
                        editor.putInt("bitrate", 0);
                        editor.putInt("bitrate_value", 0).apply();
                        formatSummary.setText(keys[which]);

                        // apply() updates the in-memory preferences at once, so
                        // getBitrateArrayResId already sees the new format here and the summary
                        // shows entry 0 of that format's list.
                        String[] bitrates = getResources().getStringArray(getBitrateArrayResId());
                        bitrateSummary.setText(bitrates[0]);

                        ToastUtils.show(getActivity(), getString(R.string.msg_set_file_type_success) + " " + keys[which], Toast.LENGTH_SHORT);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    /**
     * The argument is the array resource id of the bitrate list, not a count.
     */
    private void showBitrateDialog(int bitrates) {
        final String[] keys = getResources().getStringArray(bitrates);
        int index = prefs.getInt("bitrate", 0);
        if (index >= keys.length) index = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.menu_bitrate)
                .setSingleChoiceItems(bitrates, index, new DialogInterface.OnClickListener() {
                    @SuppressLint("StringFormatInvalid")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each entry must start with an integer followed by a space or the end of
                        // the text: "128 kbps" stores bitrate 128 as bitrate_value and the list
                        // position as bitrate. Any other entry text makes parseInt throw.
                        String[] values = keys[which].split(" ");
                        int value = Integer.parseInt(values[0]);
                        prefs.edit().putInt("bitrate", which).apply();
                        prefs.edit().putInt("bitrate_value", value).apply();
                        bitrateSummary.setText(keys[which]);
                        ToastUtils.show(requireContext(), getString(R.string.msg_set_bitrate_success) + " " + keys[which], Toast.LENGTH_SHORT);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    /**
     * On Lollipop and up the system tree picker is used and its result arrives in
     * onActivityResult. Older versions use DirectoryChooserFragment, which suggests a new folder
     * named CallRecorder that the user may rename.
     */
    private void chooseStorePath() {
        // Call chooser directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
            startActivityForResult(i, REQUEST_DOCUMENT_TREE);
        } else {
            DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                    .newDirectoryName("CallRecorder")
                    .allowNewDirectoryNameModification(true)
                    .build();
            // Kept in a field so both listener callbacks can dismiss the same chooser.
            directoryChooser = DirectoryChooserFragment.newInstance(config);
            directoryChooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
                @Override
                public void onSelectDirectory(@NonNull String path) {

                    // Saves the chosen path through a fresh AppUtils.getPreferences call, writing
                    // the same store_path key that updateStorePathSummary reads.
                    AppUtils.getPreferences(getActivity()).edit().putString("store_path", path).apply();

                    storePathSummary.setText(path);
                    directoryChooser.dismiss();
                    // An empty .nomedia file keeps the media scanner from indexing the recordings;
                    // a failure to create it is logged and the chosen path stays saved.
                    File file = new File(path, ".nomedia");
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.logError("Exception: " + e.toString());
                        }

                    }
                }

                @Override
                public void onCancelChooser() {
                    // Close dialog
                    directoryChooser.dismiss();
                }
            });
            // Shown with the platform fragment manager, not the support one used by addFragment.
            directoryChooser.show(requireActivity().getFragmentManager(), null);
        }


    }

    private DirectoryChooserFragment directoryChooser;

    /**
     * Reads autoDeleteEntries, so updateAutoDeleteSummary must have run first, as it does in
     * onViewCreated. Choice 0 turns auto delete off; any other choice shows a toast naming the
     * period and noting that favourite files are kept.
     */
    private void showAutoDeleteDialog() {
        int position = prefs.getInt("auto_delete_record", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_auto_delete, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoDeleteSummary.setText(autoDeleteEntries[which]);
                prefs.edit().putInt("auto_delete_record", which).apply();
                if (which == 0)
                    ToastUtils.show(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_SHORT);
                else
                    ToastUtils.show(getActivity(), getString(R.string.msg_auto_delete) + " " + autoDeleteEntries[which] + " " + getString(R.string.except_fav_file), Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    /**
     * Adds the fragment on top of main_layout instead of replacing, so this settings view stays
     * below it. The back-stack entry lets back remove it; the same slide animations are used for
     * enter, exit and both pop directions.
     */
    public void addFragment(BaseFragment fragment, boolean animation) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (animation)
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        transaction.add(R.id.main_layout, fragment).addToBackStack(null).commit();
    }

    /**
     * Builds display names for the codes in entries_list_language and preselects the one matching
     * the current code, ignoring case, or entry 0 if none matches. Choosing only saves the code
     * and asks for a restart; the language summary is not refreshed here.
     */
    private void showLanguageDialog() {
        try {
            String languageCode = prefs.getString("language", null);

            if (languageCode == null)
                languageCode = Locale.getDefault().getLanguage();

            final String[] languages = getResources().getStringArray(R.array.entries_list_language);
            String[] languageDisplay = new String[languages.length];

            int checkedIndex = 0;
            for (int i = 0; i < languages.length; i++) {
                Locale l = new Locale(languages[i]);
                languageDisplay[i] = l.getDisplayLanguage();
                if (languageCode.equalsIgnoreCase(languages[i])) checkedIndex = i;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(languageDisplay, checkedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putString("language", languages[which]).apply();
                            ToastUtils.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.dialog_btn_cancel, null);
            showDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No cancel button, so the dialog closes by choosing or by dismissing it. The listener reads
     * recordFromEntries cached by updateRecordFromSummary and builds the same summary text,
     * including the incoming-only note below M for entry 1.
     */
    private void showRecordFromDialog() {
        int position = prefs.getInt("record_from", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_record_from, position, new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && which == 1) {
                            recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[which] + " (" + getString(R.string.only_work_incoming_call) + ")");
                        } else recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[which]);
                        prefs.edit().putInt("record_from", which).apply();
                        dialog.dismiss();
                    }
                });
        showDialog(builder);
    }

    /**
     * Shows the installed versionName after the msg_about label. getPackageInfo can throw
     * NameNotFoundException; any exception is logged and a short error toast is shown.
     */
    private void showAboutDialog() {
        try {
            PackageInfo pkg = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            String version = getString(R.string.msg_about) + ": " + pkg.versionName;
            alertDialog = DialogHelper.createAlertDialog(requireActivity(), getString(R.string.nav_info), version);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError("NameNotFoundException", e.toString());
            ToastUtils.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Request code 4 with result 16 or 17 calls the same two password callbacks that
     * PassCodeFragment can call; other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            switch (resultCode) {
                case 16:
                    onPasswordSet();
                    break;
                case 17:
                    onPasswordDisabled();
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQUEST_DOCUMENT_TREE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == Activity.RESULT_OK) {
                    // After the picker returns, MainActivity.lockState is set to STATE_INITIAL
                    // unless it is STATE_NO_LOCK.
                    if (MainActivity.lockState != MainActivity.STATE_NO_LOCK) MainActivity.lockState = MainActivity.STATE_INITIAL;
                    Uri treeUri = data.getData();
                    String path = UriUtils.getPath(treeUri);
                    // A tree resolved to "/" is stored as the Download folder
                    if (treeUri != null && path != null && path.equals("/")) {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Checks the trailing slash so exactly one separator comes before
                        // Download: "/storage/emulated/0" gives "/storage/emulated/0/Download".
                        String lastChar = path.substring(path.length() - 1);
                        if (lastChar.equals("/")) path += "Download";
                        else path += "/Download";
                    }

                    storePathSummary.setText(path);
                    // The tree URI goes into the default shared preferences under uri_tree, while
                    // the file path goes into prefs under store_path.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("uri_tree", treeUri.toString()).apply();
                    prefs.edit().putString("store_path", path).apply();
                    // Create .nomedia file
                    File file = new File(path, ".nomedia");
                    if (!file.exists()) {
                        try {
                            // When MyApplication.getUriTree returns a tree, .nomedia is created
                            // through DocumentFile with MIME type "*"; otherwise it is created as
                            // a plain File. Errors are logged and the saved path stays.
                            String uriTree = MyApplication.getUriTree();
                            if (uriTree != null) {
                                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(uriTree));
                                documentFile.createFile("*", ".nomedia");
                            } else {
                                file.createNewFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.logError("Exception: " + e.toString());
                        }
                    }
                    ContentResolver r = requireContext().getContentResolver();
                    // Makes the read and write grant on the tree outlast this process, so the
                    // folder can still be written after a restart.
                    r.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }
    }

    @Override
    public void goBack() {
        // Only delegates to BaseFragment's goBack; the toolbar back arrow reaches it.
        super.goBack();
    }


    @Override
    public void onPasswordSet() {
        switchAppLock.setChecked(true);
        changePasswordView.setEnabled(true);
        changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingTitle));
    }


    @Override
    public void onPasswordDisabled() {
        switchAppLock.setChecked(false);
        changePasswordView.setEnabled(false);
        changePasswordTitle.setTextColor(getResources().getColor(R.color.colorSettingDisable));
    }

}
