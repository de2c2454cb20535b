/*
 * Browses, creates and checks destination folders on device storage and in document providers,
 * with extra steps for the Drive storage authority and for com.mixplorer authorities, which are
 * reached through a bridge called with ContentResolver.call. roots builds the top-level Node list
 * from storage volumes, bridge replies and persisted tree grants; list and ancestry then walk down
 * and up from a root, running connect on it first so a bridge root holds a real tree URI. The
 * static lastSynced map is shared by every instance and limits Drive refreshes per folder to one
 * per 15 seconds. Remote reads retry with sleeps and waits, so most methods block the calling
 * thread for seconds.
 */
package io.github.miralor.downloadrouter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FolderAccess {
    /**
     * Authority of the Drive documents provider; isDrive, callBridge and the Drive-only branches
     * all compare against it.
     */
    public static final String DRIVE_AUTHORITY = "com.google.android.apps.docs.storage";
    /**
     * Bridge authority that callBridge tries first for any call aimed at DRIVE_AUTHORITY.
     */
    public static final String DRIVE_BRIDGE_AUTHORITY = "com.google.android.apps.docs.statesyncer";

    /**
     * Observed with descendants in loadedChildren, so any notification under this URI wakes the
     * wait for a Drive refresh.
     */
    private static final Uri DRIVE_NOTIFY_URI = Uri.parse("content://" + DRIVE_AUTHORITY + "/notify");

    /**
     * Minimum gap between two refreshes of the same Drive folder, measured on the elapsedRealtime
     * clock.
     */
    private static final long CLOUD_REFRESH_TTL_MS = 15_000L;
    /**
     * Time of the last refresh per key. Listings use "authority|documentId" and ancestry uses
     * "authority|root|rootId", so the two throttles never share an entry.
     */
    private static final ConcurrentHashMap<String, Long> lastSynced = new ConcurrentHashMap<>();

    /**
     * Clearing the map makes the next Drive listing and the next ancestry lookup refresh
     * regardless of the TTL.
     */
    public static void invalidateCloudCache() {
        lastSynced.clear();
    }

    /**
     * A folder in the browser: local when file is set, otherwise addressed by the tree URI plus
     * document id. parent links lead back to the root that list and ancestry start from.
     */
    public static class Node {
        public String name;
        public File file;
        public Uri tree;
        public String id;
        public Uri uri() {
            return file != null ? Uri.fromFile(file) : DocumentsContract.buildDocumentUriUsingTree(tree, id);
        }
        public Uri destination() { return uri(); }
        public Node parent;
        public String provider;
        public boolean loaded;
        public boolean loading;
        public boolean grantNeeded;
        public String error = "";
        public boolean expanded;
        public List<Node> children = new ArrayList<>();
        public boolean local() { return file != null; }
        /**
         * The URI string is the identity used by sameFolder, so two nodes for the same document
         * under different tree URIs get different keys.
         */
        public String key() { return uri().toString(); }
    }

    /**
     * Kept for preferences, the storage manager and the resolver used by all instance methods.
     */
    final Context context;
    final ContentResolver resolver;

    public FolderAccess(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    static String str(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives index -1 and a null value counts the same way; both return "",
        // which callers test with isEmpty.
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : "";
    }

    public static boolean local(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean isDrive(Uri uri) {
        return uri != null && DRIVE_AUTHORITY.equals(uri.getAuthority());
    }

    // The account part of a document id is the text before the first ';'.
    public static String account(String id) {
        // Null gives "", so comparing the accounts of two null ids counts as a match.
        if (id == null) return "";
        int separator = id.indexOf(';');
        // For example "abc;def" gives "abc", and an id with no ';' is returned whole.
        return separator >= 0 ? id.substring(0, separator) : id;
    }

    // Route a call to the bridge authority where one exists: Drive calls go to
    // com.google.android.apps.docs.statesyncer, MiXplorer ".doc" calls to its ".file"
    // authority. Falls back to the provider's own authority when the bridge gives no reply.
    public static Bundle callBridge(ContentResolver resolver, String authority, String method, String arg, Bundle extras) {
        String host = null;
        // Example: "com.mixplorer.silver.doc" loses its last four characters ".doc" and becomes
        // "com.mixplorer.silver.file".
        if (DRIVE_AUTHORITY.equals(authority)) host = DRIVE_BRIDGE_AUTHORITY;
        else if (authority != null && authority.startsWith("com.mixplorer")
                && authority.endsWith(".doc")) host = authority.substring(0, authority.length() - 4) + ".file";
        if (host != null) {
            try {
                // Any exception from the bridge is swallowed, so a missing bridge only costs one
                // failed call before the fallback.
                Bundle reply = resolver.call(Uri.parse("content://" + host), method, arg, extras);
                if (reply != null) return reply;
            } catch (Throwable ignored) {
            }
        }
        // This fallback call is not wrapped, so its exceptions reach the caller; authorities with
        // no bridge go straight here.
        return resolver.call(Uri.parse("content://" + authority), method, arg, extras);
    }

    public static File defaultDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static Uri defaultDownloadUri() {
        return Uri.fromFile(defaultDownloadDir());
    }

    public static boolean isDefaultDownload(Uri uri) {
        if (uri == null || !local(uri) || uri.getPath() == null) return false;
        try {
            // Canonical paths resolve symlinks and "..", so two different spellings of the
            // Downloads folder still match.
            return new File(uri.getPath()).getCanonicalPath().equals(defaultDownloadDir().getCanonicalPath());
        } catch (IOException ignored) {
            // If canonicalizing fails, only the absolute paths are compared, without resolving
            // links.
            return new File(uri.getPath()).getAbsolutePath().equals(defaultDownloadDir().getAbsolutePath());
        }
    }

    public static Uri document(Uri treeOrFile) {
        // A file URI is already a document; a tree URI is turned into the URI of the document it
        // points to, using id below.
        return local(treeOrFile) ? treeOrFile : DocumentsContract.buildDocumentUriUsingTree(treeOrFile, id(treeOrFile));
    }

    // Falls back to the tree document id for tree URIs that carry no document part.
    public static String id(Uri uri) {
        try {
            // getDocumentId throws IllegalArgumentException for a plain tree URI, which is what
            // sends control to the catch.
            return DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException ignored) {
            return DocumentsContract.getTreeDocumentId(uri);
        }
    }

    // Ask Drive to refresh a document, through the resolver and through the bridge.
    // Returns true if either reported a refresh; always false for non-Drive trees.
    public boolean refreshCloud(Uri tree, String documentId, CancellationSignal cancellationSignal) {
        // Non-Drive trees return false at once, so callers can call this for any tree.
        if (tree == null || !isDrive(tree)) return false;
        // A missing id falls back to the tree's own document id, so the refresh targets the tree
        // root.
        if (documentId == null || documentId.isEmpty()) documentId = id(tree);
        String rootId = null;
        // A failure to read the root id leaves it null and only drops the root_id extra below.
        try { rootId = DocumentsContract.getTreeDocumentId(tree); } catch (Exception ignored) { }
        boolean done = false;
        try {
            // ContentResolver.refresh returns whether the provider handled the request; any throw
            // is logged and the bridge is still asked.
            done = resolver.refresh(
                    DocumentsContract.buildDocumentUriUsingTree(tree, documentId),
                    null,
                    cancellationSignal
            );
        } catch (Throwable t) {
            Log.w("DownloadRouter", "resolver.refresh(" + documentId + ") fallback: " + t.getMessage());
        }
        // Also ask the bridge directly; the root id is passed when no document id is known.
        try {
            Bundle bridgeExtra = new Bundle();
            if ((documentId == null || documentId.isEmpty()) && rootId != null && !rootId.isEmpty()) {
                bridgeExtra.putString("root_id", rootId);
            }
            Bundle out = callBridge(resolver, DRIVE_AUTHORITY,
                    "downloadrouter.v3.refresh", documentId, bridgeExtra);
            // Either route reporting success makes the result true; a bridge reply without the
            // "refreshed" flag leaves the earlier result as it was.
            if (out != null && out.getBoolean("refreshed", false)) done = true;
        } catch (Throwable t) {
            Log.w("DownloadRouter", "bridge.refresh(" + documentId + ") note: " + t.getMessage());
        }
        return done;
    }

    public List<Node> roots(List<String> errors) {
        List<Node> result = new ArrayList<>();
        // Storage volumes come first in the result, followed by bridge roots and then persisted
        // grants.
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager != null) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File directory = volume.getDirectory();
                // Volumes with no directory or that are not directories, such as unmounted ones,
                // are skipped.
                if (directory == null || !directory.isDirectory()) continue;
                Node node = new Node();
                node.file = directory;
                node.name = volume.isPrimary() ? "Internal storage" : volume.getDescription(context);
                node.provider = "On device";
                result.add(node);
            }
        }
        // The two authorities are tried in turn; a failure in one is recorded in errors and does
        // not stop the other.
        for (String authority : new String[]{DRIVE_AUTHORITY, "com.mixplorer.silver.doc"}) {
            try {
                // Pass the quiet_drive preference to the Drive bridge before querying it.
                if (DRIVE_AUTHORITY.equals(authority)) {
                    // The preference defaults to true, so "1" is sent until it is turned off.
                    boolean quiet = context.getSharedPreferences("router", Context.MODE_PRIVATE)
                            .getBoolean("quiet_drive", true);
                    try {
                        // The quiet call is best effort; its failure does not stop the roots
                        // query.
                        callBridge(resolver, authority, "downloadrouter.v3.quiet",
                                quiet ? "1" : "0", null);
                    } catch (Exception ignored) {
                    }
                }
                // callBridge tries the bridge authority first and falls back to the provider itself.
                Bundle reply = callBridge(resolver, authority, "downloadrouter.v3.roots", null, null);
                // Only a reply with version 3 is accepted; anything else is reported as a disabled
                // bridge through the catch.
                if (reply == null || reply.getInt("version", 0) != 3) {
                    throw new IOException("Folder bridge is not enabled");
                }
                ArrayList<Bundle> roots = reply.getParcelableArrayList("roots");
                if (roots != null) for (Bundle item : roots) {
                    String name = item.getString("name", "");
                    String id = item.getString("id", "");
                    String account = item.getString("summary", "");
                    // For MiXplorer, keep only roots whose name mentions Drive.
                    if (id.isEmpty() || (authority.startsWith("com.mixplorer")
                            && !name.toLowerCase(Locale.ROOT).contains("drive"))) {
                        continue;
                    }
                    Node node = new Node();
                    // Example: name "My Drive" with summary "x" gives "My Drive · x"; an empty
                    // summary leaves just the name.
                    node.name = name + (account.isEmpty() ? "" : " · " + account);
                    node.id = id;
                    node.tree = DocumentsContract.buildTreeDocumentUri(authority, id);
                    node.provider = authority.startsWith("com.mixplorer")
                            ? "Google Drive · MiXplorer" : "Google Drive";
                    // The tree was built here rather than granted, so connect must ask the bridge
                    // for a real grant before this root is listed or read.
                    node.grantNeeded = true;
                    result.add(node);
                }
            } catch (Exception exception) {
                if (errors != null) {
                    // The error line has the form "authority: ExceptionClass · message"; a null
                    // errors list drops it silently.
                    errors.add(authority + ": " + exception.getClass().getSimpleName() + " · " + exception.getMessage());
                }
            }
        }
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            // Only readable tree grants count; single-document grants are skipped.
            if (!permission.isReadPermission() || !DocumentsContract.isTreeUri(permission.getUri())) continue;
            try {
                Uri tree = permission.getUri();
                String authority = tree.getAuthority();
                // External storage trees duplicate the on-device roots listed above, and
                // MiXplorer roots come from the bridge; skip both.
                if (authority == null || authority.contains("externalstorage")
                        || authority.startsWith("com.mixplorer")) continue;
                String treeId = DocumentsContract.getTreeDocumentId(tree);
                // Skip grants that duplicate a root found above; Drive roots match by account.
                boolean duplicate = false;
                for (Node existing : result) {
                    // Only document roots are compared; local roots have no tree and are skipped
                    // by the local() test first.
                    if (!existing.local() && authority.equals(existing.tree.getAuthority())
                            && (treeId.equals(existing.id) || (DRIVE_AUTHORITY.equals(authority)
                                    && account(treeId).equals(account(existing.id))))) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) continue;
                // read throws when the tree is not a readable directory, and the catch below then
                // drops this grant without an error entry.
                Node node = read(tree, treeId);
                node.name = "Connected folder · " + node.name;
                result.add(node);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public void connect(Node root) throws Exception {
        // Null and local roots need no grant, and a root already connected returns without calling
        // the bridge.
        if (root == null || root.local()) return;
        if (root.grantNeeded) {
            Bundle reply = callBridge(resolver, root.tree.getAuthority(), "downloadrouter.v3.grant", root.id, null);
            // A null reply or one with no "tree" string aborts before anything on root changes.
            if (reply == null || reply.getString("tree") == null) {
                throw new IOException("Enable Download Router in LSPosed for this provider");
            }
            // The root now points at the granted tree, so later list and ancestry calls on it
            // build URIs from the new tree.
            root.tree = Uri.parse(reply.getString("tree"));
            try {
                // A SecurityException here is ignored; the node is still marked as connected.
                resolver.takePersistableUriPermission(root.tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            // Cleared only after the tree is replaced, so a failed grant leaves the root ready for
            // another try.
            root.grantNeeded = false;
        }
    }

    public void ensureTreeGrant(Uri target) throws Exception {
        if (target == null || local(target)) return;
        String authority = target.getAuthority();
        // Only Drive and com.mixplorer trees go through the bridge grant; any other tree returns
        // with nothing done.
        if (!DRIVE_AUTHORITY.equals(authority)
                && (authority == null || !authority.startsWith("com.mixplorer"))) return;
        // This line is outside the try, so a URI that is not a tree throws to the caller.
        String id = DocumentsContract.getTreeDocumentId(target);
        try {
            // Unlike connect, every failure here is swallowed and the target URI is left as given.
            Bundle reply = callBridge(resolver, authority, "downloadrouter.v3.grant", id, null);
            if (reply != null && reply.getString("tree") != null) {
                try {
                    resolver.takePersistableUriPermission(Uri.parse(reply.getString("tree")),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public Node read(Uri tree, String id) throws Exception {
        // Thrown if all five attempts end without an exception, which happens when the query keeps
        // returning no row or a non-directory row.
        Exception last = new IOException("Folder metadata is still loading");
        boolean warmed = false;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                    // A null cursor, an empty cursor, a non-directory row or an empty display name
                    // all fall through to another attempt.
                    if (cursor != null && cursor.moveToFirst()) {
                        String mime = str(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE);
                        String name = str(cursor, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime) && !name.isEmpty()) {
                            Node node = new Node();
                            node.tree = tree;
                            node.id = str(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                            // An empty id column falls back to the id that was asked for.
                            if (node.id.isEmpty()) node.id = id;
                            node.name = name;
                            String authority = tree.getAuthority();
                            // Labels by authority: com.mixplorer first, then any authority
                            // containing "docs", else "Connected folder".
                            node.provider = authority != null && authority.startsWith("com.mixplorer")
                                    ? "Google Drive · MiXplorer"
                                    : (authority != null && authority.contains("docs")
                                    ? "Google Drive" : "Connected folder");
                            return node;
                        }
                    }
                }
            } catch (SecurityException exception) {
                // A permission error will not change on retry, so it ends the loop at once.
                throw exception;
            } catch (Exception exception) {
                last = exception;
            }
            // For Drive, refresh once before the next attempt; otherwise back off.
            if (!warmed && isDrive(tree)) {
                refreshCloud(tree, id, null);
                Thread.sleep(900);
                warmed = true;
            } else if (attempt < 4) {
                // Other trees sleep 250, 500, 1000 and 2000 ms after attempts 0 to 3, about 3.75
                // seconds before the last attempt.
                Thread.sleep(250L << attempt);
            }
        }
        throw last;
    }

    public Cursor loadedChildren(Uri tree, String documentId, CancellationSignal cancellationSignal) throws Exception {
        // Uses the TTL throttle rather than forcing a Drive refresh.
        return loadedChildren(tree, documentId, cancellationSignal, false);
    }

    public Cursor loadedChildren(Uri tree, String documentId, CancellationSignal cancellationSignal, boolean forcePoll) throws Exception {
        // The caller owns the returned cursor and must close it; on any failure every cursor
        // opened here is closed before the rethrow.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
        };
        // Tracked so the global observer is unregistered only when it was registered.
        boolean registeredGlobalObserver = false;
        List<Cursor> observed = new ArrayList<>();
        Object lock = new Object();
        // Counts change notifications; the waits below compare it to a snapshot to see if anything
        // arrived.
        AtomicInteger changes = new AtomicInteger();
        // onChange runs on the main looper, then bumps the counter and wakes any thread waiting on
        // lock.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean selfChange) {
                changes.incrementAndGet();
                synchronized (lock) { lock.notifyAll(); }
            }
        };
        try {
            // Refresh each Drive folder at most once per TTL; forcePoll bypasses the throttle.
            if (isDrive(tree)) {
                String key = tree.getAuthority() + "|" + documentId;
                long now = SystemClock.elapsedRealtime();
                Long last = lastSynced.get(key);
                // Example: with a 15000 ms TTL, a folder refreshed 9 s ago is skipped and one
                // refreshed 16 s ago runs again.
                boolean runRefresh = forcePoll || last == null || (now - last) >= CLOUD_REFRESH_TTL_MS;
                if (runRefresh) {
                    try {
                        resolver.registerContentObserver(DRIVE_NOTIFY_URI, true, observer);
                        registeredGlobalObserver = true;
                    } catch (Throwable ignored) {
                    }
                    // Opening a cursor before the refresh and observing it lets the provider's
                    // change notification for this listing wake the wait.
                    Cursor first = resolver.query(children, projection, null, null, null, cancellationSignal);
                    if (first != null) {
                        observed.add(first);
                        first.registerContentObserver(observer);
                    }
                    // Snapshot taken before the refresh, so a notification that arrives during the
                    // refresh call still counts.
                    int version = changes.get();
                    if (refreshCloud(tree, documentId, cancellationSignal)) {
                        // A forced poll waits longer for Drive to apply changes.
                        long waitMs = forcePoll ? 7000 : 3500;
                        long deadline = SystemClock.elapsedRealtime() + waitMs;
                        // Wait until a change notification arrives or the deadline passes.
                        while (changes.get() == version && SystemClock.elapsedRealtime() < deadline) {
                            if (cancellationSignal != null) cancellationSignal.throwIfCanceled();
                            synchronized (lock) {
                                long remaining = deadline - SystemClock.elapsedRealtime();
                                if (remaining > 0) lock.wait(Math.min(remaining, 400));
                            }
                        }
                        // A short pause after a notification gives the provider a moment before
                        // the listing is queried again.
                        if (changes.get() > version) Thread.sleep(250);
                    }
                    // Stored even when refreshCloud returned false, so a refresh the provider did
                    // not handle is not retried for another TTL.
                    lastSynced.put(key, SystemClock.elapsedRealtime());
                }
            }
            // Overall limit for a provider that keeps reporting loading; the Drive wait above is
            // not counted in it.
            long deadline = SystemClock.elapsedRealtime() + 45_000;
            while (true) {
                if (cancellationSignal != null) cancellationSignal.throwIfCanceled();
                Cursor cursor = resolver.query(children, projection, null, null, null, cancellationSignal);
                // A null cursor is a hard failure with no retry.
                if (cursor == null) throw new IOException("Destination listing unavailable");
                observed.add(cursor);
                cursor.registerContentObserver(observer);
                Bundle extras = cursor.getExtras();
                String error = extras == null ? null : extras.getString(DocumentsContract.EXTRA_ERROR);
                // An error string in the extras ends the listing with that message.
                if (error != null && !error.isEmpty()) throw new IOException(error);
                boolean loading = extras != null && extras.getBoolean(DocumentsContract.EXTRA_LOADING, false);
                // EXTRA_LOADING means the rows may be partial; only a cursor without the flag is
                // returned.
                if (!loading) {
                    // Keep the returned cursor open and release the others.
                    for (Cursor other : observed) {
                        try { other.unregisterContentObserver(observer); } catch (Exception ignored) { }
                        // The returned cursor stays open, but its observer is unregistered in the
                        // same loop.
                        if (other != cursor) other.close();
                    }
                    if (registeredGlobalObserver) {
                        try { resolver.unregisterContentObserver(observer); } catch (Exception ignored) { }
                    }
                    return cursor;
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    // Checked after a loading result, so the last loading cursor stays in observed
                    // and is closed by the catch.
                    throw new IOException("Drive is still loading this folder; retry shortly");
                }
                // Providers report loading instead of blocking; wake on a change
                // or re-query after a short delay.
                synchronized (lock) { lock.wait(800); }
            }
        } catch (Throwable failure) {
            if (registeredGlobalObserver) {
                try { resolver.unregisterContentObserver(observer); } catch (Exception ignored) { }
            }
            for (Cursor cursor : observed) {
                try { cursor.unregisterContentObserver(observer); } catch (Exception ignored) { }
                if (cursor != null) {
                    try { cursor.close(); } catch (Exception ignored) { }
                }
            }
            // Rethrows the original failure, including a cancellation, after all cleanup.
            throw failure;
        }
    }

    public List<Node> list(Node parent, CancellationSignal cancellationSignal) throws Exception {
        // Uses the TTL throttle rather than forcing a refresh.
        return list(parent, cancellationSignal, false);
    }

    public List<Node> list(Node parent, CancellationSignal cancellationSignal, boolean forcePoll) throws Exception {
        List<Node> result = new ArrayList<>();
        if (parent.local()) {
            // listFiles returns null for a path that is not a readable directory.
            File[] files = parent.file.listFiles();
            if (files == null) throw new IOException("Cannot read this folder");
            Node root = parent;
            while (root.parent != null) root = root.parent;
            File base = root.file;
            // The trailing separator keeps a sibling such as "/storage/emulated/01" from matching
            // a root "/storage/emulated/0".
            String rootPath = base.getCanonicalPath() + File.separator;
            for (File file : files) {
                if (cancellationSignal != null) cancellationSignal.throwIfCanceled();
                // Only directories are listed; files are skipped.
                if (!file.isDirectory()) continue;
                // Entries whose canonical path leaves the root, such as a symlink pointing
                // elsewhere, are left out.
                if (!file.getCanonicalPath().startsWith(rootPath)) continue;
                Node node = new Node();
                node.file = file;
                node.name = file.getName();
                node.parent = parent;
                node.provider = "On device";
                result.add(node);
            }
        } else {
            Node root = parent;
            while (root.parent != null) root = root.parent;
            // The top root must hold a real tree grant before children are asked for, since
            // parent.tree is read right after connect.
            connect(root);
            if (parent.tree.getAuthority().startsWith("com.mixplorer")) {
                Bundle extra = new Bundle();
                extra.putString("tree", parent.tree.toString());
                // forcePoll is passed to the bridge as its "refresh" flag instead of running the
                // throttle in loadedChildren.
                extra.putBoolean("refresh", forcePoll);
                Bundle reply = callBridge(resolver, parent.tree.getAuthority(), "downloadrouter.v3.folders", parent.id, extra);
                // A reply without a "folders" key fails; a key with a null list gives an empty
                // result.
                if (reply == null || !reply.containsKey("folders")) {
                    throw new IOException("Folder bridge did not return a listing");
                }
                ArrayList<Bundle> folders = reply.getParcelableArrayList("folders");
                if (folders != null) for (Bundle item : folders) {
                    if (cancellationSignal != null) cancellationSignal.throwIfCanceled();
                    Node node = new Node();
                    node.id = item.getString("id");
                    node.name = item.getString("name");
                    node.tree = parent.tree;
                    node.parent = parent;
                    node.provider = parent.provider;
                    result.add(node);
                }
            } else try (Cursor cursor = loadedChildren(parent.tree, parent.id, cancellationSignal, forcePoll)) {
                while (cursor.moveToNext()) {
                    // Only directory rows are kept.
                    if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(str(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE)))
                        continue;
                    Node node = new Node();
                    node.id = str(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                    node.name = str(cursor, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    node.tree = parent.tree;
                    node.provider = parent.provider;
                    node.parent = parent;
                    result.add(node);
                }
            }
        }
        // Sorted by name ignoring case, the same for every branch.
        result.sort((first, second) -> String.CASE_INSENSITIVE_ORDER.compare(first.name, second.name));
        return result;
    }

    public List<Node> ancestry(Node root, Uri target) throws Exception {
        // Connecting first may replace root.tree, so all tree URIs below are built from the
        // granted tree.
        connect(root);
        List<Node> result = new ArrayList<>();
        // The root is always the first entry; a target outside it returns this single-entry list.
        result.add(root);
        if (root.local()) {
            File file = new File(target.getPath());
            String base = root.file.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Example: base "/storage/emulated/0" with target "/storage/emulated/0/Download/Sub"
            // passes; "/storage/other" returns only the root.
            if (!path.equals(base) && !path.startsWith(base + "/")) return result;
            // Splitting "/Download/Sub" gives "", "Download" and "Sub"; the empty first part is
            // skipped below.
            String[] parts = path.substring(base.length()).split("/");
            Node parent = root;
            for (String part : parts) {
                if (part.isEmpty()) continue;
                Node node = new Node();
                node.name = part;
                node.file = new File(parent.file, part);
                node.provider = root.provider;
                node.parent = parent;
                result.add(node);
                parent = node;
            }
            return result;
        }
        if (DRIVE_AUTHORITY.equals(root.tree.getAuthority())
                && !account(root.id).equals(account(id(target)))) {
            throw new IOException("This folder belongs to a different Drive account");
        }
        // Refresh a Drive root at most once per TTL before resolving the target.
        if (isDrive(root.tree)) {
            // A separate throttle key from the listing keys, so listing a root does not delay this
            // refresh and the reverse.
            String refreshKey = root.tree.getAuthority() + "|root|" + root.id;
            Long last = lastSynced.get(refreshKey);
            if (last == null || SystemClock.elapsedRealtime() - last >= CLOUD_REFRESH_TTL_MS) {
                // The refresh targets the target's document rather than the root.
                refreshCloud(root.tree, id(target), null);
                Thread.sleep(600);
                lastSynced.put(refreshKey, SystemClock.elapsedRealtime());
            }
        }
        // The target must be a readable directory; its returned id replaces the id taken from the
        // URI for all matching below.
        String documentId = read(root.tree, id(target)).id;
        List<String> parts = new ArrayList<>();
        if (root.tree.getAuthority().startsWith("com.mixplorer")
                || root.tree.getAuthority().contains("externalstorage")) {
            // These providers use path-like ids; an id that is not the root id or below it leaves
            // just the root.
            if (!(documentId + "/").startsWith(root.id.endsWith(":") ? root.id : root.id + "/")) return result;
            String current = root.id;
            for (String part : documentId.substring(root.id.length()).split("/")) {
                if (part.isEmpty()) continue;
                // Example: root "primary:" and id "primary:Download/Sub" give "primary:Download"
                // then "primary:Download/Sub"; a root without a trailing ':' gets a '/' before
                // each part.
                current += (current.endsWith(":") ? "" : "/") + part;
                parts.add(current);
            }
        } else if (DRIVE_AUTHORITY.equals(root.tree.getAuthority())) {
            // Drive ancestry comes from the bridge.
            Bundle extra = new Bundle();
            extra.putString("tree", root.tree.toString());
            Bundle path = callBridge(resolver, root.tree.getAuthority(), "downloadrouter.v3.path",
                    documentId, extra);
            // A missing reply or path list is an error here, unlike the path-prefix branch, which
            // quietly returns the root alone.
            if (path == null || path.getStringArrayList("path") == null) {
                throw new IOException("Provider did not return folder ancestry");
            }
            parts.addAll(path.getStringArrayList("path"));
        } else {
            Uri document = DocumentsContract.buildDocumentUriUsingTree(root.tree, documentId);
            DocumentsContract.Path path = DocumentsContract.findDocumentPath(resolver, document);
            if (path == null) throw new IOException("Provider did not return folder ancestry");
            // findDocumentPath asks the provider for the chain of document ids from the tree root
            // to the target.
            parts.addAll(path.getPath());
        }
        // Drops the root when the list starts with it, so the root does not appear twice.
        if (!parts.isEmpty() && parts.get(0).equals(root.id)) parts.remove(0);
        Node parent = root;
        for (String id : parts) {
            // Each ancestor is read in turn, so every step can retry and sleep like read.
            Node node = read(root.tree, id);
            node.parent = parent;
            node.provider = root.provider;
            result.add(node);
            parent = node;
        }
        return result;
    }

    public Node createFolder(Node parent, String name) throws Exception {
        // Rejects empty, "." and "..", and any name with a slash, backslash or NUL, so the new
        // folder is always a direct child of parent.
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
            throw new IOException("Enter a single folder name");
        }
        if (parent.local()) {
            File file = new File(parent.file, name);
            // mkdir fails both when the name exists and when the parent cannot be written; both
            // give the same message.
            if (!file.mkdir()) throw new IOException("Folder already exists or cannot be created");
            Node node = new Node();
            node.file = file;
            node.name = name;
            node.parent = parent;
            node.provider = parent.provider;
            return node;
        }
        // createDocument may return null instead of throwing; that case is turned into an
        // IOException below.
        Uri directory = DocumentsContract.createDocument(resolver, parent.uri(),
                DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (directory == null) throw new IOException("Could not create folder");
        // Reading the new folder back confirms it is a directory and gives its name as the
        // provider stored it.
        Node node = read(parent.tree, DocumentsContract.getDocumentId(directory));
        node.parent = parent;
        node.provider = parent.provider;
        if (isDrive(parent.tree)) {
            // Dropping the parent's throttle entry makes the next listing of the parent refresh
            // Drive, so the new folder shows up.
            lastSynced.remove(parent.tree.getAuthority() + "|" + parent.id);
        }
        return node;
    }

    public boolean sameFolder(Node first, Node second) {
        // Equal URI strings are the fast path for every kind of node.
        if (first.key().equals(second.key())) return true;
        // Two Drive folders match when the bridge resolves both to the same last path entry.
        if (!first.local() && !second.local()
                && Objects.equals(first.tree.getAuthority(), second.tree.getAuthority())
                && DRIVE_AUTHORITY.equals(first.tree.getAuthority())) {
            try {
                // Any failure to resolve either side counts as different folders rather than an
                // error.
                return canonicalFolder(first).equals(canonicalFolder(second));
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    String canonicalFolder(Node node) throws Exception {
        Bundle extra = new Bundle();
        extra.putString("tree", node.tree.toString());
        // The bridge's "path" list is the same one ancestry uses for Drive; its last entry serves
        // as the folder's identity.
        Bundle reply = callBridge(resolver, node.tree.getAuthority(), "downloadrouter.v3.path", node.id, extra);
        ArrayList<String> path = reply == null ? null : reply.getStringArrayList("path");
        // A null reply, a missing list and an empty list all fail the same way.
        if (path == null || path.isEmpty()) throw new IOException("Folder identity unavailable");
        return path.get(path.size() - 1);
    }

    public static Uri allocate(Context context, Uri parent, String mime, String name) throws Exception {
        if (local(parent)) {
            File file = new File(parent.getPath(), name);
            // createNewFile refuses an existing name, so a file that is already there is never
            // overwritten.
            if (!file.createNewFile()) throw new IOException("A file with this name already exists");
            return Uri.fromFile(file);
        }
        String parentId = id(parent);
        if (parent.getAuthority().startsWith("com.mixplorer")) {
            // For com.mixplorer the child URI is built from the parent id plus the name with no
            // provider call, so nothing exists until it is written.
            return DocumentsContract.buildDocumentUriUsingTree(parent, parentId
                    + (parentId.endsWith(":") ? "" : "/") + name);
        }
        // Other providers create the document; the result may be null, which validate checks.
        return DocumentsContract.createDocument(context.getContentResolver(),
                DocumentsContract.buildDocumentUriUsingTree(parent, parentId), mime, name);
    }

    public static boolean delete(Context context, Uri uri) throws Exception {
        // Local files go through File.delete and documents through deleteDocument; both report
        // failure by returning false.
        return local(uri) ? new File(uri.getPath()).delete()
                : DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    }

    // Proves the destination is writable by writing a small probe file, reading it
    // back and deleting it again.
    public void validate(Node target) throws Exception {
        // The default Downloads folder is accepted without a grant check or probe.
        if (isDefaultDownload(target.destination())) return;
        if (!target.local()) {
            // Remote targets get a best-effort grant and must read back as a directory before any
            // write.
            ensureTreeGrant(target.tree);
            read(target.tree, target.id);
        }
        // A random hidden name keeps the probe from clashing with an existing file.
        String probeName = ".downloadrouter-check-" + UUID.randomUUID() + ".tmp";
        // The content is a random UUID string, 36 bytes in UTF-8, so a stale file cannot pass the
        // comparison.
        byte[] probe = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        Uri uri = null;
        Exception last = null;
        try {
            try {
                uri = allocate(context, target.destination(), "application/octet-stream", probeName);
            } catch (Exception first) {
                // Only Drive gets a second try, after a refresh and a one-second pause; other
                // failures propagate at once.
                if (!isDrive(target.tree)) throw first;
                refreshCloud(target.tree, target.id, null);
                Thread.sleep(1000);
                uri = allocate(context, target.destination(), "application/octet-stream", probeName);
            }
            // A null URI means createDocument returned nothing without throwing.
            if (uri == null) throw new IOException("This folder is not writable (it may have been deleted on Drive). Refresh and choose another.");
            // The stream is closed before the read-back starts, so the provider has the whole
            // write.
            try (OutputStream output = resolver.openOutputStream(uri, "w")) {
                if (output == null) throw new IOException("The provider did not open a writer");
                output.write(probe);
                output.flush();
            }
            // Read the probe back, retrying with backoff while the provider settles.
            boolean verified = false;
            // Sleeps 250, 500, 1000, 2000, 4000 and 8000 ms after each failed attempt, about 15.75
            // seconds at most.
            for (int attempt = 0; attempt < 6; attempt++) {
                try (InputStream input = resolver.openInputStream(uri)) {
                    if (input != null) {
                        byte[] read = new byte[probe.length];
                        int offset = 0;
                        while (offset < read.length) {
                            int bytesRead = input.read(read, offset, read.length - offset);
                            // End of stream ends the read; a short file then fails the length
                            // check below.
                            if (bytesRead <= 0) break;
                            offset += bytesRead;
                        }
                        // Both the full length and every byte must match.
                        if (offset == read.length && Arrays.equals(read, probe)) {
                            verified = true;
                            break;
                        }
                    }
                } catch (Exception retry) {
                    // Only the latest failure is kept and attached as the cause if all attempts
                    // fail.
                    last = retry;
                }
                Thread.sleep(250L << attempt);
            }
            if (!verified) throw new IOException("Folder write check timed out. Retry after Drive finishes syncing.", last);
            if (!delete(context, uri)) throw new IOException("Could not remove temporary check file");
            // Cleared after a successful delete so the finally block does not delete again.
            uri = null;
        } finally {
            if (uri != null) {
                // On any failure after allocation the probe is removed, and errors during that
                // cleanup are ignored so the original exception is kept.
                try { delete(context, uri); } catch (Exception ignored) { }
            }
        }
    }
}
