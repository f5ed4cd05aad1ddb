// Stand-in for Google Play services' DriveContents: only the members this app calls. Contents
// opened from a file read that file; new contents collect what is written until a file is made
// of them (DriveFolder.createFile).
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {
    private final InputStream inputStream;
    private final ByteArrayOutputStream outputStream;

    /** in null: new, empty contents to write. */
    DriveContents(InputStream in) {
        this.inputStream = in;
        this.outputStream = in == null ? new ByteArrayOutputStream() : null;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    byte[] written() {
        return outputStream.toByteArray();
    }
}
