/*
 * Gives the content URI of a recording through the FileProvider declared in the manifest, so other
 * apps can play or receive it.
 */
package com.dallavan.callrecorder.data;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtils2 {
    private static final String AUTHORITY = "com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.provider";

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
