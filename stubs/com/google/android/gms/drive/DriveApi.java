// Stand-in for Google Play services' DriveApi: gives the folder picker's builder.
package com.google.android.gms.drive;

public class DriveApi {
    /**
     * newOpenFileActivityBuilder, named as the app's callers name it.
     */
    public OpenFileActivityBuilder a() {
        return new OpenFileActivityBuilder();
    }
}
