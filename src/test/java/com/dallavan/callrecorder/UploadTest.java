/*
 * Checks the upload action on a recording's action sheet. When offline it only shows a toast; when
 * online it requests a Drive folder picker, then runs DriveUploadService with the picked folder.
 * The service copies the file under the app's files directory into drive/<folder id>. Known bytes
 * are written into the recording first, so the copy can be compared byte for byte.
 */
package com.dallavan.callrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.service.DriveUploadService;
import com.google.android.gms.drive.DriveId;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Job 12: action sheet → upload into a picked Drive folder (the stand-in keeps it in a local folder). */
public class UploadTest extends AppTest {

    @Test
    public void uploadSaysWhenOfflineElseCopiesTheRecordingIntoThePickedFolder() throws Exception {
        CallRecord call = addRecording("5550005", null, 1, false, 1797580800000L);
        try (FileOutputStream out = new FileOutputStream(call.getFilePath())) {
            out.write("recorded call".getBytes());
        }
        MainActivity activity = launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Dialog sheet = openActionSheet(tab(activity, 0), 0);
        sheet.findViewById(R.id.action_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.not_connect_internet), ShadowToast.getTextOfLatestToast());
        // While offline, no folder picker is requested at all.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // With a connected Wi-Fi network the client connects, and only then is the picker
        // requested; this happens asynchronously, hence waitFor.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        sheet.findViewById(R.id.action_upload).performClick();
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest picker = shadowOf(activity).getLastIntentSenderRequest();
        // The picker uses request code 198, which the result below must match.
        assertEquals(198, picker.requestCode);

        // The picked folder comes back as a DriveId in the response_drive_id extra.
        shadowOf(activity).callOnActivityResult(198, Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", new DriveId("someFolder")));
        Intent started;
        // Other services may have been started earlier, so the loop skips started intents until it
        // reaches the one for DriveUploadService.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(DriveUploadService.class.getName()));
        // Robolectric does not run started services by itself, so the test builds the service and
        // delivers the intent by hand.
        ServiceController<DriveUploadService> service = Robolectric.buildService(DriveUploadService.class, started)
                .create().startCommand(0, 1);

        File copy = new File(app.getFilesDir(), "drive/someFolder/" + new File(call.getFilePath()).getName());
        // The upload finishes asynchronously, so the test waits until the service stops itself
        // before reading the copy.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(copy.exists());
        assertArrayEquals(Files.readAllBytes(new File(call.getFilePath()).toPath()), Files.readAllBytes(copy.toPath()));
    }
}
