/*
 * Gates and records the Chrome downloads that RouterService's scan finds. observe lets a file
 * through only once a later scan sees it unchanged for XImageRule.STABLE_FOR, using the same
 * snapshots as the X image rule; published records the file as a waiting row (state 0) of the
 * queue table once; retireMissing drops waiting rows whose source file is gone, but only while
 * storage is mounted, since an unmounted volume hides files that still exist.
 */
package io.github.miralor.downloadrouter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class DownloadQueue {
    /**
     * Keyed by absolute path; the same instance must be reused for every scan.
     */
    final Map<String, XImageRule.Snapshot> observed = new HashMap<>();

    boolean observe(File file, long now) {
        String path = file.getAbsolutePath();
        if (!file.isFile()) { observed.remove(path); return false; }
        XImageRule.Snapshot previous = observed.get(path);
        // A new or changed file only gets a fresh snapshot and waits for a later scan.
        if (previous == null || previous.size != file.length()
                || previous.modified != file.lastModified()) {
            observed.put(path, new XImageRule.Snapshot(file, now));
            return false;
        }
        return now - previous.seen >= XImageRule.STABLE_FOR;
    }

    /**
     * A row already queued under the same key keeps its journal, so an interrupted copy resumes.
     */
    void published(SQLiteDatabase db, ContentValues values) {
        values.put("state", 0);
        db.insertWithOnConflict("queue", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Only waiting rows that are due (retry at or before now) are checked.
     */
    int retireMissing(SQLiteDatabase db, long now, boolean mounted) {
        if (!mounted) return 0;
        int retired = 0;
        try (Cursor rows = db.query("queue", new String[]{"k", "path"}, "state = 0 AND retry <= ?",
                new String[]{Long.toString(now)}, null, null, null)) {
            while (rows.moveToNext()) {
                if (rows.isNull(1) || new File(rows.getString(1)).exists()) continue;
                retired += db.delete("queue", "k = ?", new String[]{rows.getString(0)});
                observed.remove(rows.getString(1));
            }
        }
        return retired;
    }
}
