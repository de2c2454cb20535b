/*
 * Stand-in for MiXplorer (package com.mixplorer.silver), which cannot be had here: its provider at
 * com.mixplorer.silver.file over a folder on disk, whose subfolders are MiXplorer's storages, with
 * path-like document ids "storage:path". It lists folders for DocProvider through the members that
 * the router's bridge calls (g, b, l0, Y1, m and the static d). attachInfo and call run through
 * the Xposed stand-in, as LSPosed's patched code would.
 */
package com.mixplorer.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import de.robv.android.xposed.XposedBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.mixplorer.silver.file";
    final File folder;

    public FileProvider(File folder) {
        this.folder = folder;
    }

    /** The file behind a document id "storage:path". */
    File file(String id) throws FileNotFoundException {
        int colon = id.indexOf(':');
        if (colon < 0) throw new FileNotFoundException("No such document: " + id);
        return new File(new File(folder, id.substring(0, colon)), id.substring(colon + 1));
    }

    /** The file system that holds a document, and the document's item in it. */
    public Object[] g(String id) throws FileNotFoundException {
        return new Object[]{new FileSystem(), new Item(file(id))};
    }

    /** The id of the item name in the folder parentId. */
    public static String d(FileProvider owner, String parentId, String name) {
        return parentId + (parentId.endsWith(":") ? "" : "/") + name;
    }

    /** A file or folder; Y1 is set for a folder. */
    public static class Item {
        final File file;
        public boolean Y1;

        Item(File file) {
            this.file = file;
            Y1 = file.isDirectory();
        }

        public String m() {
            return file.getName();
        }
    }

    public static class FileSystem {
        /** Reads a folder again; the folder on disk is always current, so there is nothing to do. */
        public void l0(Item folder) { }

        /** The items in a folder, or null when it cannot be read. */
        public List<Item> b(Item folder) {
            File[] files = folder.file.listFiles();
            if (files == null) return null;
            Arrays.sort(files);
            List<Item> items = new ArrayList<>();
            for (File file : files) items.add(new Item(file));
            return items;
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        XposedBridge.runUnchecked(ContentProvider.class, "attachInfo",
                new Class<?>[]{Context.class, ProviderInfo.class}, this, new Object[]{context, info}, args -> {
                    super.attachInfo((Context) args[0], (ProviderInfo) args[1]);
                    return null;
                });
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return (Bundle) XposedBridge.runUnchecked(FileProvider.class, "call",
                new Class<?>[]{String.class, String.class, Bundle.class}, this, new Object[]{method, arg, extras},
                args -> super.call((String) args[0], (String) args[1], (Bundle) args[2]));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }
}
