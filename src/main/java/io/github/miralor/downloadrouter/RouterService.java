/*
 * A foreground service that watches for new files owned by the browser packages in CHROME and
 * decides where each one goes. A matching one-shot row in pending_routes decides first; otherwise
 * the fixed folder in preferences is used. Each decision becomes a row in the SQLite queue table.
 * All scanning and copying runs in the tick runnable on one worker HandlerThread, and the
 * observers, intents and the tick itself only post or re-post it. Each transfer is journalled
 * through the state, dest and hash columns, so an interrupted copy is verified or cleaned on the
 * next pass before the original is ever deleted. prefs, db, stopping, activeKey and settling are
 * shared between tick, scan, process, transfer and finish.
 */
package io.github.miralor.downloadrouter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class RouterService extends Service {
  /**
   * 24 hours, or 86,400,000 ms. Older pending routes are left out of every count and are deleted
   * by pruneExpiredPendingRoutes.
   */
  static final long PENDING_ROUTE_TTL_MS = 24L * 60 * 60 * 1000;

  /**
   * Creates both tables only if they are absent, so it is safe to call on every open. In queue,
   * state 0 means not yet copied, 1 means copied and verified, and 2 means finished. The retry
   * column holds the epoch millisecond before which process skips the row.
   */
  public static void ensureSchema(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS queue (k TEXT PRIMARY KEY, path TEXT, name TEXT, "
        + "mime TEXT, tree TEXT, move INTEGER, size INTEGER, modified INTEGER, dest TEXT, "
        + "hash TEXT, state INTEGER DEFAULT 0, error TEXT, retry INTEGER DEFAULT 0)");
    db.execSQL("CREATE TABLE IF NOT EXISTS pending_routes "
        + "(id INTEGER PRIMARY KEY AUTOINCREMENT, local_name TEXT, desired_name TEXT, tree TEXT, label TEXT, provider TEXT, move INTEGER, "
        + "skip INTEGER DEFAULT 0, created_at INTEGER)");
  }

  /**
   * Bound to the four owner_package_name placeholders in scan, so the array must keep exactly four
   * entries.
   */
  static final String[] CHROME = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary"};
  public SharedPreferences prefs;
  public SQLiteDatabase db;
  /**
   * Its observe and published calls gate and record scanned files, and reconcile uses it to retire
   * missing ones.
   */
  final DownloadQueue downloads = new DownloadQueue();
  final XImageRule xImages = new XImageRule();
  PowerManager.WakeLock wake;
  HandlerThread worker;
  Handler handler;
  ContentObserver observer;
  FileObserver downloadObserver;
  /**
   * Set on the main thread in onDestroy and read by the worker's loops, so it is volatile.
   */
  public volatile boolean stopping;
  /**
   * Key of the row being transferred; transferEnabled checks it so copy and verify loops stop when
   * that row's route is switched off.
   */
  String activeKey = "";
  /**
   * Set by scan when a file is not yet ready, which shortens the next tick delay from 30 s to 3.2
   * s.
   */
  boolean settling = false;

  /**
   * Fixed routing is active only when ask_mode is off, enabled is on and tree names a non-default
   * folder. For example, enabled true with an empty tree gives false.
   */
  public static boolean isFixedChromeRoutingActive(SharedPreferences p) {
    if (p.getBoolean("ask_mode", false)) return false;
    if (!p.getBoolean("enabled", false)) return false;
    String t = p.getString("tree", "");
    return !t.isEmpty() && !FolderAccess.isDefaultDownload(Uri.parse(t));
  }

  /**
   * Reads preferences only. pending_routes_hint is a cached count of routes kept by
   * pruneExpiredPendingRoutes and matchAndConsumePendingRoute, so callers without the database
   * still see pending routes.
   */
  public static boolean running(SharedPreferences p) {
    return isFixedChromeRoutingActive(p) || p.getBoolean("x_enabled", false)
        || p.getInt("pending_routes_hint", 0) > 0;
  }

  /**
   * When preferences alone say no, it opens its own short-lived database handle and reports true
   * for any queue row in state 0 or 1 or any unexpired route. Any exception here gives false.
   */
  public static boolean shouldRun(Context c) {
    if (running(c.getSharedPreferences("router", Context.MODE_PRIVATE))) return true;
    try (SQLiteDatabase d = c.openOrCreateDatabase("queue.db", Context.MODE_PRIVATE, null)) {
      ensureSchema(d);
      long queued = DatabaseUtils.longForQuery(d, "SELECT count(*) FROM queue WHERE state IN (0,1)", null);
      long pending = DatabaseUtils.longForQuery(d, "SELECT count(*) FROM pending_routes WHERE created_at >= ?",
          new String[]{Long.toString(System.currentTimeMillis() - PENDING_ROUTE_TTL_MS)});
      return queued > 0 || pending > 0;
    } catch (Exception e) {
      return false;
    }
  }

  boolean hasPendingRoutes() {
    return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending_routes WHERE created_at >= ?",
        new String[]{Long.toString(System.currentTimeMillis() - PENDING_ROUTE_TTL_MS)}) > 0;
  }

  boolean hasQueuedWork() {
    return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM queue WHERE state IN (0,1)", null) > 0;
  }

  boolean shouldScanChrome() {
    return isFixedChromeRoutingActive(prefs) || hasPendingRoutes();
  }

  /**
   * Unlike shouldScanChrome, this also keeps the service alive for the x_enabled rule and for
   * unfinished queue rows, so queued transfers can complete after routing is turned off.
   */
  boolean shouldStayAlive() {
    return isFixedChromeRoutingActive(prefs) || prefs.getBoolean("x_enabled", false)
        || hasPendingRoutes() || hasQueuedWork();
  }

  /**
   * In-memory copy of one pending_routes row. skip 1 leaves the download where it is, and move 1
   * deletes the original after a verified copy.
   */
  static class PendingRoute {
    long id;
    String localName;
    String desiredName;
    String tree;
    String label;
    String provider;
    int move;
    int skip;
  }

  /**
   * Only keys that XImageRule.key accepts depend on x_enabled; any other key is always enabled.
   */
  boolean routeEnabled(String key) {
    return !XImageRule.key(key) || prefs.getBoolean("x_enabled", false);
  }

  boolean transferEnabled() {
    return routeEnabled(activeKey);
  }

  /**
   * A single pass on the worker thread. It prunes expired routes before scanning so they cannot
   * match. It scans and enqueues before reconcile and process, so rows found in this pass are
   * transferred in the same pass.
   */
  final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // Drops any queued copy of this runnable, so a burst of observer events collapses into one
      // pass.
      handler.removeCallbacks(this);
      if (stopping) return;
      // Reset on every pass; scan sets it again if a file is still not ready.
      settling = false;
      try {
        pruneExpiredPendingRoutes();
        if (shouldScanChrome()) {
          try { scan(); }
          catch (Exception e) { status("Waiting: " + e.getMessage()); }
        }
        // Errors from this step go to x_scan_error only and do not stop the browser routing that
        // follows.
        if (prefs.getBoolean("x_enabled", false)) {
          try {
            int added = xImages.enqueue(db, XImageRule.source(), XImageRule.destination(),
                System.currentTimeMillis());
            // Clear the error only after a fully successful pass (may enqueue zero items).
            prefs.edit().putString("x_scan_error", "").apply();
            if (added > 0) prefs.edit().putString("x_status", "Moving completed images…").apply();
          } catch (Exception e) {
            prefs.edit().putString("x_scan_error", e.getMessage()).apply();
          }
        }
        reconcile();
        process();
        if (prefs.getBoolean("x_enabled", false)) {
          try { XImageRule.prune(XImageRule.source(), XImageRule.source()); }
          catch (Exception ignored) { }
        }
      } catch (Exception e) {
        status("Waiting: " + e.getClass().getSimpleName() + ": " + e.getMessage());
      }
      // stopping may have been set during a long transfer; returning here avoids posting to a
      // handler that onDestroy has cleared.
      if (stopping) return;
      if (!shouldStayAlive()) stopSelf();
      else handler.postDelayed(this, settling ? 3200 : 30000);
    }
  };

  /**
   * Records, once per external volume, the highest media-store _id present at that moment. scan
   * only looks at ids above it, so files that existed before first start are never routed. An
   * empty volume stores 0, so every later file counts.
   */
  static void baseline(Context c) throws Exception {
    SharedPreferences p = c.getSharedPreferences("router", Context.MODE_PRIVATE);
    for (String v : MediaStore.getExternalVolumeNames(c)) {
      String key = "baseline." + v;
      if (p.contains(key)) continue;
      long max = 0;
      try (Cursor cursor = c.getContentResolver().query(MediaStore.Files.getContentUri(v),
          new String[]{"_id"}, null, null, "_id DESC")) {
        if (cursor != null && cursor.moveToFirst()) max = cursor.getLong(0);
      }
      // commit is synchronous, so a failed write throws and scan does not run without a baseline.
      if (!p.edit().putLong(key, max).commit()) throw new IOException("Cannot save baseline");
    }
  }

  @Override
  public IBinder onBind(Intent i) { return null; }

  @Override
  public void onCreate() {
    // The channel is created before startForeground because the notification refers to the
    // "routing" channel.
    super.onCreate();
    prefs = getSharedPreferences("router", MODE_PRIVATE);
    NotificationChannel n = new NotificationChannel("routing", "Background download routing", NotificationManager.IMPORTANCE_MIN);
    n.setShowBadge(false);
    getSystemService(NotificationManager.class).createNotificationChannel(n);
    startForeground(1, notification("Monitoring download rules"));
    // The database and worker thread are set up before the observers are registered, because both
    // observers post tick to handler.
    db = openOrCreateDatabase("queue.db", MODE_PRIVATE, null);
    ensureSchema(db);
    worker = new HandlerThread("router");
    worker.start();
    handler = new Handler(worker.getLooper());
    // Acquired per transfer in process with a ten-minute timeout, and released in its finally
    // block.
    wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadRouter:transfer");
    // Each media-store change restarts a 1.5 s timer, so only the last change in a burst triggers
    // a pass.
    observer = new ContentObserver(handler) {
      @Override public void onChange(boolean self, Uri uri) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1500);
      }
    };
    getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, observer);
    // Events in the public Downloads folder restart a 3 s timer; the event type and path are not
    // inspected.
    downloadObserver = new FileObserver(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE) {
      @Override public void onEvent(int event, String path) {
        if (stopping) return;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 3000);
      }
    };
    downloadObserver.startWatching();
  }

  /**
   * The Pause action sends a "pause" intent back to this service. Id 1 is the same id
   * startForeground used, so status updates replace this notification.
   */
  Notification notification(String text) {
    return new Notification.Builder(this, "routing")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Chrome Download Router").setContentText(text).setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Pause",
            PendingIntent.getService(this, 1, new Intent(this, RouterService.class).setAction("pause"),
                PendingIntent.FLAG_IMMUTABLE)).build()).build();
  }

  /**
   * Persists the text under "status", which reconcile later reads, and refreshes the foreground
   * notification.
   */
  void status(String text) {
    prefs.edit().putString("status", text).apply();
    getSystemService(NotificationManager.class).notify(1, notification(text));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // A sticky restart delivers a null intent, which is treated like a plain start.
    String action = intent == null ? null : intent.getAction();
    if ("pause".equals(action)) {
      // Pausing turns off both Chrome routing and X image routing.
      prefs.edit().putBoolean("enabled", false).putBoolean("x_enabled", false).commit();
      stopSelf();
      return START_NOT_STICKY;
    }
    // Does not return, so it falls through to post tick. Both posts go to the same queue, so the
    // reset runs before the pass.
    if ("retry".equals(action)) {
      handler.post(() -> {
        // Drop cached folder listings and make every unfinished transfer due now.
        FolderAccess.invalidateCloudCache();
        db.execSQL("UPDATE queue SET retry=0 WHERE state IN (0,1)");
      });
    }
    if ("nudge".equals(action)) {
      // Debounced rescan.
      handler.removeCallbacks(tick);
      handler.postDelayed(tick, 1000);
      return START_STICKY;
    }
    handler.removeCallbacks(tick);
    handler.post(tick);
    return START_STICKY;
  }

  /**
   * Deletes routes older than 24 hours and stores the remaining row count as pending_routes_hint.
   */
  void pruneExpiredPendingRoutes() {
    long cutoff = System.currentTimeMillis() - PENDING_ROUTE_TTL_MS;
    db.delete("pending_routes", "created_at < ?", new String[]{Long.toString(cutoff)});
    int hint = (int) DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending_routes", null);
    prefs.edit().putInt("pending_routes_hint", hint).apply();
  }

  // --- Match a pending route by basename and consume it. ---
  PendingRoute matchAndConsumePendingRoute(String basename) {
    // Tries an exact local_name match first, newest row first. Otherwise it strips a numbered
    // suffix and accepts only routes from the last ten minutes, for example "report (2).pdf"
    // becoming "report.pdf". The matched row is deleted so each route is used at most once.
    PendingRoute route = queryPending("local_name = ?", new String[]{basename});
    if (route == null) {
      String stripped = stripChromeDedup(basename);
      if (stripped != null && !stripped.equals(basename)) {
        // Ten minutes, or 600,000 ms.
        long since = System.currentTimeMillis() - 10L * 60 * 1000;
        route = queryPending("local_name = ? AND created_at >= ?",
            new String[]{stripped, Long.toString(since)});
      }
    }
    if (route != null) {
      db.delete("pending_routes", "id = ?", new String[]{Long.toString(route.id)});
      int hint = (int) DatabaseUtils.longForQuery(db, "SELECT count(*) FROM pending_routes", null);
      prefs.edit().putInt("pending_routes_hint", hint).apply();
    }
    return route;
  }

  /**
   * Returns the newest matching row by descending id, limited to one, or null when none matches.
   */
  private PendingRoute queryPending(String where, String[] args) {
    try (Cursor cursor = db.query("pending_routes", null, where, args, null, null, "id DESC", "1")) {
      if (!cursor.moveToFirst()) return null;
      PendingRoute r = new PendingRoute();
      r.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
      r.localName = cursor.getString(cursor.getColumnIndexOrThrow("local_name"));
      r.desiredName = cursor.getString(cursor.getColumnIndexOrThrow("desired_name"));
      r.tree = cursor.getString(cursor.getColumnIndexOrThrow("tree"));
      r.label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
      r.provider = cursor.getString(cursor.getColumnIndexOrThrow("provider"));
      r.move = cursor.getInt(cursor.getColumnIndexOrThrow("move"));
      r.skip = cursor.getInt(cursor.getColumnIndexOrThrow("skip"));
      return r;
    }
  }

  /**
   * Returns the name without a trailing " (digits)" before the extension, or null when there is no
   * such suffix. For example, "photo (12).jpg" gives "photo.jpg", while "x ().png" and " (1).png"
   * give null. Only the last dot counts, so "a (3).tar.gz" gives null.
   */
  private static String stripChromeDedup(String basename) {
    if (basename == null) return null;
    int dot = basename.lastIndexOf('.');
    String stem = dot > 0 ? basename.substring(0, dot) : basename;
    String ext = dot > 0 ? basename.substring(dot) : "";
    int open = stem.lastIndexOf(" (");
    if (open <= 0 || !stem.endsWith(")")) return null;
    String num = stem.substring(open + 2, stem.length() - 1);
    if (num.isEmpty()) return null;
    for (int i = 0; i < num.length(); i++) {
      if (!Character.isDigit(num.charAt(i))) return null;
    }
    return stem.substring(0, open) + ext;
  }

  void scan() throws Exception {
    // Reading the _data paths and the files directly needs all-files access.
    if (!Environment.isExternalStorageManager()) throw new IOException("Grant All Files Access to Download Router");
    // Runs before the queries so every volume has a baseline. A volume still without one defaults
    // to Long.MAX_VALUE and returns no rows.
    baseline(this);
    int inspected = 0;
    for (String volume : MediaStore.getExternalVolumeNames(this)) {
      long minimum = prefs.getLong("baseline." + volume, Long.MAX_VALUE);
      // Selects only rows added after the baseline that are owned by the listed packages and
      // neither pending nor trashed, in ascending id order.
      try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri(volume),
          new String[]{"_id", "_data", "_display_name", "mime_type", "_size", "date_modified"},
          "_id > ? AND owner_package_name IN (?,?,?,?) AND is_pending = 0 AND is_trashed = 0",
          new String[]{Long.toString(minimum), CHROME[0], CHROME[1], CHROME[2], CHROME[3]}, "_id ASC")) {
        if (cursor == null) throw new IOException("Media database unavailable");
        while (cursor.moveToNext()) {
          // Counts every returned row, including the ones skipped below.
          inspected++;
          long id = cursor.getLong(0); String path = cursor.getString(1), name = cursor.getString(2);
          // Hidden names and partial downloads ending in .crdownload or .tmp are skipped, so only
          // finished files are routed.
          if (path == null || name == null || name.startsWith(".") || name.endsWith(".crdownload") || name.endsWith(".tmp")) continue;
          String key = volume + ":" + id;
          // Only states 1 and 2 are skipped, so rows still in state 0 are offered again on each
          // pass.
          if (alreadyKnown(key)) continue;
          File source = new File(path);
          // When observe returns false, the file is left for a later pass and settling brings that
          // pass forward.
          if (!downloads.observe(source, System.currentTimeMillis())) { settling = true; continue; }
          String mime = cursor.isNull(3) ? "application/octet-stream" : cursor.getString(3);

          // The route is consumed here, before any row is written, so a failure later in this pass
          // does not restore it.
          PendingRoute route = matchAndConsumePendingRoute(name);
          if (route != null) {
            // Skipped routes and routes to the default folder are stored directly as state 2 with
            // move 0. They are never transferred, and alreadyKnown skips them afterwards;
            // CONFLICT_IGNORE keeps any row that already exists.
            if (route.skip == 1) {
              ContentValues cv = new ContentValues();
              cv.put("k", key); cv.put("path", path); cv.put("name", name);
              cv.put("mime", mime); cv.put("tree", FolderAccess.defaultDownloadUri().toString());
              cv.put("move", 0); cv.put("size", source.length());
              cv.put("modified", source.lastModified()); cv.put("state", 2);
              db.insertWithOnConflict("queue", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            } else if (route.tree == null || route.tree.isEmpty()
                || FolderAccess.isDefaultDownload(Uri.parse(route.tree))) {
              ContentValues cv = new ContentValues();
              cv.put("k", key); cv.put("path", path); cv.put("name", name);
              cv.put("mime", mime); cv.put("tree", FolderAccess.defaultDownloadUri().toString());
              cv.put("move", 0); cv.put("size", source.length());
              cv.put("modified", source.lastModified()); cv.put("state", 2);
              db.insertWithOnConflict("queue", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            } else {
              ContentValues cv = new ContentValues();
              cv.put("k", key); cv.put("path", path);
              // A non-empty desired name replaces the downloaded file's name at the destination.
              String desired = route.desiredName == null || route.desiredName.isEmpty()
                  ? name : route.desiredName;
              cv.put("name", desired); cv.put("mime", mime);
              cv.put("tree", route.tree); cv.put("move", route.move);
              cv.put("size", source.length()); cv.put("modified", source.lastModified());
              downloads.published(db, cv);
            }
          } else if (isFixedChromeRoutingActive(prefs)) {
            String t = prefs.getString("tree", "");
            if (t.isEmpty()) continue;
            ContentValues cv = new ContentValues();
            cv.put("k", key); cv.put("path", path); cv.put("name", name);
            cv.put("mime", mime); cv.put("tree", t);
            cv.put("move", prefs.getBoolean("move", true) ? 1 : 0);
            cv.put("size", source.length()); cv.put("modified", source.lastModified());
            downloads.published(db, cv);
          }
        }
      }
    }
    // Stored for display: the time of the last completed scan and how many rows it inspected.
    prefs.edit().putLong("last_scan", System.currentTimeMillis()).putInt("last_candidates", inspected).apply();
  }

  // True for downloads already copied (state 1) or finished (state 2).
  private boolean alreadyKnown(String key) {
    // A missing row or a row in state 0 gives false.
    try (Cursor current = db.query("queue", new String[]{"state"}, "k=?", new String[]{key}, null, null, null)) {
      return current.moveToFirst() && (current.getInt(0) == 1 || current.getInt(0) == 2);
    }
  }

  void reconcile() {
    // Tells retireMissing whether primary external storage is mounted, and adds any retired count
    // to the running retired_missing total.
    int retired = downloads.retireMissing(db, System.currentTimeMillis(),
        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    if (retired > 0) {
      long total = prefs.getLong("retired_missing", 0) + retired;
      prefs.edit().putLong("retired_missing", total).apply();
    }
    // Clear a stale waiting status once no Chrome transfers remain.
    if (DatabaseUtils.longForQuery(db,
        "SELECT count(*) FROM queue WHERE state IN (0,1) AND k NOT LIKE 'x-image:%'", null) == 0
        && prefs.getString("status", "").startsWith("Transfer waiting")) {
      status("Watching Chrome downloads.");
    }
  }

  void process() {
    // Picks unfinished rows whose retry time has passed, in insertion order, and stops between
    // rows once stopping is set.
    try (Cursor rows = db.query("queue", null, "state IN (0,1) AND retry <= ?",
        new String[]{Long.toString(System.currentTimeMillis())}, null, null, "rowid ASC")) {
      while (!stopping && rows.moveToNext()) {
        String key = str(rows, "k");
        if (!routeEnabled(key)) continue;
        activeKey = key;
        try {
          wake.acquire(10 * 60 * 1000L);
          // On failure the row keeps its state and journal columns, so the next attempt resumes
          // from where this one stopped.
          transfer(rows);
        } catch (Exception e) {
          String message = friendlyError(e);
          Log.w("DownloadRouter", "Transfer retry scheduled for " + key + ": " + message);
          ContentValues cv = new ContentValues();
          // Pushes the next attempt 30 s into the future; a "retry" intent resets it to 0.
          cv.put("error", message); cv.put("retry", System.currentTimeMillis() + 30000);
          db.update("queue", cv, "k=?", new String[]{key});
          if (XImageRule.key(key)) {
            prefs.edit().putString("x_error", "Original kept. " + message).apply();
          } else {
            status("Transfer waiting; original kept. " + message);
          }
        } finally {
          if (wake.isHeld()) wake.release();
        }
      }
    }
  }

  /**
   * Messages containing "trashed" or "Parent document not found" become folder-moved advice.
   * Others become the class name and message, for example "IOException: Paused", with an empty
   * message when it is null.
   */
  private static String friendlyError(Exception e) {
    String m = e.getMessage();
    if (m != null && (m.contains("trashed") || m.contains("Parent document not found")))
      return "Destination folder was deleted or moved on Google Drive. Pick a new folder in Chrome Downloads settings.";
    return e.getClass().getSimpleName() + ": " + (m == null ? "" : m);
  }

  public String str(Cursor c, String n) { return c.getString(c.getColumnIndexOrThrow(n)); }
  long num(Cursor c, String n) { return c.getLong(c.getColumnIndexOrThrow(n)); }

  public void update(String key, ContentValues v) throws IOException {
    // Exactly one row must change. Zero means the row is gone, and continuing would leave a step
    // unrecorded.
    if (db.update("queue", v, "k=?", new String[]{key}) != 1) throw new IOException("Cannot persist transfer journal");
  }

  /**
   * Compares against the size and modification time captured at enqueue time. It is called around
   * every hash and before deleting, so a file rewritten mid-transfer is never removed.
   */
  void unchanged(File file, long size, long modified) throws IOException {
    if (!file.isFile() || file.length() != size || file.lastModified() != modified) {
      throw new IOException("Source changed; refusing to move it");
    }
  }

  public String digest(InputStream source, OutputStream sink) throws Exception {
    return digest(source, sink, -1);
  }

  /**
   * Returns a 64-character lowercase SHA-256 hex string and always closes the source. The pause
   * check runs once per 16 KiB chunk. With maxBytes 40000, it reads 16384, 16384 and 7232 bytes,
   * then stops without reading further. A stream that ends early throws.
   */
  String digest(InputStream source, OutputStream sink, long maxBytes) throws Exception {
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    byte[] b = new byte[16384];
    try (InputStream in = source) {
      if (in == null) throw new IOException("Provider returned no stream");
      // A negative maxBytes reads to the end of the stream; otherwise exactly maxBytes are expected.
      while (maxBytes != 0) {
        if (stopping || !transferEnabled()) throw new IOException("Paused");
        // Never asks for more than the bytes still expected, so data past maxBytes is not read.
        int n = in.read(b, 0, maxBytes < 0 ? b.length : (int) Math.min(b.length, maxBytes));
        if (n == -1) {
          if (maxBytes > 0) throw new IOException("Destination is truncated");
          break;
        }
        if (n <= 0) continue;
        d.update(b, 0, n);
        if (sink != null) sink.write(b, 0, n);
        if (maxBytes > 0) maxBytes -= n;
      }
      // x & 255 turns each byte into 0..255, so each one formats as exactly two hex digits.
      StringBuilder hex = new StringBuilder(); for (byte x : d.digest()) hex.append(String.format(Locale.ROOT, "%02x", x & 255));
      return hex.toString();
    }
  }

  public String destinationDigest(Uri uri, long size) throws Exception {
    // Local destinations are read directly; others through the provider, bounded by the reported size.
    if (FolderAccess.local(uri))
      return digest(new FileInputStream(new File(uri.getPath())), null, size);
    // For provider URIs, the provider's reported size bounds the read. When it is missing, or zero
    // or less while a non-empty file is expected, -1 reads to the end. Declared 0 with size 0
    // hashes empty input.
    long declared = -1;
    try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        int i = c.getColumnIndex(OpenableColumns.SIZE);
        if (i >= 0 && !c.isNull(i)) declared = c.getLong(i);
        if (declared <= 0 && size != 0) declared = -1;
      }
    }
    return digest(getContentResolver().openInputStream(uri), null, declared);
  }

  /**
   * Makes up to six attempts and sleeps 1, 2, 4, 8 and 16 s between them, 31 s at most. It throws
   * the last read error, or a generic failure when the hashes only mismatched.
   */
  public void verifyDestination(Uri uri, String expected, long size) throws Exception {
    Exception last = new IOException("Destination verification failed");
    // Retry verification with exponential backoff.
    for (int attempt = 0; attempt < 6; attempt++) {
      if (stopping || !transferEnabled()) throw new IOException("Paused");
      try { if (expected.equals(destinationDigest(uri, size))) return; }
      catch (Exception e) { last = e; }
      if (attempt < 5) Thread.sleep(1000L << attempt);
    }
    throw last;
  }

  /**
   * Local folders are checked on disk. Trees with other authority prefixes always give false, so
   * only this provider is probed by name. The child id appends "/name" unless the parent id ends
   * with ":", so "root:" plus "a.pdf" gives "root:a.pdf". A null cursor throws rather than
   * reporting the name as free.
   */
  boolean mixExists(Uri parent, String name) throws IOException {
    if (FolderAccess.local(parent)) return new File(parent.getPath(), name).exists();
    if (!parent.getAuthority().startsWith("com.mixplorer")) return false;
    String base = FolderAccess.id(parent);
    String id = base + (base.endsWith(":") ? "" : "/") + name;
    try (Cursor c = getContentResolver().query(DocumentsContract.buildDocumentUriUsingTree(parent, id),
        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (c == null) throw new IOException("Destination lookup unavailable");
      return c.moveToFirst();
    }
  }

  /**
   * State 1 rows are only re-verified and finished. Otherwise the existing destination names are
   * collected and any leftover partial copy is handled. The dest is then journalled before a fresh
   * copy is written, hashed and verified, and state 1 is recorded before finish.
   */
  public void transfer(Cursor q) throws Exception {
    String key = str(q, "k"); activeKey = key;
    if (!transferEnabled()) throw new IOException("Paused");
    File source = new File(str(q, "path"));
    long size = num(q, "size"), modified = num(q, "modified");
    Uri tree = Uri.parse(str(q, "tree"));
    String destText = str(q, "dest");
    Uri dest = destText == null ? null : Uri.parse(destText);
    String hash = str(q, "hash");
    int state = (int) num(q, "state");

    // The copy was verified earlier, but the destination is checked again because it may have
    // changed since.
    if (state == 1) {
      if (dest == null || hash == null) throw new IOException("Missing verified destination");
      verifyDestination(dest, hash, size);
      finish(q, source, key, size, modified, hash); return;
    }

    unchanged(source, size, modified);
    FolderAccess access = new FolderAccess(this);
    // For trees that FolderAccess.isDrive accepts, ensureTreeGrant runs before the folder is read.
    if (FolderAccess.isDrive(tree)) access.ensureTreeGrant(tree);
    HashSet<String> names = new HashSet<>();
    String base = str(q, "name");

    if (FolderAccess.local(tree)) {
      File dir = new File(tree.getPath());
      if (!dir.exists()) dir.mkdirs();
      // When the destination folder is the download's own folder, it is compared by canonical path
      // and the row is marked done without copying.
      if (dir.getCanonicalPath().equals(source.getParentFile().getCanonicalPath())) {
        ContentValues v = new ContentValues();
        v.put("state", 2); v.putNull("error"); update(key, v); return;
      }
      String[] existing = dir.list();
      if (existing == null) throw new IOException("Cannot list destination");
      names.addAll(Arrays.asList(existing));
    } else if (tree.getAuthority().startsWith("com.mixplorer")) {
      // Instead of listing the folder, only the base name is probed. If it exists, the target of
      // the opened descriptor's /proc link is compared with the source path.
      if (mixExists(tree, base)) {
        names.add(base);
        // Refuse when the existing MixPlorer entry is the source file itself.
        try (ParcelFileDescriptor check = getContentResolver().openFileDescriptor(
            FolderAccess.allocate(this, tree, str(q, "mime"), base), "r")) {
          if (check != null && source.getCanonicalPath().equals(Os.readlink("/proc/self/fd/" + check.getFd())))
            throw new IOException("Destination is the download's current folder");
        } catch (ErrnoException ignored) {
          // readlink failed; the numbered-name allocation below handles the collision.
        }
      }
    } else {
      Cursor listed;
      try {
        // Only for trees that FolderAccess.isDrive accepts is a failed listing retried with the
        // last argument set to true; for others the error propagates.
        listed = access.loadedChildren(tree, FolderAccess.id(tree), new CancellationSignal(), false);
      } catch (Exception e) {
        if (!FolderAccess.isDrive(tree)) throw e;
        listed = access.loadedChildren(tree, FolderAccess.id(tree), new CancellationSignal(), true);
      }
      try (Cursor children = listed) {
        int name = children.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        int id = children.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        while (children.moveToNext()) {
          // Every existing name goes into names for the free-name search below.
          String existing = children.getString(name); names.add(existing); boolean self = false;
          if (base.equals(existing)) try (ParcelFileDescriptor check = getContentResolver().openFileDescriptor(
              DocumentsContract.buildDocumentUriUsingTree(tree, children.getString(id)), "r")) {
            self = check != null && source.getCanonicalPath().equals(
                Os.readlink("/proc/self/fd/" + check.getFd()));
          } catch (Exception ignored) { }
          if (self) throw new IOException("Destination is the download's current folder");
        }
      }
    }

    // A dest left by an interrupted attempt is hashed against the source. A full match promotes
    // the row straight to state 1 and finishes it without copying again. A read that finds no file
    // counts as no match.
    if (dest != null) {
      String sourceHash = digest(new FileInputStream(source), null); unchanged(source, size, modified);
      boolean trustedPartial = false;
      // A destination that is already gone, or shorter than the source, counts as not matching.
      try { trustedPartial = sourceHash.equals(destinationDigest(dest, size)); }
      catch (IOException ignored) { }
      if (trustedPartial) {
        ContentValues v = new ContentValues();
        v.put("state", 1); v.put("hash", sourceHash); update(key, v);
        finish(q, source, key, size, modified, sourceHash); return;
      }
      boolean destinationExists;
      if (FolderAccess.local(dest))
        destinationExists = new File(dest.getPath()).exists();
      else try (Cursor existing = getContentResolver().query(dest,
          new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        destinationExists = existing != null && existing.moveToFirst();
      }
      if (destinationExists) {
        // Delete the partial copy before writing a new one.
        boolean cleaned = true;
        try { cleaned = FolderAccess.delete(this, dest); }
        catch (FileNotFoundException ignored) { }
        // The source is kept and the row retried when the partial copy cannot be removed.
        if (!cleaned) throw new IOException("Cannot clean partial destination; source kept");
      }
      ContentValues v = new ContentValues();
      // dest is cleared before a new target is allocated, so a crash in between does not try to
      // clean an already-deleted document.
      v.putNull("dest"); update(key, v);
    }

    if (XImageRule.key(key)) prefs.edit().putString("x_status", "Moving completed images…").apply(); else status("Saving Chrome download…");
    // Appends " (n)" before the last dot until the name is free, so "photo.jpg" becomes "photo
    // (1).jpg", then "photo (2).jpg". A name like ".env" has no dot past the first character, so
    // the suffix goes at the end: ".env (1)".
    String name = base; int dot = base.lastIndexOf('.'); int n = 1;
    while (names.contains(name) || mixExists(tree, name)) { name = (dot > 0 ? base.substring(0, dot) : base) + " (" + n++ + ")" + (dot > 0 ? base.substring(dot) : ""); }
    Uri output;
    // For trees that FolderAccess.isDrive accepts, a failed allocation refreshes the cloud
    // listing, waits 1 s and tries exactly once more.
    try { output = FolderAccess.allocate(this, tree, str(q, "mime"), name); }
    catch (Exception e) {
      if (!FolderAccess.isDrive(tree)) throw e;
      access.refreshCloud(tree, FolderAccess.id(tree), null); Thread.sleep(1000);
      output = FolderAccess.allocate(this, tree, str(q, "mime"), name);
    }

    if (output == null) throw new IOException("Cannot create destination file");
    ContentValues planned = new ContentValues();
    // Journalled before any byte is written, so a later pass can find and check or delete an
    // interrupted copy.
    planned.put("dest", output.toString()); update(key, planned);
    String copyHash; try (OutputStream out = getContentResolver().openOutputStream(output, "w")) {
      if (out == null) throw new IOException("Cannot open destination writer");
      // Hashing while writing makes copyHash describe exactly the bytes sent to the destination.
      copyHash = digest(new FileInputStream(source), out); out.flush();
    }
    // The source is checked on both sides of verification, because the backoff can take up to 31
    // s.
    unchanged(source, size, modified); verifyDestination(output, copyHash, size);
    unchanged(source, size, modified);
    ContentValues v = new ContentValues();
    // The hash is recorded with state 1 before finish, so a crash during finish resumes through
    // the state-1 branch.
    v.put("state", 1); v.put("hash", copyHash); update(key, v);
    finish(q, source, key, size, modified, copyHash);
  }

  /**
   * For move rows whose source still exists, the original is re-hashed and must match the copy
   * hash, with size and time checked before and after, before it is deleted. The media scan then
   * updates the media store for the deleted path.
   */
  void finish(Cursor q, File source, String key, long size, long modified, String hash) throws Exception {
    boolean move = num(q, "move") == 1;
    if (move && source.exists()) {
      unchanged(source, size, modified);
      if (!hash.equals(digest(new FileInputStream(source), null))) throw new IOException("Source contents changed; original kept");
      unchanged(source, size, modified);
      if (!source.delete()) throw new IOException("Copy verified, but could not delete original");
      MediaScannerConnection.scanFile(this, new String[]{source.getPath()}, null, null);
    }
    ContentValues v = new ContentValues();
    v.put("state", 2); v.putNull("error"); update(key, v);
    if (XImageRule.key(key)) {
      // Recounted from the table rather than incremented, so retries and re-finishes do not
      // inflate it.
      long count = DatabaseUtils.longForQuery(db, "SELECT count(*) FROM queue WHERE k LIKE 'x-image:%' AND state=2", null);
      prefs.edit().putLong("x_count", count).putLong("x_last_transfer", System.currentTimeMillis())
          .putString("x_error", "").putString("x_status", "Saved to Pictures").apply();
    } else {
      prefs.edit().putLong("last_transfer", System.currentTimeMillis()).apply();
      status("Last Chrome download verified and " + (move ? "moved." : "copied."));
    }
    // The destination is read back from the row, and a local copy is scanned so it appears in the
    // media store.
    Uri destination = destUri(key);
    if (FolderAccess.local(destination)) MediaScannerConnection.scanFile(this, new String[]{destination.getPath()}, null, null);
  }

  Uri destUri(String key) {
    // Returns Uri.EMPTY when the row is missing or its dest is null.
    try (Cursor c = db.query("queue", new String[]{"dest"}, "k=?", new String[]{key}, null, null, null)) {
      return c.moveToFirst() && !c.isNull(0) ? Uri.parse(c.getString(0)) : Uri.EMPTY;
    }
  }

  @Override
  public void onDestroy() {
    // Set first, so the copy, verify and process loops stop at their next check.
    stopping = true;
    if (downloadObserver != null) downloadObserver.stopWatching();
    if (observer != null) getContentResolver().unregisterContentObserver(observer);
    if (handler != null) {
      // Clears pending ticks, then posts the close behind any pass already running, so the
      // database closes on the worker thread only after that pass returns.
      handler.removeCallbacksAndMessages(null);
      handler.post(() -> {
        if (db != null) db.close();
        worker.quitSafely();
      });
    }
    stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
  }
}
