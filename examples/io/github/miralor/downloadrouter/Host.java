/*
 * Android's part, as the example and the tests set it under Robolectric: a mounted primary storage
 * volume and the all-files access the user grants the module on its settings screen.
 */
package io.github.miralor.downloadrouter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StorageVolumeBuilder;

import com.android.providers.media.MediaProvider;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    /** Registers the media stand-in under its authority, as Android's media provider is. */
    static void registerMedia() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
    }

    /** The router's provider as the manifest declares it, called by the given app. */
    static RouterBridgeProvider bridge(String callingPackage) {
        RouterBridgeProvider provider = Robolectric.setupContentProvider(
                RouterBridgeProvider.class, RouterBridgeProvider.AUTHORITY);
        shadowOf(provider).setCallingPackage(callingPackage);
        return provider;
    }

    static Bundle call(String method, Bundle extras) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call(RouterBridgeProvider.URI, method, null, extras);
    }

    /** A finished download that Chrome wrote, as the media provider records it. */
    static Uri addDownload(File file, String owner) {
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("mime_type", "application/octet-stream");
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        row.put("owner_package_name", owner);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), row);
    }

    /**
     * Lets time pass, as on a device, until the condition holds (at most a minute): Robolectric's
     * clock, which the service's delayed passes wait on, moves with the real one.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static void grantAllFilesAccess() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }
}
