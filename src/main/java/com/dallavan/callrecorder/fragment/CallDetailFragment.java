/*
 * Shows one recorded call and plays it: a toolbar with the contact name and number, the contact
 * photo or a native ad in its place, the file's name, size and location, and an audio player that
 * starts as soon as the view is built. The factory packs id, number, name and path into arguments.
 * onCreate reads them back, and initViews wires the toolbar menu and the player controls before it
 * starts playback. The MediaPlayer, the progressUpdater runnable posted on handler, and the seek
 * bar callbacks share playback state; the callbacks stop and restart the updater around each user
 * seek. Deleting removes the file, then the database row, then the played-record id, and then
 * leaves the screen.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.data.UriUtils;
import com.dallavan.callrecorder.view.ToastUtils;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.File;

public class CallDetailFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String EXTRA_CALL_ID = "extra_call_id";
    private static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
    private static final String EXTRA_PEOPLE_NAME = "extra_people_name";
    private static final String EXTRA_FILE_PATH = "extra_file_path";

    private CallDatabaseHelper database;

    private int recordId;
    private String phoneNumber;
    private String peopleName;
    private String filePath;

    private MediaPlayer mediaPlayer;

    private ImageView playPauseButton;
    private TextView durationView;
    private TextView currentDurationView;
    private SeekBar seekBar;

    private FrameLayout adPlaceholder;

    private Handler handler = new Handler();
    /**
     * Refreshes the elapsed time and seek bar, then re-posts itself every 200 ms. The chain ends
     * on the first run where the player is not playing, so pause, completion and seek handling
     * must post it again to resume updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer.isPlaying()) {
                long duration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();
                currentDurationView.setText(AppUtils.formatDuration(currentDuration));
                int progress = AppUtils.getProgressPercentage(currentDuration, duration);
                seekBar.setProgress(progress);
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Stores all four values in the arguments Bundle rather than in fields, so onCreate can read
     * them back when the fragment is recreated by the framework.
     */
    public static CallDetailFragment newInstance(int id,
                                                 String phoneNumber,
                                                 String peopleName,
                                                 String filePath) {
        CallDetailFragment fragment = new CallDetailFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_CALL_ID, id);
        args.putString(EXTRA_PHONE_NUMBER, phoneNumber);
        args.putString(EXTRA_PEOPLE_NAME, peopleName);
        args.putString(EXTRA_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = CallDatabaseHelper.getInstance(MyApplication.getContext());
        // Without arguments all four fields keep their defaults, and the later new File(filePath)
        // in initViews needs a non-null path.
        if (getArguments() != null) {
            recordId = getArguments().getInt(EXTRA_CALL_ID);
            phoneNumber = getArguments().getString(EXTRA_PHONE_NUMBER);
            peopleName = getArguments().getString(EXTRA_PEOPLE_NAME);
            filePath = getArguments().getString(EXTRA_FILE_PATH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @SuppressLint("SetTextI18n")
    private void initViews(View view) {
        // With no contact name, the phone number is used both as the toolbar title and as the
        // subtitle.
        if (peopleName == null) {
            peopleName = phoneNumber;
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(peopleName);
        toolbar.setSubtitle(phoneNumber);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_play_record);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false for any other item lets the toolbar pass that item on to other
                // handlers.
                boolean isHandled = true;
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        confirmDelete();
                        break;
                    case R.id.action_share:
                        shareRecord();
                        break;
                    default:
                        isHandled = false;
                        break;
                }
                return isHandled;
            }
        });

        // Display photo of people
        ImageView photoView = view.findViewById(R.id.ic_people);
        // Photo URIs are stored keyed by phone number. A missing entry, a null bitmap or any
        // exception while decoding all fall back to showing a native ad in the same area.
        SharedPreferences preferences = AppUtils.getContactPhotoPreferences(requireActivity());
        String photoPathString = preferences.getString(phoneNumber, null);
        if (photoPathString != null) {
            // show people's photo
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(),
                        Uri.parse(photoPathString));
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                } else {
                    showAd(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showAd(view);
            }
        } else {
            showAd(view);
        }

        // Display record file information
        File file = new File(filePath);
        ((TextView) view.findViewById(R.id.text_file_name)).setText(getString(R.string.detail_file_name) + " " + file.getName());
        ((TextView) view.findViewById(R.id.text_file_size)).setText(getString(R.string.detail_file_size) + " " + formatFileSize(file.length()));
        ((TextView) view.findViewById(R.id.text_file_path)).setText(getString(R.string.detail_save_location) + " " + filePath);

        // These fields must be assigned before startPlayback, because its completion listener and
        // the progress updater write to them.
        durationView = view.findViewById(R.id.text_duration);
        currentDurationView = view.findViewById(R.id.text_current_duration);
        seekBar = view.findViewById(R.id.seek_bar_duration);
        playPauseButton = view.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        startPlayback();
    }

    /**
     * Keeps the placeholder in a field so onDestroy can drop the reference along with the view.
     */
    private void showAd(View view) {
        adPlaceholder = view.findViewById(R.id.fl_adplaceholder);
        // Load ads
        new com.dallavan.core.ads.NativeAdLoader(requireActivity())
                .setContainer(adPlaceholder)
                .setAdUnitId(getString(R.string.ad_native_advanced_id))
                .build()
                .load();
    }

    /**
     * Uses decimal units (1000, not 1024). For example, 1,536,000 bytes gives 1536 KB, which is at
     * least 1000 KB, so it shows 1.536 MB rounded to "1.54 MB". 512,345 bytes stays below one MB
     * and shows "512.35 KB".
     */
    public String formatFileSize(long size) {
        double sizeInKb = size / 1000.0;
        double sizeInMb = sizeInKb / 1000.0;
        if (sizeInMb >= 1) {
            return roundTwoDecimals(sizeInMb) + " MB";
        }
        return roundTwoDecimals(sizeInKb) + " KB";
    }

    private double roundTwoDecimals(double d) {
        // Scales by 100, rounds half up, and scales back. For example, 1.536 becomes 153.6, then
        // 154, then 1.54.
        return Math.round(d * 100) / 100.0;
    }

    /**
     * prepare() is synchronous, so the file is read on the calling thread before start(). Any
     * failure in setDataSource, prepare or start lands in the catch. There the player object stays
     * assigned but nothing is playing, and a toast reports the error.
     */
    private void startPlayback() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the updater chain is stopped and the position display is reset
                    // to zero.
                    handler.removeCallbacks(progressUpdater);
                    currentDurationView.setText("00:00");
                    seekBar.setProgress(0);
                    playPauseButton.setImageResource(R.drawable.ic_pause);

                    showAd();
                }
            });
            // Posting once starts the self-repeating updater. It sees isPlaying() true because
            // start() has already run.
            handler.post(progressUpdater);
            durationView.setText(AppUtils.formatDuration(mediaPlayer.getDuration()));
            playPauseButton.setImageResource(R.drawable.ic_play);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play_pause:
                // Pausing cancels the pending updater so the display freezes at the paused
                // position. Resuming posts it again to restart the 200 ms loop.
                if (mediaPlayer.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    mediaPlayer.pause();
                    handler.removeCallbacks(progressUpdater);
                } else {
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    mediaPlayer.start();
                    handler.post(progressUpdater);
                }
                break;
        }
    }

    private void shareRecord() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("audio/*");
        // The read-grant flag lets the receiving app open the content URI built for the file
        // without holding storage permission itself.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.getUriForFile(getContext(), new File(filePath)));
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_to)));
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_delete)
                .setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);

        // The record is deleted only from the positive button; cancel just dismisses the dialog.
        showDialog(builder);
    }

    private void deleteRecord() {
        boolean deleteSuccess = false;
        // a file outside primary external storage is deleted through the granted document tree
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !filePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                && MyApplication.getUriTree() != null) {
            // findFile looks only among the tree root's direct children, matching by the name
            // after the last slash of filePath, so a record stored in a subfolder of the granted
            // tree is not found and deletion fails.
            DocumentFile fileLoc = DocumentFile.fromTreeUri(getActivity(), Uri.parse(MyApplication.getUriTree()));

            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            AppLog.debug("xxxx", fileName);
            DocumentFile docFile = fileLoc.findFile(fileName);
            if (docFile != null) {
                // The database row is removed only after the file itself has been deleted. Success
                // then also requires at least one row to have been affected.
                deleteSuccess = docFile.delete();
                if (deleteSuccess) {
                    // delete record in database
                    deleteSuccess = database.deleteCallById(recordId) > 0;
                }
            }
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                deleteSuccess = file.delete();
                if (deleteSuccess) {
                    // delete record in database
                    deleteSuccess = database.deleteCallById(recordId) > 0;
                }
            }
        }

        if (deleteSuccess) {
            // remove record id in list of played records from SharedPreferences
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The played ids are kept as a semicolon-delimited string beginning and ending with
            // ";". Matching ";id;" rather than the bare id keeps id 5 from matching 15. For
            // example, ";3;5;8;" with recordId 5 becomes ";3;8;". When the key is absent, the
            // default ";" stays unchanged.
            String playedRecords = preferences.getString("played_record_ids", ";");
            playedRecords = playedRecords.replace(";" + recordId + ";", ";");
            preferences.edit().putString("played_record_ids", playedRecords).apply();

            ToastUtils.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
            // Leaves the screen only on success; on failure the user stays here with the record
            // intact.
            goBack();
        } else {
            Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses rather than releases, so returning to the fragment keeps the position; the user
        // resumes with the play button.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_pause);
            handler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels pending updates before the handler reference is cleared, then releases the
        // player's native resources. Nothing may post to handler or use mediaPlayer after this
        // point.
        adPlaceholder = null;

        handler.removeCallbacks(progressUpdater);
        handler = null;

        mediaPlayer.release();
        mediaPlayer = null;

        super.onDestroy();
    }

    @Override
    public void goBack() {
        // The cast requires the host activity to be MainActivity. An interstitial is requested
        // before the normal back navigation.
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.showInterstitialAd();

        super.goBack();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops automatic updates while the user drags, so the updater does not move the thumb
        // under their finger.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
        int totalDuration = mediaPlayer.getDuration();
        // Converts the thumb's progress into a position in milliseconds within the total duration.
        // It then seeks there and restarts the updater, which only continues if the player is
        // playing.
        int currentPosition = AppUtils.progressToTimer(this.seekBar.getProgress(), totalDuration);
        currentDurationView.setText(AppUtils.formatDuration(currentPosition));
        mediaPlayer.seekTo(currentPosition);
        handler.post(progressUpdater);
    }

}
