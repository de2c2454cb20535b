/*
 * Exposes download routing, destination settings and folder browsing to a fixed set of calling
 * packages as a typed RPC over ContentProvider.call, keyed by method name. Each call checks the
 * calling package, drops the binder identity, then dispatches to one handler that reads or writes
 * the "router" SharedPreferences and the queue.db database and returns a result Bundle. Any
 * failure becomes a Bundle carrying only an "error" string. Folder nodes cross the boundary as
 * Bundles through nodeToBundle and bundleToNode, and folder work is delegated to FolderAccess.
 * Settings changes and registered downloads start, nudge or stop RouterService when all-files
 * access is granted.
 */
package io.github.miralor.downloadrouter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Single bridge ContentProvider. Allowlisted callers (this app and the Chrome channels) invoke
// typed methods via {@link #call}; the calling package is checked on every call.
//
// Methods:
//   getState           -> Bundle { tree,label,provider,isDefault,path[],enabled,
//                                  askMode,move,quietDrive,xEnabled,xCount,xError,status,
//                                  lastTransfer,hasStorageAccess,activeTransfers,recent[Bundle] }
//   listRoots          -> Bundle { roots: ArrayList<Bundle>, errors: ArrayList<String> }
//   listChildren       -> input = a Node Bundle (+forceRefresh)
//                         Bundle { children: ArrayList<Bundle>, tree }
//   ancestry           -> input { root: Bundle, target: <content URI string> }
//                         Bundle { chain: ArrayList<Bundle> }
//   validateDestination-> input { node: Bundle, saveAsDefault: bool, path: ArrayList<String> }
//                         Bundle { ok, tree: <URI string>, isDefault }
//   setConfig          -> input { askMode, enabled, move, xEnabled, quietDrive }
public class RouterBridgeProvider extends ContentProvider {
    /**
     * URI is built from AUTHORITY so callers can address call() at the content URI of this
     * provider.
     */
    public static final String AUTHORITY = "io.github.miralor.downloadrouter.bridge";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Compared by exact package name against getCallingPackage(); a package outside this set, or a
     * caller whose package is unknown (null), is rejected.
     */
    private static final Set<String> ALLOWED_CALLERS = new HashSet<>(Arrays.asList(
            "io.github.miralor.downloadrouter",
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.chrome.canary"
    ));

    /**
     * There is no state to set up, because every handler opens its own FolderAccess, preferences
     * and database handles per call, so true only reports a successful start.
     */
    @Override public boolean onCreate() { return true; }

    /**
     * Throws instead of returning an error bundle, and call() runs it before its try block, so a
     * rejected caller receives the SecurityException itself rather than an {error} result.
     */
    private void enforceCaller() {
        String caller = getCallingPackage();
        if (caller == null || !ALLOWED_CALLERS.contains(caller)) {
            throw new SecurityException("Unauthorized caller: " + caller);
        }
    }

    /**
     * Order matters: the caller check runs first, then the context check, then the identity swap.
     * A null extras is replaced by an empty Bundle so handlers can read defaults without null
     * checks.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        enforceCaller();
        final Context ctx = getContext();
        if (ctx == null) return errorBundle("Context unavailable");

        // Drop the caller's binder identity so the handlers (service starts, database and
        // preference writes) run as this app rather than as the caller.
        final long token = Binder.clearCallingIdentity();
        try {
            return dispatch(ctx, method, arg, extras == null ? new Bundle() : extras);
        } catch (Throwable t) {
            Log.w("DownloadRouter", "Bridge call " + method + " failed: " + t.getMessage());
            // The message text is used when present, otherwise the exception's simple class name,
            // so the "error" value is never empty for a thrown failure.
            return errorBundle(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        } finally {
            // Restored in finally, so the thread does not keep this app's identity after the call
            // even when a handler throws.
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Runs before every method, so the x_enabled default is in place before getState or setConfig
     * reads it.
     */
    private Bundle dispatch(Context ctx, String method, String arg, Bundle in) throws Exception {
        // Default the X toggle to off on first call.
        final SharedPreferences prefs = ctx.getSharedPreferences("router", Context.MODE_PRIVATE);
        // The contains check writes the default only while the key is absent, so a value set later
        // through setConfig is never overwritten; commit writes synchronously.
        if (!prefs.contains("x_enabled")) {
            prefs.edit().putBoolean("x_enabled", false).commit();
        }
        // Switching on a null method name throws, and call() turns that into an error bundle like
        // any other failure.
        switch (method) {
            case "getState":            return handleGetState(ctx, prefs);
            case "setConfig":           return handleSetConfig(ctx, prefs, in);
            case "retry":               return handleRetry(ctx, prefs);
            case "listRoots":           return handleListRoots(ctx);
            case "listChildren":        return handleListChildren(ctx, in);
            case "ancestry":            return handleAncestry(ctx, in);
            case "createFolder":        return handleCreateFolder(ctx, in);
            case "validateDestination": return handleValidateDestination(ctx, prefs, in);
            case "registerDownload":    return handleRegisterDownload(ctx, prefs, in);
            case "notifyCompleted":     return handleNotifyCompleted(ctx);
            default:                    return errorBundle("Unknown method: " + method);
        }
    }

    // ----- download routing ------------------------------------------------------

    // Registers the chosen destination for a download and returns the exact on-device
    // filename to download to. The route is queued in pending_routes for RouterService.
    private Bundle handleRegisterDownload(Context ctx, SharedPreferences prefs, Bundle in) throws Exception {
        // Every input is optional; a missing tree (empty string) routes to the on-device Download
        // folder.
        final String desired = in.getString("desiredName", "download");
        final String treeStr = in.getString("tree", "");
        final String label = in.getString("label", "Downloads");
        final String provider = in.getString("provider", "On device");
        final ArrayList<String> path = in.getStringArrayList("path");
        final boolean saveAsFixed = in.getBoolean("saveAsFixed", false);
        final boolean dontAskAgain = in.getBoolean("dontAskAgain", false);
        final Uri destination = treeStr.isEmpty() ? FolderAccess.defaultDownloadUri() : Uri.parse(treeStr);
        // onDevice decides the stored label and provider, the skip flag, whether the recent list
        // is updated and whether the mover is started.
        final boolean onDevice = FolderAccess.isDefaultDownload(destination);
        // Either flag persists the destination under the same keys validateDestination writes:
        // path as a JSON array, path_for tied to the tree it describes, and path_version 3.
        if (saveAsFixed || dontAskAgain) {
            SharedPreferences.Editor e = prefs.edit();
            e.putString("tree", destination.toString())
                    .putString("label", onDevice ? "Downloads" : label)
                    .putString("provider", onDevice ? "On device" : provider)
                    .putString("path", new JSONArray(path == null ? new ArrayList<String>() : path).toString())
                    .putString("path_for", destination.toString())
                    .putInt("path_version", 3);
            if (dontAskAgain) {
                // "Always save here without asking": persist, drop ask-mode, arm the mover.
                e.putBoolean("ask_mode", false);
                // The built-in folder leaves routing disabled because nothing needs moving; any
                // other destination enables it.
                e.putBoolean("enabled", !onDevice);
            }
            e.commit();
        }
        // The recent list only ever receives external destinations; a null path is recorded as an
        // empty list.
        if (!onDevice) recordRecent(prefs, destination.toString(), label, provider, path == null ? new ArrayList<String>() : path);

        // If a same-named file already sits in the local Download dir, this one gets " (N)"
        // so nothing is overwritten.
        String localName = desired;
        // Renaming is checked only when the file will leave the device and all-files access lets
        // the Download directory be inspected; otherwise the desired name is returned unchanged.
        if (!onDevice && Environment.isExternalStorageManager()) {
            File dl = FolderAccess.defaultDownloadDir();
            if (new File(dl, desired).exists()) {
                // Example: "report.pdf" with "report.pdf" and "report (1).pdf" already present
                // gives stem "report", ext ".pdf", and the loop stops at n=2, giving "report
                // (2).pdf". Because dot must be above 0, ".env" is all stem and becomes ".env
                // (1)"; "a.tar.gz" splits at the last dot into "a.tar (1).gz".
                int dot = desired.lastIndexOf('.');
                String stem = dot > 0 ? desired.substring(0, dot) : desired;
                String ext = dot > 0 ? desired.substring(dot) : "";
                int n = 1;
                while (new File(dl, stem + " (" + n + ")" + ext).exists() && n < 500) n++;
                localName = stem + " (" + n + ")" + ext;
            }
        }

        // Capture the baseline (needs all-files access).
        if (Environment.isExternalStorageManager()) RouterService.baseline(ctx);

        // The move setting (default true) is read once and copied into the row, so each queued
        // route carries its own flag.
        final boolean move = prefs.getBoolean("move", true);
        // try-with-resources closes the database after both the insert and the count.
        try (SQLiteDatabase db = ctx.openOrCreateDatabase("queue.db", Context.MODE_PRIVATE, null)) {
            // The schema is ensured first so the insert works on the very first registration.
            RouterService.ensureSchema(db);
            ContentValues v = new ContentValues();
            v.put("local_name", localName);
            v.put("desired_name", desired);
            v.put("tree", destination.toString());
            v.put("label", onDevice ? "Downloads" : label);
            v.put("provider", onDevice ? "On device" : provider);
            v.put("move", move ? 1 : 0);
            // On-device destination: there is nothing to move.
            v.put("skip", onDevice ? 1 : 0);
            // Epoch milliseconds at registration time.
            v.put("created_at", System.currentTimeMillis());
            db.insert("pending_routes", null, v);
            // Mirror the queue depth to plain prefs.
            int hint = (int) DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending_routes", null);
            prefs.edit().putInt("pending_routes_hint", hint).commit();
        }
        // Only start the mover when the file has to leave the device.
        if (!onDevice && Environment.isExternalStorageManager()) {
            try {
                // A failed start is only logged, so the row stays queued and the caller still gets
                // ok with its localName.
                ctx.startForegroundService(new Intent(ctx, RouterService.class));
            } catch (Exception e) {
                Log.w("DownloadRouter", "Could not start RouterService: " + e.getMessage());
            }
        }
        // The caller must download to localName, which can differ from desiredName after renaming.
        Bundle out = new Bundle();
        out.putBoolean("ok", true);
        out.putString("localName", localName);
        out.putBoolean("isDefault", onDevice);
        return out;
    }

    // Called when a download completes: nudge the mover so a new file is found right away.
    // Never creates routing state — pure wake-up, safe to call blindly.
    private Bundle handleNotifyCompleted(Context ctx) {
        // The nudge is sent only when all-files access is granted and RouterService.shouldRun
        // agrees; otherwise the method just reports ok.
        if (Environment.isExternalStorageManager() && RouterService.shouldRun(ctx)) {
            try {
                ctx.startForegroundService(new Intent(ctx, RouterService.class).setAction("nudge"));
            } catch (Exception ignored) { }
        }
        Bundle out = new Bundle();
        out.putBoolean("ok", true);
        return out;
    }

    // ----- methods ---------------------------------------------------------------

    private Bundle handleGetState(Context ctx, SharedPreferences p) {
        // A missing or built-in tree is normalised to the default Download URI with fixed label,
        // provider and a two-segment path, so the returned tree is never empty. Preference keys
        // are snake_case while bundle keys are camelCase.
        Bundle b = new Bundle();
        String tree = p.getString("tree", "");
        boolean isDefault = tree.isEmpty() || FolderAccess.isDefaultDownload(Uri.parse(tree));
        if (isDefault) tree = FolderAccess.defaultDownloadUri().toString();
        b.putString("tree", tree);
        b.putString("label", isDefault ? "Downloads" : p.getString("label", "Selected folder"));
        b.putString("provider", isDefault ? "On device" : p.getString("provider", "Folder"));
        b.putBoolean("isDefault", isDefault);
        ArrayList<String> path = new ArrayList<>();
        if (isDefault) {
            path.add("Internal storage");
            path.add("Download");
        } else {
            try {
                // A malformed stored path stops parsing; the segments read before the error are
                // kept.
                JSONArray arr = new JSONArray(p.getString("path", "[]"));
                for (int i = 0; i < arr.length(); i++) path.add(arr.getString(i));
            } catch (Exception ignored) { }
        }
        b.putStringArrayList("path", path);
        b.putBoolean("enabled", p.getBoolean("enabled", false));
        b.putBoolean("askMode", p.getBoolean("ask_mode", false));
        b.putBoolean("move", p.getBoolean("move", true));
        b.putBoolean("quietDrive", p.getBoolean("quiet_drive", true));
        b.putBoolean("xEnabled", p.getBoolean("x_enabled", false));
        b.putLong("xCount", p.getLong("x_count", 0));
        b.putString("xError", p.getString("x_error", ""));
        b.putString("status", p.getString("status", ""));
        b.putLong("lastTransfer", p.getLong("last_transfer", 0));
        b.putBoolean("hasStorageAccess", Environment.isExternalStorageManager());
        long active = 0;
        // Only the real downloads, queued or in flight: X-image entries in the queue
        // table are not counted.
        try (SQLiteDatabase db = ctx.openOrCreateDatabase("queue.db", Context.MODE_PRIVATE, null)) {
            // Any failure opening or counting leaves activeTransfers at 0 instead of failing the
            // whole state call.
            RouterService.ensureSchema(db);
            active = DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM queue WHERE state IN (0,1)"
                + " AND k NOT LIKE 'x-image:%'", null);
        } catch (Exception ignored) { }
        b.putLong("activeTransfers", active);
        // Only recent entries with a non-empty tree and label survive loadRecent.
        b.putParcelableArrayList("recent", loadRecent(p));
        return b;
    }

    /**
     * Only keys present in the input are changed. askMode is handled before enabled and both go
     * through one editor, where the later put wins: {askMode:false, enabled:true} ends with
     * enabled true even for the built-in folder.
     */
    private Bundle handleSetConfig(Context ctx, SharedPreferences p, Bundle in) {
        final SharedPreferences.Editor e = p.edit();
        if (in.containsKey("askMode")) {
            boolean ask = in.getBoolean("askMode");
            e.putBoolean("ask_mode", ask);
            // Leaving ask-mode arms routing only if a private folder is set.
            if (!ask) {
                // Reads the committed tree; nothing in this call writes tree, so it is the current
                // destination.
                String t = p.getString("tree", "");
                e.putBoolean("enabled", !t.isEmpty() && !FolderAccess.isDefaultDownload(Uri.parse(t)));
            }
        }
        if (in.containsKey("enabled")) e.putBoolean("enabled", in.getBoolean("enabled"));
        if (in.containsKey("move")) e.putBoolean("move", in.getBoolean("move"));
        if (in.containsKey("xEnabled")) e.putBoolean("x_enabled", in.getBoolean("xEnabled"));
        if (in.containsKey("quietDrive")) {
            boolean quiet = in.getBoolean("quietDrive");
            e.putBoolean("quiet_drive", quiet);
            // Pass the setting on to Drive's bridge; best-effort.
            try {
                FolderAccess.callBridge(ctx.getContentResolver(), "com.google.android.apps.docs.storage",
                        "downloadrouter.v3.quiet", quiet ? "1" : "0", null);
            } catch (Exception ignored) { }
        }
        // Committed synchronously before baseline and syncService run, so anything they read from
        // preferences already holds the new values.
        e.commit();
        if (Environment.isExternalStorageManager()) {
            try { RouterService.baseline(ctx); } catch (Exception ignored) { }
        }
        syncService(ctx);
        // Returns the full state so the caller can redraw from one response.
        return handleGetState(ctx, p);
    }

    /**
     * The cloud cache is cleared even without all-files access; a failed service start returns an
     * error bundle instead of the state.
     */
    private Bundle handleRetry(Context ctx, SharedPreferences p) {
        FolderAccess.invalidateCloudCache();
        if (Environment.isExternalStorageManager()) {
            try {
                ctx.startForegroundService(new Intent(ctx, RouterService.class).setAction("retry"));
            } catch (Exception e) {
                return errorBundle(e.getMessage());
            }
        }
        return handleGetState(ctx, p);
    }

    /**
     * roots() fills errors as it goes, and both the roots found and the error strings are returned
     * together.
     */
    private Bundle handleListRoots(Context ctx) {
        FolderAccess access = new FolderAccess(ctx);
        ArrayList<String> errors = new ArrayList<>();
        List<FolderAccess.Node> roots = access.roots(errors);
        ArrayList<Bundle> arr = new ArrayList<>();
        for (FolderAccess.Node n : roots) arr.add(nodeToBundle(n));
        Bundle out = new Bundle();
        out.putParcelableArrayList("roots", arr);
        out.putStringArrayList("errors", errors);
        return out;
    }

    /**
     * The input Bundle is itself the parent node, unlike ancestry and createFolder, which nest it
     * under a key.
     */
    private Bundle handleListChildren(Context ctx, Bundle in) throws Exception {
        FolderAccess access = new FolderAccess(ctx);
        FolderAccess.Node parent = bundleToNode(in);
        boolean forceRefresh = in.getBoolean("forceRefresh", false);

        // Force refresh for Google Drive invalidates the shared cloud cache before querying
        if (forceRefresh && !parent.local() && FolderAccess.isDrive(parent.tree)) {
            FolderAccess.invalidateCloudCache();
        }

        List<FolderAccess.Node> children = access.list(parent, new CancellationSignal(), forceRefresh);
        ArrayList<Bundle> arr = new ArrayList<>();
        for (FolderAccess.Node n : children) arr.add(nodeToBundle(n));
        Bundle out = new Bundle();
        out.putParcelableArrayList("children", arr);
        // tree is returned only for a non-local parent that has one.
        if (!parent.local() && parent.tree != null) out.putString("tree", parent.tree.toString());
        return out;
    }

    private Bundle handleAncestry(Context ctx, Bundle in) throws Exception {
        FolderAccess access = new FolderAccess(ctx);
        FolderAccess.Node root = bundleToNode(in.getBundle("root"));
        // Both root and target are required; a missing one fails here and returns as an error
        // bundle through call().
        List<FolderAccess.Node> chain = access.ancestry(root, Uri.parse(in.getString("target")));
        ArrayList<Bundle> arr = new ArrayList<>();
        for (FolderAccess.Node n : chain) arr.add(nodeToBundle(n));
        Bundle out = new Bundle();
        out.putParcelableArrayList("chain", arr);
        return out;
    }

    private Bundle handleCreateFolder(Context ctx, Bundle in) throws Exception {
        FolderAccess access = new FolderAccess(ctx);
        FolderAccess.Node parent = bundleToNode(in.getBundle("parent"));
        String name = in.getString("name", "");
        // The created folder is returned in the same node form that listChildren produces.
        FolderAccess.Node created = access.createFolder(parent, name);
        Bundle out = new Bundle();
        out.putBundle("node", nodeToBundle(created));
        return out;
    }

    private Bundle handleValidateDestination(Context ctx, SharedPreferences p, Bundle in) throws Exception {
        FolderAccess access = new FolderAccess(ctx);
        FolderAccess.Node node = bundleToNode(in.getBundle("node"));
        // saveAsDefault defaults to true here, while registerDownload's persist flags default to
        // false.
        boolean saveAsDefault = in.getBoolean("saveAsDefault", true);
        ArrayList<String> path = in.getStringArrayList("path");
        if (path == null) path = new ArrayList<>();

        // The built-in check is made on the node's final destination rather than on its raw tree
        // or file.
        Uri finalDest = node.destination();
        boolean isDefault = FolderAccess.isDefaultDownload(finalDest);

        // Only validate external destinations; the on-device Download folder is not probed.
        if (!isDefault) access.validate(node);

        // Without saveAsDefault nothing is persisted and the service is left as it is; only the
        // probe and the recent list apply.
        if (saveAsDefault) {
            SharedPreferences.Editor e = p.edit();
            e.putString("tree", finalDest.toString())
                    .putString("label", isDefault ? "Downloads" : node.name)
                    .putString("provider", isDefault ? "On device" : node.provider)
                    .putString("path", new JSONArray(path).toString())
                    .putString("path_for", finalDest.toString())
                    .putInt("path_version", 3);
            // Updating the destination never touches ask_mode; outside ask-mode, routing is
            // armed only for a private folder, never for the built-in fallback.
            if (!p.getBoolean("ask_mode", false)) {
                e.putBoolean("enabled", !isDefault);
            }
            e.commit();
            // Baseline only for a private folder.
            if (!isDefault && Environment.isExternalStorageManager()) {
                try { RouterService.baseline(ctx); } catch (Exception ignored) { }
            }
            // Runs after the commit so the start-or-stop choice sees the new destination.
            syncService(ctx);
        }
        // Recorded even when saveAsDefault is false, so probed external folders still appear as
        // recent.
        if (!isDefault) recordRecent(p, finalDest.toString(), node.name, node.provider, path);

        Bundle out = new Bundle();
        out.putBoolean("ok", true);
        out.putString("tree", finalDest.toString());
        out.putBoolean("isDefault", isDefault);
        return out;
    }

    /**
     * Without all-files access the service is neither started nor stopped; otherwise
     * RouterService.shouldRun picks between the two.
     */
    private void syncService(Context ctx) {
        if (!Environment.isExternalStorageManager()) return;
        if (RouterService.shouldRun(ctx)) {
            try { ctx.startForegroundService(new Intent(ctx, RouterService.class)); } catch (Exception ignored) { }
        } else {
            ctx.stopService(new Intent(ctx, RouterService.class));
        }
    }

    // ----- marshaling ------------------------------------------------------------

    static Bundle nodeToBundle(FolderAccess.Node n) {
        // Local nodes carry only the absolute file path, others the id and tree; null strings
        // become "" so every key is present.
        Bundle b = new Bundle();
        b.putBoolean("local", n.local());
        b.putString("name", n.name == null ? "" : n.name);
        b.putString("provider", n.provider == null ? "" : n.provider);
        b.putBoolean("grantNeeded", n.grantNeeded);
        if (n.local()) {
            b.putString("file", n.file.getAbsolutePath());
        } else {
            b.putString("id", n.id == null ? "" : n.id);
            b.putString("tree", n.tree == null ? "" : n.tree.toString());
        }
        return b;
    }

    /**
     * Inverse of nodeToBundle: an empty tree becomes null, and a local node with no file falls
     * back to the shared storage root path.
     */
    static FolderAccess.Node bundleToNode(Bundle b) {
        FolderAccess.Node n = new FolderAccess.Node();
        n.name = b.getString("name", "");
        n.provider = b.getString("provider", "");
        n.grantNeeded = b.getBoolean("grantNeeded", false);
        if (b.getBoolean("local", false)) {
            n.file = new File(b.getString("file", "/storage/emulated/0"));
        } else {
            n.id = b.getString("id", "");
            String tree = b.getString("tree", "");
            n.tree = tree.isEmpty() ? null : Uri.parse(tree);
        }
        return n;
    }

    /**
     * Any parse error ends the loop, and the entries built before it are still returned.
     */
    private static ArrayList<Parcelable> loadRecent(SharedPreferences p) {
        ArrayList<Parcelable> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(p.getString("recent_destinations", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Bundle b = new Bundle();
                b.putString("tree", o.optString("tree", ""));
                b.putString("label", o.optString("label", ""));
                b.putString("provider", o.optString("provider", ""));
                ArrayList<String> path = new ArrayList<>();
                JSONArray pa = o.optJSONArray("path");
                if (pa != null) for (int j = 0; j < pa.length(); j++) path.add(pa.optString(j));
                b.putStringArrayList("path", path);
                // Entries missing a tree or label are skipped rather than returned half-filled.
                if (!b.getString("tree").isEmpty() && !b.getString("label").isEmpty()) out.add(b);
            }
        } catch (Exception ignored) { }
        return out;
    }

    // Puts the destination first in the recent list, drops older entries for the same tree
    // and keeps at most 5.
    private static void recordRecent(SharedPreferences p, String tree, String label, String provider, List<String> path) {
        // Example: with old [B, C, D, E, F], recording A gives [A, B, C, D, E] and F is dropped;
        // with old [B, A, C], recording A again gives [A, B, C].
        try {
            JSONArray old = new JSONArray(p.getString("recent_destinations", "[]"));
            JSONArray updated = new JSONArray();
            JSONObject entry = new JSONObject();
            entry.put("tree", tree);
            entry.put("label", label);
            entry.put("provider", provider);
            entry.put("path", new JSONArray(path));
            updated.put(entry);
            for (int i = 0; i < old.length() && updated.length() < 5; i++) {
                JSONObject o = old.getJSONObject(i);
                if (!tree.equals(o.optString("tree"))) updated.put(o);
            }
            // apply writes asynchronously, unlike the commits elsewhere; any JSON error leaves the
            // stored list unchanged.
            p.edit().putString("recent_destinations", updated.toString()).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Error results carry only the "error" key; a null message gets fallback text.
     */
    private static Bundle errorBundle(String msg) {
        Bundle b = new Bundle();
        b.putString("error", msg == null ? "Unknown error" : msg);
        return b;
    }

    // Unused ContentProvider basics — we don't expose data queries, only typed RPC.
    @Override public Cursor query(Uri u, String[] p, String s, String[] sa, String so) { return null; }
    /**
     * The data entry points return null or 0, so query, insert, update and delete on this
     * authority change nothing.
     */
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] sa) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
}
