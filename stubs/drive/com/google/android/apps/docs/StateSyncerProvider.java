/*
 * Stand-in for Google Drive's provider at com.google.android.apps.docs.statesyncer, which cannot
 * be had here. It serves no data of its own; attachInfo and call run through the Xposed stand-in,
 * as LSPosed's patched code would.
 */
package com.google.android.apps.docs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import de.robv.android.xposed.XposedBridge;

public class StateSyncerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.apps.docs.statesyncer";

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
        return (Bundle) XposedBridge.runUnchecked(StateSyncerProvider.class, "call",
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
