/*
 * Tests the audio cutter end to end. A four-second MP3 from LAME replaces a recording's file, and
 * the cutter is opened from the action sheet. A range whose start equals its end is refused with a
 * toast and leaves one .mp3 in the folder. A valid range then saves a new file whose bytes are one
 * contiguous run of the original's bytes, and a second row with the same number appears in the All
 * list. The expected name and duration of the new file are fixed before saving: the name from the
 * paused clock, the duration registered on the metadata retriever shadow.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.ringdroid.AudioCutterFragment;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Job 11: action sheet → cut → the chosen part saved as a new recording beside the original.
 * The cutter's package is instrumented so that its System.currentTimeMillis(), which names the new
 * file, is Robolectric's paused clock (SystemClock.uptimeMillis()) and the test knows the name.
 */
@Config(instrumentedPackages = "com.dallavan.ringdroid")
public class CutTest extends AppTest {

    /** Seconds of a 440 Hz tone encoded by LAME as 128 kbps mono MP3 frames at 44.1 kHz. */
    private static byte[] sineMp3(int seconds) {
        // At 44.1 kHz each MPEG-1 Layer III frame holds 1152 samples, so 128 kbps gives 144 ×
        // 128000 / 44100 ≈ 417.96 bytes per frame: 417, or 418 when padded.
        AndroidLame lame = new LameBuilder().setInSampleRate(44100).setOutSampleRate(44100)
                .setOutChannels(1).setOutBitrate(128).build();
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // 4410 samples are 0.1 s at 44.1 kHz, so ten blocks make each second; four seconds are 40
        // blocks.
        short[] pcm = new short[4410];
        byte[] buffer = new byte[16384];
        for (int n = 0; n < 10 * seconds; n++) {
            for (int i = 0; i < pcm.length; i++)
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * pcm.length + i) / 44100));
            // The same mono array is given as left and right. encode returns how many bytes it put
            // in buffer, and only that many are kept.
            mp3.write(buffer, 0, lame.encode(pcm, pcm, pcm.length, buffer));
        }
        // flush writes out the frames LAME still holds, and close releases the encoder.
        mp3.write(buffer, 0, lame.flush(buffer));
        lame.close();
        return mp3.toByteArray();
    }

    @Test
    public void cutSavesTheChosenFramesAsANewListedRecording() throws Exception {
        // addRecording leaves a 1024-byte placeholder, which is replaced by real frames before
        // launch so the cutter reads playable MP3.
        CallRecord call = addRecording("5550004", null, 1, false, 1797580800000L);
        byte[] original = sineMp3(4);
        try (FileOutputStream out = new FileOutputStream(call.getFilePath())) {
            out.write(original);
        }
        MainActivity activity = launch();
        openActionSheet(tab(activity, 0), 0).findViewById(R.id.action_cut).performClick();
        waitFor(() -> current(activity) instanceof AudioCutterFragment);
        View cutter = current(activity).getView();
        // 40 blocks of 0.1 s make the four seconds shown.
        assertEquals("Length: 00:04", ((TextView) cutter.findViewById(R.id.text_length)).getText().toString());
        SeekBar start = cutter.findViewById(R.id.seek_start);
        SeekBar end = cutter.findViewById(R.id.seek_end);

        // Equal start and end must be rejected; the folder check after saving proves no file was
        // written.
        start.setProgress(40);
        end.setProgress(40);
        cutter.findViewById(R.id.btn_save).performClick();
        assertEquals("The end must be after the start", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(call.getFilePath()).getParentFile().list((dir, name) -> name.endsWith(".mp3")).length);

        // 40 frames × 1152 / 44100 ≈ 1.04 s shows as 00:01, and 117 frames ≈ 3.06 s shows as
        // 00:03. The range spans 77 frames.
        end.setProgress(117);
        assertEquals("Start: 00:01", ((TextView) cutter.findViewById(R.id.text_start)).getText().toString());
        assertEquals("End: 00:03", ((TextView) cutter.findViewById(R.id.text_end)).getText().toString());
        // The file is expected beside the original, named by inserting _cut_ and the paused
        // clock's value before .mp3.
        String path = call.getFilePath().replace(".mp3", "_cut_" + SystemClock.uptimeMillis() + ".mp3");
        // 77 × 1152 × 1000 / 44100 in integer arithmetic is 2011 ms.
        long duration = 77 * 1152 * 1000 / 44100;
        // The shadow retriever decodes nothing, so the duration the app reads for the new path is
        // registered here first.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        cutter.findViewById(R.id.btn_save).performClick();

        // The wait ends once the cutter has returned to the main screen and the All list holds the
        // original plus the cut.
        waitFor(() -> current(activity) instanceof MainFragment && tab(activity, 0).getView() != null
                && rows(tab(activity, 0)).getAdapter().getItemCount() == 2);
        byte[] cut = Files.readAllBytes(new File(path).toPath());
        // 77 frames of 417 or 418 bytes give between 32109 and 32186 bytes.
        assertTrue(cut.length >= 77 * 417 && cut.length <= 77 * 418);
        // ISO-8859-1 maps each byte to exactly one char, so contains checks that the cut is one
        // contiguous byte run of the original.
        assertTrue(new String(original, StandardCharsets.ISO_8859_1).contains(new String(cut, StandardCharsets.ISO_8859_1)));
        List<CallRecord> calls = CallDatabaseHelper.getInstance(app).getAllCalls();
        // The test does not rely on getAllCalls' order; it picks the row whose path is the cut's.
        CallRecord stored = calls.get(0).getFilePath().equals(path) ? calls.get(0) : calls.get(1);
        assertEquals(path, stored.getFilePath());
        assertEquals("5550004", stored.getPhoneNumber());
        assertEquals(duration, stored.getFileDuration());
    }
}
