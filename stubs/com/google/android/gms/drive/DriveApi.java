// Stand-in for Google Play services' DriveApi: gives the folder picker's builder.
package com.google.android.gms.drive;

public class DriveApi {
    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
