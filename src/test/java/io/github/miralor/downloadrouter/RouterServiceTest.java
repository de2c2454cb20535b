/*
 * Runs RouterService under Robolectric, with mounted storage, all-files access, a media store and
 * the Chrome bridge. Tests set the service up through bridge calls, or by writing queue rows
 * straight into queue.db. They then add downloads to the media store, and Host.await polls until
 * the files land. They cover five cases. A registered route and the fixed folder each get their
 * download. Keep-copy copies to a free name. A partly finished copy is resumed from its journal
 * while a missing source is retired. Retry and pause work as actions. X images move to Pictures
 * and their emptied folder is removed.
 */
package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** RouterService as Android runs it: started, woken by the media provider, on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class RouterServiceTest {
    File storage, downloads;
    ServiceController<RouterService> service;

    @Before public void device() {
        storage = Host.mountStorage();
        Host.grantAllFilesAccess();
        Host.registerMedia();
        Host.bridge("com.android.chrome");
        downloads = FolderAccess.defaultDownloadDir();
    }

    SharedPreferences prefs() {
        // The "router" preferences are where the tests read what the service recorded, such as
        // retired_missing and the enabled flags.
        return RuntimeEnvironment.getApplication().getSharedPreferences("router", Context.MODE_PRIVATE);
    }

    ServiceController<RouterService> start(String action) {
        // A null action gives a plain start; "retry" and "pause" pick those actions.
        return Robolectric.buildService(RouterService.class, new Intent().setAction(action))
                .create().startCommand(0, 1);
    }

    String notice() {
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        // The service's status notice is notification id 1, and its text sits in the android.text
        // extra.
        return shadowOf(manager).getNotification(1).extras.getString("android.text");
    }

    /** A queue row as an earlier run of the service left it, for a download into folder. */
    void queued(String key, File source, File folder, ContentValues journal) {
        // The journal values are copied first and the fixed columns added on top, so a journal can
        // add dest or retry but not change these.
        ContentValues row = new ContentValues(journal);
        row.put("k", key); row.put("path", source.getAbsolutePath());
        row.put("name", source.getName()); row.put("mime", "application/pdf");
        row.put("tree", Uri.fromFile(folder).toString()); row.put("move", 1);
        // size and modified are taken from the source file as it is now, so they match the file
        // the service finds.
        row.put("size", source.length()); row.put("modified", source.lastModified());
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("queue.db", 0, null)) {
            // The schema is made first because the service may not have created the database yet.
            RouterService.ensureSchema(db);
            db.insertOrThrow("queue", null, row);
        }
    }

    @After public void stop() {
        if (service != null) service.destroy();
    }

    File download(String name, byte[] content) throws Exception {
        File file = new File(downloads, name);
        Files.write(file.toPath(), content);
        // Adding the file to the media store as a Chrome download is what wakes the running
        // service.
        Host.addDownload(file, "com.android.chrome");
        return file;
    }

    @Test
    public void aRegisteredRouteAndTheFixedFolderEachGetTheirDownload() throws Exception {
        File fixed = new File(storage, "Fixed"), routed = new File(storage, "Routed");
        assertTrue(fixed.mkdir() && routed.mkdir());
        Bundle choose = new Bundle();
        choose.putBundle("node", Host.local(fixed));
        // Validating Fixed makes it the folder for downloads with no registered route.
        assertTrue(Host.call("validateDestination", choose).getBoolean("ok"));
        Bundle register = new Bundle();
        register.putString("desiredName", "a.pdf");
        register.putString("tree", Uri.fromFile(routed).toString());
        // Only a.pdf is registered to Routed, so b.pdf falls through to the fixed folder.
        Host.call("registerDownload", register);

        service = Robolectric.buildService(RouterService.class).create().startCommand(0, 1);
        File a = download("a.pdf", new byte[]{1, 2, 3}), b = download("b.pdf", new byte[]{4, 5});
        assertTrue(Host.await(() -> new File(routed, "a.pdf").exists()
                && new File(fixed, "b.pdf").exists() && !a.exists() && !b.exists()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(routed, "a.pdf").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(fixed, "b.pdf").toPath()));
        // The notice shows that the last download was verified and moved.
        assertEquals("Last Chrome download verified and moved.", notice());
    }

    @Test
    public void keepCopyCopiesUnderAFreeNameAndKeepsTheOriginal() throws Exception {
        File fixed = new File(storage, "Fixed");
        assertTrue(fixed.mkdir());
        // Fixed already holds a b.pdf, so the copy must take the next free name, "b (1).pdf".
        Files.write(new File(fixed, "b.pdf").toPath(), new byte[]{9});
        Bundle choose = new Bundle();
        choose.putBundle("node", Host.local(fixed));
        Host.call("validateDestination", choose);
        Bundle keep = new Bundle();
        keep.putBoolean("move", false);
        // move false switches from moving to keeping the original and copying.
        Host.call("setConfig", keep);

        service = start(null);
        File b = download("b.pdf", new byte[]{4, 5});
        // The wait covers both the copied file and the notice ending in "copied.".
        assertTrue(Host.await(() -> new File(fixed, "b (1).pdf").exists()
                && notice().endsWith("copied.")));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(fixed, "b (1).pdf").toPath()));
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(new File(fixed, "b.pdf").toPath()));
        // The original stays in Downloads.
        assertTrue(b.exists());
    }

    @Test
    public void aCutOffCopyResumesFromItsJournalAMissingSourceIsRetiredThenTheServiceStops()
            throws Exception {
        File routed = new File(storage, "Routed");
        assertTrue(routed.mkdir());
        File a = new File(downloads, "a.pdf");
        Files.write(a.toPath(), new byte[]{1, 2, 3, 4});
        File partial = new File(routed, "a.pdf");
        // The destination holds the first 2 of the 4 bytes, and the journal's dest points at it,
        // as an interrupted copy would leave it.
        Files.write(partial.toPath(), new byte[]{1, 2});
        ContentValues journal = new ContentValues();
        journal.put("dest", Uri.fromFile(partial).toString());
        queued("external_primary:1", a, routed, journal);
        // This row's source was never written, so the service should retire it.
        queued("external_primary:2", new File(downloads, "gone.pdf"), routed, new ContentValues());

        service = start(null);
        // The service stops itself once both rows are handled.
        assertTrue(Host.await(() -> shadowOf(service.get()).isStoppedBySelf()));
        File[] landed = routed.listFiles();
        // Routed holds a single file with all 4 bytes, so the copy ended in the journalled file
        // rather than a second name.
        assertEquals(1, landed.length);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(landed[0].toPath()));
        assertFalse(a.exists());
        // The retired row is counted once in the preferences.
        assertEquals(1, prefs().getLong("retired_missing", 0));
    }

    @Test
    public void retryMakesAWaitingTransferDueAndPauseStopsAllRouting() throws Exception {
        File routed = new File(storage, "Routed");
        assertTrue(routed.mkdir());
        File a = new File(downloads, "a.pdf");
        Files.write(a.toPath(), new byte[]{7});
        ContentValues later = new ContentValues();
        // The retry time is an hour ahead, so only the "retry" action makes this transfer due now.
        later.put("retry", System.currentTimeMillis() + 3_600_000);
        queued("external_primary:1", a, routed, later);
        Bundle x = new Bundle();
        x.putBoolean("xEnabled", true);
        // X is switched on so the pause below has two flags to clear.
        Host.call("setConfig", x);

        service = start("retry");
        assertTrue(Host.await(() -> new File(routed, "a.pdf").exists() && !a.exists()));
        // A second start command, with startId 2, delivers "pause" to the running service.
        service.withIntent(new Intent().setAction("pause")).startCommand(0, 2);
        // The defaults are true, so this passes only if both flags were stored as false.
        assertFalse(prefs().getBoolean("enabled", true) || prefs().getBoolean("x_enabled", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void xImagesMoveToPicturesAndTheEmptiedFolderIsPruned() throws Exception {
        File image = new File(XImageRule.source(), "user/pic.jpg");
        assertTrue(image.getParentFile().mkdirs());
        Files.write(image.toPath(), new byte[]{8, 8});
        // The image is backdated by 120 000 ms before the service first sees it.
        image.setLastModified(System.currentTimeMillis() - 120_000);
        Bundle x = new Bundle();
        x.putBoolean("xEnabled", true);
        Host.call("setConfig", x);

        service = start(null);
        File moved = new File(XImageRule.destination(), "pic.jpg");
        // Success needs the image in Pictures and the whole source tree gone, including the
        // emptied user folder.
        assertTrue(Host.await(() -> moved.exists() && !XImageRule.source().exists()));
        assertArrayEquals(new byte[]{8, 8}, Files.readAllBytes(moved.toPath()));
        Bundle state = Host.call("getState", null);
        // The state reports one X image moved and an empty error string.
        assertEquals(1, state.getLong("xCount"));
        assertEquals("", state.getString("xError"));
    }
}
