// Stand-in for Google Play services' Drive (a service on the device, not rebuilt): only the members
// this app calls. The stand-in keeps the Drive's files for real in a folder on the device,
// <files dir>/gdrive; a DriveId is a path in that folder.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    static File root(Context context) {
        File root = new File(context.getFilesDir(), "gdrive");
        root.mkdirs();
        return root;
    }

    static Status success() {
        return new Status(0, null);
    }

    static Status failure(String message) {
        return new Status(8, message);
    }
}
