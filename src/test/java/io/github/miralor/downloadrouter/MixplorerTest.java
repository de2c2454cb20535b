/*
 * Runs the router against the MiXplorer document provider with the bridge module loaded. Each test
 * first sets up a device with mounted storage, all-files access, a media store and the Chrome
 * bridge, then a directory named drive, holding Work, under the app's files. The first test lists
 * the MiXplorer root, creates and traces a folder under it, chooses it, and then checks that a
 * Chrome download is moved into it. The second checks that both MiXplorer authorities answer the
 * roots call, reject an operation they do not handle, and refuse another calling package.
 */
package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import com.mixplorer.providers.DocProvider;
import com.mixplorer.providers.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The router with MiXplorer: ProviderBridge loaded into the MiXplorer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MixplorerTest {
    File storage, drive;

    @Before public void devices() throws Throwable {
        storage = Host.mountStorage();
        Host.grantAllFilesAccess();
        Host.registerMedia();
        Host.bridge("com.android.chrome");
        Host.loadModule(Host.MIXPLORER);
        drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mixplorer/drive");
        assertTrue(new File(drive, "Work").mkdirs());
        // The mixplorer directory is passed, so the drive directory below it becomes the root
        // named "drive".
        Host.startMixplorer(drive.getParentFile());
    }

    @Test
    public void aMixplorerFolderIsListedCreatedTracedChosenAndGetsTheDownload() throws Exception {
        ArrayList<Bundle> roots = Host.call("listRoots", null).getParcelableArrayList("roots");
        // Index 0 is internal storage, so the MiXplorer root comes second.
        Bundle root = roots.get(1);
        assertEquals("drive · MiXplorer", root.getString("name"));
        // The provider label here differs from the root's own name.
        assertEquals("Google Drive · MiXplorer", root.getString("provider"));
        ArrayList<Bundle> children = Host.call("listChildren", root).getParcelableArrayList("children");
        // MiXplorer ids are the root name, a colon and the path below it, as in "drive:Work".
        assertEquals("drive:Work", children.get(0).getString("id"));
        Bundle sub = Host.call("createFolder", Host.withName(children.get(0), "Sub")).getBundle("node");
        assertTrue(new File(drive, "Work/Sub").isDirectory());
        Bundle ancestry = Host.with("root", root);
        ancestry.putString("target", Host.documentUri(sub));
        ArrayList<Bundle> chain = Host.call("ancestry", ancestry).getParcelableArrayList("chain");
        // The chain runs root, Work, Sub, with Sub's id "drive:Work/Sub".
        assertEquals(3, chain.size());
        assertEquals("drive:Work/Sub", chain.get(2).getString("id"));
        Bundle valid = Host.call("validateDestination", Host.with("node", sub));
        assertTrue(valid.toString(), valid.getBoolean("ok"));
        // Validation leaves the chosen folder empty: it has zero entries afterwards.
        assertEquals(0, new File(drive, "Work/Sub").list().length);

        Robolectric.buildService(RouterService.class).create().startCommand(0, 1);
        File a = new File(FolderAccess.defaultDownloadDir(), "a.pdf");
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        Host.addDownload(a, "com.android.chrome");
        // The file must land in Sub and leave Downloads, so it was moved rather than copied.
        assertTrue(Host.await(() -> new File(drive, "Work/Sub/a.pdf").exists() && !a.exists()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(drive, "Work/Sub/a.pdf").toPath()));
    }

    @Test
    public void theBridgeAnswersOnlyTheRouterThroughEitherAuthority() {
        // Both MiXplorer authorities carry the bridge, so every check runs once for each.
        for (String authority : new String[]{DocProvider.AUTHORITY, FileProvider.AUTHORITY}) {
            Bundle roots = Host.callProvider(authority, "downloadrouter.v3.roots");
            assertEquals("drive:", roots.<Bundle>getParcelableArrayList("roots").get(0).getString("id"));
            // The path operation is refused here as unknown, with the same message as any name the
            // bridge does not handle.
            IllegalStateException drivesOnly = assertThrows(IllegalStateException.class,
                    () -> Host.callProvider(authority, "downloadrouter.v3.path"));
            assertTrue(drivesOnly.getMessage(), drivesOnly.getMessage().contains("Unknown Router bridge operation"));
            ContentProvider provider = ShadowContentResolver.getProvider(Uri.parse("content://" + authority));
            shadowOf(provider).setCallingPackage("com.example.other");
            // The same roots call throws SecurityException only after the calling package is
            // switched to another app.
            assertThrows(SecurityException.class, () -> Host.callProvider(authority, "downloadrouter.v3.roots"));
        }
    }
}
