/*
 * Drives the detail screen of one recording with Robolectric's media player shadow. The shadow's
 * position moves only as the test advances the main looper's clock. The test checks the file info
 * text, then plays, pauses, resumes and seeks by touch, reading the position label after each
 * step. It then shares through a chooser and deletes after confirming. The delete must remove the
 * file, the database row and the id in played_record_ids, and return to an empty main screen.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.CallDetailFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Job 8: the detail of a recording, opened by a tap on its row. */
public class DetailTest extends AppTest {

    @Test
    public void playsPausesSeeksShowsTheFileSharesAndDeletes() throws Exception {
        CallRecord call = addRecording("+989121111111", null, CallRecord.TYPE_INCOMING, false, System.currentTimeMillis());
        // Robolectric's media player stands in for the device's: the recording lasts 1:02:05
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call.getFilePath()), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        MainActivity activity = launch();
        // Tapping row 0 of the All tab opens the detail; play(0) then runs the pending work
        // without moving the clock.
        row(((MainFragment) current(activity)).getFragmentAt(0).getView(), 0).performClick();
        play(0);
        View view = ((CallDetailFragment) current(activity)).getView();
        File file = new File(call.getFilePath());

        assertEquals("File name: " + file.getName(), text(view, R.id.text_file_name));
        // 1024 bytes show as 1.02 KB, which is 1024 / 1000 to two decimals.
        assertEquals("File size: 1.02 KB", text(view, R.id.text_file_size));
        assertEquals("Saved in: " + file.getAbsolutePath(), text(view, R.id.text_file_path));
        // 3725000 ms = 3725 s = 1 h 2 min 5 s. The hour is shown here, while positions under an
        // hour below show as mm:ss.
        assertEquals("1:02:05", text(view, R.id.text_duration));

        // After 2.5 s the label reads 00:02, so seconds are truncated, not rounded.
        play(2500);
        assertEquals("00:02", text(view, R.id.text_current_duration));
        // While paused, 3 s of clock leave the position at 00:02; after resuming, 1 s more makes
        // 3.5 s, shown as 00:03.
        view.findViewById(R.id.btn_play_pause).performClick();
        play(3000);
        assertEquals("00:02", text(view, R.id.text_current_duration));
        view.findViewById(R.id.btn_play_pause).performClick();
        play(1000);
        assertEquals("00:03", text(view, R.id.text_current_duration));

        // a touch on the middle of the seek bar goes to the middle of the recording
        SeekBar seekBar = view.findViewById(R.id.seek_bar_duration);
        // x is the centre of the track between the paddings, so the seek lands near half of
        // 3725000 ms, that is 1862500 ms or 31:02.5.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x, 50 ms apart, make a tap rather than a drag.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("31:02", text(view, R.id.text_current_duration));
        play(1000);
        assertEquals("31:03", text(view, R.id.text_current_duration));

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Share starts a chooser wrapping ACTION_SEND, whose stream is a content URI ending in the
        // file's name rather than a file path.
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(file.getName(), stream.getLastPathSegment());

        // Opening the detail put the id into the ';'-delimited list. Matching ";id;" keeps id 1
        // from matching inside 12.
        assertTrue(AppUtils.getPreferences(app).getString("played_record_ids", "").contains(";" + call.getId() + ";"));
        // Delete asks first; the positive button confirms, and play(0) runs the resulting work.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play(0);
        assertFalse(file.exists());
        assertNull(CallDatabaseHelper.getInstance(app).getCallById(call.getId()));
        assertFalse(AppUtils.getPreferences(app).getString("played_record_ids", "").contains(";" + call.getId() + ";"));
        assertTrue(current(activity) instanceof MainFragment);
        // With its only recording gone, the main screen falls back to the empty message.
        waitFor(() -> activity.findViewById(R.id.text_no_record).getVisibility() == View.VISIBLE);
    }

    private static void play(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due.
        // The media player's position moves with that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
