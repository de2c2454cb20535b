/*
 * Stand-in for Chrome's DownloadLocationPreference (Chrome cannot be had here): the row that shows
 * where downloads go and opens the location dialog. onAttached runs through the Xposed stand-in, as
 * LSPosed's patched code would.
 */
package org.chromium.chrome.browser.download.settings;

import android.content.Context;
import android.os.Environment;

import androidx.preference.DialogPreference;

import de.robv.android.xposed.XposedBridge;

public class DownloadLocationPreference extends DialogPreference {
    public DownloadLocationPreference(Context context) {
        super(context);
    }

    @Override
    public void onAttached() {
        XposedBridge.runUnchecked(DownloadLocationPreference.class, "onAttached", new Class<?>[]{}, this,
                new Object[0], args -> {
                    setSummary(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getPath());
                    return null;
                });
    }
}
