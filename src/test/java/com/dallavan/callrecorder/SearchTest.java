package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.fragment.SearchFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** Job 10: search from the main toolbar. */
public class SearchTest extends AppTest {
    private static final String ALI = "علی رضایی", MARYAM = "مریم";

    /** The phone's contacts, as the splash's name sync looks numbers up in them. */
    public static class Contacts extends ContentProvider {
        static final Map<String, String> NAMES = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String name = NAMES.get(uri.getLastPathSegment());
            if (name != null) {
                Object[] row = new Object[projection.length];
                row[0] = name;
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void findsByNameNumberAndLatinFormAndSaysWhenNothingMatches() throws Exception {
        Contacts.NAMES.put("+989121111111", ALI);
        Contacts.NAMES.put("+989122222222", MARYAM);
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        long now = System.currentTimeMillis();
        addRecording("+989121111111", ALI, CallRecord.TYPE_INCOMING, false, now);
        addRecording("+989122222222", MARYAM, CallRecord.TYPE_OUTGOING, false, now - 1000);
        MainActivity activity = launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        waitFor(() -> current(activity) instanceof SearchFragment);
        View view = current(activity).getView();

        assertEquals(ALI, search(view, "رضا"));
        assertEquals(MARYAM, search(view, "22222"));
        // the Latin form stored with the row at insert
        assertEquals("ali rzaii", AppUtils.toEnglishName(ALI));
        assertNull(AppUtils.toEnglishName(null));
        assertEquals(ALI, search(view, "rza"));
        assertEquals(ALI + ", " + MARYAM, search(view, "+98912"));
        assertEquals(activity.getString(R.string.msg_not_found_call_record), search(view, "xyz"));
    }

    /** Types the query, waits for the list and gives the names on the rows found. */
    private static String search(View root, String query) {
        ((EditText) root.findViewById(R.id.edit_search)).setText(query);
        SwipeRefreshLayout layout = root.findViewById(R.id.refresh_layout);
        waitFor(() -> !layout.isRefreshing());
        TextView empty = root.findViewById(R.id.text_no_record);
        if (empty.getVisibility() == View.VISIBLE) return empty.getText().toString();
        RecyclerView list = root.findViewById(R.id.rv_call);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) row(root, i).findViewById(R.id.text_people_name)).getText());
        }
        return names.toString();
    }
}
