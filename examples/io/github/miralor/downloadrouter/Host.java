/*
 * The hosts' part, as the example and the tests set it under Robolectric: LSPosed loading the
 * module, a mounted primary storage volume and the all-files access the user grants the module on
 * its settings screen.
 */
package io.github.miralor.downloadrouter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.StorageVolumeBuilder;

import com.android.providers.media.MediaProvider;
import com.google.android.apps.docs.DriveDocumentsProvider;
import com.google.android.apps.docs.StateSyncerProvider;
import com.mixplorer.providers.DocProvider;
import com.mixplorer.providers.FileProvider;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Member;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

final class Host {
    private Host() { }

    /**
     * LSPosed's part: reads the packaged asset xposed_init, creates the class it names, loads it
     * into the app and returns the members that this load hooked.
     */
    static Set<Member> loadModule(String packageName) throws Throwable {
        String entryClass;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("xposed_init")))) {
            entryClass = reader.readLine().trim();
        }
        IXposedHookLoadPackage entry = (IXposedHookLoadPackage) Class.forName(entryClass)
                .getDeclaredConstructor().newInstance();
        Set<Member> before = new HashSet<>(XposedBridge.hookedMembers());
        entry.handleLoadPackage(new XC_LoadPackage.LoadPackageParam(
                packageName, Host.class.getClassLoader()));
        Set<Member> added = new HashSet<>(XposedBridge.hookedMembers());
        added.removeAll(before);
        return added;
    }

    private static int mounts;

    /**
     * Mounts an empty primary volume under Robolectric's external storage directory, which
     * outlives one test, and returns it.
     */
    static File mountStorage() {
        Application app = RuntimeEnvironment.getApplication();
        File root = ShadowEnvironment.addExternalDir("emulated" + mounts++);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Internal storage",
                        Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());
        new File(root, Environment.DIRECTORY_DOWNLOADS).mkdirs();
        return root;
    }

    /** A device folder in the node form that the router's listRoots and listChildren give. */
    static Bundle local(File folder) {
        FolderAccess.Node node = new FolderAccess.Node();
        node.file = folder;
        node.name = folder.getName();
        node.provider = "On device";
        return RouterBridgeProvider.nodeToBundle(node);
    }

    /** Registers the media stand-in under its authority, as Android's media provider is. */
    static void registerMedia() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
    }

    /**
     * Android's part for another app's provider: attaches it with a context of that app's package,
     * declared the way a documents provider must be, and serves it to callers, which the router is.
     */
    static <T extends ContentProvider> T startProvider(String packageName, T provider, String authority) {
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return packageName; }
            @Override public Context getApplicationContext() { return this; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = packageName;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        shadowOf(provider).setCallingPackage(ProviderBridge.ROUTER);
        return provider;
    }

    static final String DRIVE = "com.google.android.apps.docs";

    /** Starts the Drive stand-in's two providers over folder, one subfolder per account. */
    static DriveDocumentsProvider startDrive(File folder) {
        startProvider(DRIVE, new StateSyncerProvider(), StateSyncerProvider.AUTHORITY);
        return startProvider(DRIVE, new DriveDocumentsProvider(folder), DriveDocumentsProvider.AUTHORITY);
    }

    static final String MIXPLORER = "com.mixplorer.silver";

    /** Starts the MiXplorer stand-in's two providers over folder, one subfolder per storage. */
    static DocProvider startMixplorer(File folder) {
        FileProvider files = startProvider(MIXPLORER, new FileProvider(folder), FileProvider.AUTHORITY);
        return startProvider(MIXPLORER, new DocProvider(files), DocProvider.AUTHORITY);
    }

    /** The router's provider as the manifest declares it, called by the given app. */
    static RouterBridgeProvider bridge(String callingPackage) {
        RouterBridgeProvider provider = Robolectric.setupContentProvider(
                RouterBridgeProvider.class, RouterBridgeProvider.AUTHORITY);
        shadowOf(provider).setCallingPackage(callingPackage);
        return provider;
    }

    /**
     * A call from Chrome, which Android runs on one of the provider's binder threads while the
     * main thread goes on delivering messages and the clock runs.
     */
    static Bundle call(String method, Bundle extras) {
        FutureTask<Bundle> call = new FutureTask<>(() -> RuntimeEnvironment.getApplication()
                .getContentResolver().call(RouterBridgeProvider.URI, method, null, extras));
        new Thread(call, "binder").start();
        try {
            while (!call.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            }
            return call.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call straight to another app's provider, as the module's bridge there is asked. */
    static Bundle callProvider(String authority, String method) {
        return RuntimeEnvironment.getApplication().getContentResolver().call(
                Uri.parse("content://" + authority), method, null, null);
    }

    static Bundle with(String key, Bundle value) {
        Bundle in = new Bundle();
        in.putBundle(key, value);
        return in;
    }

    static Bundle withName(Bundle parent, String name) {
        Bundle in = with("parent", parent);
        in.putString("name", name);
        return in;
    }

    /** The document URI of a folder node that a provider's tree holds. */
    static String documentUri(Bundle node) {
        return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(node.getString("tree")),
                node.getString("id")).toString();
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
     * Lets time pass until the condition holds (at most a minute): Robolectric's clock, which the
     * service's delayed passes wait on, runs ten times as fast as the real one, which the
     * stability checks read, so a 30 s wait between passes takes 3 s.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The views of a type in a view's tree, as a user's eye finds them on the screen. */
    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /** The view in a dialog that shows this text, or null. */
    static TextView text(Dialog dialog, String text) {
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (text.equals(view.getText().toString())) return view;
        return null;
    }

    /** The file name field of the router's save dialog. */
    static EditText name(Dialog dialog) {
        return views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
    }

    static void grantAllFilesAccess() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }
}
