/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: the
 * MediaStore.Files table with the columns the module reads, kept in SQLite. A row inserted on any
 * volume notifies the observers of content://media/external/file, as Android's provider does.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT,"
                + " _data TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                + " date_modified INTEGER, owner_package_name TEXT,"
                + " is_pending INTEGER NOT NULL DEFAULT 0, is_trashed INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /** content://media/VOLUME/file: the external volume stands for all of them. */
    private static String volume(Uri uri) {
        String volume = uri.getPathSegments().get(0);
        return MediaStore.VOLUME_EXTERNAL.equals(volume) ? null : volume;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String volume = volume(uri);
        if (volume == null) return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = volume;
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return db.query("files", projection, "volume_name = ?"
                + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String volume = volume(uri);
        row.put("volume_name", volume == null ? MediaStore.VOLUME_EXTERNAL_PRIMARY : volume);
        long id = db.insertOrThrow("files", null, row);
        getContext().getContentResolver().notifyChange(
                MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
