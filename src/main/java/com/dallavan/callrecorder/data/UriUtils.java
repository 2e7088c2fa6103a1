/*
 * Turns a document-tree URI from the system folder picker into a file-system path. A tree on the
 * primary volume ("primary:Music/Calls") becomes the external storage root plus its relative path,
 * a tree on another volume ("1234-5678:Calls") the path under /storage, and a provider's own tree
 * without a volume (such as Downloads) comes back as "/". Gives the content URI of a recording
 * through the FileProvider declared in the manifest, so other apps can play or receive it.
 */
package com.dallavan.callrecorder.data;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UriUtils {
    private static final String AUTHORITY = "com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.provider";

    public static String getPath(Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        if (!docId.contains(":")) {
            return "/";
        }
        String[] split = docId.split(":", 2);
        String root = "primary".equalsIgnoreCase(split[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + split[0];
        return split[1].isEmpty() ? root : root + "/" + split[1];
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
