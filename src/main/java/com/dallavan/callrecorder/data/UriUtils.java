/*
 * Turns a document-tree URI from the system folder picker into a file-system path. A tree on the
 * primary volume ("primary:Music/Calls") becomes the external storage root plus its relative path,
 * a tree on another volume ("1234-5678:Calls") the path under /storage, and a provider's own tree
 * without a volume (such as Downloads) comes back as "/".
 */
package com.dallavan.callrecorder.data;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class UriUtils {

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
}
