package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    @After public void stop() {
        if (service != null) service.destroy();
    }

    File download(String name, byte[] content) throws Exception {
        File file = new File(downloads, name);
        Files.write(file.toPath(), content);
        Host.addDownload(file, "com.android.chrome");
        return file;
    }

    @Test
    public void aRegisteredRouteAndTheFixedFolderEachGetTheirDownload() throws Exception {
        File fixed = new File(storage, "Fixed"), routed = new File(storage, "Routed");
        assertTrue(fixed.mkdir() && routed.mkdir());
        Bundle choose = new Bundle();
        choose.putBundle("node", Host.local(fixed));
        assertTrue(Host.call("validateDestination", choose).getBoolean("ok"));
        Bundle register = new Bundle();
        register.putString("desiredName", "a.pdf");
        register.putString("tree", Uri.fromFile(routed).toString());
        Host.call("registerDownload", register);

        service = Robolectric.buildService(RouterService.class).create().startCommand(0, 1);
        File a = download("a.pdf", new byte[]{1, 2, 3}), b = download("b.pdf", new byte[]{4, 5});
        assertTrue(Host.await(() -> new File(routed, "a.pdf").exists()
                && new File(fixed, "b.pdf").exists() && !a.exists() && !b.exists()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(routed, "a.pdf").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(fixed, "b.pdf").toPath()));
    }
}
