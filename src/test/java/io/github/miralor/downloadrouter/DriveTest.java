/*
 * Runs the router end to end against the Drive document provider. Each test first sets up a device
 * with mounted storage, all-files access, a media store, the Chrome bridge and the Drive module,
 * then an account directory holding one folder, Work. The tests cover four things. A Drive folder
 * is walked through the bridge calls and then receives a moved download. The Drive app's two
 * provider authorities answer the router operations but refuse another caller. The quiet setting
 * drops and clears upload notifications while counting them. Listing a Drive folder asks for a
 * refresh at most once per fifteen seconds.
 */
package io.github.miralor.downloadrouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentResolver;

import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import com.google.android.apps.docs.DriveDocumentsProvider;
import com.google.android.apps.docs.StateSyncerProvider;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The router with Google Drive: ProviderBridge and QuietDrive loaded into the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    File storage, drive;

    @Before public void devices() throws Throwable {
        // The cloud cache is cleared before every test, so a Drive listing cached by an earlier
        // test cannot be served here.
        FolderAccess.invalidateCloudCache();
        storage = Host.mountStorage();
        Host.grantAllFilesAccess();
        Host.registerMedia();
        Host.bridge("com.android.chrome");
        Host.loadModule(Host.DRIVE);
        drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive/me@example.com");
        // Work is the account's only folder, which is why listChildren below finds it at index 0.
        assertTrue(new File(drive, "Work").mkdirs());
        Host.startDrive(drive.getParentFile());
    }

    @Test
    public void aDriveFolderIsListedCreatedTracedChosenAndGetsTheDownload() throws Exception {
        ArrayList<Bundle> roots = Host.call("listRoots", null).getParcelableArrayList("roots");
        // Index 0 is the internal storage root, so the Drive account is the second root.
        Bundle root = roots.get(1);
        assertEquals("My Drive · me@example.com", root.getString("name"));
        ArrayList<Bundle> children = Host.call("listChildren", root).getParcelableArrayList("children");
        Bundle work = children.get(0);
        Bundle sub = Host.call("createFolder", Host.withName(work, "Sub")).getBundle("node");
        assertTrue(new File(drive, "Work/Sub").isDirectory());
        // An ancestry request carries the root and the target's document URI. The chain it returns
        // runs root, Work, Sub, which gives 3 entries.
        Bundle ancestry = Host.with("root", root);
        ancestry.putString("target", Host.documentUri(sub));
        ArrayList<Bundle> chain = Host.call("ancestry", ancestry).getParcelableArrayList("chain");
        assertEquals(3, chain.size());
        assertEquals("me@example.com;Work/Sub", chain.get(2).getString("id"));
        Bundle valid = Host.call("validateDestination", Host.with("node", sub));
        assertTrue(valid.getBoolean("ok"));

        // The service starts only after validateDestination has chosen Sub, so the download is
        // routed there.
        Robolectric.buildService(RouterService.class).create().startCommand(0, 1);
        File a = new File(FolderAccess.defaultDownloadDir(), "a.pdf");
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        Host.addDownload(a, "com.android.chrome");
        // Waiting until the file is in Sub and gone from Downloads shows that it was moved, not
        // copied.
        assertTrue(Host.await(() -> new File(drive, "Work/Sub/a.pdf").exists() && !a.exists()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(drive, "Work/Sub/a.pdf").toPath()));
    }

    @Test
    public void theBridgeAnswersOnlyTheRouterThroughEitherAuthority() {
        // Both authorities of the Drive app carry the same bridge, so every check runs once for
        // each.
        for (String authority : new String[]{DriveDocumentsProvider.AUTHORITY, StateSyncerProvider.AUTHORITY}) {
            Bundle roots = Host.callProvider(authority, "downloadrouter.v3.roots");
            assertEquals(3, roots.getInt("version"));
            assertEquals("me@example.com;",
                    roots.<Bundle>getParcelableArrayList("roots").get(0).getString("id"));
            // An operation name the bridge does not know throws, rather than returning an error
            // bundle.
            IllegalStateException unknown = assertThrows(IllegalStateException.class,
                    () -> Host.callProvider(authority, "downloadrouter.v3.nope"));
            assertTrue(unknown.getMessage(), unknown.getMessage().contains("Unknown Router bridge operation"));
            ContentProvider provider = ShadowContentResolver.getProvider(Uri.parse("content://" + authority));
            // The same roots call throws SecurityException only once the calling package is
            // changed to another app.
            shadowOf(provider).setCallingPackage("com.example.other");
            assertThrows(SecurityException.class, () -> Host.callProvider(authority, "downloadrouter.v3.roots"));
        }
    }

    /** Writes a new document into My Drive, which Drive uploads. */
    static void upload(String name) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri document = DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUri(
                DriveDocumentsProvider.AUTHORITY, "me@example.com;"), "text/plain", name);
        try (OutputStream out = resolver.openOutputStream(document, "w")) {
            out.write(1);
        }
    }

    @Test
    public void quietUploadsDropAndClearUploadNotificationsButLetOthersThrough() throws Throwable {
        NotificationManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class);
        Bundle config = new Bundle();
        // With quietDrive off, the upload's notification is posted and shown.
        config.putBoolean("quietDrive", false);
        Host.call("setConfig", config);
        upload("a.txt");
        assertEquals(1, shadowOf(manager).size());

        config.putBoolean("quietDrive", true);
        Host.call("setConfig", config);
        // Turning quietDrive on clears the notification already shown, with no further upload
        // needed.
        assertEquals(0, shadowOf(manager).size());
        // The blocked count is read before the second upload, so the check below compares against
        // it and not against a fixed number.
        int blocked = Host.callProvider(StateSyncerProvider.AUTHORITY, "downloadrouter.v3.quietState")
                .getInt("blocked");
        upload("b.txt");
        Notification shared = new Notification.Builder(RuntimeEnvironment.getApplication(), "shares")
                .setContentTitle("Shared with you").build();
        // Posts an unrelated notification through the hooked notify, with the lambda as the call
        // the hook forwards to. The hook lets it through, so id 7 is the only notification left.
        XposedBridge.run(NotificationManager.class.getMethod("notify", int.class, Notification.class),
                manager, new Object[]{7, shared}, args -> {
                    manager.notify((int) args[0], (Notification) args[1]);
                    return null;
                });
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Shared with you", shadowOf(manager).getNotification(7).extras.getString("android.title"));
        Bundle state = Host.callProvider(StateSyncerProvider.AUTHORITY, "downloadrouter.v3.quietState");
        // The count grows by exactly one, for the b.txt upload.
        assertEquals(blocked + 1, state.getInt("blocked"));
        assertEquals(0, state.getInt("active_transfers"));
    }

    @Test
    public void aDriveFolderIsRefreshedAtMostOncePerFifteenSeconds() {
        Bundle root = Host.call("listRoots", null).<Bundle>getParcelableArrayList("roots").get(1);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        Uri work = DocumentsContract.buildChildDocumentsUri(DriveDocumentsProvider.AUTHORITY, "me@example.com;");
        Host.call("listChildren", root);
        // The first listing notifies My Drive's child-documents URI at least once, which asks
        // Drive to refresh.
        long refreshed = resolver.getNotifiedUris().stream().filter(n -> n.uri.equals(work)).count();
        assertTrue(refreshed > 0);
        Host.call("listChildren", root);
        // A second listing inside the window adds no notification for that URI.
        assertEquals(refreshed, resolver.getNotifiedUris().stream().filter(n -> n.uri.equals(work)).count());
        // Moving the clock 16 s forward passes the 15 s window, so the third listing notifies
        // again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        Host.call("listChildren", root);
        assertTrue(resolver.getNotifiedUris().stream().filter(n -> n.uri.equals(work)).count() > refreshed);
    }
}
