// Stand-in for Google Play services' Drive entry point under the short name the app calls it by (c.f is Drive.DriveApi).
package com.google.android.gms.drive;

public final class c {
    public static final DriveApi f = new DriveApi();
}
