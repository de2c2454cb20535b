/*
 * Exposes a private call channel inside the docs storage and com.mixplorer content providers so
 * that the ROUTER package can list account roots, get tree grants, resolve paths, refresh folders
 * and browse subfolders. A hook on ContentProvider.attachInfo notices the matching providers as
 * each one starts, stores the document-serving ones, and hooks their call overloads. Each call
 * whose method name begins with PREFIX is checked against the calling package and then run by
 * handleCall under the provider's own identity. Any other call goes to the original code
 * unchanged. QuietDrive is set up once the storage provider attaches, and its quiet, quietState
 * and refresh operations are served through the same channel.
 */
package io.github.miralor.downloadrouter;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class ProviderBridge {
    /**
     * Only call method names starting with this prefix are intercepted; every other call reaches
     * the provider's own call implementation.
     */
    static final String PREFIX = "downloadrouter.v3.";
    static final String ROUTER = "io.github.miralor.downloadrouter";
    /**
     * Both providers are set from the attachInfo hook and read from binder threads in the call
     * hook, so they are volatile; each stays null until its provider has attached.
     */
    private static volatile ContentProvider driveStorageProvider;
    private static volatile ContentProvider mixDocProvider;
    /**
     * Hooked call methods, so that several providers sharing a class or inherited call method get
     * only one hook each; guarded by synchronizing on the set itself.
     */
    static final Set<Method> installed = new HashSet<>();

    static void install() {
        XposedHelpers.findAndHookMethod(ContentProvider.class, "attachInfo",
                Context.class, ProviderInfo.class, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        ProviderInfo info = (ProviderInfo) param.args[1];
                        // attachInfo can be given no ProviderInfo or one without an authority, and
                        // neither can be matched.
                        if (info == null || info.authority == null) return;
                        String authority = info.authority;
                        ContentProvider provider = (ContentProvider) param.thisObject;
                        boolean drive = "com.google.android.apps.docs.storage".equals(authority);
                        boolean driveState = "com.google.android.apps.docs.statesyncer".equals(authority);
                        boolean mix = authority.startsWith("com.mixplorer") && authority.endsWith(".doc");
                        boolean mixFile = authority.startsWith("com.mixplorer") && authority.endsWith(".file");
                        // Four kinds of authority take part: storage, statesyncer, *.doc and
                        // *.file. Only storage and *.doc providers are stored as targets; the
                        // other two are hooked as extra entry points whose calls are forwarded to
                        // the stored target.
                        if (!drive && !driveState && !mix && !mixFile) return;
                        if (drive && provider instanceof DocumentsProvider) {
                            driveStorageProvider = provider;
                            // The notification hooks are installed in the storage provider's
                            // process as soon as it attaches, with that provider's context.
                            QuietDrive.install(provider.getContext());
                        } else if (mix && (provider instanceof DocumentsProvider ||
                                provider.getClass().getName().equals("com.mixplorer.providers.DocProvider"))) {
                            mixDocProvider = provider;
                        } else if (!driveState && !mixFile) return;
                        XC_MethodHook callHook = new XC_MethodHook() {
                            @Override protected void beforeHookedMethod(MethodHookParam call) {
                                // call(method, arg, extras) or call(authority, method, arg, extras)
                                int method = call.args.length == 4 ? 1 : 0;
                                String name = (String) call.args[method];
                                if (name == null || !name.startsWith(PREFIX)) return;
                                ContentProvider current = (ContentProvider) call.thisObject;
                                Context context = current.getContext();
                                // The target is chosen by the process's package and not by the
                                // authority the caller used, so a call through the statesyncer or
                                // *.file entry still reaches the stored document provider.
                                boolean drive = "com.google.android.apps.docs".equals(context.getPackageName());
                                // Becomes the authority handed to handleCall: the fixed storage
                                // authority, or the package name plus ".doc" in the other process.
                                String expected = drive ? "com.google.android.apps.docs.storage"
                                        : context.getPackageName() + ".doc";
                                // Falls back to the provider that received the call if the stored
                                // provider has not attached yet.
                                ContentProvider target = drive
                                        ? driveStorageProvider != null ? driveStorageProvider : current
                                        : mixDocProvider != null ? mixDocProvider : current;
                                try {
                                    // The caller's uid has to be read before clearCallingIdentity,
                                    // because afterwards the binder reports this process's own
                                    // uid; handleCall needs it for URI permission checks.
                                    int caller = Binder.getCallingUid();
                                    // Any package other than ROUTER is refused before any work is
                                    // done, and that exception skips the original call.
                                    if (!ROUTER.equals(current.getCallingPackage())) {
                                        call.setThrowable(new SecurityException("Router bridge is restricted to Chrome Download Router"));
                                        return;
                                    }
                                    // Runs handleCall with the provider's own identity so its
                                    // internal checks and grantUriPermission act for the provider
                                    // app; the finally block always restores the caller's
                                    // identity, even on failure.
                                    Object identity = XposedHelpers.callMethod(current, "clearCallingIdentity");
                                    try {
                                        call.setResult(handleCall(target, context, expected, name,
                                                (String) call.args[method + 1], (Bundle) call.args[method + 2], caller));
                                    } finally {
                                        XposedHelpers.callMethod(current, "restoreCallingIdentity", identity);
                                    }
                                } catch (Throwable error) {
                                    Log.w("DownloadRouter", "Folder bridge error: "
                                            + error.getClass().getSimpleName() + ": " + error.getMessage());
                                    call.setThrowable(new IllegalStateException("Folder bridge failed: "
                                            + error.getClass().getSimpleName() + ": " + error.getMessage(), error));
                                }
                            }
                        };
                        // The two call signatures ContentProvider offers: (method, arg, extras)
                        // and (authority, method, arg, extras).
                        Class<?>[][] shapes = new Class<?>[][]{
                                {String.class, String.class, Bundle.class},
                                {String.class, String.class, String.class, Bundle.class}};
                        for (Class<?>[] shape : shapes) {
                            try {
                                // If the provider class has no matching overload, the lookup
                                // throws and that shape is skipped quietly.
                                Method method = XposedHelpers.findMethodBestMatch(
                                        provider.getClass(), "call", shape);
                                synchronized (installed) {
                                    if (installed.add(method))
                                        XposedBridge.hookMethod(method, callHook);
                                }
                            } catch (Throwable ignored) {}
                        }
                        Log.i("DownloadRouter", "Folder bridge ready: " + authority
                                + " " + provider.getClass().getName());
                    }
                });
    }

    /**
     * The authority given here is the expected one computed from the process, not one supplied by
     * the caller; id carries the call's arg string.
     */
    private static Bundle handleCall(ContentProvider provider, Context context, String authority,
                                     String method, String id, Bundle args, int caller) throws Exception {
        // Quiet mode is turned on only when arg is exactly "1"; any other value, null included,
        // turns it off.
        if ("downloadrouter.v3.quiet".equals(method)
                && "com.google.android.apps.docs.storage".equals(authority)) {
            return QuietDrive.configure(context, "1".equals(id));
        }
        if ("downloadrouter.v3.quietState".equals(method)
                && "com.google.android.apps.docs.storage".equals(authority)) {
            return QuietDrive.status();
        }
        if ("downloadrouter.v3.refresh".equals(method)
                && "com.google.android.apps.docs.storage".equals(authority)) {
            // Refreshes the document named by id and, if it differs, the root_id from extras. Each
            // refresh failure is logged and not passed on, and "refreshed" is true if either
            // refresh returned true.
            Bundle refreshed = new Bundle();
            boolean any = false;
            if (id != null && !id.isEmpty()) {
                Uri folder = DocumentsContract.buildDocumentUri(authority, id);
                try { any = provider.refresh(folder, null, null); }
                catch (Throwable e) { Log.w("DownloadRouter",
                        "Drive refresh(" + id + ") threw: " + e.getMessage()); }
            }
            if (args != null) {
                String root = args.getString("root_id");
                if (root != null && !root.isEmpty() && !root.equals(id)) {
                    try {
                        Uri rootUri = DocumentsContract.buildDocumentUri(authority, root);
                        if (provider.refresh(rootUri, null, null)) any = true;
                    } catch (Throwable e) { Log.w("DownloadRouter",
                            "Drive root refresh(" + root + ") threw: " + e.getMessage()); }
                }
            }
            refreshed.putBoolean("refreshed", any);
            return refreshed;
        }
        // MiXplorer's provider keeps its DocumentsProvider counterpart in the obfuscated field "Z"
        DocumentsProvider docs = provider instanceof DocumentsProvider
                ? (DocumentsProvider) provider
                : (DocumentsProvider) XposedHelpers.getObjectField(provider, "Z");
        ArrayList<Bundle> roots = new ArrayList<>();
        // The root list is built for every remaining operation; roots and grant use it directly. A
        // null cursor from queryRoots stops the call.
        try (Cursor cursor = docs.queryRoots(null)) {
            if (cursor == null) throw new IllegalStateException("Account roots unavailable");
            while (cursor.moveToNext()) {
                Bundle root = new Bundle();
                root.putString("id", value(cursor, "document_id"));
                root.putString("name", value(cursor, "title"));
                root.putString("summary", value(cursor, "summary"));
                roots.add(root);
            }
        }
        Bundle result = new Bundle();
        // Each root Bundle holds id, name and summary, with missing columns turned into empty
        // strings by value.
        if ("downloadrouter.v3.roots".equals(method)) {
            result.putParcelableArrayList("roots", roots);
            result.putInt("version", 3);
            return result;
        }
        // A grant is given only for an id equal to one of the listed root document ids, so only a
        // whole root can be granted and never a subfolder picked by the caller.
        if ("downloadrouter.v3.grant".equals(method)) {
            boolean known = false;
            for (Bundle root : roots)
                if (Objects.equals(id, root.getString("id"))) known = true;
            if (!known) throw new SecurityException("Choose a provider root");
            Uri tree = DocumentsContract.buildTreeDocumentUri(authority, id);
            // The prefix flag covers every document under the tree, and the persistable flag lets
            // the router keep the grant across restarts.
            context.grantUriPermission(ROUTER, tree, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            result.putString("tree", tree.toString());
            return result;
        }
        if ("downloadrouter.v3.path".equals(method)
                && "com.google.android.apps.docs.storage".equals(authority)) {
            // Needs extras holding the "tree" URI that grant returned earlier.
            Uri source = Uri.parse(args.getString("tree"));
            // pid -1 checks only by uid: the tree's authority must match, and the caller must
            // already hold read access to the document id inside that tree, so only roots granted
            // earlier can be resolved.
            if (!authority.equals(source.getAuthority())
                    || (context.checkUriPermission(
                    DocumentsContract.buildDocumentUriUsingTree(source, id),
                    -1, caller, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    != PackageManager.PERMISSION_GRANTED))
                throw new SecurityException("Connect this root before resolving paths");
            // A null parent id asks for the path from the document's root.
            DocumentsContract.Path path = docs.findDocumentPath(null, id);
            if (path == null) throw new IllegalStateException("Path is unavailable");
            result.putStringArrayList("path", new ArrayList<>(path.getPath()));
            return result;
        }
        // Past here only "folders" on a com.mixplorer authority is valid; storage requests for
        // other names end here as unknown.
        if (!"downloadrouter.v3.folders".equals(method)
                || !authority.startsWith("com.mixplorer"))
            throw new IllegalArgumentException("Unknown Router bridge operation: " + method);
        Uri source = Uri.parse(args.getString("tree"));
        Uri target = DocumentsContract.buildDocumentUriUsingTree(source, id);
        // Same rule as for path: the caller must already hold read access to the requested
        // document through its granted tree.
        if (!authority.equals(source.getAuthority())
                || (context.checkUriPermission(target, -1, caller,
                Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED))
            throw new SecurityException("Connect this root before browsing");
        // The opposite of the choice made for docs: the listing calls below go to the non-document
        // provider, taken from field Z when provider is the document one.
        ContentProvider owner = provider instanceof DocumentsProvider
                ? (ContentProvider) XposedHelpers.getObjectField(provider, "Z") : provider;
        // Missing or absent refresh defaults to false, so the listing is only re-read when asked.
        boolean refresh = args.getBoolean("refresh", false);
        // Reflective calls into MiXplorer's internal file listing
        Object[] node = (Object[]) XposedHelpers.callMethod(owner, "g", id);
        // The optional l0 call runs only when g returned at least two entries and the first is
        // set; if it fails, the listing still goes ahead.
        if (refresh && node != null && node.length >= 2 && node[0] != null) {
            try {
                XposedHelpers.callMethod(node[0], "l0", node[1]);
            } catch (Throwable ignored) {}
        }
        // The listing needs the same two entries from g. Each item of the listing is kept only if
        // its boolean field Y1 is true.
        Iterable<?> files = node != null && node.length >= 2 && node[0] != null
                ? (Iterable<?>) XposedHelpers.callMethod(node[0], "b", node[1]) : null;
        if (files == null) throw new IllegalStateException("Folder listing unavailable");
        ArrayList<Bundle> folders = new ArrayList<>();
        for (Object file : files) {
            if (XposedHelpers.getBooleanField(file, "Y1")) {
                String name = (String) XposedHelpers.callMethod(file, "m");
                // The child id comes from the static d on the owner's class, given the owner, the
                // parent id and the item's name.
                String childId = (String) XposedHelpers.callStaticMethod(owner.getClass(), "d",
                        owner, id, name);
                Bundle folder = new Bundle();
                folder.putString("id", childId);
                folder.putString("name", name);
                folders.add(folder);
            }
        }
        result.putParcelableArrayList("folders", folders);
        return result;
    }

    /**
     * Returns "" when the column is missing or holds null, so a cursor without a summary column
     * still gives every root a non-null summary.
     */
    static String value(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
    }
}
