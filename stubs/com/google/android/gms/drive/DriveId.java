// Stand-in for Google Play services' DriveId: names a Drive item by its resource id.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * The encoded form is "DriveId:" followed by the resource id, which decodeFromString reads back.
 */
public class DriveId implements Parcelable {
    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String getResourceId() {
        return resourceId;
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
