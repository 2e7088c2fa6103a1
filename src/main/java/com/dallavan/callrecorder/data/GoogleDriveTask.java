package com.dallavan.callrecorder.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class GoogleDriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private GoogleApiClient driveClient;

    public GoogleDriveTask(Context context) {
        driveClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .build();
    }

    @Override
    protected final Result doInBackground(Params... params) {
        AppLog.debug("TAG","in background");
        final CountDownLatch latch = new CountDownLatch(1);
        driveClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                latch.countDown();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // Don't care
            }
        });

        driveClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // This will cause the latch to countdown so that we don't block forever.
                latch.countDown();
            }
        });

        driveClient.connect();
        try {
            latch.await();
        } catch (InterruptedException ignore) {
            return null;
        }

        // Only run the task when the connection succeeded.
        if (driveClient.isConnected()) {
            try {
                return runDriveTask(params);
            } finally {
                driveClient.disconnect();
            }
        }

        return null;
    }

    protected GoogleApiClient getDriveClient() {
        return driveClient;
    }

    /**
     * That's where you should do your remote operations.You can make the synchronous
     * operations here, as it runs on the background thread.
     *
     * @param params the params passed into {@link #execute(Object[])}
     * @return the result to pass into {@link #onPostExecute}
     */
    protected abstract Result runDriveTask(Params... params);
}
