/*
 * Covers the main screen's two tab lists, the history of one number, and auto-delete at launch.
 * The first test checks both tabs and adds a recording that only a pull-to-refresh brings in. It
 * then opens a row to mark it played, and deletes everything through long-press selection and a
 * confirm. The second opens one number's history from the action sheet and deletes only that
 * number's rows. The third sets a one-day limit and launches with expired, expired-favourite and
 * fresh recordings. Helpers read private fields by reflection and run half a second of the looper
 * after each tap or confirm.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.CallActionSheet;
import com.dallavan.callrecorder.fragment.CallDetailFragment;
import com.dallavan.callrecorder.fragment.CallHistoryFragment;
import com.dallavan.callrecorder.fragment.CallsListFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** Job 7: the main screen's tabs and the history of one number; with the auto-delete rule. */
public class ListsTest extends AppTest {
    /**
     * Two numbers, so the history test can tell A's recordings from B's.
     */
    private static final String A = "+989121111111", B = "+989122222222";

    @Test
    public void tabsRefreshTapSelectAllAndDeleteAfterConfirming() throws Exception {
        long now = System.currentTimeMillis();
        // recent is the newest and not a favourite, while fav is an hour older and the only
        // favourite, so Favorites should list one row.
        CallRecord recent = addRecording(A, null, CallRecord.TYPE_INCOMING, false, now);
        CallRecord fav = addRecording(B, null, CallRecord.TYPE_OUTGOING, true, now - 3600000);
        MainActivity activity = launch();
        MainFragment main = (MainFragment) current(activity);
        waitFor(() -> rowCount(main.getFragmentAt(0)) == 2);
        // the row shows the duration as mm:ss
        assertEquals("(01:05)", ((TextView) row(main.getFragmentAt(0).getView(), 0).findViewById(R.id.text_duration)).getText().toString());

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Selecting tab 1 moves the view pager to page 1.
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        waitFor(() -> rowCount(main.getFragmentAt(1)) == 1);
        tabs.getTabAt(0).select();

        // later is two hours old, the oldest of the three. It is added after launch, and the pull
        // below is what brings the count to 3.
        CallRecord later = addRecording(A, null, CallRecord.TYPE_INCOMING, false, now - 7200000);
        pull(main.getFragmentAt(0).getView());
        waitFor(() -> rowCount(main.getFragmentAt(0)) == 3);

        // Row 0 is recent, the newest. The lists are newest first, as the played check below
        // confirms: recent (now), fav (now − 1 h), later (now − 2 h).
        row(main.getFragmentAt(0).getView(), 0).performClick();
        idle();
        assertTrue(current(activity) instanceof CallDetailFragment);
        assertTrue(played().contains(";" + recent.getId() + ";"));
        activity.onBackPressed();
        waitFor(() -> current(activity) instanceof MainFragment && rowCount(main.getFragmentAt(0)) == 3);

        // A long press starts selection with one row chosen, so the title is 1; select all makes
        // it 3.
        row(main.getFragmentAt(0).getView(), 1).performLongClick();
        ActionMode mode = actionMode(activity);
        assertEquals("1", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        confirm();

        // All three files are gone, the favourite's included: a manual delete does not spare
        // favourites.
        for (CallRecord call : new CallRecord[]{recent, fav, later}) {
            assertFalse(new File(call.getFilePath()).exists());
        }
        assertTrue(CallDatabaseHelper.getInstance(app).getAllCalls().isEmpty());
        assertFalse(played().contains(";" + recent.getId() + ";"));
        // Ending the action mode leaves MainActivity's actionMode field null.
        assertEquals(null, actionMode(activity));
        waitFor(() -> empty(main.getFragmentAt(0)).equals(activity.getString(R.string.msg_no_call_record))
                && empty(main.getFragmentAt(1)).equals(activity.getString(R.string.msg_no_fav_call_record)));
    }

    @Test
    public void historyOfOneNumberListsAndDeletesOnlyItsRecordings() throws Exception {
        long now = System.currentTimeMillis();
        // A has recordings at −1 s and −3 s and B at −2 s, so row 0 of the All list is A's newest.
        addRecording(A, null, CallRecord.TYPE_INCOMING, false, now - 1000);
        addRecording(B, null, CallRecord.TYPE_INCOMING, false, now - 2000);
        addRecording(A, null, CallRecord.TYPE_OUTGOING, false, now - 3000);
        MainActivity activity = launch();
        MainFragment main = (MainFragment) current(activity);

        row(main.getFragmentAt(0).getView(), 0).findViewById(R.id.btn_more).performClick();
        idle();
        sheet(activity).findViewById(R.id.action_history).performClick();
        idle();
        CallHistoryFragment history = (CallHistoryFragment) current(activity);
        // No name was stored, so the history's toolbar shows the number itself.
        assertEquals(A, ((Toolbar) history.getView().findViewById(R.id.toolbar)).getTitle().toString());
        waitFor(() -> rowCount(history.getView()) == 2);

        row(history.getView(), 0).performLongClick();
        ActionMode mode = actionMode(activity);
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("2", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        confirm();

        // Only B's recording survives A's history being cleared.
        assertEquals(1, CallDatabaseHelper.getInstance(app).getAllCalls().size());
        assertEquals(B, CallDatabaseHelper.getInstance(app).getAllCalls().get(0).getPhoneNumber());
    }

    @Test
    public void autoDeleteAtStartRemovesAnExpiredRecordingAndItsFileButKeepsFavourites() throws Exception {
        AppUtils.getPreferences(app).edit().putInt("auto_delete_record", 1).apply(); // 1 day
        long now = System.currentTimeMillis();
        // Two days old, past the one-day limit.
        CallRecord expired = addRecording(A, null, CallRecord.TYPE_INCOMING, false, now - 2 * 86400000L);
        // Just as old, but a favourite, so it must be kept.
        CallRecord expiredFav = addRecording(B, null, CallRecord.TYPE_INCOMING, true, now - 2 * 86400000L - 1);
        // One hour old, inside the limit.
        CallRecord fresh = addRecording(A, null, CallRecord.TYPE_INCOMING, false, now - 3600000);
        MainActivity activity = launch();

        // The files are checked right after launch, which has already waited for the main screen.
        assertFalse(new File(expired.getFilePath()).exists());
        assertTrue(new File(expiredFav.getFilePath()).exists());
        assertTrue(new File(fresh.getFilePath()).exists());
        // The fresh recording and the kept favourite make two rows.
        waitFor(() -> rowCount(((MainFragment) current(activity)).getFragmentAt(0)) == 2);
        assertEquals(null, CallDatabaseHelper.getInstance(app).getCallById(expired.getId()));
    }

    // helpers

    private static void idle() {
        // Moves the clock 500 ms so delayed work, such as dialogs and fragment changes, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static int rowCount(CallsListFragment list) {
        // Returns −1 while the fragment or its view is missing, so waitFor keeps polling instead
        // of throwing, and −1 never equals a real count.
        return list == null || list.getView() == null ? -1 : rowCount(list.getView());
    }

    private static int rowCount(View root) {
        RecyclerView list = root.findViewById(R.id.rv_call);
        // A hidden list counts as 0 rows whatever its adapter still holds.
        return list.isShown() ? list.getAdapter().getItemCount() : 0;
    }

    private static String empty(CallsListFragment list) {
        TextView empty = list.getView().findViewById(R.id.text_no_record);
        // An empty string while the message is hidden, so an equals check fails until it shows.
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : "";
    }

    private String played() {
        // The default ";" makes contains(";id;") false when nothing has been played.
        return AppUtils.getPreferences(app).getString("played_record_ids", ";");
    }

    /**
     * A finger drawn down the list from its top. The layout tells its listener when the spinner's
     * animation ends (the spinner's View.onAnimationEnd), which Robolectric's animation runner never
     * calls, so the listener is called here once the gesture has started the refresh.
     */
    private static void pull(View root) throws Exception {
        SwipeRefreshLayout layout = root.findViewById(R.id.refresh_layout);
        long t = SystemClock.uptimeMillis();
        // Down at y = 10, then moves every 50 px to y = 1000 and up. The drag is long enough that
        // the layout must report it is refreshing.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(layout.isRefreshing());
        // The listener sits in the layout's private mListener field and is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static ActionMode actionMode(MainActivity activity) throws Exception {
        // Reads MainActivity's private actionMode field; null means no selection mode is active.
        Field field = MainActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    private static View sheet(MainActivity activity) {
        // Returns the action sheet dialog's decor view, so findViewById reaches the sheet's
        // buttons.
        return ((CallActionSheet) activity.getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG))
                .getDialog().getWindow().getDecorView();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
