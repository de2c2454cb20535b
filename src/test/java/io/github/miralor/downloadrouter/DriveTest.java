package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The router with Google Drive: ProviderBridge and QuietDrive loaded into the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    File storage, drive;

    @Before public void devices() throws Throwable {
        storage = Host.mountStorage();
        Host.grantAllFilesAccess();
        Host.registerMedia();
        Host.bridge("com.android.chrome");
        Host.loadModule(Host.DRIVE);
        drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive/me@example.com");
        assertTrue(new File(drive, "Work").mkdirs());
        Host.startDrive(drive.getParentFile());
    }

    static Bundle with(String key, Bundle value) {
        Bundle in = new Bundle();
        in.putBundle(key, value);
        return in;
    }

    @Test
    public void aDriveFolderIsListedCreatedTracedChosenAndGetsTheDownload() throws Exception {
        ArrayList<Bundle> roots = Host.call("listRoots", null).getParcelableArrayList("roots");
        Bundle root = roots.get(1);
        assertEquals("My Drive · me@example.com", root.getString("name"));
        ArrayList<Bundle> children = Host.call("listChildren", root).getParcelableArrayList("children");
        Bundle work = children.get(0);
        Bundle create = with("parent", work);
        create.putString("name", "Sub");
        Bundle sub = Host.call("createFolder", create).getBundle("node");
        assertTrue(new File(drive, "Work/Sub").isDirectory());
        Bundle ancestry = with("root", root);
        ancestry.putString("target", DocumentsContract.buildDocumentUriUsingTree(
                Uri.parse(sub.getString("tree")), sub.getString("id")).toString());
        Bundle valid = Host.call("validateDestination", with("node", sub));
        assertTrue(valid.getBoolean("ok"));

        Robolectric.buildService(RouterService.class).create().startCommand(0, 1);
        File a = new File(FolderAccess.defaultDownloadDir(), "a.pdf");
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        Host.addDownload(a, "com.android.chrome");
        assertTrue(Host.await(() -> new File(drive, "Work/Sub/a.pdf").exists() && !a.exists()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(drive, "Work/Sub/a.pdf").toPath()));
    }
}
