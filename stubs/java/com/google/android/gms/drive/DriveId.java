// Stand-in for Google Play services' DriveId: only the members this app calls. It holds the
// path of a file or folder inside the Drive folder on the device ("" for the root).
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public final class DriveId implements Parcelable {
    final String path;

    DriveId(String path) {
        this.path = path;
    }

    String child(String name) {
        return path.isEmpty() ? name : path + "/" + name;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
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
        dest.writeString(path);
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

    @Override
    public String toString() {
        return "DriveId:" + path;
    }
}
