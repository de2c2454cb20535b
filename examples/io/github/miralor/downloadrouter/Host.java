/*
 * Android's part, as the example and the tests set it under Robolectric: a mounted primary storage
 * volume and the all-files access the user grants the module on its settings screen.
 */
package io.github.miralor.downloadrouter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

final class Host {
    private Host() { }

    /** Mounts the primary volume at Robolectric's external storage directory and returns it. */
    static File mountStorage() {
        Application app = RuntimeEnvironment.getApplication();
        File root = ShadowEnvironment.addExternalDir("emulated");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Internal storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());
        new File(root, Environment.DIRECTORY_DOWNLOADS).mkdirs();
        return root;
    }

    static void grantAllFilesAccess() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }
}
