/*
 * Opens the excluded-numbers and white-list screens from Settings and uses them as a user would:
 * typing numbers into the add dialog, picking contacts, filtering, selecting and deleting. Results
 * are checked in the list adapter and in the shared preferences strings. Each list is stored as
 * E.164 numbers, each followed by a semicolon after a leading one, and as ";" when empty. Every
 * helper acts on the fragment on top, current(activity), and idles the main looper after each
 * action, so transactions and dialogs settle before the next step. activity and prefs are set by
 * the first openFromSettings call, so each test calls it before any other helper.
 */
package com.dallavan.callrecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.fragment.ContactSelectFragment;
import com.dallavan.callrecorder.fragment.ExcludedNumbersFragment;
import com.dallavan.callrecorder.fragment.WhiteListFragment;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the excluded numbers and the white list, reached by their (hidden) Settings rows. */
public class NumberListsTest extends AppTest {
    /**
     * Stays null until openFromSettings launches the app. Later calls reuse the same activity, so
     * the caller must be back on the Settings screen before opening another list.
     */
    private MainActivity activity;
    private SharedPreferences prefs;

    /** Opens Settings the first time, then clicks the row of the Settings screen on top. */
    private Fragment openFromSettings(int row) {
        if (activity == null) {
            activity = launch();
            prefs = AppUtils.getPreferences(app);
            openSettings(activity);
        }
        // Clicks the row on whatever fragment is on top. That is why the second test presses back
        // before opening the white list.
        current(activity).getView().findViewById(row).performClick();
        shadowOf(getMainLooper()).idle();
        return current(activity);
    }

    private void typeNumber(String number) {
        // btn_action opens a chooser dialog whose item 0 leads to typed entry (item 1 leads to the
        // contact picker). The number is written into that dialog's field and submitted with the
        // positive button.
        current(activity).getView().findViewById(R.id.btn_action).performClick();
        shadowOf(getMainLooper()).idle();
        clickDialogItem(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void assertToast(int message) {
        // Compares against the latest toast only, so every step checked this way must raise a
        // toast of its own.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private RecyclerView list() {
        return current(activity).getView().findViewById(R.id.recycler_view);
    }

    private void clickRow(int position) {
        RecyclerView list = list();
        // Without a measure and layout pass, the RecyclerView has no child views, and
        // findViewHolderForAdapterPosition would return null. The 1080 by 1920 box only needs to
        // hold the few rows.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void menuAction(int id) {
        Toolbar toolbar = current(activity).getView().findViewById(R.id.toolbar);
        // Runs the menu item as if it were tapped, through the toolbar menu's own handling.
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void typedNumbersAreCheckedFilteredSelectedAndDeleted() {
        assertTrue(openFromSettings(R.id.excluded_numbers) instanceof ExcludedNumbersFragment);
        // A blank entry must give the empty-number toast, and letters must give the format toast.
        typeNumber(" ");
        assertToast(R.string.msg_number_empty);
        typeNumber("12ab");
        assertToast(R.string.msg_incorrect_phone_number_format);
        // The first two entries are stored as +12025550123 and +12025550199. The unspaced
        // 2025550123 gives the same stored form as the first entry, so it is refused as a
        // duplicate and the stored string keeps just two numbers in the order they were added.
        typeNumber("202 555 0123");
        typeNumber("+1 202 555 0199");
        typeNumber("2025550123");
        assertToast(R.string.msg_exist_number);
        assertEquals(";+12025550123;+12025550199;", prefs.getString("excluded_numbers", null));
        assertEquals(2, list().getAdapter().getItemCount());

        EditText filter = current(activity).getView().findViewById(R.id.edit_search);
        // Only +12025550199 contains "0199". Clearing the filter brings both rows back.
        filter.setText("0199");
        assertEquals(1, list().getAdapter().getItemCount());
        filter.setText("");
        assertEquals(2, list().getAdapter().getItemCount());

        Toolbar toolbar = current(activity).getView().findViewById(R.id.toolbar);
        // Clicking a row starts selection, with the toolbar title showing the count: "1", then "2"
        // after select-all. Delete asks for confirmation, and afterwards both the list and the
        // stored string are empty.
        clickRow(0);
        assertEquals("1", toolbar.getTitle().toString());
        menuAction(R.id.action_select_all);
        assertEquals("2", toolbar.getTitle().toString());
        menuAction(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(";", prefs.getString("excluded_numbers", null));
    }

    @Test
    public void contactsAndTypedNumbersAddedToOneListLeaveTheOther() {
        // Arguments come in number, name pairs. The white list is preloaded with the first
        // contact's number to check that adding to one list takes the number out of the other.
        contacts("(202) 555-0188", "Ann", "+1 202 555 0199", "Bob", "202-555-0123", "Cid");
        AppUtils.getPreferences(app).edit().putString("white_list", ";+12025550188;").commit();
        openFromSettings(R.id.excluded_numbers);
        current(activity).getView().findViewById(R.id.btn_action).performClick();
        shadowOf(getMainLooper()).idle();
        // Item 1 of the chooser opens the contact picker listing all three contacts. Rows 0 and 1
        // are chosen, and btn_add returns to the excluded list with them.
        clickDialogItem(1);
        assertTrue(current(activity) instanceof ContactSelectFragment);
        assertEquals(3, list().getAdapter().getItemCount());
        clickRow(0);
        clickRow(1);
        current(activity).getView().findViewById(R.id.btn_add).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(current(activity) instanceof ExcludedNumbersFragment);
        assertEquals(2, list().getAdapter().getItemCount());
        // +12025550188 moved from the white list, which is now ";".
        assertEquals(";+12025550188;+12025550199;", prefs.getString("excluded_numbers", null));
        assertEquals(";", prefs.getString("white_list", null));

        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Typing +1 202 555 0199 on the white list must take it off the excluded list, leaving
        // only +12025550188 there.
        assertTrue(openFromSettings(R.id.white_list) instanceof WhiteListFragment);
        typeNumber("+1 202 555 0199");
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(";+12025550199;", prefs.getString("white_list", null));
        assertEquals(";+12025550188;", prefs.getString("excluded_numbers", null));
    }
}
