/*
 * Serves downloaded update APKs read-only to other apps through content URIs. Each entry point
 * resolves the URI through file, which accepts only a single path segment naming a 64-hex-digit
 * .apk and maps it into the updates folder under the no-backup directory. query reports a fixed
 * display name and the file's size, openFile allows only mode "r", and the write operations throw.
 */
package hk.brinotix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        // Called only so a malformed URI throws before the APK type is returned.
        file(uri);
        return "application/vnd.android.package-archive";
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] arguments, String order) {
        File value = file(uri);
        // A null projection means both name and size; requested columns that are neither stay
        // null.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "gsj-android.apk";
            // File.length gives 0 for a missing file, so the row still appears.
            if (OpenableColumns.SIZE.equals(columns[i])) row[i] = value.length();
        }
        cursor.addRow(row);
        return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r", "rw" included, is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] arguments) {
        throw new UnsupportedOperationException();
    }
    // Only a single hex-named APK inside the no-backup "updates" folder may be served.
    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // A URI with two segments is rejected, as is uppercase hex, which fails the pattern.
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("[0-9a-f]{64}\\.apk")) {
            throw new IllegalArgumentException();
        }
        return new File(new File(getContext().getNoBackupFilesDir(), "updates"), name);
    }
}
