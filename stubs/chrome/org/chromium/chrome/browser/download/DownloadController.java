/*
 * Stand-in for Chrome's DownloadController (Chrome cannot be had here): a download is asked for
 * through DownloadDialogBridge and, once its path is chosen, written there, recorded by the media
 * provider as Chrome's and reported through onDownloadCompleted, which runs through the Xposed
 * stand-in, as LSPosed's patched code would.
 */
package org.chromium.chrome.browser.download;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import org.chromium.chrome.browser.profiles.Profile;
import org.chromium.ui.base.WindowAndroid;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class DownloadController {
    private DownloadController() { }

    /** A download of content, suggested as name under Download; the prompt asks where it goes. */
    public static DownloadDialogBridge download(Activity activity, Profile profile, String name,
                                                byte[] content) {
        DownloadDialogBridge bridge = new DownloadDialogBridge(content);
        File suggested = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), name);
        bridge.showDialog(new WindowAndroid(activity), content.length, 0, 0, suggested.getPath(), profile);
        return bridge;
    }

    static void finish(Activity activity, String path, byte[] content) {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("mime_type", "application/octet-stream");
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        row.put("owner_package_name", "com.android.chrome");
        activity.getContentResolver().insert(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), row);
        onDownloadCompleted(path);
    }

    public static void onDownloadCompleted(String path) {
        XposedBridge.runUnchecked(DownloadController.class, "onDownloadCompleted", new Class<?>[]{String.class},
                null, new Object[]{path}, args -> null);
    }
}
