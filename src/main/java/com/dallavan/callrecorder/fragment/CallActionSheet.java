/*
 * Bottom sheet of actions for one recorded call, which onCreate loads from the call database by
 * the id in the arguments. setupDialog builds the header and chooses which actions are visible,
 * and onClick runs the tapped action. Most actions hand the record to the CallActionListener or
 * start an intent, then dismiss the sheet. Upload works through Google Drive: connectDrive
 * connects a client, onConnected opens a folder picker whose result goes to the host activity, and
 * handleDriveResult stores the chosen folder and starts DriveUploadService for the call's file.
 * The Drive client is disconnected in onPause.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.data.DialogHelper;
import com.dallavan.callrecorder.data.UriUtils;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.DriveUploadService;
import com.dallavan.callrecorder.view.ToastUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallActionSheet extends BottomSheetDialogFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = CallActionSheet.class.getSimpleName();

    private CallRecord callRecord;
    private CallActionListener listener;
    private GoogleApiClient driveClient;
    private TextView noteView;
    private ProgressDialog progressDialog;

    /**
     * The call id and color go into the arguments and so survive recreation. The listener is kept
     * only in a field and is gone after the system recreates the sheet.
     */
    public static CallActionSheet newInstance(int id, int color, CallActionListener listener) {
        CallActionSheet sheet = new CallActionSheet();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_call_id", id);
        bundle.putInt("extra_color", color);
        sheet.setArguments(bundle);
        sheet.listener = listener;
        return sheet;
    }

    @Override
    public void onStart() {
        super.onStart();

        // From Lollipop on, the sheet window's height is set to wrap its content instead of the
        // dialog's default height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getDialog().getWindow() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        int callId = args.getInt("extra_call_id");
        // The record is read directly from the database by id; the other methods show and update
        // this one object.
        callRecord = CallDatabaseHelper.getInstance(MyApplication.getContext()).getCallById(callId);
        // A sheet that the system recreates has lost the list it acts for: it closes.
        if (listener == null) dismiss();
    }

    @Override
    public void onPause() {
        if (driveClient != null) {
            driveClient.disconnect();
        }
        super.onPause();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.fragment_action_bottom_sheet, null);
        TextView peopleNameView = contentView.findViewById(R.id.text_people_name);
        ImageView callTypeIcon = contentView.findViewById(R.id.ic_call_type);
        ImageView favIcon = contentView.findViewById(R.id.ic_fav);
        TextView favText = contentView.findViewById(R.id.text_fav);
        TextView callAtText = contentView.findViewById(R.id.text_call_at);
        TextView durationText = contentView.findViewById(R.id.text_duration);
        noteView = contentView.findViewById(R.id.text_note);

        // A phone number of exactly Incoming or Outgoing marks a recording with no real number.
        // Calling, history and add-to-contact are hidden and rename is shown, with its click
        // listener set only here. The header falls back to that word when no name is stored.
        String number = callRecord.getPhoneNumber();
        if (number.equals("Incoming") || number.equals("Outgoing")) {
            contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_call).setVisibility(View.GONE);
            contentView.findViewById(R.id.action_rename).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.action_rename).setOnClickListener(this);
            if (TextUtils.isEmpty(callRecord.getPeopleName())) {
                peopleNameView.setText(number);
            } else {
                peopleNameView.setText(callRecord.getPeopleName());
            }
        } else {
            // With a real number, add-to-contact is offered only when no contact name is stored;
            // otherwise the name replaces the number in the header.
            if (TextUtils.isEmpty(callRecord.getPeopleName())) {
                peopleNameView.setText(number);
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.VISIBLE);
            } else {
                peopleNameView.setText(callRecord.getPeopleName());
                contentView.findViewById(R.id.action_add_to_contact).setVisibility(View.GONE);
            }
        }
        if (callRecord.getType() == CallRecord.TYPE_INCOMING) {
            callTypeIcon.setImageResource(R.drawable.ic_incoming);
        } else {
            callTypeIcon.setImageResource(R.drawable.ic_outgoing);
        }
        callTypeIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.white));

        durationText.setText("(" + AppUtils.formatDuration(callRecord.getFileDuration()) + ")");
        // getCallAt is read as milliseconds since the epoch and shown as 24-hour hours and minutes
        // in the default locale, for example 09:30.
        callAtText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(callRecord.getCallAt())));

        // The favorite row shows the action a tap would perform: remove when the record is already
        // a favorite, add otherwise.
        if (callRecord.isFav()) {
            favIcon.setImageResource(R.drawable.ic_favorite);
            favText.setText(R.string.action_remove_favorites_list);
        } else {
            favIcon.setImageResource(R.drawable.ic_favorite_border);
            favText.setText(R.string.action_add_to_favorites_list);
        }

        showNote(callRecord.getNote());

        // History is hidden when the main container already shows a CallHistoryFragment, so the
        // sheet never opens history from the history screen.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof CallHistoryFragment) {
            contentView.findViewById(R.id.action_history).setVisibility(View.GONE);
        }
        dialog.setContentView(contentView);

        // Listeners are attached to every action, including those hidden above. Rename is not in
        // this list, so it responds only for recordings without a number.
        contentView.findViewById(R.id.action_add_to_fav).setOnClickListener(this);
        contentView.findViewById(R.id.action_edit).setOnClickListener(this);
        contentView.findViewById(R.id.action_delete).setOnClickListener(this);
        contentView.findViewById(R.id.action_share).setOnClickListener(this);
        contentView.findViewById(R.id.action_history).setOnClickListener(this);
        contentView.findViewById(R.id.action_upload).setOnClickListener(this);
        contentView.findViewById(R.id.action_add_to_contact).setOnClickListener(this);
        contentView.findViewById(R.id.action_call).setOnClickListener(this);
        contentView.findViewById(R.id.action_detail).setOnClickListener(this);
        contentView.findViewById(R.id.action_cut).setOnClickListener(this);
        contentView.findViewById(R.id.action_open_with).setOnClickListener(this);
    }

    private void showNote(String note) {
        // An empty or null note leaves the note row with its layout text. Otherwise the edit-note
        // label is followed by the note in parentheses, colored through the HTML font tag.
        if (!TextUtils.isEmpty(note)) {
            noteView.setText(Html.fromHtml(getString(R.string.action_edit_note)
                    + " <font color='#FBC02D'>(" + note + ")</font>"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_add_to_fav:
                // The flag is toggled in memory first. The listener hears of it only when the
                // update reports at least one changed row, while the toast always reflects the
                // toggled value.
                callRecord.setFav(!callRecord.isFav());
                if (CallDatabaseHelper.getInstance(MyApplication.getContext()).updateCall(callRecord) > 0) {
                    listener.onFavoriteChanged();
                }
                if (callRecord.isFav()) {
                    ToastUtils.show(getContext(), getString(R.string.msg_added_to_fav_list), Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.show(getContext(), getString(R.string.msg_removed_from_fav_list), Toast.LENGTH_SHORT);
                }
                dismiss();
                break;
            case R.id.action_share:
                share();
                dismiss();
                break;
            case R.id.action_edit:
                listener.onEdit(callRecord);
                dismiss();
                break;
            case R.id.action_cut:
                // Any action mode of MainActivity is closed before the listener handles the cut.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishActionMode();
                }
                listener.onCut(callRecord);
                dismiss();
                break;
            case R.id.action_delete:
                listener.onDelete(callRecord);
                dismiss();
                break;
            case R.id.action_upload:
                // Without a network the sheet shows a toast and stays open, since break skips
                // dismiss.
                if (!AppUtils.isNetworkConnected(requireActivity())) {
                    Toast.makeText(getActivity(), R.string.not_connect_internet, Toast.LENGTH_LONG).show();
                    break;
                }
                // The progress dialog is created once per sheet and reused, and each Drive
                // connection callback dismisses it. The sheet stays open while Drive connects, as
                // those callbacks arrive on this fragment.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.msg_loading));
                }
                progressDialog.show();
                connectDrive();
                break;
            case R.id.action_history:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).finishActionMode();
                }
                // A visible SearchFragment is popped first through its goBack. Then the history
                // for this number and name replaces the main container and is added to the back
                // stack, so Back returns to the earlier screen.
                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).goBack();
                }
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout, CallHistoryFragment.newInstance(callRecord.getPhoneNumber(), callRecord.getPeopleName()))
                        .addToBackStack(null)
                        .commit();
                dismiss();
                break;
            case R.id.action_rename:
                listener.onRename(callRecord);
                dismiss();
                break;
            case R.id.action_call:
                // ACTION_CALL places the call directly instead of opening the dialer, which
                // Android allows only when the call phone permission is granted.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callRecord.getPhoneNumber()));
                startActivity(intent);
                dismiss();
                break;
            case R.id.action_open_with:
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                // The file is exposed through a content URI from UriUtils, and the read grant lets
                // the chosen player open it; share uses the same pair.
                Uri fileUri = UriUtils.getUriForFile(getContext(), new File(callRecord.getFilePath()));
                intent1.setDataAndType(fileUri, "audio/*");
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent1, getString(R.string.action_open_with));
                startActivity(chooserIntent);
                dismiss();
                break;
            case R.id.action_add_to_contact:
                Intent insert = new Intent(Intent.ACTION_INSERT);
                insert.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                insert.putExtra(ContactsContract.Intents.Insert.PHONE, callRecord.getPhoneNumber());
                // The insert screen is started on the activity with request code 3, so the result
                // reaches the activity even though this sheet is dismissed right after.
                requireActivity().startActivityForResult(insert, 3);
                dismiss();
                break;
            case R.id.action_detail:
                // The detail text has one label-and-value line per field, joined by newlines. The
                // contact name line appears only when a name is stored, and the call time shows
                // hours, minutes, short month, day and year.
                String separator = " ";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm - MMM, dd yyyy", Locale.getDefault());
                String detailText = getString(R.string.detail_phone_number) + separator + callRecord.getPhoneNumber();
                if (!TextUtils.isEmpty(callRecord.getPeopleName())) {
                    detailText = detailText + "\n" + getString(R.string.detail_contact_name) + separator + callRecord.getPeopleName();
                }

                detailText = detailText + "\n" + getString(R.string.detail_call_at) + separator + simpleDateFormat.format(new Date(callRecord.getCallAt()));
                detailText = detailText + "\n" + getString(R.string.detail_duration) + separator + AppUtils.formatDuration(callRecord.getFileDuration());
                detailText = detailText + "\n" + getString(R.string.detail_file_path) + separator + callRecord.getFilePath();

                DialogHelper.createAlertDialog(getActivity(), getString(R.string.action_detail), detailText).show();
                dismiss();
                break;
        }
    }

    private void share() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("audio/*");
        Uri fileUri = UriUtils.getUriForFile(getContext(), new File(callRecord.getFilePath()));
        // EXTRA_STREAM carries the file URI for ACTION_SEND, and the chooser asks the user to pick
        // the receiving app each time.
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    // Drive
    public void connectDrive() {
        // When Play services are not ready the user is prompted, and the method still goes on to
        // build and connect the client.
        if (!AppUtils.isGooglePlayServicesReady(getActivity())) {
            AppUtils.promptGooglePlayServices(getActivity());
        }

        AppLog.log("connectDrive");
        // The client is built once per sheet and reused by later calls, with per-file and
        // app-folder Drive scopes. This fragment receives both the success and the failure
        // callbacks.
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(requireActivity())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // Each call starts a connect attempt. The outcome arrives in onConnected,
        // onConnectionSuspended or onConnectionFailed.
        driveClient.connect();
    }

    private void startFolderPicker() {
        AppLog.log("startDirChooser");

        try {
            // The picker is limited to the Drive folder MIME type and is built from the connected
            // client. onConnected and handleDriveResult call this method only once the client is
            // connected.
            IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                    .build(getDriveClient());

            // The picker is launched on the activity with request code 198, so the selected folder
            // is delivered to the activity's result handling, not to this fragment. A failed send
            // is only logged.
            requireActivity()
                    .startIntentSenderForResult(intentSender, 198, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            AppLog.log("Unable to send intent: " + e.toString());
        }
    }

    public GoogleApiClient getDriveClient() {
        return this.driveClient;
    }

    public void handleDriveResult(Intent intent) {
        // The picker returns the chosen DriveId under the response_drive_id extra.
        DriveId driveId = intent.getParcelableExtra("response_drive_id");

        // With a resource id, both the encoded id and the resource id are stored in the app
        // preferences. The upload service is then started with a one-element array holding this
        // call's file path.
        if (driveId.getResourceId() != null) {
            // Save DRIVE_FOLDER_ENCODE_ID, DRIVE_FOLDER_RES_ID
            SharedPreferences.Editor editor = AppUtils.getPreferences(getActivity()).edit();
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", driveId.encodeToString());
            editor.putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", driveId.getResourceId());
            editor.apply();

            Intent service = new Intent(getActivity(), DriveUploadService.class);
            AppLog.log(callRecord.getFilePath());
            service.putExtra("com.dallavan.keys.LIST_FILE_PATH", new String[]{callRecord.getFilePath()});
            requireActivity().startService(service);
        } else {
            // Without a resource id the picker is shown again. If the client is no longer
            // connected, connectDrive reconnects, and onConnected then reopens the picker.
            if (getDriveClient().isConnected()) {
                startFolderPicker();
            } else {
                connectDrive();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A successful connection closes the progress dialog and moves straight on to choosing the
        // upload folder.
        startFolderPicker();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // An error with no resolution shows the Play services error dialog. Otherwise the
        // resolution screen is started on the activity with request code 199, and a failure to
        // start it is only logged.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
            return;
        }

        try {
            connectionResult.startResolutionForResult(getActivity(), 199);
            AppLog.log("GoogleApiClient connection failed: REQUEST_CODE_RESOLUTION: " + connectionResult.toString());
        } catch (IntentSender.SendIntentException e) {
            AppLog.log("Exception while starting resolution activity: " + e.toString());
        }
    }

    /**
     * Implemented by the list that opened the sheet. Each action that uses it calls at most one of
     * these methods and then dismisses the sheet.
     */
    interface CallActionListener {
        void onFavoriteChanged();

        void onRename(CallRecord record);

        void onEdit(CallRecord record);

        void onDelete(CallRecord record);

        void onCut(CallRecord record);
    }
}
