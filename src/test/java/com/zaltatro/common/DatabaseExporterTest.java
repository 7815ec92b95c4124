/*
 * Checks that exporting the app database makes a byte-identical copy readable through two content
 * providers: a query to one provider returns a content URI, and the other provider serves the
 * file's bytes.
 */
package com.zaltatro.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;

/** The database export the companion app reads (MainActivity.onPause exports it). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseExporterTest {

    @Test
    public void companionAppReadsTheExportedDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creating a controller writes to the database, so zaltatro.db exists with a row before
        // its bytes are read.
        ControllerManager.getInstance().createRBController(ControllerType.ESP_ME).setName("Front Lawn");
        // The bytes are read before the export; they are the content the copy must match exactly.
        byte[] database = Files.readAllBytes(app.getDatabasePath("zaltatro.db").toPath());

        DatabaseExporter.exportDatabaseToShared(app);

        // the companion app asks the file request provider where the shared database is
        ContentResolver resolver = app.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse("content://com.zaltatro.filerequestprovider/shared/zaltatro.db"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The first column of the first row holds the shared file's URI.
        Uri uri = Uri.parse(cursor.getString(0));
        cursor.close();
        assertEquals("content", uri.getScheme());
        assertEquals("com.zaltatro.fileprovider", uri.getAuthority());
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(database, in.readAllBytes());
        }
    }
}
