/*
 * Copies the app's zaltatro.db database file out of its private database location in one of two
 * ways, both through copyStream. copyDatabaseToExternal writes it to the app's external files
 * directory, and shareDatabase hands that copy to a system share chooser through a FileProvider
 * uri. exportDatabaseToShared instead writes it to a shared folder under the internal files
 * directory and grants read access to two fixed packages; FileRequestProvider serves files from
 * that folder. Each copy overwrites any earlier file of the same name.
 */
package com.zaltatro.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zaltatro.rainbirdlib.common.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DatabaseExporter {
    /**
     * Returns null when external storage is not mounted or the source is missing. Once the
     * destination is named, an IOException during the copy is only logged and the File is still
     * returned, so a non-null result alone does not prove a full copy.
     */
    public static File copyDatabaseToExternal(Context context, File srcDbPath) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File destDbFile = null;

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (srcDbPath.exists()) {
                    File externalDir = context.getExternalFilesDir(null);
                    if (!externalDir.exists()) {
                        externalDir.mkdirs(); // Create the directory if it doesn't exist
                    }

                    destDbFile = new File(externalDir, "zaltatro.db");
                    fis = new FileInputStream(srcDbPath);
                    fos = new FileOutputStream(destDbFile);
                    copyStream(fis, fos);

                    Log.d("DatabaseExporter", "Database copied successfully to " + destDbFile.getAbsolutePath());
                } else {
                    Log.e("DatabaseExporter", "Database file does not exist at " + srcDbPath.getAbsolutePath());
                }
            } else {
                Log.e("DatabaseExporter", "External storage is not available.");
            }
        } catch (IOException e) {
            Log.e("DatabaseExporter", "Error exporting database", e);
        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e("DatabaseExporter", "Error closing streams", e);
            }
        }
        return destDbFile;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; it neither flushes nor
     * closes, so the callers close both streams.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    public static void shareDatabase(Context context) {
        try {
            File srcDbPath = context.getDatabasePath("zaltatro.db");
            File destDbFile = copyDatabaseToExternal(context, srcDbPath);

            if (destDbFile.exists()) {
                // This authority must match a FileProvider declared for the app's package, or
                // getUriForFile throws and the outer catch logs the error.
                String authority = context.getPackageName() + ".fileprovider";
                Uri fileUri = FileProvider.getUriForFile(context, authority, destDbFile);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Database File");
                intent.putExtra(Intent.EXTRA_TEXT, "Here is the exported database.");
                // Lets the receiving app read this one uri without a broader permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(intent, "Share Database"));
            } else {
                Log.e("DatabaseExporter", "Database file does not exist at " + destDbFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("DatabaseExporter", "Error sharing database file", e);
        }
    }

    public static void exportDatabaseToShared(Context context) {
        // mkdir is enough here because getFilesDir already exists as the parent.
        File dir = new File(context.getFilesDir(), "shared");
        if (!dir.exists()) {
            if (dir.mkdir())
                Log.d("DatabaseExporter", "directory " + dir.getAbsolutePath() + " created");
        }

        File srcDbPath = context.getDatabasePath("zaltatro.db");
        File destDbFile = new File(dir, "zaltatro.db");
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(srcDbPath);
            fos = new FileOutputStream(destDbFile);
            copyStream(fis, fos);
            // Uses the authority from Config rather than the package-name authority that
            // shareDatabase uses.
            Uri fileUri = FileProvider.getUriForFile(context, Config.appEnvironment.uriAuthority, destDbFile);

            // Each grant lets the named package open the copy through this uri.
            context.grantUriPermission("com.zaltatro.zaltatro2dev.debug", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission("com.zaltatro.zaltatro2", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (IOException e) {
            Log.e("DatabaseExporter", "copy exception" + e.getMessage());
        } catch (Exception e) {
            Log.e("DatabaseExporter", "exception" + e.getMessage());
        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e("DatabaseExporter", "Error closing streams", e);
            }
        }
    }
}
