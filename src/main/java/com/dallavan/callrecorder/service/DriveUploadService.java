/*
 * Uploads recordings into the Drive folder the user picked from the action sheet. Each start
 * brings the file paths in the LIST_FILE_PATH extra; the folder is the one the action sheet saved
 * under the DRIVE_FOLDER_ENCODE_ID key. An UploadTask connects to Drive and copies the files on
 * GoogleDriveTask's background thread, and the service stops itself once the task for its latest
 * start is done.
 */
package com.dallavan.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.data.GoogleDriveTask;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DriveUploadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String[] paths = intent.getStringArrayExtra("com.dallavan.keys.LIST_FILE_PATH");
        String folderId = AppUtils.getPreferences(this).getString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", null);
        new UploadTask(this, DriveId.decodeFromString(folderId), startId).execute(paths);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class UploadTask extends GoogleDriveTask<String, Void, Integer> {
        private final DriveUploadService service;
        private final DriveId folderId;
        private final int startId;

        UploadTask(DriveUploadService service, DriveId folderId, int startId) {
            super(service);
            this.service = service;
            this.folderId = folderId;
            this.startId = startId;
        }

        /**
         * Runs only once the Drive client is connected; returns how many files were uploaded.
         */
        @Override
        protected Integer runDriveTask(String... paths) {
            DriveFolder folder = folderId.asDriveFolder();
            int uploaded = 0;
            for (String path : paths) {
                File file = new File(path);
                try (InputStream contents = new FileInputStream(file)) {
                    folder.createFile(getDriveClient(), file.getName(), contents);
                    uploaded++;
                } catch (IOException e) {
                    AppLog.error("upload failed: " + path + ": " + e);
                }
            }
            return uploaded;
        }

        /**
         * uploaded is null when Drive could not be connected.
         */
        @Override
        protected void onPostExecute(Integer uploaded) {
            AppLog.debug("upload: " + uploaded + " file(s) to " + folderId.getResourceId());
            service.stopSelf(startId);
        }
    }
}
