/*
 * Finds finished image files anywhere under the X folder in public Downloads and inserts one row
 * per file into the SQLite "queue" table, marked for moving into Pictures. A file is queued only
 * on a later scan, once its size and modification time match the snapshot taken earlier, it is at
 * least a minute old, and that snapshot is at least three seconds old. The observed map carries
 * these snapshots between enqueue calls, so the same instance must be reused for every scan. prune
 * separately removes empty folders, keeping within the source tree.
 */
package io.github.miralor.downloadrouter;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Discovers completed X images, including folders created after the app starts. */
public final class XImageRule {
    /**
     * Both values are milliseconds: MIN_AGE is measured from the file's last modification, and
     * STABLE_FOR from when its current snapshot was taken.
     */
    public static final long MIN_AGE = 60_000;
    public static final long STABLE_FOR = 3_000;
    static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "avif", "bmp",
            "tif", "tiff"));
    /**
     * Keyed by absolute path; entries for files not found in the latest scan are dropped at the
     * end of enqueue.
     */
    final Map<String, Snapshot> observed = new HashMap<>();

    static class Snapshot {
        long size, modified, seen;
        Snapshot(File file, long now) {
            size = file.length(); modified = file.lastModified(); seen = now;
        }
    }
    public static File source() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "X");
    }
    public static File destination() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
    public static boolean key(String value) {
        return value != null && value.startsWith("x-image:");
    }
    /**
     * Hidden names and names with no extension fail, so ".png" and "README" are rejected while
     * "Photo.JPG" gives "jpg" and is accepted.
     */
    public static boolean image(String name) {
        int dot = name.lastIndexOf('.');
        return !name.startsWith(".") && dot > 0 && EXTENSIONS.contains(
                name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * lstat reports on the link itself rather than what it points to; errno failures surface as
     * IOException.
     */
    static boolean link(File file) throws IOException {
        try {
            return OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
        } catch (ErrnoException e) { throw new IOException(e); }
    }

    public int enqueue(SQLiteDatabase db, File source, File target, long now)
            throws Exception {
        // Forgetting every snapshot means files that reappear must stabilise again from scratch.
        if (!source.exists()) { observed.clear(); return 0; }
        if (link(source) || !source.isDirectory()) throw new IOException(
                "X download folder must be a real directory");
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException(
                "Cannot create Pictures folder");
        if (link(target)) throw new IOException("Pictures must be a real directory");
        // The trailing separator stops a sibling such as ".../X2" from matching the ".../X"
        // prefix.
        String root = source.getCanonicalPath() + File.separator;
        Set<String> alive = new HashSet<>();
        int added = visit(db, source, target, root, now, alive);
        observed.keySet().retainAll(alive);
        return added;
    }

    int visit(SQLiteDatabase db, File directory, File target, String root,
            long now, Set<String> alive) throws Exception {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Cannot read X download folder");
        int added = 0;
        for (File child : children) {
            // Skips symlinks and anything whose real path lies outside the source tree.
            if (link(child) || !child.getCanonicalPath().startsWith(root)) continue;
            if (child.isDirectory()) {
                added += visit(db, child, target, root, now, alive);
            } else if (child.isFile() && image(child.getName()) && child.length() != 0) {
                String path = child.getAbsolutePath();
                alive.add(path);
                Snapshot previous = observed.get(path);
                // A new or changed file only gets a fresh snapshot and waits for a later scan.
                if (previous == null || previous.size != child.length()
                        || previous.modified != child.lastModified()) {
                    observed.put(path, new Snapshot(child, now));
                    continue;
                }
                // For example, with a snapshot seen at 61000 and a scan at 63000, the gap of 2000
                // is under 3000, so the file waits; a scan at 64000 lets it through.
                if (now - child.lastModified() < MIN_AGE
                        || now - previous.seen < STABLE_FOR) continue;
                // Size and modification time are part of the key, so replaced content under the
                // same path produces a distinct key.
                String key = "x-image:" + path + ":" + child.length() + ":"
                        + child.lastModified();
                String extension = child.getName().substring(
                        child.getName().lastIndexOf('.') + 1)
                        .toLowerCase(Locale.ROOT);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                ContentValues values = new ContentValues();
                values.put("k", key); values.put("path", path);
                values.put("name", child.getName());
                values.put("mime", mime == null ? "image/*" : mime);
                values.put("tree", Uri.fromFile(target).toString());
                values.put("move", 1); values.put("size", child.length());
                values.put("modified", child.lastModified());
                // insertWithOnConflict returns -1 when the row is ignored, so only newly inserted
                // rows are counted.
                if (db.insertWithOnConflict(
                        "queue", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) added++;
            }
        }
        return added;
    }

    /**
     * Works bottom-up and touches only directories at or below source; an empty source itself is
     * also deleted.
     */
    public static void prune(File directory, File source) throws IOException {
        if (!directory.exists() || link(source) || link(directory)) return;
        String base = directory.getCanonicalPath(), limit = source.getCanonicalPath();
        if (!base.equals(limit) && !base.startsWith(limit + File.separator)) return;
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) if (child.isDirectory() && !link(child)) prune(child, source);
        // Lists again because the recursive calls may have just removed every subfolder.
        children = directory.listFiles();
        if (children != null && children.length == 0) directory.delete();
    }
}
