/*
 * Runs a long-lived Android service that listens for call and boot broadcasts and, on start and
 * stop intents, records call audio to a file and logs each recording. A start intent passes
 * white-list, black-list and contact filters. startRecording then picks the first AudioRecord
 * setup that initializes, opens an output stream in a document tree or a plain file, builds an
 * AndroidLame encoder and starts a thread running readAudioLoop. The static volatile isRecording
 * flag links the intent handler and that thread: stopRecording clears it, and the loop then
 * flushes and closes the encoder, stream and recorder. saveRecordingInfo then writes a database
 * row and may post a notification whose inline rename action comes back through handleIntent.
 */
package com.dallavan.callrecorder.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.provider.DocumentFile;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solsalia.naudio.Conf;
import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.receiver.BootReceiver;
import com.dallavan.callrecorder.receiver.CallReceiver;
import com.dallavan.callrecorder.view.ToastUtils;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallRecorderService extends Service {

    /**
     * Read by the recording thread's loop and written from intent handling; volatile so a stop on
     * the main thread is seen by the while test in readAudioLoop. It also keeps a second start
     * intent from beginning another recording.
     */
    public static volatile boolean isRecording = false;
    private static final int NOTIFICATION_ID_FOREGROUND = 21;
    private static final int NOTIFICATION_ID_RESULT = 22;
    private static final int REQUEST_CODE_MAIN = 23;
    /**
     * Per-format bitrates used when the stored bitrate_value is 0. All three are 128, so the
     * chosen format does not change the default.
     */
    private static final int DEFAULT_BITRATE = 128;
    private static final int FALLBACK_BITRATE = 128;
    private static final int MIN_BITRATE = 128;
    private static final String CHANNEL_ID = "channel_call_recorder";
    private static final String ACTION_RENAME = "action_rename";
    private static final String EXTRA_CALL_ID = "call_id";
    private static final String EXTRA_RENAME_KEY = "key_rename";
    /**
     * Path of the current recording. createOutputStream or startRecording may rewrite it when they
     * fall back to another directory, and this value is what the database row stores.
     */
    private String filePath;
    /**
     * Set by findAudioRecord from the setup that initialized. The encoder build and readAudioLoop
     * read them later.
     */
    private short channelConfig;
    private int sampleRate, bufferSize;
    /**
     * Candidate rates, filled by loadRecordingSettings. They must be set before findAudioRecord
     * runs, which buildFilePath ensures by loading settings first.
     */
    private int[] sampleRates;
    private AndroidLame androidLame;
    private FileOutputStream outputStream;
    /**
     * Wall-clock bounds of the encoding loop, used as the duration when the file's metadata cannot
     * be read.
     */
    private long recordStartTime, recordEndTime;
    private int callType, bitrate;
    /**
     * Stored as the call time; taken before any recorder or file setup.
     */
    private long callStartTime;
    private String fileExtension, phoneNumber;
    private SharedPreferences preferences;
    private CallReceiver callReceiver;
    private BootReceiver bootReceiver;
    /**
     * Display names of formats, indexed by the format_type preference.
     */
    private String[] fileTypes;

    private AudioRecord audioRecord = null;

    /**
     * Tried in this order when the preferred source fails; the first that gives an initialized
     * AudioRecord wins. VOICE_CALL comes first because it captures both uplink and downlink where
     * the platform allows it.
     */
    private static final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.VOICE_CALL,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.DEFAULT
    };

    /**
     * Shows the foreground notification only when recording is enabled. It then registers the call
     * and boot receivers at runtime; they stay registered for the service's life and are removed
     * in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        preferences = AppUtils.getPreferences(getApplicationContext());
        fileTypes = getResources().getStringArray(R.array.list_file_type);
        if (preferences.getBoolean("enable_record", false)) {
            showForegroundNotification();
        }

        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, callFilter);

        IntentFilter bootFilter = new IntentFilter();
        bootFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        bootFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
        bootReceiver = new BootReceiver();
        registerReceiver(bootReceiver, bootFilter);
    }

    /**
     * Also reached through action_start_foreground. From Android O a channel must exist before a
     * notification can be posted on it. This one has low importance, no vibration and no badge.
     */
    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // The same request code and FLAG_UPDATE_CURRENT are used for the foreground, result and
        // rename-success notifications, so they share one PendingIntent that opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE_MAIN, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_enable_to_record))
                .setShowWhen(false)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);

        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        // Lollipop and later use the monochrome notification icon tinted with the primary color;
        // older versions fall back to the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_phone_notification);
            builder.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        // Uses ID 21, which differs from the result ID 22, so posting a recording result never
        // replaces the foreground notification.
        startForeground(NOTIFICATION_ID_FOREGROUND, builder.build());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug("service onStartCommand");
        handleIntent(intent);
        // If the system kills the service, START_STICKY has it recreated with a null intent;
        // handleIntent returns early on that.
        return Service.START_STICKY;
    }

    /**
     * Dispatches on the intent's action string. Intents with no action, and unknown actions, do
     * nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "action_start_record":
                // A start while a recording is running is ignored, so the call type and number of
                // the running recording are not overwritten.
                if (!isRecording) {
                    String countryIso = AppUtils.getCountryIso(getApplicationContext());

                    this.callType = intent.getIntExtra("extra_call_type", CallRecord.TYPE_INCOMING);

                    // Formatted with the device's country ISO. The list checks below compare this
                    // formatted form, so a list entry matches only when it is stored in the same
                    // form.
                    this.phoneNumber = AppUtils.formatPhoneNumber(intent.getStringExtra("extra_phone_number"), countryIso);

                    // Both lists are ';'-separated with a leading and trailing ';', and a bare ";"
                    // means empty. With white_list ";+15551234;" and phone "+15551234", the search
                    // for ";+15551234;" succeeds. The separators also stop partial hits, so "555"
                    // never matches inside that entry.
                    String whiteList = preferences.getString("white_list", ";");
                    String blackList = preferences.getString("excluded_numbers", ";");

                    // A non-empty white list wins: the black list is then ignored, and only listed
                    // numbers are recorded.
                    if (!TextUtils.isEmpty(whiteList) && !whiteList.equals(";")) { // white list mode
                        if (whiteList.contains(";" + phoneNumber + ";")) {
                            startRecordingIfAllowed();
                        }

                    } else if (!TextUtils.isEmpty(blackList) && !blackList.equals(";")) { // black list mode
                        // Black-list mode records every number except the listed ones.
                        if (!blackList.contains(";" + phoneNumber + ";")) {
                            startRecordingIfAllowed();
                        }

                    } else {
                        // With both lists empty, every call goes on to the record_from check.
                        startRecordingIfAllowed();
                    }
                }

                break;

            case "action_stop_record":
                // Only clears the flag. Teardown and saving happen on the recording thread once
                // its loop sees the change.
                stopRecording();
                break;

            case "action_start_foreground":
                showForegroundNotification();
                break;

            case "action_stop_foreground":
                // Passing true also removes the foreground notification.
                stopForeground(true);
                break;

            case ACTION_RENAME:
                // Reply from the inline rename action posted by showRecordNotification. A null
                // bundle means no text was entered, and nothing changes.
                Bundle resultsFromIntent = RemoteInput.getResultsFromIntent(intent);
                if (resultsFromIntent != null) {
                    // Read with the same key the RemoteInput was built with.
                    String people_name = resultsFromIntent.getCharSequence(EXTRA_RENAME_KEY).toString();
                    AppLog.debug("xxxxxxx", people_name + " - " + intent.getIntExtra(EXTRA_CALL_ID, 0));

                    // The call id defaults to 0 if the extra is missing.
                    CallDatabaseHelper.getInstance(getApplicationContext())
                            .updatePeopleNameById(intent.getIntExtra(EXTRA_CALL_ID, 0), people_name);

                    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE_MAIN, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                            .setContentTitle(getString(R.string.rename_success))
                            .setContentText(getString(R.string.tap_to_open_app))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notification.setSmallIcon(R.drawable.ic_phone_notification);
                        notification.setColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        notification.setSmallIcon(R.mipmap.ic_launcher);
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Uses the result ID, so the confirmation replaces the finished-recording
                    // notification that carried the rename action.
                    notificationManager.notify(NOTIFICATION_ID_RESULT, notification.build());
                }
                break;
        }
    }

    /**
     * record file extension, bitrate, sample rate
     */
    private void loadRecordingSettings() {
        // A stored bitrate of 0 means unset and is replaced by the format's default. Unknown
        // format_type values reset the format to 0 and force the default bitrate even when one is
        // stored. For example, format_type 5 with bitrate 64 gives format 0 and bitrate 128, while
        // format_type 1 with bitrate 0 gives 128.
        bitrate = preferences.getInt("bitrate_value", 0);
        int extension = preferences.getInt("format_type", 0);
        switch (extension) {
            case 0:
                if (bitrate == 0) bitrate = DEFAULT_BITRATE;
                break;
            case 1:
                if (bitrate == 0) bitrate = FALLBACK_BITRATE;
                break;
            case 2:
                if (bitrate == 0) bitrate = MIN_BITRATE;
                break;
            default:
                extension = 0;
                bitrate = DEFAULT_BITRATE;
                break;
        }

        // format_type is used directly as an index, so list_file_type needs at least three entries
        // for cases 0 to 2.
        fileExtension = fileTypes[extension].toLowerCase();
        // Highest rate first, so findAudioRecord prefers the best quality the device accepts.
        sampleRates = new int[]{44100, 22050, 11025, 8000};
    }

    /**
     * create file name in the record directory
     *
     * @return file path
     */
    private String buildFilePath() {
        // loadRecordingSettings must run before the name is built because it sets fileExtension.
        // It also fills sampleRates, which findAudioRecord needs later.
        String dirPath = AppUtils.getRecordDir(getApplicationContext());

        loadRecordingSettings();

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // The name has one-second resolution, built from the time the recording starts.
        String fileName = timeFormat.format(new Date()) + "." + fileExtension;
        return dirPath + "/" + fileName;
    }

    private void startRecordingIfAllowed() {
        // record_from 0 records everyone, 1 records only numbers that have a cached name in the
        // contact-name preferences, and 2 records only numbers without one. Other values behave
        // like 0.
        int recordFor = preferences.getInt("record_from", 0);
        switch (recordFor) {
            case 1://only contacts
                if (AppUtils.getContactNamePreferences(getApplicationContext()).getString(phoneNumber, null) == null) {
                    return;
                }
                break;
            case 2://only unknown numbers
                if (AppUtils.getContactNamePreferences(getApplicationContext()).getString(phoneNumber, null) != null) {
                    return;
                }
                break;
        }


        // Re-checked because this is also reached from paths other than the start-intent guard.
        if (!isRecording) {
            AppLog.debug("startRecording");

            // turn volume maximum
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Sets the voice-call stream to its maximum. Flags of 0 mean no volume UI is shown.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);

            startRecording();
        }
    }

    /**
     * When a document tree URI is set on Lollipop or later, creates the file in that tree under
     * the same name and opens it through the content resolver. Any failure there, including a null
     * file, a null stream or a failed cast, falls back to a CallRecorder folder on external
     * storage. Without a tree it opens filePath directly; a FileNotFoundException there goes to
     * the caller.
     */
    private FileOutputStream createOutputStream() throws FileNotFoundException {
        FileOutputStream outputStream;

        String uriString = MyApplication.getUriTree();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriString != null) {
            try {
                DocumentFile directory = DocumentFile.fromTreeUri(this, Uri.parse(uriString));
                DocumentFile mediaFile = directory.createFile("audio/*", new File(filePath).getName());
                if (mediaFile == null) {
                    throw new Exception("mediaFile null: Create new file");
                }

                // The resolver's stream is cast to FileOutputStream. A ClassCastException is
                // caught below like any other failure and leads to the fallback folder.
                outputStream = (FileOutputStream) MyApplication.getContext().getContentResolver().openOutputStream(mediaFile.getUri());
                if (outputStream == null) {
                    throw new Exception("outputStream null: Create new file");
                }
            } catch (Exception e) {
                e.printStackTrace();

                // If there are any problems, the file will be created in default storage
                String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder";
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    // The mkdirs result is not checked. If the folder cannot be made, the
                    // FileOutputStream below throws FileNotFoundException to the caller.
                    dir.mkdirs();
                }

                // filePath is rewritten so the saved database row points at the file actually
                // written.
                filePath = new File(dirPath, new File(filePath).getName()).getAbsolutePath();
                outputStream = new FileOutputStream(filePath);
            }
        } else {
            outputStream = new FileOutputStream(new File(filePath));
        }
        return outputStream;
    }

    private void startRecording() {
        // Set before any setup, so start intents that arrive during setup are ignored.
        isRecording = true;
        callStartTime = System.currentTimeMillis();

        // Also loads the bitrate, extension and sample rates used below.
        filePath = buildFilePath();
        AppLog.debug("filePath", filePath);

        if (audioRecord != null) {
        }

        // findAudioRecord stores whichever source succeeds under this key, so later calls try the
        // last working source first.
        int microphone = preferences.getInt("use_audio_source", MediaRecorder.AudioSource.DEFAULT);
        // The DEFAULT preference means no specific source was chosen, so the fixed list is walked
        // in order.
        if (microphone == MediaRecorder.AudioSource.DEFAULT) {
            for (int audioSource : AUDIO_SOURCES) {
                audioRecord = findAudioRecord(audioSource);
                if (audioRecord != null) {
                    break;
                }
            }
        } else {
            // A stored source is tried first; if it fails, the whole list is tried.
            audioRecord = findAudioRecord(microphone);
            if (audioRecord == null) {
                for (int audioSource : AUDIO_SOURCES) {
                    audioRecord = findAudioRecord(audioSource);
                    if (audioRecord != null) {
                        break;
                    }
                }
            }
        }

        AppLog.info("Build.BOARD = " + Build.BOARD);

        if (audioRecord != null) {
            try {
                int sessionId = audioRecord.getAudioSessionId();
                // Hands the recorder and its session id to Conf. Failures here are only logged,
                // and recording goes on.
                Conf.setXRecorder(
                        new PackageNameContextWrapper(getApplicationContext())
                        , audioRecord
                        , sessionId
                        , 0
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If the usual location fails, retries once in the app's default record directory.
                // If that also fails, the recorder is released and the call goes unrecorded.
                outputStream = createOutputStream();
            } catch (Exception e) {
                e.printStackTrace();

                // error permission for create file in external storage.
                String name = new File(filePath).getName();
                try {
                    filePath = new File(AppUtils.getDefaultRecordDir(this), name).getAbsolutePath();
                    outputStream = new FileOutputStream(filePath);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    // nowhere to write: this call is not recorded
                    audioRecord.release();
                    audioRecord = null;
                    return;
                }
            }

            //Encoder
            LameBuilder androidLameBuilder = new LameBuilder()
                    .setInSampleRate(sampleRate)
                    .setOutChannels(channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1)
                    .setOutBitrate(bitrate)
                    .setOutSampleRate(sampleRate);
            // Input and output rates are both the rate findAudioRecord chose, so the encoder does
            // no resampling. Stereo capture gives 2 output channels and mono gives 1.
            androidLame = androidLameBuilder.build();

            try {
                // On failure, the recorder is released and rebuilt from use_audio_source, which
                // findAudioRecord has just set to the source that worked.
                audioRecord.startRecording();
            } catch (Exception e) {
                e.printStackTrace();
                // release stops the recorder without throwing; a new one takes its place
                audioRecord.release();
                audioRecord = findAudioRecord(preferences.getInt("use_audio_source", MediaRecorder.AudioSource.DEFAULT));
                audioRecord.startRecording();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // Runs only on Lollipop or later. Errors, including a missing native library,
                    // are logged and do not stop the recording.
                    Conf.getInstance().phase2();
                } catch (Exception | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }

            isRecording = true;
            // Marks the start of encoding for the fallback duration. The loop then runs on its own
            // thread, so the service's main thread is not blocked by reads.
            recordStartTime = System.currentTimeMillis();

            // Start new thread for audio's recording
            new Thread(this::readAudioLoop,
                    "AudioRecorder Thread").start();
        } else {
            // No source, rate, format and channel combination initialized, so nothing is opened or
            // started.
            AppLog.debug("Error", "AudioRecord null");
        }
    }

    /**
     * Only clears the flag, and does nothing when not recording. The running readAudioLoop
     * notices, leaves its loop, and does all cleanup and saving on its own thread.
     */
    private void stopRecording() {
        AppLog.debug("stopRecording");
        if (isRecording) {
            isRecording = false;
        }
    }

    /**
     * Walks rates from high to low, then 16-bit before 8-bit, then mono before stereo, and returns
     * the first recorder that reaches STATE_INITIALIZED. If 44100 Hz 16-bit mono initializes, it
     * returns at once and stereo is never tried. On success it records the chosen rate, channel
     * layout and buffer size in fields and saves the source to preferences. Returns null when
     * every combination fails.
     */
    private AudioRecord findAudioRecord(int audioSource) {
        for (int rate : this.sampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.e("findAudioRecord", "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);
                        // Unsupported combinations report ERROR_BAD_VALUE and are skipped. The
                        // size returned is used both as the recorder's buffer and as the read
                        // length in readAudioLoop.
                        int buffer = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        if (buffer == AudioRecord.ERROR_BAD_VALUE) {
                            continue;
                        }
                        AudioRecord recorder; // initialize audio recorder
                        recorder = new AudioRecord(audioSource, rate, channelConfig, audioFormat, buffer);
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            this.channelConfig = channelConfig;
                            this.sampleRate = rate;
                            this.bufferSize = buffer;

                            AppLog.debug("audioSource " + audioSource);
                            preferences.edit().putInt("use_audio_source", audioSource).apply();
                            return recorder;
                        }
                        // A recorder that did not initialize is released before the next
                        // combination is tried.
                        recorder.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(rate + "Exception, keep trying", e.toString());
                    }
                }
            }
        }
        return null;
    }

    private void readAudioLoop() {
        // The sample buffer holds sampleRate*2*5 shorts, 441000 at 44100 Hz. The MP3 buffer
        // follows the 1.25 times samples plus 7200 worst-case rule on twice that count:
        // 441000*2*1.25+7200 = 1109700 bytes.
        short[] audioData_Short = new short[sampleRate * 2 * 5];
        byte[] mp3buffer = new byte[(int) (7200 + audioData_Short.length * 2 * 1.25)];
        // Runs until isRecording is cleared by stopRecording or onDestroy. Each pass asks for
        // bufferSize samples.
        while (isRecording) {
            if (audioRecord != null) {
                int read = audioRecord.read(audioData_Short, 0, this.bufferSize);
                if (read > 0) {
                    // The same samples are passed as both left and right input. The encoder may
                    // return 0 while it buffers, and then nothing is written.
                    int encodedSize = androidLame.encode(audioData_Short, audioData_Short, read, mp3buffer);
                    if (encodedSize > 0) {
                        try {
                            // Write failures are only logged, so the loop keeps reading and later
                            // audio may still be written.
                            outputStream.write(mp3buffer, 0, encodedSize);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A read of zero or an error code is logged and the loop polls again.
                    AppLog.debug("aaaaaaaaaaaaaa");
                }
            }
        }

        //flush the last bytes
        int outputMp3buf = androidLame.flush(mp3buffer);
        // flush returns the last buffered frames. The stream is closed on both branches, so the
        // file is complete before the duration is read.
        if (outputMp3buf > 0) {
            try {
                outputStream.write(mp3buffer, 0, outputMp3buf);
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The encoder is closed only after its final flush.
        if (androidLame != null) {
            androidLame.close();
        }

        try {
            // Stopped and released here, then nulled so onDestroy does not release it again.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                AppLog.info("Conf: destroyInstance");
                // Runs only on Lollipop or later, pairing with the earlier phase2 call. Link and
                // other errors are only logged.
                Conf.destroyInstance();
            } catch (java.lang.UnsatisfiedLinkError err) {
                err.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Taken after all cleanup, then the row is saved on this same thread.
        recordEndTime = System.currentTimeMillis();
        saveRecordingInfo();
    }

    /**
     * insert file info to database and notify user
     */
    private void saveRecordingInfo() {
        // Starts from the wall-clock milliseconds of the encoding loop; for example, bounds 10000
        // and 70500 give 60500. When metadata can be read, its duration in milliseconds replaces
        // that value, and any failure keeps the wall-clock figure.
        int fileDuration;
        fileDuration = (int) (recordEndTime - recordStartTime);
        try {
            Uri uri = Uri.parse(filePath);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(getApplicationContext(), uri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            fileDuration = Integer.parseInt(time);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences spf = AppUtils.getContactNamePreferences(getApplicationContext());
        // The literal placeholders "Incoming" and "Outgoing" are kept as the name without any
        // lookup. Other numbers use the cached contact name, and a cache miss triggers a contact
        // lookup whose result is cached under the number.
        String peopleName = phoneNumber;
        if (!peopleName.equals("Outgoing") && !peopleName.equals("Incoming")) {
            peopleName = spf.getString(phoneNumber, null);
            if (peopleName == null) {
                peopleName = AppUtils.getContactName(getApplicationContext(), phoneNumber);
                spf.edit().putString(phoneNumber, peopleName).apply();
            }
        }

        SimpleDateFormat createDayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        CallRecord callRecord = new CallRecord();
        callRecord.setPhoneNumber(phoneNumber);
        callRecord.setPeopleName(peopleName);
        callRecord.setType(callType);
        callRecord.setCallAt(callStartTime);
        callRecord.setFilePath(filePath);
        callRecord.setFileDuration(fileDuration);
        // The day is taken when the row is saved, not when the call started.
        callRecord.setCreateDay(createDayFormat.format(new Date()));

        // The row id is narrowed to int. The rename action carries it so the reply can update this
        // row.
        long insertId = CallDatabaseHelper.getInstance(getApplicationContext()).insertCall(callRecord);
        callRecord.setId((int) insertId);

        // create .nomedia file
        try {
            // Creates a .nomedia marker in the record directory so media scanners skip it. It goes
            // through the document tree when one is set. Failures are logged and do not affect the
            // saved row.
            File file = new File(AppUtils.getRecordDir(this), ".nomedia");
            if (!file.exists()) {
                String uriString = MyApplication.getUriTree();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uriString != null) {
                    DocumentFile directory = DocumentFile.fromTreeUri(this, Uri.parse(uriString));
                    directory.createFile("*", file.getName());
                } else {
                    file.createNewFile();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.debug("Exception: " + e.toString());
        }

        // Off unless the preference is set.
        boolean showNotification = preferences.getBoolean("show_notification", false);
        if (showNotification) {
            showRecordNotification(callRecord);
        }
    }

    /**
     * show toast and notification
     */
    private void showRecordNotification(CallRecord callRecord) {
        // The title is the call-type title plus the contact name, or the number when the name is
        // empty.
        String notifyTitle, notifyMsg;
        if (callType == CallRecord.TYPE_INCOMING) {
            //incoming
            notifyTitle = getString(R.string.notify_title_incoming_call);
            notifyMsg = getString(R.string.notify_msg_incoming_call);
        } else {
            //outgoing
            notifyTitle = getString(R.string.notify_title_outgoing_call);
            notifyMsg = getString(R.string.notify_msg_outgoing_call);
        }
        notifyTitle += TextUtils.isEmpty(callRecord.getPeopleName()) ? " " + callRecord.getPhoneNumber() : " " + callRecord.getPeopleName();

        // This runs on the recording thread, so the toast is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(getApplicationContext(), notifyMsg, Toast.LENGTH_SHORT);
            }
        });

        Intent intent = new Intent("com.dallavan.callrecord.FINISH_RECORD");
        // Lets other components know a recording finished.
        sendBroadcast(intent);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), REQUEST_CODE_MAIN, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(notifyTitle)
                .setContentText(notifyMsg)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setSmallIcon(R.drawable.ic_phone_notification);
            notification.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            notification.setSmallIcon(R.mipmap.ic_launcher);
        }

        // From Android N, a placeholder number gets an inline rename action. The typed name comes
        // back to this service as ACTION_RENAME along with the row id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (callRecord.getPhoneNumber().equals("Incoming") || callRecord.getPhoneNumber().equals("Outgoing")) {
                RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_RENAME_KEY)
                        .setLabel(getString(R.string.enter_people_name)).build();

                Intent renameIntent = new Intent(this, CallRecorderService.class);
                renameIntent.setAction(ACTION_RENAME);
                renameIntent.putExtra(EXTRA_CALL_ID, callRecord.getId());
                // Request code 0 with FLAG_UPDATE_CURRENT means a newer notification's
                // PendingIntent overwrites the extras of an older one, so a reply always carries
                // the latest row id.
                PendingIntent renamePendingIntent = PendingIntent.getService(this, 0, renameIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Action renameAction = new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat, "RENAME", renamePendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .build();

                notification.addAction(renameAction);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the result ID, so each finished recording replaces the previous result
        // notification.
        notificationManager.notify(NOTIFICATION_ID_RESULT, notification.build());
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends a running loop. The recorder is released here, then both
        // receivers are unregistered and Conf is torn down.
        isRecording = false;
        if (audioRecord != null) {
            try {
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
            bootReceiver = null;
        }
        Conf.destroyInstance();

        AppLog.debug("service destroy");

        super.onDestroy();
    }
}
