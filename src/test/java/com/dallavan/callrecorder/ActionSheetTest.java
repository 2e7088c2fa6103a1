/*
 * Drives the call-row action sheet end to end under Robolectric. Each test stores recordings,
 * launches MainActivity, opens the sheet on a row of a list tab and clicks an action. It then
 * checks the effect in the toast, the started intent, the latest dialog, the database or the file
 * on disk. click and confirm idle the main looper after each press, so posted work has run before
 * the asserts. Row indexes follow the call times given to addRecording, which the assertions
 * expect newest first.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.callrecorder.data.CallDatabaseHelper;
import com.dallavan.callrecorder.fragment.CallActionSheet;
import com.dallavan.callrecorder.fragment.CallsListFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 9: the action sheet that a row's more button opens. */
public class ActionSheetTest extends AppTest {
    /**
     * Fixed base time passed as each recording's call time; tests add small millisecond offsets to
     * it to set the order of rows.
     */
    private static final long DAY = 1797580800000L;

    /**
     * The action is found by view id on the sheet, so the sheet must still be showing; idling lets
     * queued toasts, dialogs and list reloads happen.
     */
    private static void click(Dialog sheet, int action) {
        sheet.findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest dialog's edit field (when given) and presses OK. */
    private static AlertDialog confirm(String text) {
        // Relies on the latest dialog being an AlertDialog; with text given it must also hold an
        // edit_text view, or findViewById returns null and setText throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void favouriteOnAndOffIsFollowedByTheFavoritesTab() throws Exception {
        addRecording("5550001", null, 1, false, DAY);
        MainActivity activity = launch();
        // The favorites tab is index 1 and must first show its no-favourites message.
        CallsListFragment favorites = tab(activity, 1);
        TextView favEmpty = favorites.getView().findViewById(R.id.text_no_record);
        assertEquals(activity.getString(R.string.msg_no_fav_call_record), favEmpty.getText().toString());

        // The sheet's label follows the state: it offers adding first, and after the toggle the
        // same action removes.
        Dialog sheet = openActionSheet(tab(activity, 0), 0);
        assertEquals("Add to favorites", ((TextView) sheet.findViewById(R.id.text_fav)).getText().toString());
        click(sheet, R.id.action_add_to_fav);
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // The favorites list updates asynchronously, so waitFor polls until its count and the
        // empty view agree instead of asserting at once.
        waitFor(() -> rows(favorites).getAdapter().getItemCount() == 1 && favEmpty.getVisibility() == View.GONE);

        sheet = openActionSheet(tab(activity, 0), 0);
        assertEquals("Remove from favorites", ((TextView) sheet.findViewById(R.id.text_fav)).getText().toString());
        click(sheet, R.id.action_add_to_fav);
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        waitFor(() -> rows(favorites).getAdapter().getItemCount() == 0 && favEmpty.getVisibility() == View.VISIBLE);
        // Checks the database as well as the list, so the removal is stored and not only hidden.
        assertTrue(CallDatabaseHelper.getInstance(app).getFavoriteCalls().isEmpty());
    }

    @Test
    public void shareOpenWithCallAndAddToContactsStartTheirIntents() throws Exception {
        CallRecord call = addRecording("5550002", null, 2, false, DAY);
        MainActivity activity = launch();
        CallsListFragment all = tab(activity, 0);

        // Share wraps an ACTION_SEND in a chooser; its stream Uri must end with the recording's
        // file name and is kept to compare with open-with below.
        click(openActionSheet(all, 0), R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().endsWith(new File(call.getFilePath()).getName()));

        click(openActionSheet(all, 0), R.id.action_open_with);
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(stream, view.getData());
        assertEquals("audio/*", view.getType());

        // Call starts ACTION_CALL on the row's number, not a dial screen.
        click(openActionSheet(all, 0), R.id.action_call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550002", dial.getDataString());

        // Add to contacts is visible for this number and passes it as the insert's phone extra.
        Dialog sheet = openActionSheet(all, 0);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.action_add_to_contact).getVisibility());
        click(sheet, R.id.action_add_to_contact);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("5550002", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void renameNoteDetailsAndDelete() throws Exception {
        // Three rows: row 0 is the newest, named Incoming, and must offer neither call nor
        // history; rows 1 and 2 share a number, row 1 being the later call.
        CallRecord hidden = addRecording("Incoming", null, 1, false, DAY + 3000);
        CallRecord newer = addRecording("5550003", null, 2, false, DAY + 2000);
        CallRecord older = addRecording("5550003", null, 2, false, DAY + 1000);
        MainActivity activity = launch();
        CallsListFragment all = tab(activity, 0);

        Dialog sheet = openActionSheet(all, 0);
        assertEquals(View.GONE, sheet.findViewById(R.id.action_call).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.action_history).getVisibility());
        // Rename stores the typed name on that call, shown by both the toast and a database read.
        click(sheet, R.id.action_rename);
        confirm("رضا");
        assertEquals("Name saved", ShadowToast.getTextOfLatestToast());
        assertEquals("رضا", CallDatabaseHelper.getInstance(app).getCallById(hidden.getId()).getPeopleName());
        // search finds it by the new name's Latin form
        assertEquals(hidden.getId(), CallDatabaseHelper.getInstance(app).searchCalls("rza").get(0).getId());

        click(openActionSheet(all, 1), R.id.action_edit);
        confirm("call back");
        // The note is saved on row 1; reload and waitFor make the list rebuild from the database
        // before the row text and a fresh sheet are checked.
        all.reload();
        waitFor(() -> rows(all).getAdapter().getItemCount() == 3);
        sheet = openActionSheet(all, 1);
        TextView note = rows(all).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_note);
        assertEquals("call back", note.getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.text_note)).getText().toString().contains("(call back)"));
        // The sheet opened only to read the note is dismissed so the next open starts a new one.
        sheet.dismiss();

        // The details dialog must start with the phone number line and name the newer call's file,
        // confirming row 1 is the later of the two.
        click(openActionSheet(all, 1), R.id.action_detail);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(details.startsWith("Phone number: 5550003\n") && details.contains("File path: " + newer.getFilePath()));

        // Deleting row 2, the older call, must remove both its file and its database row.
        click(openActionSheet(all, 2), R.id.action_delete);
        confirm(null);
        assertEquals("Recording deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(older.getFilePath()).exists());
        assertNull(CallDatabaseHelper.getInstance(app).getCallById(older.getId()));
    }

    @Test
    public void anOpenSheetClosesWhenTheActivityIsRecreated() throws Exception {
        addRecording("5550004", null, 1, false, DAY);
        openActionSheet(tab(launch(), 0), 0);
        // After recreation the sheet must not come back under its tag.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG));
    }
}
