/*
 * Tests DownloadQueue against an in-memory SQLite database built with RouterService's schema. The
 * first test checks that a file passes only once it has been seen unchanged over several
 * sightings. The second checks that publishing a key twice keeps a single pending row and the
 * destination already recorded for it. The third checks that retiring rows with missing sources
 * returns the number removed, removes only the pending row whose file is gone, and removes nothing
 * when its last argument is false.
 */
package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    SQLiteDatabase db;
    final DownloadQueue queue = new DownloadQueue();

    @Before public void open() {
        // create(null) opens a database that lives only in memory, so each test starts with empty
        // tables; ensureSchema must run before any queue call touches them.
        db = SQLiteDatabase.create(null);
        RouterService.ensureSchema(db);
    }

    @After public void close() { db.close(); }

    /**
     * Builds the least a publish needs: the key in k, the file's absolute path and its bare name.
     */
    ContentValues row(String key, File file) {
        ContentValues values = new ContentValues();
        values.put("k", key); values.put("path", file.getAbsolutePath()); values.put("name", file.getName());
        return values;
    }

    @Test
    public void aFileIsLetThroughOnlyOnceItStaysUnchanged() throws Exception {
        File file = folder.newFile("a.pdf");
        Files.write(file.toPath(), new byte[]{1, 2});
        // The file passes only on its third unchanged sighting, at 17 000. That is 3000 ms after
        // the growth at 14 000 restarted the count; two sightings 2000 ms apart, at 10 000 and 12
        // 000, are not enough.
        assertFalse(queue.observe(file, 10_000));
        assertFalse(queue.observe(file, 12_000));
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        assertFalse("a grown file starts again", queue.observe(file, 14_000));
        assertFalse(queue.observe(file, 16_000));
        assertTrue(queue.observe(file, 17_000));
        // A path with no file behind it is not let through.
        assertFalse(queue.observe(new File(folder.getRoot(), "gone.pdf"), 20_000));
    }

    @Test
    public void aRowIsPublishedOnceAndKeepsItsJournal() throws Exception {
        File file = folder.newFile("b.pdf");
        queue.published(db, row("external_primary:1", file));
        // Gives the row a destination, as a partly finished copy would have recorded, so the
        // second publish has a journal it must keep.
        db.execSQL("UPDATE queue SET dest='file:///partial'");
        queue.published(db, row("external_primary:1", file));
        // state=0 selects pending rows; a count of one means the repeated key did not add a second
        // row.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM queue WHERE state=0", null));
        assertEquals("file:///partial", DatabaseUtils.stringForQuery(db, "SELECT dest FROM queue", null));
    }

    @Test
    public void onlyMissingSourcesAreRetiredAndNoneWhileUnmounted() throws Exception {
        File kept = folder.newFile("kept.pdf");
        queue.published(db, row("k1", kept));
        queue.published(db, row("k2", new File(folder.getRoot(), "gone.pdf")));
        ContentValues done = row("k3", new File(folder.getRoot(), "moved.pdf"));
        // State 2 puts this row outside the pending state, although its file moved.pdf does not
        // exist either.
        done.put("state", 2);
        db.insert("queue", null, done);
        // With false as the last argument no row is retired, although k2's file is missing.
        assertEquals(0, queue.retireMissing(db, System.currentTimeMillis(), false));
        // With true only k2 goes. k1 stays because kept.pdf exists, and k3 stays despite its
        // missing file, leaving 2 of the 3 rows.
        assertEquals(1, queue.retireMissing(db, System.currentTimeMillis(), true));
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM queue", null));
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM queue WHERE k='k2'", null));
    }
}
