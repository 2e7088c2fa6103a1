/*
 * Runs CallRecorderService under Robolectric, feeding it the phone-state and outgoing-call
 * broadcasts the system would send. It then checks the MP3 files, database rows, broadcasts and
 * notification the service leaves. The service is built directly, and deliverStartedIntents plays
 * the system's part by passing each intent the app gave to startService to onStartCommand. Each
 * state change idles the main looper and delivers those intents, so their effect is visible when
 * the step returns. Audio comes from a shadow source that writes a sine tone and sleeps between
 * reads, so recording runs on its own thread in near real time. That is why endCall must wait for
 * the file, the row and that thread. Preferences set before a call decide whether it is recorded.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Jobs 4, 5 and 6: calls recorded from the phone-state broadcasts into MP3 files, listed and
 * notified; the settings that keep a call from being recorded; the RENAME reply; the boot start.
 */
public class RecordingTest extends AppTest {
    /**
     * Local form of the number. E164 is the form the assertions expect the app to store, given the
     * "ir" SIM country set below.
     */
    private static final String NUMBER = "09121234567";
    private static final String E164 = "+989121234567";

    private CallRecorderService service;

    @Before
    public void phone() {
        // An Iranian SIM, and a microphone that hears a 440 Hz tone at about the speed of real time.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ir");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads, so the tone continues without a jump from one
            // buffer to the next.
            private long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    // Amplitude is 8000 of 32767. A 440 Hz period is about 100.2 samples at 44100
                    // Hz, so t=25 gives 8000·sin(1.567), about 8000, the first peak.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 44100.0));
                }
                try {
                    // 20 ms per read paces reading roughly like a real microphone.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so code that stops the reading thread by
                    // interrupting it still sees the request.
                    Thread.currentThread().interrupt();
                }
                // Reports the whole request as read, so each buffer counts as full.
                return size;
            }
        });
    }

    @After
    public void quiet() {
        // The source is static shadow state, so it is cleared to keep it out of later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void answeredIncomingCallIsRecordedListedAndNotified() throws Exception {
        // Launching first means the All tab is open when ACTION_FINISH_RECORD is sent.
        MainActivity activity = launch();
        runService();

        state(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        // isRecording is a static flag, true as soon as the off-hook broadcast has been handled.
        assertTrue(CallRecorderService.isRecording);
        // Letting the call run 1000 ms is what makes the stored duration at least 1000.
        CallRecord call = endCall(1000);

        assertEquals(E164, call.getPhoneNumber());
        assertEquals(CallRecord.TYPE_INCOMING, call.getType());
        assertTrue(call.getFileDuration() >= 1000);
        // MPEG-1 layer III bitrate indexes 1 to 9 are 32, 40, 48, 56, 64, 80, 96, 112 and 128
        // kbps, so 128 is index 9.
        assertMp3(call, 9); // 128 kbps, the default
        assertTrue(new File(AppUtils.getRecordDir(app), ".nomedia").exists());
        assertTrue(app.getDatabasePath("callRecorder").exists()); // the call log stays private to the app

        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> MainFragment.ACTION_FINISH_RECORD.equals(i.getAction())));
        Notification notification = notification();
        assertEquals(app.getString(R.string.notify_title_incoming_call) + " " + E164,
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The open All tab reloads on FINISH_RECORD and lists the call.
        RecyclerView list = ((MainFragment) current(activity)).getFragmentAt(0).getView().findViewById(R.id.rv_call);
        // The tab reloads on its own time, so the test waits until the list is on screen with one
        // row.
        waitFor(() -> list.isShown() && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(E164, ((TextView) row.findViewById(R.id.text_phone_number)).getText().toString());
        assertEquals("(" + AppUtils.formatDuration(call.getFileDuration()) + ")", ((TextView) row.findViewById(R.id.text_duration)).getText().toString());
        assertEquals(R.drawable.ic_incoming,
                shadowOf(((ImageView) row.findViewById(R.id.ic_call_type)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void startedOutgoingCallIsRecordedAtTheChosenBitrate() throws Exception {
        // 64 kbps is index 5 in the same table, so the frame header must carry 5.
        AppUtils.getPreferences(app).edit().putInt("bitrate_value", 64).commit();
        runService();

        // The number comes only from the outgoing-call broadcast, because the off-hook state sent
        // by dial carries none.
        dial(NUMBER);
        CallRecord call = endCall(0);

        assertEquals(E164, call.getPhoneNumber());
        assertEquals(CallRecord.TYPE_OUTGOING, call.getType());
        assertMp3(call, 5); // bitrate index 5 of MPEG-1 layer III: 64 kbps
    }

    @Test
    public void aRecordFolderThatCannotBeMadeFallsBackToTheDefaultOne() throws Exception {
        // A plain file named blocker sits where the configured folder's parent must be, so that
        // folder cannot be created. The recording must then land in the default folder.
        File blocker = new File(AppUtils.getDefaultRecordDir(app), "blocker");
        assertTrue(blocker.createNewFile());
        AppUtils.getPreferences(app).edit().putString("store_path", new File(blocker, "calls").getPath()).commit();
        runService();

        answer(NUMBER);
        // Waits on the database row rather than using endCall, which looks for the file under
        // getRecordDir.
        Thread.sleep(500);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        waitFor(() -> !CallDatabaseHelper.getInstance(app).getAllCalls().isEmpty());
        File file = new File(CallDatabaseHelper.getInstance(app).getAllCalls().get(0).getFilePath());
        assertEquals(new File(AppUtils.getDefaultRecordDir(app)), file.getParentFile());
    }

    @Test
    public void callsTheSettingsLeaveOutAreNotRecorded() throws Exception {
        runService();

        // With recording switched off, going off-hook must not start a recording. The flag is
        // turned back on before the next case.
        AppUtils.getPreferences(app).edit().putBoolean("enable_record", false).commit();
        state(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
        assertFalse(CallRecorderService.isRecording);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        AppUtils.getPreferences(app).edit().putBoolean("enable_record", true).commit();

        // The lists hold numbers in the form the number screens store them (E.164).
        String[][] rules = {{"excluded_numbers", ";" + E164 + ";"}, {"white_list", ";+989350000000;"}};
        // An excluded list holding the caller, or a white list that lacks the caller, must each
        // keep the call unrecorded. The key is removed after each case, so only one rule is in
        // force at a time.
        for (String[] rule : rules) {
            AppUtils.getPreferences(app).edit().putString(rule[0], rule[1]).commit();
            answer(NUMBER);
            assertFalse(rule[0], CallRecorderService.isRecording);
            state(TelephonyManager.EXTRA_STATE_IDLE, null);
            AppUtils.getPreferences(app).edit().remove(rule[0]).commit();
        }

        // Contacts only: a contact's first call is recorded, incoming or outgoing, and a stranger's
        // is not; unknown numbers only, the reverse.
        String stranger = "09350000000";
        contacts(NUMBER, "Sara", "09122222222", "Ali", "09123333333", "Mina");
        // record_from 1 records only contacts. The stranger's call leaves no row at all, while
        // contacts' calls, incoming and dialled, are stored with the contact's name.
        AppUtils.getPreferences(app).edit().putInt("record_from", 1).commit();
        answer(stranger);
        assertFalse(CallRecorderService.isRecording);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(CallDatabaseHelper.getInstance(app).getAllCalls().isEmpty());
        answer(NUMBER);
        assertEquals("Sara", endCall(0).getPeopleName());
        dial("09122222222");
        assertEquals("Ali", endCall(0).getPeopleName());

        // record_from 2 is the reverse: a contact's call is skipped and the stranger's is
        // recorded.
        AppUtils.getPreferences(app).edit().putInt("record_from", 2).commit();
        answer("09123333333");
        assertFalse(CallRecorderService.isRecording);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        answer(stranger);
        assertTrue(CallRecorderService.isRecording);
        // Ends the call so the recording thread finishes before the test does.
        endCall(0);
    }

    @Test
    public void renameReplyOnAHiddenCallersNotificationStoresTheName() throws Exception {
        runService();
        // No incoming-number extra is sent, and the row's number reads "Incoming".
        answer(null);
        CallRecord call = endCall(0);
        assertEquals("Incoming", call.getPhoneNumber());

        // The first action on the notification is RENAME, with a remote input. The reply is built
        // the way the system builds it with RemoteInput.addResultsToIntent, the PendingIntent is
        // sent with it, and the resulting service start is then delivered by hand.
        Notification.Action rename = notification().actions[0];
        assertEquals("RENAME", rename.title.toString());
        Intent reply = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(rename.getRemoteInputs()[0].getResultKey(), "رضا");
        android.app.RemoteInput.addResultsToIntent(rename.getRemoteInputs(), reply, typed);
        rename.actionIntent.send(app, 0, reply);
        deliverStartedIntents();

        assertEquals("رضا", CallDatabaseHelper.getInstance(app).getCallById(call.getId()).getPeopleName());
        // search finds it by the new name's Latin form
        assertEquals(call.getId(), CallDatabaseHelper.getInstance(app).searchCalls("rza").get(0).getId());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenRecordingIsEnabled() {
        // Idling lets the boot receiver run. getNextStartedService removes what it returns, so the
        // second check sees only what the second broadcast started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());

        AppUtils.getPreferences(app).edit().putBoolean("enable_record", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The running service, as the app leaves it: created, its call receiver registered. */
    private void runService() {
        // Only create() is called. deliverStartedIntents then handles any startService calls made
        // while the service was being created.
        service = Robolectric.buildService(CallRecorderService.class).create().get();
        deliverStartedIntents();
    }

    /** What the system does with the app's startService calls: hands them to the running service. */
    private void deliverStartedIntents() {
        Intent intent;
        // Polls until the queue is empty, so starts issued from inside onStartCommand are
        // delivered too. Each is passed flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private void state(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is left out when number is null, as for a hidden caller.
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedIntents();
    }

    private void dial(String number) {
        // The outgoing broadcast is not idled here. state() idles the main looper, which runs it
        // before the off-hook broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }

    private void answer(String number) {
        state(TelephonyManager.EXTRA_STATE_RINGING, number);
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
    }

    /** Lets the call go on for the given time, hangs up and returns the stored recording. */
    private CallRecord endCall(long millis) throws InterruptedException {
        CallDatabaseHelper db = CallDatabaseHelper.getInstance(app);
        // The count is taken before hanging up, so the wait can tell when the new row has arrived.
        int before = db.getAllCalls().size();
        File dir = new File(AppUtils.getRecordDir(app));
        // A non-empty .mp3 proves audio is being written before the timed part of the call starts.
        waitFor(() -> dir.listFiles((d, name) -> name.endsWith(".mp3") && new File(d, name).length() > 0).length > 0);
        Thread.sleep(millis);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Besides the new row, the test waits until no thread named "AudioRecorder Thread" is
        // alive, so the file is complete before anyone reads it.
        waitFor(() -> db.getAllCalls().size() > before && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("AudioRecorder Thread")));
        // Row 0 is taken as the call just ended.
        return db.getAllCalls().get(0);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 22 is the id under which the tests expect the call notification to be posted.
        Notification notification = shadowOf(manager).getNotification(22);
        assertNotNull(notification);
        return notification;
    }

    /** The file is in the record folder and starts (after any ID3 tag) with a mono MPEG-1 layer III frame. */
    private void assertMp3(CallRecord call, int bitrateIndex) throws IOException {
        File file = new File(call.getFilePath());
        assertEquals(new File(AppUtils.getRecordDir(app)), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(bytes.length, in.read(bytes));
        }
        int at = 0;
        if (bytes[0] == 'I' && bytes[1] == 'D' && bytes[2] == '3') {
            // An ID3v2 header is 10 bytes long, and its size in bytes 6 to 9 uses 7 bits per byte.
            // For example, 00 00 02 01 gives (2<<7)|1 = 257, so the frame starts at 267.
            at = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | bytes[9] & 0x7f);
        }
        assertEquals(0xff, bytes[at] & 0xff);
        // The mask 0xFE ignores the protection bit. 0xFA is 1111 1010: the last three sync bits,
        // version 11 (MPEG-1) and layer 01 (layer III).
        assertEquals(0xfa, bytes[at + 1] & 0xfe);
        // The bitrate index is the top four bits of the third header byte.
        assertEquals(bitrateIndex, (bytes[at + 2] & 0xff) >> 4);
        // The top two bits of the fourth byte are the channel mode, and 3 means single channel.
        assertEquals(3, (bytes[at + 3] & 0xff) >> 6); // mono, as the microphone records
        // Requiring more than 1000 bytes means the file holds more than just a header.
        assertTrue(bytes.length > 1000);
    }
}
