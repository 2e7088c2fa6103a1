/*
 * Seeds two contacts and two recordings, opens search from the main toolbar and checks which rows
 * each query lists. search() types each string into the search box in turn, waits for the refresh
 * indicator to stop, then returns either the empty-state text or the names on every row, joined
 * with ", ". The queries cover a name in its own script, part of a number, a Latin form, a shared
 * number prefix and a query that matches nothing.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.callrecorder.fragment.SearchFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;


/** Job 10: search from the main toolbar. */
public class SearchTest extends AppTest {
    private static final String ALI = "علی رضایی", MARYAM = "مریم";

    @Test
    public void findsByNameNumberAndLatinFormAndSaysWhenNothingMatches() throws Exception {
        contacts("+989121111111", ALI, "+989122222222", MARYAM);
        long now = System.currentTimeMillis();
        addRecording("+989121111111", ALI, CallRecord.TYPE_INCOMING, false, now);
        // The second recording is one second older. With "+98912" both match, and the expected
        // text lists the newer one first.
        addRecording("+989122222222", MARYAM, CallRecord.TYPE_OUTGOING, false, now - 1000);
        MainActivity activity = launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        waitFor(() -> current(activity) instanceof SearchFragment);
        View view = current(activity).getView();

        assertEquals(ALI, search(view, "رضا"));
        assertEquals(MARYAM, search(view, "22222"));
        // the Latin form, typed quickly: the load for "r" is superseded before it is shown
        assertEquals(ALI, search(view, "r", "rz"));
        assertEquals(ALI + ", " + MARYAM, search(view, "+98912"));
        assertEquals(activity.getString(R.string.msg_not_found_call_record), search(view, "xyz"));
    }

    /** Types the query (each text in turn, with no pause), waits for the list and gives the names on the rows found. */
    private static String search(View root, String... typed) {
        for (String text : typed) ((EditText) root.findViewById(R.id.edit_search)).setText(text);
        SwipeRefreshLayout layout = root.findViewById(R.id.refresh_layout);
        // The empty-state text is checked first, because when it is visible there are no rows to
        // read.
        waitFor(() -> !layout.isRefreshing());
        TextView empty = root.findViewById(R.id.text_no_record);
        if (empty.getVisibility() == View.VISIBLE) return empty.getText().toString();
        RecyclerView list = root.findViewById(R.id.rv_call);
        StringBuilder names = new StringBuilder();
        // Reads every row the adapter holds, not just the first, so a query matching both
        // recordings gives both names.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) row(root, i).findViewById(R.id.text_people_name)).getText());
        }
        return names.toString();
    }
}
