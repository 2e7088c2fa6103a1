// Stand-in for Google Play services' OpenFileActivityBuilder: the Drive picker is an intent that the host answers.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/*
 * Builds the picker as an IntentSender for an implicit ACTION_PICK_FILE intent carrying the MIME
 * types to offer. Whoever answers it (the host, here) returns RESULT_OK with the picked item's
 * DriveId in the "response_drive_id" extra, as the Drive picker does.
 */
public class OpenFileActivityBuilder {
    public static final String ACTION_PICK_FILE = "com.google.android.gms.drive.action.PICK_FILE";
    public static final String EXTRA_MIME_TYPES = "mime_types";

    private String[] mimeTypes;

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_PICK_FILE).putExtra(EXTRA_MIME_TYPES, mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                .getIntentSender();
    }
}
