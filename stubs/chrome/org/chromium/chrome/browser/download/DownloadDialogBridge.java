/*
 * Stand-in for Chrome's DownloadDialogBridge (Chrome cannot be had here): asks where one download
 * is saved. Chrome's own prompt takes the suggested path as it is; onComplete finishes the
 * download there, and the dialog's dismissal cancels it. showDialog and destroy run through the
 * Xposed stand-in, as LSPosed's patched code would.
 */
package org.chromium.chrome.browser.download;

import android.app.Activity;

import org.chromium.chrome.browser.profiles.Profile;
import org.chromium.ui.base.WindowAndroid;
import org.chromium.ui.modelutil.PropertyModel;

import de.robv.android.xposed.XposedBridge;

public class DownloadDialogBridge {
    private final byte[] content;
    private WindowAndroid windowAndroid;
    private Profile profile;
    /** How often the download was cancelled. */
    public int cancelled;
    private final Dialog dialog = new Dialog();

    /** Chrome's location dialog; its dismissal cancels the download. */
    public class Dialog {
        public void onDismiss(PropertyModel model, int dismissalCause) {
            onCancel();
        }
    }

    public DownloadDialogBridge(byte[] content) {
        this.content = content;
    }

    public static String getDownloadDefaultDirectory(Profile profile) {
        return profile.prefs.getString("download.default_directory");
    }

    public void showDialog(WindowAndroid windowAndroid, long totalBytes, int connectionType,
                           int dialogType, String suggestedPath, Profile profile) {
        XposedBridge.runUnchecked(DownloadDialogBridge.class, "showDialog",
                new Class<?>[]{WindowAndroid.class, long.class, int.class, int.class, String.class,
                        Profile.class}, this, new Object[]{windowAndroid, totalBytes, connectionType, dialogType,
                        suggestedPath, profile}, args -> {
                    this.windowAndroid = (WindowAndroid) args[0];
                    this.profile = (Profile) args[5];
                    onComplete((String) args[4], false);
                    return null;
                });
    }

    /** The path is chosen: the download is saved there. */
    public void onComplete(String returnedPath, boolean userChose) {
        Activity activity = windowAndroid.getActivity().get();
        DownloadController.finish(activity, returnedPath, content);
    }

    void onCancel() {
        cancelled++;
        windowAndroid = null;
    }

    public void destroy() {
        XposedBridge.runUnchecked(DownloadDialogBridge.class, "destroy", new Class<?>[]{}, this,
                new Object[0], args -> {
                    windowAndroid = null;
                    return null;
                });
    }
}
