// Stand-in for Google Play services' DriveFolder: a Drive folder kept as a local folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * The folder with resource id R is <files dir of the client's app>/drive/R; createFile writes the
 * contents there under the file's title, replacing a file of the same title.
 */
public class DriveFolder {
    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public void createFile(GoogleApiClient client, String title, InputStream contents) throws IOException {
        File folder = new File(new File(client.getContext().getFilesDir(), "drive"), driveId.getResourceId());
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("can't create " + folder);
        try (OutputStream out = new FileOutputStream(new File(folder, title))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = contents.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
    }
}
