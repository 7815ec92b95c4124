/*
 * Read-only content provider for the database copy that DatabaseExporter.exportDatabaseToShared
 * writes. query maps a uri under shared/ to a FileProvider uri for the matching file in the
 * internal shared folder and returns it in a one-column cursor. openFile returns a read-only
 * descriptor for the copy, and insert, update and delete all throw.
 */
package com.zaltatro.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import com.zaltatro.rainbirdlib.common.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileRequestProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Initialize the provider
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Returns a single-row cursor holding a FileProvider uri for the requested shared file
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The matcher is rebuilt on every call, and only uris of the shareAuthority with the path
        // shared/<name> match code 1.
        uriMatcher.addURI(Config.appEnvironment.shareAuthority, "shared/*", 1);

        if (uriMatcher.match(uri) == 1) {
            String fileName = uri.getLastPathSegment();
            Context context = getContext();
            if (context != null) {
                File sharedDir = new File(context.getFilesDir(), "shared");
                File file = new File(sharedDir, fileName);

                // The containment check comes before exists(), so a name that resolves outside the
                // folder gets null even if that file exists.
                if (isInside(sharedDir, file) && file.exists()) {
                    Uri fileUri = FileProvider.getUriForFile(context, Config.appEnvironment.uriAuthority, file);
                    MatrixCursor cursor = new MatrixCursor(new String[]{"fileUri"});
                    cursor.addRow(new Object[]{fileUri.toString()});
                    return cursor;
                }
            }
        }
        // Null covers a non-matching uri, a missing context, and a file that is outside the folder
        // or absent.
        return null;
    }

    private static boolean isInside(File baseDir, File file) {
        try {
            // The trailing separator stops sibling folders from matching by prefix: with the base
            // .../files/shared/, the path .../files/shared2/x fails. Canonical paths resolve ..
            // and symbolic links before the comparison.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Same type for every uri.
        return "application/x-sqlite3";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    // Always serves the shared database copy, whatever the uri
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // mode is not used; if the copy has not been exported yet, open throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "shared/zaltatro.db"), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
