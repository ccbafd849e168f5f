/*
 * Serves the downloaded update file to other apps, read-only, from the same files-dir path that
 * UpdateActivity writes. Each read entry point calls check first, so any path other than
 * /update.apk throws. The insert, update and delete operations are not supported.
 */
package com.quarivex.milo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    void check(Uri uri) {
        if (!"/update.apk".equals(uri.getPath())) {
            throw new IllegalArgumentException("Invalid update path");
        }
    }

    @Override
    public String getType(Uri uri) {
        check(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri);
        // Any mode other than "r", such as "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        // If no update has been downloaded, opening the file throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "updates/update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        check(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Reports a fixed display name and the file's current length, which is 0 when the file is
        // missing.
        cursor.addRow(new Object[]{"Milo-update.apk", new File(getContext().getFilesDir(), "updates/update.apk").length()});
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
