/*
 * Calls RouterBridgeProvider the way Chrome does, with com.android.chrome as the calling package.
 * The tests check the caller check and the default state, then walk local storage through
 * listRoots, createFolder, listChildren, ancestry and validateDestination. They check that
 * choosing a folder updates the label, the enabled flag and the recent list, and that a missing
 * folder is refused without changing the label. setConfig must report the stored settings.
 * registerDownload must reserve a free name, record a pending route in queue.db and start
 * RouterService.
 */
package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** RouterBridgeProvider's calls, made through ContentResolver.call as Chrome makes them. */
@RunWith(RobolectricTestRunner.class)
public class RouterBridgeProviderTest {
    File storage;
    RouterBridgeProvider provider;

    @Before public void device() {
        storage = Host.mountStorage();
        Host.grantAllFilesAccess();
        Host.registerMedia();
        // Host.bridge returns the provider registered for the named caller, so its shadow can
        // change the calling package below.
        provider = Host.bridge("com.android.chrome");
    }

    @Test
    public void callersOutsideTheAllowlistAreRefused() {
        shadowOf(provider).setCallingPackage("com.example.other");
        // Another package gets SecurityException; switching back to Chrome restores access for the
        // calls that follow.
        assertThrows(SecurityException.class, () -> Host.call("getState", null));
        shadowOf(provider).setCallingPackage("com.android.chrome");
        Bundle state = Host.call("getState", null);
        // With no folder chosen, the label is the default "Downloads".
        assertEquals(state.toString(), "Downloads", state.getString("label"));
        assertTrue(state.getBoolean("hasStorageAccess"));
        // An unknown method returns its error inside the reply bundle instead of throwing.
        assertEquals("Unknown method: nope", Host.call("nope", null).getString("error"));
    }

    @Test
    public void foldersAreListedCreatedTracedAndChosen() throws Exception {
        ArrayList<Bundle> roots = Host.call("listRoots", null).getParcelableArrayList("roots");
        Bundle device = roots.get(0);
        assertEquals("Internal storage", device.getString("name"));
        // The device root's file field is the mounted storage's absolute path.
        assertEquals(storage.getAbsolutePath(), device.getString("file"));

        Bundle created = Host.call("createFolder", Host.withName(device, "Work")).getBundle("node");
        assertTrue(new File(storage, "Work").isDirectory());
        // Folders are created under a node returned by an earlier createFolder, so replies can be
        // fed straight back in.
        Bundle sub = Host.call("createFolder", Host.withName(created, "Sub")).getBundle("node");
        // An empty name is refused with this message rather than creating anything.
        assertEquals("Enter a single folder name",
                Host.call("createFolder", Host.withName(created, "")).getString("error"));

        ArrayList<Bundle> children = Host.call("listChildren", device).getParcelableArrayList("children");
        assertTrue(children.toString(), children.stream().anyMatch(c -> "Work".equals(c.getString("name"))));

        Bundle ancestry = Host.with("root", device);
        // The target is a file URI; the chain from the device root through Work to Sub has 3
        // entries.
        ancestry.putString("target", Uri.fromFile(new File(storage, "Work/Sub")).toString());
        ArrayList<Bundle> chain = Host.call("ancestry", ancestry).getParcelableArrayList("chain");
        assertEquals(3, chain.size());
        assertEquals("Sub", chain.get(2).getString("name"));

        Bundle validated = Host.call("validateDestination", Host.with("node", sub));
        assertTrue(validated.toString(), validated.getBoolean("ok"));
        // Validating Sub writes nothing into it, leaving zero entries.
        assertEquals(0, new File(storage, "Work/Sub").list().length);
        Bundle state = Host.call("getState", null);
        // Choosing Sub makes it the label, turns routing on and adds one entry to the recent list.
        assertEquals("Sub", state.getString("label"));
        assertTrue(state.getBoolean("enabled"));
        assertEquals(1, state.getParcelableArrayList("recent").size());
    }

    @Test
    public void anUnwritableDestinationIsRefused() throws Exception {
        File gone = new File(storage, "Gone");
        // Host.local builds a node for a folder that does not exist; validation fails with an
        // error message.
        Bundle reply = Host.call("validateDestination", Host.with("node", Host.local(gone)));
        assertFalse(reply.getBoolean("ok"));
        assertNotNull(reply.getString("error"));
        // A refused choice leaves the label at "Downloads".
        assertEquals("Downloads", Host.call("getState", null).getString("label"));
    }

    @Test
    public void settingsAreStoredAndReported() {
        Bundle config = new Bundle();
        config.putBoolean("move", false);
        config.putBoolean("xEnabled", true);
        config.putBoolean("askMode", true);
        // setConfig replies with the state, so the stored values can be checked in the same reply.
        Bundle state = Host.call("setConfig", config);
        assertFalse(state.getBoolean("move"));
        assertTrue(state.getBoolean("xEnabled"));
        assertTrue(state.getBoolean("askMode"));
        // enabled stays false: none of these three settings switches routing on.
        assertFalse(state.getBoolean("enabled"));
    }

    @Test
    public void aRegisteredDownloadLeavesItsRouteAndTheServiceIsNudged() throws Exception {
        File target = new File(storage, "Target");
        assertTrue(target.mkdir());
        // report.pdf already exists in Downloads, so the registered download is given "report
        // (1).pdf".
        Files.write(new File(FolderAccess.defaultDownloadDir(), "report.pdf").toPath(), new byte[]{1});
        Bundle in = new Bundle();
        in.putString("desiredName", "report.pdf");
        in.putString("tree", Uri.fromFile(target).toString());
        in.putString("label", "Target");
        Bundle reply = Host.call("registerDownload", in);
        assertEquals(reply.toString(), "report (1).pdf", reply.getString("localName"));

        Application app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = app.openOrCreateDatabase("queue.db", 0, null);
             Cursor route = db.rawQuery("SELECT local_name, tree, skip FROM pending_routes", null)) {
            assertTrue(route.moveToFirst());
            assertEquals("report (1).pdf", route.getString(0));
            assertEquals(Uri.fromFile(target).toString(), route.getString(1));
            assertEquals(0, route.getInt(2));
        }
        // Registering a download starts RouterService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RouterService.class.getName(), started.getComponent().getClassName());

        // notifyCompleted takes no arguments and replies ok.
        assertTrue(Host.call("notifyCompleted", null).getBoolean("ok"));
    }
}
